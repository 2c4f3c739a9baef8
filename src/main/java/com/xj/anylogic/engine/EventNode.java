package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * Only time and originator are serialized; the queue links and the color flag are transient
 * and rebuilt after loading.
 */
final class EventNode implements Serializable{
   double time;
   EventOriginator originator;
   transient EventNode prev;
   transient EventNode next;
   transient EventNode left;
   transient EventNode right;
   transient EventNode parent;
   transient boolean black;
   private static final long serialVersionUID = 5088971888460551712L;

   EventNode(EventOriginator originator, double time) {
      this.originator = originator;
      this.time = time;
   }

   /**
    * Formats as time, colon, two spaces, and the originator's full name or "[null]".
    */
   public final String toString() {
      String s = this.originator == null ? "[null]" : this.originator.getFullName();
      return this.time + ":  " + s;
   }
}
