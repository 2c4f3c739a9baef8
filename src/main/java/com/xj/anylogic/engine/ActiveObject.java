/*
 * Base class for simulation model objects: it holds the engine, the owner, an optional replicated
 * collection and the set of dynamic events scheduled for this object. Names are built by walking
 * up the owner chain, with each owner asked for the name of its child. The many empty or stub hook
 * methods define default behaviour for events, statecharts, transitions, ports and numeric
 * integration; the engine calls them with the element concerned. The drawing helpers turn values
 * and runtime state into DRAW_* bit flags and pass them to ShapeGeometry. Serialization skips the
 * object links, gets the engine back from the input stream, and receives the owner later through
 * restoreOwner.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.PackedString;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;
import com.xj.anylogic.engine.internal.support.EngineInputStream;
import com.xj.anylogic.engine.internal.presentation.ShapeGeometry;
import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ShapeEmbeddedObjectPresentation;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActiveObject extends Utilities implements OwnerRestorable {
  private static final long serialVersionUID = -156736128385721803L;
  /**
   * Transient, so readObject sets it again from the stream instead of reading it.
   */
  transient private Engine engine;
  /**
   * Transient; after deserialization it is set again only through restoreOwner.
   */
  private transient ActiveObject owner;
  private transient ShapeEmbeddedObjectPresentation ownerShape;
  /**
   * Non-null exactly when this object is a member of a replicated collection; isReplicated,
   * getIndex and getName all depend on it.
   */
  private transient ActiveObjectCollection<?> replicatedCollection;
  /**
   * Serialized, unlike the links above, and null until the first addDynamicEvent call.
   * LinkedHashSet keeps events in the order they were added and ignores duplicates.
   */
  private LinkedHashSet<DynamicEvent> dynamicEvents;
  /**
   * True when assertions are off for this class. The stub hooks below then return a neutral
   * default; with assertions on, reaching them throws AssertionError.
   */
  private static boolean assertionsDisabled = !ActiveObject.class.desiredAssertionStatus();

  public static final int EVENT_TIMEOUT_MODE_CYCLIC = 1;
  public static final int EVENT_TIMEOUT_MODE_ONCE = 2;
  /**
   * The value is 3 (1|2), so it carries both the cyclic and the once bits; getModeOf returns it by
   * default.
   */
  public static final int EVENT_TIMEOUT_MODE_USER = EVENT_TIMEOUT_MODE_CYCLIC | EVENT_TIMEOUT_MODE_ONCE;

  /**
   * Bit flags for the drawing helpers, combined with | and passed to ShapeGeometry. DRAW_SD_SHADOW
   * has a different meaning for each element: reservoir stock, preprocessed variable, scheduled
   * event or active transition.
   */
  public static final int DRAW_SD_SHADOW = 1;
  public static final int DRAW_SD_CONSTANT = 2;
  public static final int DRAW_SD_EXTERNAL = 4;
  public static final int DRAW_SD_NO_SOURCE = 8;
  public static final int DRAW_SD_NO_TARGET = 16;
  public static final int DRAW_SD_ARRAY = 64;
  public static final int DRAW_SD_NEGATIVE = 128;
  public static final int DRAW_SD_ZERO = 256;
  public static final int DRAW_SD_LINK_INITIAL = 512;
  public static final int DRAW_SD_LINK_DELAY = 1024;
  public static final int DRAW_SD_PUBLIC_ONLY = 2048;
  /**
   * Bit set by the deprecated drawParameter when its dynamic argument is true.
   */
  public static final int DRAW_PARAMETER_DYNAMIC = 4096;

  public void setEngine(Engine engine1) {
    engine=engine1;
  }

  @Override
  public Engine getEngine() {
    return engine;
  }

  /**
   * The top-level object has no owner and gets a fixed name. A replicated member gets its
   * collection's name plus its index, e.g. "people[3]". Any other object asks its owner for its
   * name.
   */
  public String getName() {
			if(owner==null) return Messages.TOP_LEVEL_NAME;
			if(isReplicated()) {
				// String.valueOf turns a null collection name into the text "null" instead of
				// throwing.
				return new StringBuilder(String.valueOf(owner.getNameOf(replicatedCollection))).append('[').
						append(getIndex()).append(']').toString();
			}
			String name=owner.getNameOf(this);
			// Used when the owner does not know this object: the fallback is "?<" plus the simple
			// name of the top-level class plus ">".
			if(name==null) name=new StringBuilder("?<").
					append(EngineHelpers.getTopLevelClass(this).getSimpleName()).append(">").toString();
			return name;
  }

  /**
   * Built by recursion up the owner chain, so the result is the top-level name followed by each
   * dot-separated child name, e.g. "...shop.people[2]". The cost grows with the nesting depth.
   */
  public String getFullName() {
    if(owner!=null) return new StringBuilder(String.valueOf(owner.getFullName())).append('.').append(getName()).toString();
    return getName();
  }

  @Override
  public String toString() {
    return getFullName();
  }

  /**
   * The exception is built by the engine and returned, not thrown, so callers write "throw
   * error(...)". The message starts with the full name, then a colon and a line break.
   */
  public RuntimeException error(String s) {
    return getEngine().error(new StringBuilder(String.valueOf(getFullName())).append(":").append(EngineHelpers.lineSeparator).append(s).toString());
  }

  public ActiveObject getOwner() {
    return owner;
  }

  public ShapeEmbeddedObjectPresentation getOwnerShape() {
    return ownerShape;
  }

  /**
   * Setting the same shape again does nothing. The field is updated before the old shape is
   * cleared. The old shape is cleared only if it still embeds this object, so a shape that already
   * holds another object is left alone.
   */
  public void setOwnerShape_xjal(ShapeEmbeddedObjectPresentation ownerShape1) {
    if(ownerShape==ownerShape1) return;
    ShapeEmbeddedObjectPresentation oldOwnerShape=ownerShape;
    ownerShape=ownerShape1;
    if(oldOwnerShape!=null && oldOwnerShape.getEmbeddedObject()==this) oldOwnerShape.setEmbeddedObject_xjal(null);
    // Persistent shape 0 is moved to the new owner shape only when it is a top-level presentation
    // group.
    Object shape=getPersistentShape(0);
    if(shape instanceof ShapeTopLevelPresentationGroup) {
      ((ShapeTopLevelPresentationGroup)shape).setOwner_xjal(ownerShape);
    }
  }

  /**
   * The base class reports no embedded objects and returns null, not an empty list.
   */
  public List<Object> getEmbeddedObjects() {
    return null;
  }

  public boolean isReplicated() {
    if(replicatedCollection!=null) return true;
    return false;
  }

  /**
   * Uses the collection's indexOf, so the cost depends on that collection. Returns -1 for objects
   * that are not replicated.
   */
  public int getIndex() {
    if(isReplicated()) return replicatedCollection.indexOf(this);
    return -1;
  }

  /**
   * Returns null when not replicated, and throws when the replicated collection is not an
   * ActiveObjectList.
   */
  public ActiveObjectList<?> getReplicatedList() {
    if(isReplicated()) {
      if(replicatedCollection instanceof ActiveObjectList) return(ActiveObjectList<?>)replicatedCollection;
      throw new RuntimeException(Messages.NOT_A_LIST);
    }
    return null;
  }

  public ActiveObjectCollection<?> getReplicatedCollection() {
    return replicatedCollection;
  }

  public void onCreate() {}

  public void onStartup() {}
  public void onChange() {}

  /** Called by an environment owned by this object before it builds its network; does nothing by default. */
  public void prepareNetwork() {}

  /** Called by an environment owned by this object before it places its agents at random; does nothing by default. */
  public void prepareRandom() {}

  /**
   * Passes straight to the engine's markOriginatorChanged; it needs the engine to be set.
   */
  public void nothingChanged() {
    engine.markOriginatorChanged();
  }

  /**
   * Returns the field itself, not a copy, and returns null if no dynamic event was ever added.
   */
  public Set<DynamicEvent> getDynamicEvents() {
    return dynamicEvents;
  }

  /**
   * Name hooks like this one are defaults for elements the object does not declare. With
   * assertions on they throw AssertionError; otherwise they return null.
   */
  public String getNameOf(EventTimeout event) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public int getModeOf(EventTimeout event) {
    return EVENT_TIMEOUT_MODE_USER;
  }

  /**
   * Default first occurrence is time 0.
   */
  public double getFirstOccurrenceTime(EventTimeout event) {
    return 0.;
  }

  /**
   * With assertions off, the default timeout is positive infinity.
   */
  public double evaluateTimeoutOf(EventTimeout event) {
    if(!assertionsDisabled) throw new AssertionError(); else return Double.POSITIVE_INFINITY;
  }

  public void executeActionOf(EventTimeout event) {}

  public String getNameOf(EventRate event) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  /**
   * With assertions off, the default rate is 0.
   */
  public double evaluateRateOf(EventRate event) {
    if(!assertionsDisabled) throw new AssertionError(); else return 0.;
  }

  public void executeActionOf(EventRate event) {}

  public String getNameOf(EventCondition event) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public boolean testConditionOf(EventCondition event) {
    if(!assertionsDisabled) throw new AssertionError(); else return false;
  }

  public void executeActionOf(EventCondition event) {}

  public String getNameOf(Statechart statechart) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public void executeActionOf(Statechart statechart) {
    if(!assertionsDisabled) throw new AssertionError();
  }

  public String getNameOfState(short stateIndex) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  /**
   * By default no state contains another, and the container of every state is -1.
   */
  public boolean stateContainsState(short outerstate, short innerstate) {
    return false;
  }

  public short getContainerStateOf(short stateIndex) {
    return -1;
  }

  public void enterState(short stateIndex, boolean initializeOrHistory) {}

  public void exitState(short stateIndex, Transition transition, boolean shallowHistory, Statechart statechart) {}

  /**
   * Exits states from the active simple state outward. Each container is found through
   * getContainerStateOf, and the walk stops when it reaches stateIndex, which is not exited
   * itself. Example: active 5, container of 5 is 3, container of 3 is 1, stateIndex 1: exitState
   * runs for 5, then 3. If stateIndex is the active state, nothing is exited. stateIndex must lie
   * on this container chain.
   */
  public final void exitInnerStates(short stateIndex, Statechart statechart) {
    short ci;
    for(ci=statechart.getActiveSimpleState(); ci!=stateIndex; ci=getContainerStateOf(ci)) exitState(ci, null, false, statechart);
  }

  public String getNameOf(TransitionTimeout transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public double evaluateTimeoutOf(TransitionTimeout transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return Double.POSITIVE_INFINITY;
  }

  /**
   * Guards default to true, so a transition without a guard can fire; the same holds for the other
   * testGuardOf overloads.
   */
  public boolean testGuardOf(TransitionTimeout transition) {
    return true;
  }

  public void executeActionOf(TransitionTimeout transition) {}

  public Statechart getStatechartOf(TransitionTimeout transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public String getNameOf(TransitionRate transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public double evaluateRateOf(TransitionRate transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return 0.;
  }

  public boolean testGuardOf(TransitionRate transition) {
    return true;
  }

  public void executeActionOf(TransitionRate transition) {}

  public Statechart getStatechartOf(TransitionRate transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public String getNameOf(TransitionCondition transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public boolean testConditionOf(TransitionCondition transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return false;
  }

  public boolean testGuardOf(TransitionCondition transition) {
    return true;
  }

  public void executeActionOf(TransitionCondition transition) {}

  public Statechart getStatechartOf(TransitionCondition transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public String getNameOf(TransitionMessage transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public boolean testMessageOf(TransitionMessage transition, Object msg) {
    if(!assertionsDisabled) throw new AssertionError(); else return false;
  }

  public boolean testGuardOf(TransitionMessage transition) {
    return true;
  }

  public void executeActionOf(TransitionMessage transition, Object msg) {}

  public void executeActionOf(TransitionMessage transition, int channel) {}

  public Statechart getStatechartOf(TransitionMessage transition) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public String getNameOf(Port<?, ?> port) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  /**
   * Returning true from the send and receive hooks by default lets the message continue.
   */
  public boolean executeOnSendActionOf(Port<?, ?> port, Object msg) {
    return true;
  }

  public boolean executeOnReceiveActionOf(Port<?, ?> port, Object msg) {
    return true;
  }

  public String getNameOf(ActiveObject embedded) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  public String getNameOf(ActiveObjectCollection<?> embedded) {
    if(!assertionsDisabled) throw new AssertionError(); else return null;
  }

  /**
   * Adds no cameras to the map and returns a count of 0.
   */
  public int getCameras3D(Map<String, Camera3D> cameras) {
    return 0;
  }

  /**
   * Maps the old booleans to flags: dynamic gives 4096 and array gives 64, so both together give
   * 4160.
   */
  @Deprecated
  public void drawParameter(Panel panel, Graphics2D g, int x, int y, int width, int height, String name, Object value, boolean dynamic, boolean array) {
    drawParameter(panel, g, x, y, width, height, name, value, (dynamic ? DRAW_PARAMETER_DYNAMIC : 0) | (array ? DRAW_SD_ARRAY : 0));
  }

  public void drawParameter(Panel panel, Graphics2D g, int x, int y, int width, int height, String name, Object value, int flags) {
    // The value is summarised with briefInfoOn only when a name is given; with a null name the
    // info text is null too.
    ShapeGeometry.drawParameter(panel, g, x, y, width, height, name, name==null ? null : briefInfoOn(value), flags);
  }

  /**
   * reservoir maps to DRAW_SD_SHADOW, and no accrual colour is passed.
   */
  @Deprecated
  public void drawStock(Panel panel, Graphics2D g, int x, int y, int level, int accrual, String name, Object value, boolean reservoir) {
    // The deprecated form uses a fixed 12 by 12 size.
    drawStock(panel, g, x, y, 12, 12, level, accrual, name, value, null, (reservoir ? DRAW_SD_SHADOW : 0));
  }

  /**
   * value must be a HyperArray or a Double; anything else fails on the cast. DRAW_SD_ZERO is
   * checked before DRAW_SD_NEGATIVE, so at most one of the two is set. Examples: 0.0 gives ZERO,
   * -2.5 gives NEGATIVE, 4.0 gives neither.
   */
  public void drawStock(Panel panel, Graphics2D g, int level, int accrual, int width, int height, int oldLevel, int oldAccrual, String name, Object value,
      Color accrualColor, int flags) {
    double doubleValue;
    if(value instanceof HyperArray) {
      flags|=DRAW_SD_ARRAY;
      HyperArray hyperArray=(HyperArray)value;
      // For an array, the first data element is the scalar passed on to ShapeGeometry.
      doubleValue=hyperArray.getData()[0];
      if(hyperArray.equal(0.)) flags|=DRAW_SD_ZERO; else if(hyperArray.hasNegativeValues()) flags|=DRAW_SD_NEGATIVE;
    } else {
      doubleValue=((Double)value).doubleValue();
      if(doubleValue==0.) flags|=DRAW_SD_ZERO; else if(doubleValue<0.) flags|=DRAW_SD_NEGATIVE;
    }
    ShapeGeometry.drawStock(panel, g, level, accrual, width, height, oldLevel, oldAccrual, name, name==null ? null : briefInfoOn(value), doubleValue, accrualColor,
        flags);
  }

  @Deprecated
  public void drawFlow(Panel panel, Graphics2D g, int x0, int y0, int x2, int y2, String name, Object value, boolean time, boolean constant, boolean singular) {}

  /**
   * Sets the same flags as drawStock, but no scalar value is passed on.
   */
  public void drawFlow(Panel panel, Graphics2D g, int[] x, int[] y, int xControl, int yControl, float width, int startArrow, int endArrow, String name, Object value,
      Color color, int flags) {
    if(value instanceof HyperArray) {
      flags|=DRAW_SD_ARRAY;
      HyperArray hyperArray=(HyperArray)value;
      if(hyperArray.equal(0.)) flags|=DRAW_SD_ZERO; else if(hyperArray.hasNegativeValues()) flags|=DRAW_SD_NEGATIVE;
    } else {
      double doubleValue=((Double)value).doubleValue();
      if(doubleValue==0.) flags|=DRAW_SD_ZERO; else if(doubleValue<0.) flags|=DRAW_SD_NEGATIVE;
    }
    double saturation=0.;
    // The current model time is used as saturation only in real-time mode with a scale of at most
    // 5; at scale 10, or in virtual time, saturation stays 0.
    if(getEngine().getRealTimeMode() && getEngine().getRealTimeScale()<=5.) saturation=time();
    ShapeGeometry.drawFlow(panel, g, x, y, xControl, yControl, width, startArrow, endArrow, name, name==null ? null : briefInfoOn(value), color, saturation, flags);
  }

  @Deprecated
  public void drawAuxiliaryVariable(Panel panel, Graphics2D g, int x, int y, int width, int height, String name, Object value, boolean constant, boolean singular,
      boolean preprocessed) {
    // constant gives 2, singular gives 4 and preprocessed gives 1; constant plus preprocessed
    // gives 3.
    drawAuxiliaryVariable(panel, g, x, y, width, height, name, value, null,
        (constant ? DRAW_SD_CONSTANT : 0) | (singular ? DRAW_SD_EXTERNAL : 0) | (preprocessed ? DRAW_SD_SHADOW : 0));
  }

  public void drawAuxiliaryVariable(Panel panel, Graphics2D g, int x, int y, int width, int height, String name, Object value, Color background, int flags) {
    // Unlike stocks and flows, only the array flag is set here; there is no zero or sign check.
    if(value instanceof HyperArray) flags|=DRAW_SD_ARRAY;
    ShapeGeometry.drawAuxiliaryVariable(panel, g, x, y, width, height, name, name==null ? null : briefInfoOn(value), background, flags);
  }

  @Deprecated
  public static final void setupPlainDependencyArc(Arc2D.Double arc, double x0, double y0, double x1, double y1, double closeness) {
    ShapeGeometry.setupDependencyArc(arc, x0, y0, x1, y1, closeness);
  }

  @Deprecated
  public static void drawPlainDependencyArc(Panel panel, Graphics2D g, Arc2D.Double a, Color color) {
    // The deprecated plain forms draw style 1, with no name, size 0.5 and no flags.
    drawLink(panel, g, a, color, 1, null, 0.5F, 0);
  }

  public static void drawLink(Panel panel, Graphics2D g, Arc2D.Double a, Color color, int style, String name, float size, int flags) {
    // ShapeGeometry.drawArcLink is not given the panel.
    ShapeGeometry.drawArcLink(g, a, color, style, name, size, flags);
  }

  @Deprecated
  public static void drawPlainDependencyLine(Panel panel, Graphics2D g, int x0, int y0, int x1, int y1, Color color) {
    drawLink(panel, g, x0, y0, x1, y1, color, 1, null, 0.5F, 0);
  }

  public static void drawLink(Panel panel, Graphics2D g, int x0, int y0, int x1, int y1, Color color, int style, String name, float size, int flags) {
    ShapeGeometry.drawLineLink(g, x0, y0, x1, y1, color, style, name, size, flags);
  }

  @Deprecated
  public static void drawFlowStockDependencyLine(Panel panel, Graphics2D g, int x0, int y0, int x1, int y1, Color color) {}

  public static void drawCausalLoop(Panel panel, Graphics2D g, int x, int y, boolean antiClockwise, Color color, String causalLoop, String name) {
    ShapeGeometry.drawCausalLoop(g, x, y, antiClockwise, color, causalLoop, name);
  }

  /**
   * DRAW_SD_SHADOW marks an event with a finite remaining time. DRAW_SD_CONSTANT replaces it (the
   * flag is assigned, not ORed) when the event is the engine's current originator, so the two
   * flags never appear together.
   */
  public void drawEvent(Panel panel, Graphics2D g, int x, int y, int xSize, int ySize, String name, Event event) {
    int flags=0;
    if(event.getRest()<Double.POSITIVE_INFINITY) flags=DRAW_SD_SHADOW;
    if(engine.getCurrentOriginator()==event) flags=DRAW_SD_CONSTANT;
    ShapeGeometry.drawEvent(panel, g, x, y, xSize, ySize, name, name==null ? null : briefInfoOn(event), flags);
  }

  public void drawDynamicEvent(Panel panel, Graphics2D g, int x, int y, int xSize, int ySize, String name, Class<?> eventClass) {
    int flags;
    EventOriginator originator=engine.getCurrentOriginator();
    // Compares the exact class, so an originator that is a subclass of eventClass is not
    // highlighted.
    if(originator!=null && originator.getClass()==eventClass) flags=DRAW_SD_CONSTANT; else flags=0;
    ShapeGeometry.drawDynamicEvent(panel, g, x, y, xSize, ySize, name, null, flags);
  }

  @Override
  public void drawSchedule(Panel panel, Graphics2D g, int time, int count, int xSize, int ySize, String name, Schedule<?> schedule) {
    ShapeGeometry.drawSchedule(panel, g, time, count, xSize, ySize, name, name==null ? null : briefInfoOn(schedule));
  }

  public void drawState(Panel panel, Graphics2D g, int r, int d, int rLabel, int dLabel, int x0, int y0, String stateText, Color backgroundColor, short stateIndex,
      Statechart statechart) {
    // The state's fill depends on whether the statechart reports stateIndex as active.
    ShapeGeometry.drawState(panel, g, r, d, rLabel, dLabel, x0, y0, stateText, backgroundColor, statechart.isStateActive(stateIndex));
  }

  public void drawHistoryState(Panel panel, Graphics2D g, int r, int d, int x0, int y0, String statechartName, short stateIndex, boolean shallow) {
    ShapeGeometry.drawHistoryState(panel, g, r, d, x0, y0, statechartName, shallow);
  }

  public void drawBranchState(Panel panel, Graphics2D g, int r, int d, int x0, int y0, String stateName, short stateIndex) {
    ShapeGeometry.drawBranchState(panel, g, r, d, x0, y0, stateName);
  }

  public void drawFinalState(Panel panel, Graphics2D g, int r, int d, int x0, int y0, String stateName, short stateIndex, Statechart statechart) {
    ShapeGeometry.drawFinalState(panel, g, r, d, x0, y0, stateName, statechart.isStateActive(stateIndex));
  }

  /**
   * The flags work as in drawEvent: an active transition gets SHADOW, and the current originator
   * gets CONSTANT in its place.
   */
  public void drawTransition(Panel panel, Graphics2D g, int[] x0, int[] y0, int xSize, int ySize, String caption, Transition transition) {
    int flags=0;
    if(transition.isActive()) flags=DRAW_SD_SHADOW;
    if(engine.getCurrentOriginator()==transition) flags=DRAW_SD_CONSTANT;
    ShapeGeometry.drawTransition(panel, g, x0, y0, xSize, ySize, caption, caption==null ? null : briefInfoOn(transition), flags);
  }

  public void drawBranchExit(Panel panel, Graphics2D g, int[] x0, int[] y0, int x1, int y1, String caption) {
    // A branch exit is drawn as a plain transition, with no info text and no flags.
    ShapeGeometry.drawTransition(panel, g, x0, y0, x1, y1, caption, null, 0);
  }

  public void drawStatechartEntryPoint(Panel panel, Graphics2D g, int rx, int ry, int rx0, int ry0, int x0, int y0, String label, Statechart statechart) {
    ShapeGeometry.drawEntryPointer(panel, g, rx, ry, rx0, ry0, x0, y0, label, (String)null, true);
  }

  public void drawInitialStatePointer(Panel panel, Graphics2D g, int rx, int ry, int x0, int y0) {
    ShapeGeometry.drawEntryPointer(panel, g, rx, ry, x0, y0, 0, 0, (String)null, (String)null, false);
  }

  public void drawActionChart(Panel panel, Graphics2D g, int width, int height, int x, int y, int xSize, int ySize, String label, Color color) {
    ShapeGeometry.drawActionChart(panel, g, width, height, x, y, xSize, ySize, label, color);
  }

  public void drawCodeBlock(Panel panel, Graphics2D g, int x, int y, int width, int height, String label, boolean withSignature, Color color) {
    ShapeGeometry.drawCodeBlock(g, x, y, width, height, label, withSignature, color);
  }

  public void drawLocalVariable(Panel panel, Graphics2D g, int x, int y, int width, int height, String label, boolean withSignature, Color color) {
    ShapeGeometry.drawLocalVariable(g, x, y, width, height, label, withSignature, color);
  }

  public void drawLoopBlock(Panel panel, Graphics2D g, int x, int y, int width, int height, String label, boolean initialized, Color color) {
    ShapeGeometry.drawLoopBlock(g, x, y, width, height, label, initialized, color);
  }

  public void drawLoopArea(Panel panel, Graphics2D g, int x, int y, int width, int height) {
    ShapeGeometry.drawLoopArea(g, x, y, width, height);
  }

  public void drawDecisionBlock(Panel panel, Graphics2D g, int x, int y, int width, int height, String description, boolean legal, Color color,
      boolean canBeDeleted, int refactoringX, int refactoringY, boolean optionalBranches, int xTrue, int xFalse, int inLegalWidth, int legalInWidth) {
    ShapeGeometry.drawDecisionBlock(g, x, y, width, height, description, legal, color, canBeDeleted, refactoringX, refactoringY, optionalBranches, xTrue, xFalse, inLegalWidth,
        legalInWidth);
  }

  public void drawReturnBlock(Panel panel, Graphics2D g, int x, int y, int width, int height, String returnInput, boolean returnInputDefined, Color color) {
    ShapeGeometry.drawReturnBlock(g, x, y, width, height, returnInput, returnInputDefined, color);
  }

  public static void drawBreakBlock(Panel panel, Graphics2D g, int x, int y, int width, int height, boolean withSignature, Color color) {
    ShapeGeometry.drawBreakBlock(g, x, y, width, height, withSignature, color);
  }

  public void drawActionChartLink(Panel panel, Graphics2D g, int x, int y, int xSize) {
    ShapeGeometry.drawActionChartLink(g, x, y, xSize);
  }

  public void drawPort(Panel panel, Graphics2D g, int width, int height, int x, int y, String name, Port<?, ?> port) {
    ShapeGeometry.drawPort(panel, g, width, height, x, y, name);
  }

  public void drawConnector(Panel panel, Graphics2D g, int[] x, int[] y, boolean filled) {
    ShapeGeometry.drawConnector(panel, g, x, y, filled);
  }

  public void drawEnvironment(Panel panel, Graphics2D g, int x, int y, int xSize, int ySize, String name, Environment<?> environment) {
    ShapeGeometry.drawEnvironment(panel, g, x, y, xSize, ySize, name, name==null ? null : briefInfoOn(environment));
  }

  public void drawEmbeddedObjectModel(Panel panel, Graphics2D g, int x, int y, int xSize, int ySize, String text, ActiveObject embedded) {
    ShapeGeometry.drawEmbeddedObject(panel, g, x, y, xSize, ySize, embedded, text);
  }

  public void drawEmbeddedObjectModel(Panel panel, Graphics2D g, int x, int y, int xSize, int ySize, String text, ActiveObjectCollection<?> collection) {
    // An empty collection draws nothing; otherwise the first member is drawn for the whole
    // collection.
    if(!collection.isEmpty()) ShapeGeometry.drawEmbeddedObject(panel, g, x, y, xSize, ySize, collection.first(), text);
  }

  public void drawEmbeddedObjectModelDefault(Panel panel, Graphics2D g, int x, int y, int xSize, int ySize, String text, ActiveObject embedded) {
    ShapeGeometry.drawEmbeddedObjectDefault(panel, g, x, y, xSize, ySize, text, text==null ? null : embedded.getClass().getSimpleName(), embedded instanceof Agent);
  }

  public void drawEmbeddedObjectModelDefault(Panel panel, Graphics2D g, int x, int y, int xSize, int ySize, String text, ActiveObjectCollection<?> collection) {
    if(!collection.isEmpty()) {
      ActiveObject embedded=collection.first();
      // The label is the first member's simple class name plus the size, e.g. "Person [40]" for 40
      // members; it is built only when text is non-null.
      ShapeGeometry.drawEmbeddedObjectDefault(panel, g, x, y, xSize, ySize, text, text==null ? null : new StringBuilder().append(embedded.getClass().getSimpleName()).append(" [").
          append(collection.size()).append(']').toString(), embedded instanceof Agent);
    }
  }

  public ActiveObject(Engine engine1, ActiveObject owner1, ActiveObjectCollection<?> collection) {
    engine=engine1;
    owner=owner1;
    replicatedCollection=collection;
    // getClass gives the runtime class, so the package check below applies to the concrete
    // subclass being built.
    Class<? extends ActiveObject> nonAgentClass=getClass();
    // only the engine's own base classes may live in the engine package
    if(nonAgentClass.getPackage().getName().equals(Engine.class.getPackage().getName())) {
      if(!nonAgentClass.equals(ActiveObject.class) && !nonAgentClass.equals(AgentContinuous2D.class) && !nonAgentClass.equals(AgentContinuous3D.class) &&
          !nonAgentClass.equals(AgentContinuousGIS.class) && !nonAgentClass.equals(AgentDiscrete2D.class)) {
        // The message pattern is stored packed and formatted with the class's canonical name; the
        // exception is thrown from the constructor, so no object is created.
        throw EngineHelpers.keepLastStackFrame(new RuntimeException(String.format(new PackedString(new long[]{6370314848326493843L,6155585140794102918L,7205626232876837705L,
            -377035900361378979L,174790958935750592L,6118339528422259929L,-8636750989196673430L,-8300495128059540276L}).toString(), nonAgentClass.getCanonicalName())));
      }
    }
  }

  public void setParametersToDefaultValues() {}

  public void create() {}

  public void start() {}

  /**
   * The four simulation controls pass straight to the engine and return its boolean result.
   */
  public boolean stopSimulation() {
    return getEngine().stop();
  }

  public boolean finishSimulation() {
    return getEngine().finish();
  }

  public boolean pauseSimulation() {
    return getEngine().pause();
  }

  public boolean runSimulation() {
    return getEngine().run();
  }

  /**
   * Destruction is not done here: the object is queued with the engine, which handles it later.
   */
  public void setDestroyed() {
    engine.addObjectToDestroy(this);
  }

  /**
   * Each dynamic event is told first, then the presentation, if the engine has one.
   */
  public void onDestroy() {
    if(dynamicEvents!=null) for(DynamicEvent event :dynamicEvents) event.onDestroy();
    Presentation presentation=engine.getPresentation();
    if(presentation!=null) presentation.onActiveObjectDestroyed(this);
  }

  /**
   * The set is created lazily on the first call; adding an event that is already present changes
   * nothing.
   */
  final void addDynamicEvent(DynamicEvent event) {
    if(dynamicEvents==null) dynamicEvents=new LinkedHashSet<>();
    dynamicEvents.add(event);
  }

  /**
   * Expects the set to exist, which means addDynamicEvent must have run before.
   */
  final void removeDynamicEvent(DynamicEvent event) {
    dynamicEvents.remove(event);
  }

  /**
   * Null means no integration manager; the phase-vector and right-part hooks below are empty by
   * default.
   */
  public ActiveObjectIntegrationManager getIntegrationManager_xjal() {
    return null;
  }

  public void getScalarPhaseVector_xjal(double[] scalars, double[] derivatives) {}

  public void putScalarPhaseVector_xjal(double[] derivatives, double[] scalars) {}

  public void formulasExecute_xjal() {}

  public void getScalarPhaseVectorForInitialConditions_xjal(double[] scalars, double[] derivatives) {}

  public void putScalarPhaseVectorForInitialConditions_xjal(double[] derivatives, double[] scalars) {}

  public void getScalarRightPartForInitialConditions_xjal(double[] derivatives, double[] scalars) {}

  public void getScalarRightPart_xjal(double[] derivatives, double[] scalars) {}

  public void assignInitialConditions_xjal() {}

  // state is written only when the engine's mode is non-zero
  private void writeObject(ObjectOutputStream out) throws IOException {
    // The mode comes from the engine's getVMethodsInternal(); when it is zero, no field data is
    // written at all.
    if(engine.getVMethodsInternal().getMode()!=0) out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Gets the engine from the input stream instead of serialized data, since the field is
    // transient.
    engine=EngineInputStream.engineOf(in);
    // Points each deserialized dynamic event at this new instance.
    if(dynamicEvents!=null) for(DynamicEvent event:dynamicEvents) event.setActiveObject(this);
  }

  /**
   * Package-private and unchecked: passing null makes the object non-replicated.
   */
  final void setReplicatedCollection(ActiveObjectCollection<?> replicatedCollection1) {
    replicatedCollection=replicatedCollection1;
  }

  @Override
  public void restoreOwner(Object owner1) {
    // Any argument that is not an ActiveObject, including null, is ignored, and the current owner
    // is kept.
    if(owner1 instanceof ActiveObject) owner=(ActiveObject)owner1;
  }
}
