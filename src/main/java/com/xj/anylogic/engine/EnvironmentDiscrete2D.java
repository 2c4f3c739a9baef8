package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

/**
 * 2D discrete (cellular automata) environment: a grid of cells, each holding at most one
 * {@link AgentDiscrete2D}. Rows grow downward and columns to the right; the grid covers the
 * space of the given width and height.
 * <p>
 * The grid is empty (0 x 0) until {@link #setupSpace(double, double, int, int)} is called.
 */
public class EnvironmentDiscrete2D extends Environment<AgentDiscrete2D> {
	private static final long serialVersionUID = -3151672838318373045L;

	/** Neighborhood type: the eight surrounding cells */
	public static final int NEIGHBORHOOD_MOORE = 0;
	/** Neighborhood type: the four cells sharing a side */
	public static final int NEIGHBORHOOD_VON_NEUMANN = 1;

	/** Direction of movement: up (previous row) */
	public static final int MOVE_DIRECTION_UP = 0;
	/** Direction of movement: down (next row) */
	public static final int MOVE_DIRECTION_DOWN = 1;
	/** Direction of movement: right (next column) */
	public static final int MOVE_DIRECTION_RIGHT = 2;
	/** Direction of movement: left (previous column) */
	public static final int MOVE_DIRECTION_LEFT = 3;
	/** Direction of movement: up and right */
	public static final int MOVE_DIRECTION_UP_RIGHT = 4;
	/** Direction of movement: up and left */
	public static final int MOVE_DIRECTION_UP_LEFT = 5;
	/** Direction of movement: down and right */
	public static final int MOVE_DIRECTION_DOWN_RIGHT = 6;
	/** Direction of movement: down and left */
	public static final int MOVE_DIRECTION_DOWN_LEFT = 7;

	/**
	 * The agents by cell, indexed [row][column]; null marks an empty cell.
	 */
	AgentDiscrete2D[][] cells = new AgentDiscrete2D[0][0];
	/**
	 * Kept in step by setCell (taking a cell) and removeAgent (freeing one).
	 */
	int emptyCellCount = 0;
	/**
	 * New environments use the Moore neighborhood until setNeighborhoodType is called.
	 */
	int neighborhoodType = NEIGHBORHOOD_MOORE;
	private int rows = 0;
	private int columns = 0;

	public EnvironmentDiscrete2D(ActiveObject owner) {
		super(owner);
	}

	/**
	 * Sets the size of the space and divides it into the given number of rows and columns.
	 * All agents are removed from the environment.
	 *
	 * @param width   the width of the space
	 * @param height  the height of the space
	 * @param rows    the number of rows
	 * @param columns the number of columns
	 */
	public void setupSpace(double width, double height, int rows, int columns) {
		// As in the continuous environments, agents are cleared before validation.
		clearAgents();
		// An invalid size throws with the agents already cleared and with the old grid, rows and
		// columns still in place. Zero is accepted and gives an empty grid.
		if ((width < 0) || (height < 0) || (rows < 0) || (columns < 0)) {
			throw new RuntimeException(Messages.INVALID_SPACE_SIZE);
		}
		this.width = width;
		this.height = height;
		this.rows = rows;
		this.columns = columns;
		this.cells = new AgentDiscrete2D[rows][columns];
		// Every new cell is empty: 3 rows by 4 columns give a count of 12.
		this.emptyCellCount = rows * columns;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	/**
	 * Sets the neighborhood type: {@link #NEIGHBORHOOD_MOORE} or {@link #NEIGHBORHOOD_VON_NEUMANN}.
	 */
	public void setNeighborhoodType(int neighborhoodType) {
		// Any int is stored as given; values other than the two constants are not rejected here.
		this.neighborhoodType = neighborhoodType;
	}

	/**
	 * Finds a random empty cell, every empty cell being equally likely (owner's random generator).
	 *
	 * @return the row and column of the cell as an array of two elements; {@code null} if no empty cell exists
	 */
	public int[] findRandomEmptyCell() {
		if (emptyCellCount <= 0)
			return null;
		// Picks the k-th empty cell in row-major order.
		int k = owner.uniform_discr(emptyCellCount - 1);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				if (cells[r][c] == null && k-- == 0)
					return new int[] { r, c };
		// Reached only when emptyCellCount is larger than the number of null cells.
		return null;
	}

	/**
	 * Returns the agent at the given cell, or {@code null} if the cell is empty.
	 */
	public Agent getAgentAtCell(int r, int c) {
		// There is no bounds check: a row or column outside the grid throws
		// ArrayIndexOutOfBoundsException.
		return cells[r][c];
	}

	@Override
	@Deprecated
	public int getSpaceType() {
		return SPACE_DISCRETE_2D;
	}

	@Override
	public String formatSpaceType() {
		return Messages.SPACE_DISCRETE_2D_NAME;
	}

	/**
	 * Connects every agent to the agents in its neighborhood.
	 */
	@Override
	void connectInRange() {
		for (AgentDiscrete2D agent : agents) {
			AgentDiscrete2D[] neighbors = agent.getNeighbors();
			// A null neighbor array leaves that agent without connections.
			if (neighbors == null)
				continue;
			for (AgentDiscrete2D neighbor : neighbors)
				agent.connect(neighbor);
		}
	}

	@Override
	final void initAgent(Agent agent) {
		AgentDiscrete2D agentDiscrete = (AgentDiscrete2D) agent;
		super.initAgent(agentDiscrete);

		// A new agent takes a random empty cell; when the grid is full it stays without a cell.
		agentDiscrete.row = -1;
		// -1 marks an agent without a cell; removeAgent tests row >= 0 before touching the grid.
		agentDiscrete.column = -1;
		int[] cell = findRandomEmptyCell();
		if (cell != null)
			agentDiscrete.setCell(cell[0], cell[1]);
	}

	@Override
	void removeAgent(AgentDiscrete2D agent) {
		// The cell is freed only if this agent still holds it. A second removal, or a cell since
		// taken by another agent, leaves emptyCellCount unchanged.
		super.removeAgent(agent);
		// Frees the agent's cell.
		if (agent.row >= 0 && cells[agent.row][agent.column] == agent) {
			cells[agent.row][agent.column] = null;
			emptyCellCount++;
		}
	}
}
