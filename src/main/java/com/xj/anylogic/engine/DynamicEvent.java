package com.xj.anylogic.engine;

/**
 * The class represents a dynamic event of an active object.
 * The event is scheduled on construction and, if active, registered with its owner;
 * it removes itself from the owner after execution or on {@link #reset()}.
 */
public class DynamicEvent extends EventOriginator {
private static final long serialVersionUID = 9009157400532931438L;

/**
 * Always returns class name.
 */
@Override
public String getName() {
    return getClass().getSimpleName();
}

/**
 * Cancels the scheduled event and removes it from the dynamic event list of its owner.
 */
public void reset() {
    cancelScheduled();
    getActiveObject().removeDynamicEvent(this);
}

/**
 * Schedules the event and adds it to the dynamic event list of the owner.
 * The latter operation is performed only if the new event is active after scheduling.
 *
 * @param activeObject the owner of the event
 * @param dt           the activation delay
 */
public DynamicEvent(ActiveObject activeObject, double dt) {
    super(activeObject);
    scheduleIn(dt);
    // Registration depends on the state after scheduling, so an event that did not become active
    // is never added to the owner's list.
    if (isActive())
        getActiveObject().addDynamicEvent(this);
}

/**
 * Performs the action of the event, then removes the event from the dynamic event list of its owner.
 * Descendants overriding the method should call the super implementation.
 */
@Override
public void execute() {
    super.execute();
    // Removed only after the action runs, so during the action the event is still on the owner's
    // list.
    getActiveObject().removeDynamicEvent(this);
}
}
