package com.xj.anylogic.example;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectIntegrationManager;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.Statechart;
import com.xj.anylogic.engine.Transition;
import com.xj.anylogic.engine.TransitionTimeout;
import com.xj.anylogic.engine.presentation.ShapeButton;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;

/**
 * The root of the example model: a tank (a stock) filled through a valve (a two-state statechart
 * that opens and closes on timeouts) and drained by an outflow proportional to its level, with a
 * cyclic event counting model time. It is written as model code uses the engine: the engine calls
 * the ActiveObject hooks overridden below.
 */
public class Main extends ActiveObject {
	private static final long serialVersionUID = 1L;

	// parameters
	public double inflow;
	public double drainTime;

	// the stock and its flow
	public double level;
	public double flow;

	public int ticks;

	/** Counts model time units. */
	public final EventTimeout tick = new EventTimeout(this);

	/** The valve: Closed --(3)--> Open --(2)--> Closed. */
	public final Statechart valve = new Statechart(this, (short) 1);
	static final short CLOSED = 0, OPEN = 1;
	public final TransitionTimeout opens = new TransitionTimeout(this);
	public final TransitionTimeout closes = new TransitionTimeout(this);

	private transient ActiveObjectIntegrationManager integrationManager;

	// presentation: the shapes the window draws (shape 0) and the icon (shape -1)
	private static final int LEVEL = 1, STATUS = 2;
	private static final double TANK_X = 40, TANK_Y = 60, TANK_WIDTH = 120, TANK_HEIGHT = 200, FULL = 10;
	private final ShapeOval lamp = new ShapeOval(false, 240, 110, 0, Color.DARK_GRAY, Color.LIGHT_GRAY, 20, 20, 1, LINE_STYLE_SOLID);
	private final ShapeGroup presentation = new ShapeGroup(this, false, 0, 0, 0,
			new ShapeText(false, 40, 40, 0, Color.BLACK, "Tank", new Font("Dialog", Font.BOLD, 18), ALIGNMENT_LEFT),
			new ShapeRectangle(false, TANK_X, TANK_Y, 0, Color.DARK_GRAY, Color.WHITE, TANK_WIDTH, TANK_HEIGHT, 2, LINE_STYLE_SOLID),
			LEVEL, STATUS, lamp,
			new ShapeText(false, 270, 116, 0, Color.BLACK, "valve", new Font("Dialog", Font.PLAIN, 14), ALIGNMENT_LEFT),
			new ShapeButton(this, true, 220, 230, 140, 30, UtilitiesColor.CONTROL_DEFAULT, UtilitiesColor.CONTROL_DEFAULT,
					new Font("Dialog", Font.PLAIN, 12), "Empty the tank") {
				private static final long serialVersionUID = 1L;

				@Override
				public void action() {
					level = 0;
					formulasExecute_xjal();
				}
			});
	private final ShapeGroup icon = new ShapeGroup(this);

	public Main(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}

	@Override
	public void setParametersToDefaultValues() {
		inflow = 4;
		drainTime = 2;
	}

	@Override
	public void start() {
		level = 1;
		tick.start();
		valve.start();
		getEngine().registerActiveObjectWithEquations(this);
		formulasExecute_xjal();
	}

	@Override
	public void onDestroy() {
		tick.onDestroy();
		valve.onDestroy();
		getEngine().unregisterActiveObjectWithEquations(this);
		super.onDestroy();
	}

	// the event

	@Override
	public String getNameOf(EventTimeout event) {
		return "tick";
	}

	@Override
	public int getModeOf(EventTimeout event) {
		return EVENT_TIMEOUT_MODE_CYCLIC;
	}

	@Override
	public double getFirstOccurrenceTime(EventTimeout event) {
		return 1;
	}

	@Override
	public double evaluateTimeoutOf(EventTimeout event) {
		return 1;
	}

	@Override
	public void executeActionOf(EventTimeout event) {
		ticks++;
	}

	// the statechart

	@Override
	public String getNameOf(Statechart statechart) {
		return "valve";
	}

	@Override
	public void executeActionOf(Statechart statechart) {
		enterState(CLOSED, true);
	}

	@Override
	public String getNameOfState(short state) {
		return state == OPEN ? "Open" : "Closed";
	}

	@Override
	public void enterState(short state, boolean initialize) {
		valve.setActiveState_xjal(state);
		lamp.setFillColor(state == OPEN ? Color.GREEN : Color.LIGHT_GRAY);
		(state == OPEN ? closes : opens).start();
	}

	@Override
	public void exitState(short state, Transition transition, boolean shallowHistory, Statechart statechart) {
		final TransitionTimeout out = state == OPEN ? closes : opens;
		if (transition != out) {
			out.cancel();
		}
	}

	@Override
	public String getNameOf(TransitionTimeout transition) {
		return transition == opens ? "opens" : "closes";
	}

	@Override
	public double evaluateTimeoutOf(TransitionTimeout transition) {
		return transition == opens ? 3 : 2;
	}

	@Override
	public void executeActionOf(TransitionTimeout transition) {
		final short from = transition == opens ? CLOSED : OPEN;
		exitState(from, transition, false, valve);
		enterState(from == OPEN ? CLOSED : OPEN, true);
	}

	@Override
	public Statechart getStatechartOf(TransitionTimeout transition) {
		return valve;
	}

	// the stock and flow: d(level)/dt = flow

	@Override
	public ActiveObjectIntegrationManager getIntegrationManager_xjal() {
		if (integrationManager == null) {
			integrationManager = new ActiveObjectIntegrationManager(1, 0, 0);
		}
		return integrationManager;
	}

	@Override
	public void formulasExecute_xjal() {
		flow = (valve.getActiveSimpleState() == OPEN ? inflow : 0) - level / drainTime;
	}

	@Override
	public void getScalarPhaseVector_xjal(double[] stocks, double[] algebraic) {
		stocks[0] = level;
	}

	@Override
	public void putScalarPhaseVector_xjal(double[] stocks, double[] algebraic) {
		level = stocks[0];
	}

	@Override
	public void getScalarRightPart_xjal(double[] rates, double[] residuals) {
		rates[0] = flow;
	}

	// the presentation

	@Override
	public Object getPersistentShape(int index) {
		return index == 0 ? presentation : index == -1 ? icon : null;
	}

	@Override
	public int getShapeType(int index) {
		return index == LEVEL ? SHAPE_RECTANGLE : SHAPE_TEXT;
	}

	@Override
	public double getShapeX(int index, int replica) {
		return index == LEVEL ? TANK_X : 40;
	}

	@Override
	public double getShapeY(int index, int replica) {
		return index == LEVEL ? TANK_Y + TANK_HEIGHT - getShapeHeight(index, replica) : 290;
	}

	@Override
	public double getShapeWidth(int index, int replica) {
		return TANK_WIDTH;
	}

	@Override
	public double getShapeHeight(int index, int replica) {
		return TANK_HEIGHT * Math.max(0, Math.min(1, level / FULL));
	}

	@Override
	public Color getShapeFillColor(int index, int replica) {
		return index == LEVEL ? new Color(0x7FA8DC) : Color.BLACK;
	}

	@Override
	public Object getShapeText(int index, int replica) {
		return String.format("time %.1f   level %.2f   flow %.2f   ticks %d", time(), level, flow, ticks);
	}
}
