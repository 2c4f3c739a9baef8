package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.LinkedList;

/**
 * The class is used as a super-class for agents of 2D discrete (cellular automata) environments
 * ({@link EnvironmentDiscrete2D}).
 * 与离散环境一起使用的Agent
 */
public class AgentDiscrete2D extends Agent {
/**
 * Grid cells that hold an agent, and row and column, are only changed by setCell and jumpToCell.
 */
private static final long serialVersionUID = 70697082997741605L;
/**
 * 单元格的行下标
 */
int row = -1;
/**
 * 单元格的列下标
 */
int column = -1;

/**
 * Creates an agent.
 *
 * @param engine     the engine of the agent
 * @param owner      the model element that defines agent's structure (message handling logic)
 * @param collection the collection the agent belongs to
 */
public AgentDiscrete2D(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
    super(engine, owner, collection);
}

@Override
public EnvironmentDiscrete2D getEnvironment() {
    // The cast matches the only environment type that checkEnvironment accepts.
    return (EnvironmentDiscrete2D) environment;
}

/**
 * Sets a connection with the given agent.
 *
 * @param agent 直接连接的代理 direct connection
 */
public void connectTo(AgentDiscrete2D agent) {
    super.connect(agent);
}

/**
 * Returns the agent which the i-th connector of this agent is connected to.
 *
 * @param i the index of the connector
 * @return the agent which the i-th connector of this agent is connected to
 */
@Override
public AgentDiscrete2D getConnectedAgent(int i) {
    return (AgentDiscrete2D) super.getConnectedAgent(i);
}

/**
 * Returns the list of agents directly connected to this agent.
 *
 * @return the list of agents directly connected to this agent
 */
@Override
public LinkedList<AgentDiscrete2D> getConnections() {
    // The field is returned as is, not copied; the cast assumes every connected agent is an
    // AgentDiscrete2D.
    return (LinkedList<AgentDiscrete2D>) connections;
}

/**
 * Delivers the specified message to the given agent.
 *
 * @param message the message to be delivered
 * @param agent   the agent, to which the message should be delivered
 */
public void deliver(Object message, AgentDiscrete2D agent) {
    // Calls the receiver's handler at once; unlike send, no connection between the two agents is
    // checked.
    agent.handleMessage(message, this);
}

/**
 * Sends the specified message to the given agent which should be <b>directly connected</b> to this agent.
 *
 * @param message the message to be sent
 * @param agent   the agent, to which the message should be sent
 */
public void send(Object message, AgentDiscrete2D agent) {
    super.sendDirect(message, agent);
}

@Override
final void handleMessage(Object message, Agent sender) {
    // The user hook runs before the base handling, so onReceive sees each message first; a sender
    // that is not an AgentDiscrete2D fails the cast here.
    onReceive(message, (AgentDiscrete2D) sender);
    super.handleMessage(message, sender);
}

/**
 * Handler that is invoked automatically when the agent accepts a message from another agent.
 * AnyLogic model elements do not call this method explicitly.
 * The method can be overridden to add some custom receiving code.
 *
 * @param message the received message
 * @param sender  the agent that sent the message
 */
public void onReceive(Object message, AgentDiscrete2D sender) {
}

/**
 * Returns the row coordinate of the cell that the agent currently occupies.
 * If agent is not attached to the enviroment, a runtime exception is thrown.
 *
 * @return the row coordinate of the agent's cell
 */
public int getR() {
    validateEnvironment();
    return row;
}

/**
 * Returns the column coordinate of the cell that the agent currently occupies.
 * If agent is not attached to the enviroment, a runtime exception is thrown.
 *
 * @return the column coordinate of the agent's cell
 */
public int getC() {
    validateEnvironment();
    return column;
}

/**
 * Places the agent on the cell with the given coordinates.
 * <p>
 * Note that multiple agents cannot take the same cell.
 *
 * @param r the row coordinate of the cell
 * @param c the column coordinate of the cell
 * @throws RuntimeException if the coordinates are out of bounds, or the cell is already occupied
 */
public void setCell(int r, int c) {
    EnvironmentDiscrete2D environment = requireEnvironment();
    AgentDiscrete2D[][] map = environment.cells;
    // Bounds come from the cell array itself: map.length rows and map[0].length columns.
    if (r < 0 || r >= map.length || c < 0 || c >= map[0].length) {
        error(String.format(Messages.cellOutOfBounds, r, c));
    }
    if (map[r][c] != null) {
        // Placing the agent again on the cell it already holds is a no-op, so emptyCellCount is
        // not decremented twice.
        if (map[r][c] == this && this.row == r && this.column == c) {
            return;
        }
        error(Messages.cellOccupied);
    }
    // Unlike jumpToCell, the cell held before is not cleared here.
    map[r][c] = this;
    this.row = r;
    this.column = c;
    // A newly taken cell lowers the empty count; jumpToCell leaves the count as is, since it frees
    // one cell and takes another.
    environment.emptyCellCount--;
}

/**
 * Places the agent on the cell with the given coordinates.
 * In contrast to {@link #setCell(int, int)}, the method also forces the agent to leave its current cell.
 * <p>
 * Note that multiple agents cannot take the same cell.
 *
 * @param r the row coordinate of the cell
 * @param c the column coordinate of the cell
 * @throws RuntimeException if the coordinates are out of bounds, or the cell is already occupied (by another agent)
 */
public void jumpToCell(int r, int c) {
    // An agent without a cell (a full grid when it joined) has none to leave, so it takes one.
    if (this.row < 0) {
        setCell(r, c);
        return;
    }
    AgentDiscrete2D[][] map = requireEnvironment().cells;
    if (r < 0 || r >= map.length || c < 0 || c >= map[0].length) {
        error(String.format(Messages.cellOutOfBounds, r, c));
    }
    // Another occupant fails; jumping onto the current cell leaves the agent there.
    if (map[r][c] != null && map[r][c] != this) {
        error(Messages.cellOccupied);
    }
    // The old cell is cleared only after both checks pass, so a failed jump leaves the agent where
    // it was.
    map[this.row][this.column] = null;
    map[r][c] = this;
    this.row = r;
    this.column = c;
}

/**
 * Moves the agent to the next cell with the given direction of movement.
 *
 * @param direction the direction of movement; can take one of {@link EnvironmentDiscrete2D#MOVE_DIRECTION_UP},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_DOWN}, {@link EnvironmentDiscrete2D#MOVE_DIRECTION_RIGHT},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_LEFT}, {@link EnvironmentDiscrete2D#MOVE_DIRECTION_UP_RIGHT},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_UP_LEFT}, {@link EnvironmentDiscrete2D#MOVE_DIRECTION_DOWN_RIGHT},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_DOWN_LEFT}
 * @throws RuntimeException if the direction is not valid, or the next cell is occupied
 * @see EnvironmentDiscrete2D
 */
public void moveToNextCell(int direction) {
    int r, c;
    // Codes 0..7 follow the MOVE_DIRECTION_* order in the Javadoc: up, down, right, left,
    // up-right, up-left, down-right, down-left. Rows grow downward, so up is row - 1.
    switch (direction) {
        case EnvironmentDiscrete2D.MOVE_DIRECTION_UP:
            r = row - 1;
            c = column;
            break;
        case EnvironmentDiscrete2D.MOVE_DIRECTION_DOWN:
            r = row + 1;
            c = column;
            break;
        case EnvironmentDiscrete2D.MOVE_DIRECTION_RIGHT:
            r = row;
            c = column + 1;
            break;
        case EnvironmentDiscrete2D.MOVE_DIRECTION_LEFT:
            r = row;
            c = column - 1;
            break;
        case EnvironmentDiscrete2D.MOVE_DIRECTION_UP_RIGHT:
            r = row - 1;
            c = column + 1;
            break;
        case EnvironmentDiscrete2D.MOVE_DIRECTION_UP_LEFT:
            r = row - 1;
            c = column - 1;
            break;
        case EnvironmentDiscrete2D.MOVE_DIRECTION_DOWN_RIGHT:
            r = row + 1;
            c = column + 1;
            break;
        case EnvironmentDiscrete2D.MOVE_DIRECTION_DOWN_LEFT:
            r = row + 1;
            c = column - 1;
            break;
        default:
            error(String.format(Messages.invalidDirection, direction));
            // The return is needed to compile: r and c are not definitely assigned on this path.
            return;
    }
    // A target outside the grid is not checked here; jumpToCell reports it as out of bounds.
    jumpToCell(r, c);
}

/**
 * Finds a random empty cell in the environment.
 * The agent then can use coordinates of the cell in a call to {@link #jumpToCell(int, int)} or {@link #setCell(int, int)}.
 *
 * @return the row and column coordinates as an array of two elements; {@code null} if no empty cell exists
 */
public int[] findRandomEmptyCell() {
    return requireEnvironment().findRandomEmptyCell();
}

/**
 * Moves the agent to a random empty cell.
 *
 * @return true when the agent was successfully moved to a random empty cell,
 * false when it did not move since there were no empty cells
 */
public boolean jumpToRandomEmptyCell() {
    // Returns false without touching the grid when no empty cell exists.
    int[] coordinates = requireEnvironment().findRandomEmptyCell();
    if (coordinates == null) {
        return false;
    }
    jumpToCell(coordinates[0], coordinates[1]);
    return true;
}

/**
 * Returns the agent which occupies the cell with the given coordinates.
 * If the cell is vacant, the method returns {@code null}.
 *
 * @param r the row coordinate of the cell
 * @param c the column coordinate of the cell
 * @return the agent at the given cell or {@code null} if the cell is vacant
 */
public Agent getAgentAtCell(int r, int c) {
    return requireEnvironment().getAgentAtCell(r, c);
}

/**
 * Returns the agent occupying the neighboring cell in the given direction.
 *
 * @param direction the direction of movement; can take one of {@link EnvironmentDiscrete2D#MOVE_DIRECTION_UP},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_DOWN}, {@link EnvironmentDiscrete2D#MOVE_DIRECTION_RIGHT},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_LEFT}, {@link EnvironmentDiscrete2D#MOVE_DIRECTION_UP_RIGHT},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_UP_LEFT}, {@link EnvironmentDiscrete2D#MOVE_DIRECTION_DOWN_RIGHT},
 *                  {@link EnvironmentDiscrete2D#MOVE_DIRECTION_DOWN_LEFT}
 * @return the agent next to this agent in the given direction, or {@code null} if the cell in that direction
 * is vacant or lies outside the environment
 * @see EnvironmentDiscrete2D
 */
public Agent getAgentNextToMe(int direction) {
    EnvironmentDiscrete2D environment = requireEnvironment();
    AgentDiscrete2D[][] map = environment.cells;
    int rows = environment.getRows();
    int columns = environment.getColumns();

    // Unlike moveToNextCell, a cell outside the grid yields null instead of an error.
    switch (direction) {
        case EnvironmentDiscrete2D.MOVE_DIRECTION_UP: // up
            if (row - 1 < 0)
                return null;
            return map[row - 1][column];
        case EnvironmentDiscrete2D.MOVE_DIRECTION_DOWN: // down
            if (row + 1 >= rows)
                return null;
            return map[row + 1][column];
        case EnvironmentDiscrete2D.MOVE_DIRECTION_RIGHT: // right
            if (column + 1 >= columns)
                return null;
            return map[row][column + 1];
        case EnvironmentDiscrete2D.MOVE_DIRECTION_LEFT: // left
            if (column - 1 < 0)
                return null;
            return map[row][column - 1];
        case EnvironmentDiscrete2D.MOVE_DIRECTION_UP_RIGHT: // up_right
            if (row - 1 < 0 || column + 1 >= columns)
                return null;
            return map[row - 1][column + 1];
        case EnvironmentDiscrete2D.MOVE_DIRECTION_UP_LEFT: // up_left
            if (row - 1 < 0 || column - 1 < 0)
                return null;
            return map[row - 1][column - 1];
        case EnvironmentDiscrete2D.MOVE_DIRECTION_DOWN_RIGHT: // down_right
            if (row + 1 >= rows || column + 1 >= columns)
                return null;
            return map[row + 1][column + 1];
        case EnvironmentDiscrete2D.MOVE_DIRECTION_DOWN_LEFT: // down_left
            if (row + 1 >= rows || column - 1 < 0)
                return null;
            return map[row + 1][column - 1];
        default:
            error(String.format(Messages.invalidDirection, direction));
    }
    // Reached only from the default branch, after error.
    return null;
}

/**
 * Returns the agents being in the neighborhood of the current agent.
 * The neighborhood is defined by the neighborhood type of the environment (Moore or von Neumann).
 *
 * @return the agents being in the neighborhood of the current agent, or {@code null} if there are none
 */
public AgentDiscrete2D[] getNeighbors() {
    EnvironmentDiscrete2D environment = requireEnvironment();
    // At most eight cells surround a cell, so eight slots suffice; the result is trimmed to the
    // count found.
    AgentDiscrete2D[] neighbors = new AgentDiscrete2D[8];
    int n = 0;
    final int neighborhoodType = environment.neighborhoodType;
    AgentDiscrete2D[][] map = environment.cells;
    // Scans the 3x3 block around the agent, skipping its own cell and cells past the grid edges;
    // an agent in a corner sees at most three neighbors under type 0.
    for (int r = row - 1; r <= row + 1; r++)
        for (int c = column - 1; c <= column + 1; c++) {
            if (!(c == column && r == row)) {
                if (r < 0 || r >= map.length)
                    continue;
                if (c < 0 || c >= map[0].length)
                    continue;
                // type 0 takes all eight cells, type 1 only the cells sharing a row or column
                if (!(neighborhoodType == EnvironmentDiscrete2D.NEIGHBORHOOD_MOORE || neighborhoodType == EnvironmentDiscrete2D.NEIGHBORHOOD_VON_NEUMANN && (c == column || r == row)))
                    continue;
                AgentDiscrete2D neighbor = map[r][c];
                if (neighbor == null)
                    continue;
                neighbors[n++] = neighbor;
            }
        }
    // No neighbors gives null, not an empty array; deliver tests for that null.
    if (n == 0)
        return null;
    AgentDiscrete2D[] result = new AgentDiscrete2D[n];
    System.arraycopy(neighbors, 0, result, 0, n);
    return result;
}

/**
 * Delivers the specified message to:
 * <ul>
 * <li> a randomly selected neighbor if the mode is 6,
 * <li> every neighbor, if the mode is 3,
 * <li> any other mode as handled by the super-class.
 * </ul>
 *
 * @param message the message to be delivered
 * @param mode    the delivery mode
 */
@Override
public void deliver(Object message, int mode) {
    switch (mode) {
        case RANDOM_NEIGHBOR: {
            AgentDiscrete2D[] neighbors = getNeighbors();
            // With no neighbors the message is dropped silently.
            if (neighbors == null)
                return;
            // The bound passed is the last valid index of the neighbor array.
            neighbors[uniform_discr(neighbors.length - 1)].handleMessage(message, this);
            break;
        }
        case ALL_NEIGHBORS: {
            AgentDiscrete2D[] array = getNeighbors();
            if (array == null)
                return;
            for (AgentDiscrete2D neighbor : array) {
                // Each neighbor's handler is called directly; no connection is needed.
                neighbor.handleMessage(message, this);
            }
            break;
        }
        default:
            super.deliver(message, mode);
    }
}

@Override
final void checkEnvironment(Environment<?> environment) {
    if (!(environment instanceof EnvironmentDiscrete2D))
        error(Messages.wrongEnvironmentType);
}

/**
 * Every grid operation goes through here, so calls on an agent without an environment fail before
 * the cells are touched.
 */
private EnvironmentDiscrete2D requireEnvironment() {
    validateEnvironment();
    return (EnvironmentDiscrete2D) environment;
}

@Override
final double getX2() {
    EnvironmentDiscrete2D environment = requireEnvironment();
    // Maps the column to the left edge of its cell: column 3 of 10 in a width of 500 gives 150.
    return column * environment.width / environment.getColumns();
}

@Override
final double getY2() {
    EnvironmentDiscrete2D environment = requireEnvironment();
    // Maps the row to the top edge of its cell: row 2 of 8 in a height of 400 gives 100.
    return row * environment.height / environment.getRows();
}

@Override
final void appendInfo(StringBuilder builder) {
    // getR and getC validate the environment, so this fails for an agent that has none.
    builder.append(Messages.rowLabel).append(getR()).append(EngineHelpers.lineSeparator);
    builder.append(Messages.columnLabel).append(getC()).append(EngineHelpers.lineSeparator);
}
}
