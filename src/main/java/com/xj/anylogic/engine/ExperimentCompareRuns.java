/*
 * Experiment that runs the model straight through to the end with no stepping. The constructor
 * rejects creation when the engine's flags do not allow it. runModel resets the step counter,
 * builds the root with prepareRoot and lets the subclass set parameters. It then calls the setup
 * hooks, starts the engine if it is idle, checks the license, runs fast, stops the engine and
 * reports IDLE.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;

import java.lang.reflect.Method;

public abstract class ExperimentCompareRuns<ROOT extends ActiveObject> extends ExperimentRunner<ROOT> {

    private static final long serialVersionUID = -6688751739228434697L;

    /**
     * Fetches the flags from the engine through a reflective getter, and falls back to a fixed
     * IntFlags value if any step fails. Creation is rejected when the masked flags are zero and
     * bit 0x8000 is clear in the known flags.
     */
    public ExperimentCompareRuns() {
        super(true);
        IntFlags allowed;
        try {
            Class<?> flagsClass = Class.forName(new PackedString(new long[]{-5498472829899749133L, -4217854663307261152L, -6959764751642496369L, 4094482395953436896L, -3244199934056525639L}).toString());
            Method methodGetter = flagsClass.getMethod( new PackedString(new long[]{2722925655962636183L, -602473661453675927L, 5937411269849974277L}).toString() );
            allowed = (IntFlags) methodGetter.invoke( getEngine() );
        } catch (Exception e) {
            allowed = new IntFlags( 1073784529 );
        }

        if(allowed.getMaskedFlags() == 0 && (allowed.getKnownFlags() & 0x8000) == 0){
            throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.experimentNotAllowed));
        }

    }

    @Override
    public final double getProgress() {
        // Reports 0 before a run and 1 once finished or failed. Only in the other states is the
        // engine's own progress used.
        if( getState() == IDLE ) return 0.0;
        if(getState() == FINISHED || getState() == ERROR)return 1.0;
        return getEngine().getProgress();
    }
    /* (non-Javadoc)
     * @see com.xj.anylogic.engine.Experiment#isCommandEnabled(int)
     */
    @Override
    public boolean isCommandEnabled(int command) {
        // STEP, PAUSE and STOP are always disabled here, because runModel has no stepping or
        // interruption. The other commands follow the base state table.
        if(command == Experiment.STEP || command == Experiment.PAUSE || command == Experiment.STOP)return false;
        return super.isCommandEnabled(command);
    }

    @Override
    final String getRunThreadName() {
        return Messages.compareRunsTypeName;
    }

    @Override
    final int runModel(boolean reRunRequired) {
        Engine engine = getEngine();
        final ROOT root;
        engine.resetStep();
        root = prepareRoot(engine);
        setupRootParameters(root, isLoadRootFromSnapshot());
        initModelState();
        onBeforeSimulationRun(root);
        if (engine.getState() == Engine.IDLE) {
            engine.start(root);
        }
        engine.checkLicense();
        engine.runFast();
        engine.stop();
        return IDLE;
    }

    public abstract void setupRootParameters(ROOT root, boolean afterSnapshotLoad);
}
