package com.xj.anylogic.tests.agents;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentDiscrete2D;
import com.xj.anylogic.engine.EnvironmentDiscrete2D;

/** A cellular-automaton grid: placement, moves, neighbourhoods. */
class GridTest {

	/**
	 * A grid agent that records every message delivered to it, in the order received.
	 */
	static final class Cell extends AgentDiscrete2D {
		private static final long serialVersionUID = 1L;
		final List<Object> received = new ArrayList<>();

		Cell(Root root, EnvironmentDiscrete2D grid) {
			super(root.getEngine(), root, null);
			// Setting the environment places the agent on a random empty cell; on a full grid it
			// stays off the grid, with row -1.
			setEnvironment(grid);
		}

		@Override
		public void onReceive(Object message, AgentDiscrete2D sender) {
			received.add(message);
		}
	}

	/**
	 * Spreads rows by columns cells over a 100 by 100 space.
	 */
	static EnvironmentDiscrete2D grid(Root root, int rows, int columns) {
		EnvironmentDiscrete2D grid = new EnvironmentDiscrete2D(root);
		grid.setupSpace(100, 100, rows, columns);
		return grid;
	}

	@Test
	void agentsTakeRandomEmptyCellsUntilTheGridIsFull() {
		Root root = Root.started();
		EnvironmentDiscrete2D grid = grid(root, 3, 3);
		List<Cell> cells = new ArrayList<>();
		Set<List<Integer>> taken = new HashSet<>();
		for (int i = 0; i < 9; i++) {
			Cell a = new Cell(root, grid);
			cells.add(a);
			// Each position goes in as a list so the set counts distinct cells: nine agents must
			// give nine entries.
			taken.add(List.of(a.getR(), a.getC()));
			assertSame(a, grid.getAgentAtCell(a.getR(), a.getC()));
		}
		assertEquals(9, taken.size());
		assertNull(grid.findRandomEmptyCell());
		// a full grid leaves a new agent without a cell
		Cell homeless = new Cell(root, grid);
		assertEquals(-1, homeless.getR());
		// a removed agent frees its cell
		Cell gone = cells.get(4);
		int[] freed = { gone.getR(), gone.getC() };
		gone.onDestroy();
		assertNull(grid.getAgentAtCell(freed[0], freed[1]));
		// With only one free cell, the random empty cell can only be the freed one.
		assertArrayEquals(freed, grid.findRandomEmptyCell());
		// the agent without a cell takes the freed one
		homeless.jumpToRandomEmptyCell();
		assertSame(homeless, grid.getAgentAtCell(freed[0], freed[1]));
		// Moving onto a cell that another agent holds throws.
		assertThrows(RuntimeException.class, () -> cells.get(0).setCell(cells.get(1).getR(), cells.get(1).getC()));
	}

	@Test
	void movesInTheEightDirections() {
		Root root = Root.started();
		EnvironmentDiscrete2D grid = grid(root, 5, 5);
		Cell a = new Cell(root, grid);
		// up, down, right, left, up-right, up-left, down-right, down-left
		int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, 1 }, { 0, -1 }, { -1, 1 }, { -1, -1 }, { 1, 1 }, { 1, -1 } };
		for (int d = 0; d < 8; d++) {
			// Each direction starts again from the centre; the steps table is in the order of
			// direction indices 0 to 7.
			a.jumpToCell(2, 2);
			a.moveToNextCell(d);
			assertArrayEquals(new int[] { 2 + steps[d][0], 2 + steps[d][1] }, new int[] { a.getR(), a.getC() });
			assertNull(grid.getAgentAtCell(2, 2));
		}
		a.jumpToCell(0, 0);
		// Jumping to the agent's own cell is not a clash with an occupant.
		assertDoesNotThrow(() -> a.jumpToCell(0, 0));
		assertThrows(RuntimeException.class, () -> a.moveToNextCell(EnvironmentDiscrete2D.MOVE_DIRECTION_UP));
		Cell b = new Cell(root, grid);
		b.jumpToCell(0, 1);
		assertSame(b, a.getAgentNextToMe(EnvironmentDiscrete2D.MOVE_DIRECTION_RIGHT));
		assertThrows(RuntimeException.class, () -> a.moveToNextCell(EnvironmentDiscrete2D.MOVE_DIRECTION_RIGHT));
		// The refused move leaves the agent where it was.
		assertEquals(0, a.getC());
	}

	@Test
	void mooreAndVonNeumannNeighbours() {
		Root root = Root.started();
		EnvironmentDiscrete2D grid = grid(root, 3, 3);
		for (int i = 0; i < 9; i++)
			new Cell(root, grid);
		Cell centre = (Cell) grid.getAgentAtCell(1, 1);
		Agent corner = grid.getAgentAtCell(0, 0);
		// Moore neighbourhood, no wrap-around: 8 around the centre, only 3 at a corner.
		assertEquals(8, centre.getNeighbors().length);
		assertEquals(3, ((Cell) corner).getNeighbors().length);
		centre.deliver("hi", Agent.ALL_NEIGHBORS);
		assertEquals(List.of("hi"), ((Cell) corner).received);
		grid.setNeighborhoodType(EnvironmentDiscrete2D.NEIGHBORHOOD_VON_NEUMANN);
		assertEquals(4, centre.getNeighbors().length);
		assertEquals(2, ((Cell) corner).getNeighbors().length);
		centre.deliver("again", Agent.ALL_NEIGHBORS);
		// The corner is diagonal to the centre, so it is no von Neumann neighbour and gets no
		// second message.
		assertEquals(List.of("hi"), ((Cell) corner).received);
		assertEquals(List.of("hi", "again"), ((Cell) grid.getAgentAtCell(0, 1)).received);
	}
}
