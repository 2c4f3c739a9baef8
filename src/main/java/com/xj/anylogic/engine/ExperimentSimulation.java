/*
 * Runs a single simulation on one engine that the experiment creates and owns. The run, step,
 * pause and stop commands, when called on the engine's own thread, are posted to
 * modelExecutionCommandQueue to be invoked again later; otherwise they hold the engine's monitor
 * and act only when isCommandEnabled allows. A run or step from IDLE goes through startNewRun:
 * reset, prepareRun, root creation, the subclass's setupRootParameters, onBeforeSimulationRun,
 * then engine start. The engine is transient and is taken back from the input stream when
 * deserialized.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.EngineInputStream;
import com.xj.anylogic.engine.internal.support.Lifecycle;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;

public abstract class ExperimentSimulation<ROOT extends ActiveObject> extends Experiment<ROOT> {
	private static final long serialVersionUID = 734693718657533833L;
	private transient Engine engine = null;

	/**
	 * The engine is linked to this experiment and given its default generator before setupEngine
	 * runs.
	 */
	public ExperimentSimulation() {
		this.engine = new Engine();
		this.engine.setExperiment(this);
		this.initDefaultRandomNumberGenerator(this.engine);
		this.setupEngine(this.engine);
	}

	@Override
	public Engine getEngine() {
		return this.engine;
	}

	@Override
	public int getState() {
		// Engine state 3 and any unlisted value throw instead of mapping to an experiment state.
		switch(this.engine.getState()) {
		case Engine.IDLE:
			return IDLE;
		case Engine.PAUSED:
			return PAUSED;
		case Engine.RUNNING:
			return RUNNING;
		case 3:
		default:
			throw new RuntimeException(Messages.unknownState);
		case Engine.FINISHED:
			return FINISHED;
		case Engine.ERROR:
			return ERROR;
		case Engine.PLEASE_WAIT:
			return PLEASE_WAIT;
		}
	}

	@Override
	public double getProgress() {
		return this.engine.getProgress();
	}

	@Override
	public double getRunTimeSeconds() {
		return this.engine.getRunTimeMillis() / 1000.0D;
	}
	
	@Override
	public void run() {
		if(this.engine.isEngineThread()) {
			this.modelExecutionCommandQueue.post(new Runnable() {
				@Override
				public final void run() {
					ExperimentSimulation.this.run();
				}
			});
		} else if(this.isCommandEnabled(RUN)) {
			// A run from IDLE first builds and starts a new root, then checks the license and
			// runs.
			synchronized(this.engine) {
				if(this.engine.getState() == Engine.IDLE) {
					this.startNewRun();
				}
	
				this.engine.checkLicense();
				this.engine.run();
			}
		}
	}
	
	@Override
	public void step() {
		if(this.engine.isEngineThread()) {
			this.modelExecutionCommandQueue.post(new Runnable() {
				@Override
				public final void run() {
					ExperimentSimulation.this.step();
				}
			});
		} else {
			synchronized(this.engine) {
				if(this.isCommandEnabled(STEP)) {
					// From IDLE a step only sets up and starts the run; later steps advance the
					// engine.
					if(this.engine.getState() == Engine.IDLE) {
						this.startNewRun();
					} else {
						this.engine.step();
					}
				}
			}
		}
	}
	
	@Override
	public void pause() {
		if(this.engine.isEngineThread()) {
			this.modelExecutionCommandQueue.post(new Runnable() {
				@Override
				public final void run() {
					ExperimentSimulation.this.pause();
				}
			});
		} else {
			synchronized(this.engine) {
				if(this.isCommandEnabled(PAUSE)) {
					this.engine.pause();
				}
			}
		}
	}
	
	/**
	 * Calls engine.finish directly, without the thread check or lock the other commands use.
	 */
	public void finish() {
		this.engine.finish();
	}
	
	@Override
	public void stop() {
		if(this.engine.isEngineThread()) {
			this.modelExecutionCommandQueue.post(new Runnable() {
				@Override
				public final void run() {
					ExperimentSimulation.this.stop();
				}
			});
		} else {
			synchronized(this.engine) {
				if(this.isCommandEnabled(STOP)) {
					this.engine.stop();
				}
			}
			System.gc();
		}
	}

	public abstract void setupRootParameters(ROOT root, boolean forceLoadSnapshotValue);

	/**
	 * Setup failures are passed to engine.reportError with the start-failed message instead of
	 * propagating to the caller.
	 */
	private void startNewRun() {
		this.reset();
		this.prepareRun();

		try {
			this.engine.resetStep();
			final ActiveObject root = this.prepareRoot(this.engine);
			this.setupRootParameters((ROOT)root, isLoadRootFromSnapshot());
			this.onBeforeSimulationRun((ROOT)root);
			if(this.engine.getState() == Engine.IDLE) {
				this.engine.start(root);
			}
		} catch (Throwable err) {
			EngineHelpers.rethrowIfThreadDeath(err);
			this.engine.reportError(err, Messages.startFailed);
		}

	}

	/**
	 * Loads a class whose name is held in a PackedString and builds it with this experiment as its
	 * constructor argument; any failure other than ThreadDeath yields null.
	 */
	public final Lifecycle ep_xjal() {
		 try {
			Class myClass = Class.forName((new PackedString(new long[]{-860018118408990335L, 7536305049806872128L, 8652829087349601600L, 8634630386790754228L, -1852198329192675493L})).toString());
			Constructor myConstructor = myClass.getDeclaredConstructor(new Class[]{ExperimentSimulation.class});
			return (Lifecycle)myConstructor.newInstance(new Object[]{this});
		} catch (Throwable err) {
			EngineHelpers.rethrowIfThreadDeath(err);
		}

		return null;
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// The engine is not written with the object, so it is taken from the EngineInputStream
		// reading it.
		this.engine = EngineInputStream.engineOf(stream);
	}
	
}
