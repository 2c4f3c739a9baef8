/*
 * Keeps windows inside the usable screen area and conditionally adjusts a slider.
 * fitWindowToScreen shrinks a window to the screen size minus the insets, optionally enlarged by
 * extra margins, then moves it so no edge lies outside, and reports whether the size changed.
 * fixSliderOnWindows inspects the slider's UI class by reflection and may set a client property on
 * it.
 */
package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.PackedString;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.JSlider;

public final class WindowUtils {

    private WindowUtils() {
    }

    public static boolean fitWindowToScreen(final Window w) {
        return fitWindowToScreen(w, null);
    }

    /**
     * Returns false without changes when headless. insetsDelta adds extra margins to the screen
     * insets.
     */
    public static boolean fitWindowToScreen(final Window w, Insets insetsDelta) {
    	if (GraphicsEnvironment.isHeadless())
    		return false;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Insets screenInsets = w.getToolkit().getScreenInsets(w.getGraphicsConfiguration());
        if (insetsDelta != null) {
            screenInsets.bottom += insetsDelta.bottom;
            screenInsets.left += insetsDelta.left;
            screenInsets.right += insetsDelta.right;
            screenInsets.top += insetsDelta.top;
        }
        boolean modified = false;
        // The copy is trimmed so that screenSize keeps the full size for computing the right and
        // bottom edges below.
        Dimension d = (Dimension) screenSize.clone();
        d.width -= (screenInsets.left + screenInsets.right);
        d.height -= (screenInsets.top + screenInsets.bottom);
        // A side that fits strictly keeps the window's size; one that is equal or larger takes the
        // available size and counts as a resize. A 1920x1080 screen with a 40-pixel bottom inset
        // turns a 1000x1200 window into 1000x1040.
        if (d.width > w.getWidth()) {
            d.width = w.getWidth();
        }
        else {
            modified = true;
        }
        if (d.height > w.getHeight()) {
            d.height = w.getHeight();
        }
        else {
        	modified = true;
        }
        if (modified) {
            w.setSize(d);
        }
        boolean moved = false;
        Point appsLoc = w.getLocation();
        int screenRight = screenSize.width - screenInsets.right;
        // The left and top clamps win over right and bottom, and since d never exceeds the
        // available area, the window then fits. For example, x=1500 with width 1000 and
        // screenRight 1920 moves to x=920.
        if (appsLoc.x < screenInsets.left) {
            appsLoc.x = screenInsets.left;
            moved = true;
        }
        else if (appsLoc.x + d.width > screenRight) {
            appsLoc.x = screenRight - d.width;
            moved = true;
        }
        int screenBottom = screenSize.height - screenInsets.bottom;
        if (appsLoc.y < screenInsets.top) {
            appsLoc.y = screenInsets.top;
            moved = true;
        }
        else if (appsLoc.y + d.height > screenBottom) {
            appsLoc.y = screenBottom - d.height;
            moved = true;
        }
        if (moved) {
            w.setLocation(appsLoc);
        }
        // A move without a resize still returns false.
        return modified;
    }

    public static void fixSliderOnWindows(final JSlider slider) {
        // Runs only for platform code 123 with os.version 6.0 or 6.1, and only when the UI class's
        // canonical name matches the unpacked string.
        if (EngineHelpers.getPlatformCode() == 123
                && ("6.0".equals(System.getProperty("os.version")) || "6.1".equals(System.getProperty("os.version")))) {
            final String name = new PackedString(new long[]{-9055999019312899558L,1285446194713757505L,-526015322612274476L,-125969094045753096L,-6391030924135076545L,3784364462905925486L,6477378123631438716L}).toString();
            if (slider.getUI().getClass().getCanonicalName().equals(name)) {
                boolean shouldFix = true;
                try {
                    final String mn = new PackedString(new long[]{-897200733077760265L,-6875121097400939089L,7524369130534895780L}).toString();
                    final Method m = slider.getUI().getClass().getDeclaredMethod(mn);
                    m.setAccessible(true);
                    try {
                        // The reflected no-argument method must return a Dimension; a width above
                        // 6 means the property is not set.
                        final Dimension d = (Dimension) m.invoke(slider.getUI());
                        if (d.width > 6) {
                            shouldFix = false;
                        }
                    }
                    finally {
                        // Accessibility is turned off again even when invoke throws.
                        m.setAccessible(false);
                    }
                }
                catch (final Throwable t) {
                    // After any lookup or invocation failure, the throwable goes to
                    // rethrowIfThreadDeath. If that call returns, shouldFix stays true and the
                    // property is set anyway.
                    EngineHelpers.rethrowIfThreadDeath(t);
                }
                if (shouldFix) {
                    slider.putClientProperty(new PackedString(new long[]{1806896107792807860L,5131867427830796680L,-7806768633366665826L,-1091076609887120651L,9195279531774725219L}).toString(), Boolean.TRUE);
                }
            }
        }
    }

}
