/*
 * Base for custom experiments that drive engines they create themselves rather than extending
 * Experiment. The constructor takes kind from another experiment or detects it from the call
 * stack. For kind 8 it then runs a license verification sequence that may end in a reflective
 * static call. createEngine builds an Engine, links it to this object and lets the subclass
 * configure it. It then checks the engine's flags, possibly rewrites them reflectively, and
 * verifies the license unless kind is 4.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;

import java.lang.reflect.Method;

public abstract class ExperimentCustom implements java.io.Serializable {

    private static final long serialVersionUID = -311925110659092145L;

    private String[] commandLineArguments = null;
    final int kind;
    /**
     * An ExperimentCustom or Experiment argument copies that object's kind, and null triggers
     * detection. Any other argument throws IllegalArgumentException.
     */
    public ExperimentCustom(Object largs){
        if(largs instanceof com.xj.anylogic.engine.ExperimentCustom){
            kind = ((com.xj.anylogic.engine.ExperimentCustom)largs).kind;
        }else if(largs instanceof com.xj.anylogic.engine.Experiment){
            kind = ((com.xj.anylogic.engine.Experiment)largs).kind;
        }else if(largs == null){
            kind = Experiment.detectKind(this.getClass());
            // Kind 0 is always rejected, and kind 8 is rejected unless isLaunchedByEngine holds.
            // Kinds 1, 2 and 4 pass with no further checks.
            if(kind == 0 || (kind == 8 && !isLaunchedByEngine())) throw EngineHelpers.keepLastStackFrame(new RuntimeException( Messages.customExperimentNotAllowed ));
            if(kind == 8){
                LicenseManager.getInstance().initialize();
                if(!com.xj.anylogic.engine.internal.support.EngineHelpers.hasLibraryClass()){
                    throw EngineHelpers.keepLastStackFrame(new RuntimeException( Messages.customExperimentNotAllowed ));
                }
            }
            if(kind == 8){
                // Kind 8 may not be constructed on the Swing event dispatch thread; the exception
                // has its top stack frame removed.
                if(javax.swing.SwingUtilities.isEventDispatchThread())throw EngineHelpers.removeTopStackFrame(new RuntimeException(new PackedString(new long[]{-2805429965992992205L, -5477827528474650732L, 2047108839178513266L, 4230194583692569279L, -3059168453920228604L, -4371956748176272662L, -2741492683325835039L, 8429855558628918755L, -4266096891508103798L, -7965554429302689701L}).toString()));
                // A successful verify(false) ends the constructor here. Any failure except
                // ThreadDeath moves on to the reflective query below.
                try{
                    LicenseManager.getInstance().verify(false);
                    return;
                }catch(Throwable t){
                    com.xj.anylogic.engine.internal.support.EngineHelpers.rethrowIfThreadDeath(t);
                }

                // res stays null if the reflective call fails. On FALSE, verify(false) is retried;
                // if that fails, a second reflective static method is called with 0 and the
                // constructor returns unless the retry's error was ThreadDeath. On TRUE,
                // verify(true) decides. Any other result reaches the final reflective call, whose
                // failure becomes IllegalStateException.
                Object res = null;
                try{
                    Class<?> clazz = Class.forName(new PackedString(new long[]{-8419110208945267599L, -3760805683002356574L, -3956629350350281642L, -573417838815561010L, -2461249210242878811L}).toString());
                    Method m = clazz.getMethod(new PackedString(new long[]{-5269914617410001012L, -2098378400075061667L}).toString(), char[].class);
                    res = m.invoke(clazz, new Object[]{clazz.getCanonicalName().toCharArray()});
                }catch(Throwable t){
                    com.xj.anylogic.engine.internal.support.EngineHelpers.rethrowIfThreadDeath(t);
                }
                if(Boolean.FALSE.equals(res)){
                    try{
                        LicenseManager.getInstance().verify(false);
                        return;
                    }catch(Throwable t2){
                        try{
                            Class<?> clazz2 = Class.forName(new PackedString(new long[]{4278199969026004350L, -4991666059132825380L, 6833806780895003066L}).toString());
                            Method m2 = clazz2.getMethod(new PackedString(new long[]{-8035060096466404386L, -9171068781794241652L}).toString(), int.class);
                            m2.invoke(null, 0);
                        }catch(Throwable t3){
                            com.xj.anylogic.engine.internal.support.EngineHelpers.rethrowIfThreadDeath(t3);
                            throw new IllegalStateException();
                        }
                        com.xj.anylogic.engine.internal.support.EngineHelpers.rethrowIfThreadDeath(t2);
                        return;
                    }
                }else if(Boolean.TRUE.equals(res)){
                    LicenseManager.getInstance().verify(true);
                    return;
                }
                try {
                    Class<?> clazz2 = Class.forName(new PackedString(new long[]{-5715943225563030030L, 1914377488445706539L, -596546371648662660L}).toString());
                    Method m2 = clazz2.getMethod(new PackedString(new long[]{-6680300818053783252L, 225314896643935886L}).toString(), int.class);
                    m2.invoke(null, 0);
                } catch (Throwable t2) {
                    com.xj.anylogic.engine.internal.support.EngineHelpers.rethrowIfThreadDeath(t2);
                    throw new IllegalStateException();
                }
            }
        }else{
            throw new IllegalArgumentException(Messages.illegalCustomExperimentArgument);
        }
    }

    /**
     * Returns true at once when EngineHelpers reports its enabled flag. Otherwise it looks for any
     * stack frame with a given method name whose class loads and is assignable to a fixed class.
     * Frames whose classes fail to load are skipped.
     */
    private static boolean isLaunchedByEngine(){
        if(com.xj.anylogic.engine.internal.support.EngineHelpers.hasEnabledFlag())return true;
        StackTraceElement [] stack = Thread.currentThread().getStackTrace();
        for(StackTraceElement stackframe : stack){
            if(new PackedString(new long[]{-3199855737889141252L, -488178334002058031L, -2988284110510207641L}).toString().equals(stackframe.getMethodName())){
                Class<?> cls, asmtCls;
                try{
                    cls = Class.forName(stackframe.getClassName());
                    asmtCls = Class.forName(  new PackedString(new long[]{-841565590858163911L, 804804307512047859L, 6917409014339288705L, -553995258744884991L, -7817415001616706168L, -6973675980939902138L}).toString() );
                }catch(Throwable t){
                    com.xj.anylogic.engine.internal.support.EngineHelpers.rethrowIfThreadDeath(t);
                    continue;
                }
                if(asmtCls.isAssignableFrom(cls)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * setCustomExperiment runs before setupEngine_xjal, so the subclass hook already sees the
     * engine linked to this experiment.
     */
    public final com.xj.anylogic.engine.Engine createEngine() {
        Engine engine = new com.xj.anylogic.engine.Engine();
        engine.setCustomExperiment(this);
        setupEngine_xjal(engine);

        // The same reflective lookup and fallback value as ExperimentCompareRuns.
        IntFlags allowed;
        try {
            Class<?> flagsClass = Class.forName(new PackedString(new long[]{-5498472829899749133L, -4217854663307261152L, -6959764751642496369L, 4094482395953436896L, -3244199934056525639L}).toString());
            Method methodGetter = flagsClass.getMethod( new PackedString(new long[]{2722925655962636183L, -602473661453675927L,5937411269849974277L}).toString());
            allowed = (IntFlags) methodGetter.invoke( engine );
        } catch (Exception e) {
            allowed = new IntFlags( 1073784529 );
        }

        // The fallback value 1073784529 has bit 0x40000000 set, so a failed lookup ends with this
        // exception. Its stack drops the topmost frame, and the new top frame keeps its class,
        // method and file with the line number set to -1.
        if((allowed.getFlags() & 0x40000000) != 0){
            RuntimeException runTime = new RuntimeException(Messages.engineCreationNotAllowed);
            StackTraceElement[] stack = runTime.getStackTrace();
            if(stack.length > 0){
                StackTraceElement[] doClear = new StackTraceElement[stack.length-1];
                System.arraycopy(stack, 1, doClear, 0, doClear.length);
                doClear[0] = new StackTraceElement(doClear[0].getClassName(), doClear[0].getMethodName(), doClear[0].getFileName(), -1);
                runTime.setStackTrace(doClear);
            }
            throw runTime;
        }

        // The same rule as ExperimentCompareRuns: masked flags zero and bit 0x8000 clear in the
        // known flags means rejection.
        if(allowed.getMaskedFlags() == 0 && (allowed.getKnownFlags() & 0x8000) == 0){
            throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.experimentNotAllowed));
        }

        // For kinds other than 1 and 2, when bit 0x100 is set it is cleared and the rest is XORed
        // with 0xa6d2. For example, flags of exactly 0x100 become 0xa6d2. The result is passed
        // reflectively to the engine, and any exception in this block is ignored.
        if(kind != (1) && kind != (1<<1)){
            try{
                if((allowed.getFlags() & 0x100) == 256){
                    IntFlags changed = new IntFlags(
                            (allowed.getFlags() & (~ 0x100) ) ^ 0xa6d2
                    );
                    Class<?> clazz = Class.forName( new PackedString(new long[]{-8230805042916357481L, 3763413736825957237L, -1309964399444535587L, 756243985928189808L, 5950127366640839950L}).toString() );
                    Method m = clazz.getMethod(new PackedString(new long[]{7803863237218204316L, 8512542222212731790L, -7209286573757948563L}).toString(), Class.forName( new PackedString(new long[]{-5351196704306494978L, 970083405454981900L, -2464614139724161534L}).toString() ) );
                    m.invoke(engine, changed);
                }
            }catch(Exception e){
            }
        }

        // Every kind except 4 ends with verify(true) before the engine is returned.
        if(kind != (1<<2))LicenseManager.getInstance().verify(true);

        return engine;
    }

    public void setupEngine_xjal(Engine engine){}
    public abstract void run();
    public void onError(Throwable throwable){}
    public void setCommandLineArguments_xjal(String[] commandLineArguments) { this.commandLineArguments = commandLineArguments; }
    /**
     * Replaces null with an empty array on first call, so callers never receive null.
     */
    public final String[] getCommandLineArguments() {
        if( commandLineArguments == null)commandLineArguments = new String[0];
        return commandLineArguments;
    }

}
