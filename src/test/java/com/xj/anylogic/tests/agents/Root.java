package com.xj.anylogic.tests.agents;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.tests.EngineTestSupport;

/** The root of the agents' test models, on an engine started behind the licence check. */
final class Root extends ActiveObject {
	private static final long serialVersionUID = 1L;

	private Root(Engine engine) {
		// No owner and no collection: this is the top of the model.
		super(engine, null, null);
	}

	/** Names the agents in error messages, as a model's generated code does. */
	@Override
	public String getNameOf(ActiveObject embedded) {
		return "agent";
	}

	/** Returns the root of a new engine, started and paused at time 0. */
	static Root started() {
		Engine engine = new Engine();
		Root root = new Root(engine);
		engine.start(root);
		return root;
	}

	/** Runs the model to the given time (the engine finishes there); false if an event failed. */
	boolean runTo(double time) {
		EngineTestSupport.runTo(getEngine(), time);
		// Any state other than FINISHED, such as after a failed event, gives false.
		return getEngine().getState() == Engine.FINISHED;
	}
}
