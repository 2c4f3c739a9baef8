/*
 * Holds the single installed render engine factory and builds a RenderVisitor from it on request.
 * Before answering, isInstalled and getInstance load an implementation class by name once, and
 * install accepts only the first engine offered.
 */
package com.xj.anylogic.engine.internal.render;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.PackedString;

public abstract class EngineFactory {
   private static boolean loaded = false;
   private static EngineFactory instance = null;

   /**
    * Later installs are ignored while an instance is set; installing also marks loading done, so
    * ensureLoaded skips the class lookup.
    */
   public static synchronized void install(EngineFactory engine) {
      if (instance == null) {
         instance = engine;
         loaded = true;
      }

   }

   public static synchronized boolean isInstalled() {
      ensureLoaded();
      return instance != null;
   }

   public static synchronized RenderVisitor getInstance() {
      ensureLoaded();

      try {
         if (instance != null) {
            return instance.createFactory();
         }
      } catch (Throwable t) {
         EngineHelpers.rethrowIfThreadDeath(t);
         instance = null;
      }

      throw EngineHelpers.keepLastStackFrame(new RuntimeException(Messages.renderEngineUnavailable));
   }

   private static synchronized void ensureLoaded() {
      if (!loaded) {
         try {
            // Loading the implementation class lets it install itself
            Class.forName((new PackedString(new long[]{-7249963243979184212L, -3104972488817307360L, -5050929185692874039L, 6980001347171390358L, 2890256729897969264L, -2040329226764581513L, -1929624228952913293L, -2772420357672769070L})).toString());
         } catch (Throwable t) {
            EngineHelpers.rethrowIfThreadDeath(t);
         }

         loaded = true;
      }

   }

   public abstract RenderVisitor createFactory();
}
