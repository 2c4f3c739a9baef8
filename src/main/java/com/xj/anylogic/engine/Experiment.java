/*
 * Base class for experiments that drive a model on an Engine, reached through getEngine.
 * Subclasses report state, progress and run time, and implement run, step, pause and stop.
 * isCommandEnabled decides from the current state which of the command codes may be used.
 * prepareRoot builds the root: it loads the root from a snapshot file when one is set, and
 * otherwise seeds the default random generator, calls initModelState and then createRoot. The
 * constructor sets up the two command queues, prepares presentation defaults and classifies the
 * launch context into kind. readObject rebuilds the transient queues after deserialization.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.internal.support.SerialExecutor;

import java.lang.reflect.Method;

public abstract class Experiment<ROOT extends ActiveObject> extends Utilities {
    private static final long serialVersionUID = -2331371218900966711L;

    /**
     * State codes returned by getState. No state here uses the value 3.
     */
    public static final int  IDLE = 0;
    public static final int  PAUSED = 1;
    public static final int  RUNNING = 2;
    public static final int  FINISHED = 4;
    public static final int  ERROR = 5;
    public static final int  PLEASE_WAIT = 6;

    /**
     * Command codes passed to isCommandEnabled. They are numbered apart from the state codes, so
     * RUN has the same value (4) as FINISHED and the two sets must not be mixed.
     */
    public static final int  OPEN_RESULTS = 0;
    public static final int  SAVE_RESULTS = 1;
    public static final int  OPEN_SNAPSHOT = 2;
    public static final int  SAVE_SNAPSHOT = 3;
    public static final int  RUN = 4;
    public static final int  STEP = 5;
    public static final int  PAUSE = 6;
    public static final int  STOP = 7;

    private String name;

    private boolean destroyed = false;

    /**
     * When this is non-null, prepareRoot loads the root from this file instead of creating it.
     */
    private String  snapshotFileName = null;
    private String[] commandLineArguments = null;


    /**
     * Set once in the constructor from detectKind, so it holds one of the KIND_ values.
     * ExperimentCustom can copy it from an Experiment passed to its constructor.
     */
    final int kind;

    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }

    /**
     * Prefixes the message with the experiment name and a line separator before handing it to the
     * engine.
     */
    public void error(String error){
        getEngine().error(getName() + ":" + com.xj.anylogic.engine.internal.support.EngineHelpers.lineSeparator + error );
    }

    public  int getRunCount() {
        return getEngine().getRunCount();
    }

    public long getStep() {
        return getEngine().getStep();
    }

    public abstract int getState();
    public abstract double getProgress();
    public abstract double getRunTimeSeconds();
    public int getWindowWidth() {
        return 800;
    }
    public int getWindowHeight() {
        return 600;
    }

    //控制方法
    public abstract void run();
    public abstract void step();
    public abstract void pause();
    public abstract void stop();

    public void close() {
        getPresentation().close();
    }

    /**
     * Maps a command to the states in which it is allowed. For example, in PAUSED the snapshot,
     * RUN and STEP commands are enabled and PAUSE is not. STOP is also enabled in PAUSED, because
     * only IDLE and PLEASE_WAIT disable it. A code outside the eight commands falls through the
     * switch and throws.
     */
    public boolean isCommandEnabled(int command) {
        int state = getState();

        switch (command) {
            case OPEN_RESULTS: return state == IDLE;
            case SAVE_RESULTS: return state == IDLE;

            case OPEN_SNAPSHOT: return state == IDLE || state == PAUSED;
            case SAVE_SNAPSHOT: return state == IDLE || state == PAUSED;

            case RUN:  return state == IDLE || state == PAUSED;
            case STEP: return state == IDLE || state == PAUSED;

            case PAUSE:return state == RUNNING;
            case STOP: return !(state == IDLE || state == PLEASE_WAIT);
        }
        throw new RuntimeException( String.format(Messages.unknownCommandFormat, command ));
    }

    /**
     * Refuses when the engine's masked flags are zero. The exception's stack is cut to its
     * outermost frame only; with five frames, just the fifth is kept.
     */
    public final void setLoadRootFromSnapshot(String fileName) {
        if (getEngine().getVMethodsInternal().getMaskedFlags() == 0) {
            RuntimeException x = new RuntimeException(Messages.snapshotLoadNotAllowed);
            StackTraceElement[] stack = x.getStackTrace();
            x.setStackTrace(stack.length > 0 ? new StackTraceElement[]{stack[stack.length - 1]} : stack);
            throw x;
        }
        this.snapshotFileName = fileName;
    }

    public final boolean isLoadRootFromSnapshot(){return this.snapshotFileName != null; }

    public final String getSnapshotFileName() { return snapshotFileName;}

    /**
     * Replaces null with an empty array on first call, so callers never receive null and later
     * calls return that same array.
     */
    public final String[] getCommandLineArguments() {
        if( commandLineArguments == null)commandLineArguments = new String[0];
        return commandLineArguments;
    }

    public abstract ROOT createRoot(Engine engine);

    public void onBeforeSimulationRun(ROOT str){}

    public void onEngineFinished(){}

    public void reset(){}

    /** Called before the experiment starts or resumes a run; does nothing by default. */
    public void prepareRun(){}

    /** Called after the default random generator is set and before a new root is created; does nothing by default. */
    public void initModelState(){}

    public void setup(javax.swing.JApplet applet){}
    public void setupEngine(Engine engine){}

    public void onDestroy(){}

    public void onDestroy_xjal(){
        destroyed = true;
    }

    /**
     * The default generator is a java.util.Random built with no explicit seed. Override this to
     * make runs repeatable.
     */
    public void initDefaultRandomNumberGenerator(Engine engine) { engine.setDefaultRandomGenerator(new java.util.Random());}

    public void onError(Throwable e ){}

    @Override
    protected void finalize() throws Throwable {
        if(!destroyed) onDestroy_xjal();
        super.finalize();
    }

    private static void restoreShapeOwners(){
        com.xj.anylogic.engine.internal.support.EngineHelpers.setSystemLookAndFeel();
        com.xj.anylogic.engine.internal.presentation.ShapeGeometry.prepareDefaults();
    }

    /**
     * On the snapshot path the random generator and initModelState are skipped, so the loaded
     * state is used as restored. The cast to ROOT is unchecked.
     */
    protected final ROOT prepareRoot(Engine engine) {
        ROOT root;
        if (snapshotFileName != null)
            root = (ROOT) engine.loadRootObjectFromSnapshot(snapshotFileName);
        else {
            initDefaultRandomNumberGenerator(engine);
            initModelState();
            root = createRoot(engine);
        }
        return root;
    }

    public void setCommandLineArguments_xjal(String[] commandLineArguments) { this.commandLineArguments = commandLineArguments; }

    public Object getMutexRead_xjal(){return getEngine().eventLock;}

    public Object getMutexWrite_xjal(){return getEngine().stateLock;}

    public void registerPresentaion_xjal(com.xj.anylogic.engine.presentation.Presentation p){
        getEngine().setPresentation(p);
    }

    /**
     * Distinct bit values 0, 1, 2, 4 and 8. ExperimentCustom compares kind against these as
     * literals, so they must stay in step.
     */
    private static int KIND_NONE  = 0;
    private static int KIND_FIRST = 1;
    private static int KIND_SECOND= 1<<1;
    private static int KIND_THIRD = 1<<2;
    private static int KIND_FOURTH= 1<<3;

    // Classifies the launch context by inspecting the call stack
    static int detectKind(Class<?> clazz) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if( new PackedString(new long[]{2630376011827666459L, 6615018942279074079L, -6809246392406092892L, 916361645074650345L}).toString().equals(stack[stack.length - 1].getClassName()) &&
                new PackedString(new long[]{1155955779445536596L, 3164541796541974641L}).toString().equals(stack[stack.length - 1].getMethodName()) &&
                com.xj.anylogic.engine.internal.support.EngineHelpers.isTimeWindowActive()){
            return KIND_FIRST;
        }
        if(new PackedString(new long[]{-4486015618613715641L, 7037290375329387254L, 8697744795235444059L, 1189493847338552849L, 7922025817275774162L}).toString().equals(stack[stack.length - 1].getClassName()) &&
                new PackedString(new long[]{1475604278132806539L, 1385378928670522333L}).toString().equals(stack[stack.length - 1].getMethodName())){
            return KIND_SECOND;
        }
        for(int i=0; i<stack.length; i++){
            StackTraceElement frame = stack[i];
            if(frame.getClassName().equals(clazz.getCanonicalName()) && new PackedString(new long[]{-494787531462748492L, 8880837026880843824L}).toString().equals(frame.getMethodName())){
                if(i+1 < stack.length && new PackedString(new long[]{8353499180602445631L, -2866408868596884146L}).toString().equals(stack[i + 1 ].getMethodName())) {
                    return KIND_THIRD;
                }
                break;
            }
        }

        Class<?> lm  = LicenseManager.getInstance().getClass();
        if(!(lm.equals(LicenseManager.Stub.class) || lm.equals(LicenseManager.class)) && com.xj.anylogic.engine.internal.support.EngineHelpers.hasLibraryClass()){
            try{
                Class clazz2 = Class.forName(new PackedString(new long[]{3660998556134367775L, -6986695453589622404L, 1913351230715712284L, 2393400640938738933L, -7746777838907772450L}).toString());
                Method m = clazz2.getMethod(
                        new PackedString(new long[]{5255932511783060295L, -7525181349836820639L}).toString(),
                        char[].class);
                m.invoke(clazz2, new Object[]{LicenseManager.class.getCanonicalName().toCharArray()});
                return KIND_FOURTH;
            }catch(Throwable t){
                com.xj.anylogic.engine.internal.support.EngineHelpers.rethrowIfThreadDeath(t);
            }
        }
        return KIND_NONE;
    }

    /**
     * Transient, so they are not serialized; readObject recreates them.
     */
    public transient SerialExecutor modelExecutionCommandQueue;
    public transient SerialExecutor mutexModelActionQueue;

    /**
     * Used by both the constructor and readObject, so fresh and deserialized experiments get the
     * same queue setup.
     */
    private void initQueues() {
        //инициализация очередей обработки
        modelExecutionCommandQueue = new SerialExecutor(Messages.commandQueueName, 10, true);
        mutexModelActionQueue = new SerialExecutor(Messages.actionQueueName, 5, true);
    }

    private void readObject(java.io.ObjectInputStream in)
            throws java.io.IOException, ClassNotFoundException {
        // Default fields must be read before initQueues, because the stream contract requires
        // defaultReadObject to come first.
        in.defaultReadObject();
        initQueues();
    }

    /**
     * The queues and presentation defaults are set up before kind is computed. The final check
     * rejects any concrete subclass declared in Engine's own package, formatting the class name
     * into the message and keeping only the last stack frame.
     */
    Experiment(){
        initQueues();
        restoreShapeOwners();
        kind = Experiment.detectKind(this.getClass());
        Class<?> thisClas = this.getClass();
        if(thisClas.getPackage().getName().equals(com.xj.anylogic.engine.Engine.class.getPackage().getName())){
            throw EngineHelpers.keepLastStackFrame(new RuntimeException(String.format( new PackedString(new long[]{6370314848326493843L, 6155585140794102918L, 7205626232876837705L, -377035900361378979L, 174790958935750592L, 6118339528422259929L, -8636750989196673430L, -8300495128059540276L}).toString(), thisClas.getCanonicalName())));
        }
    }
}
