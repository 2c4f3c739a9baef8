package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.Texture;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Static helpers shared by the engine: stack trace trimming, time conversion, resources,
 * reflection, formatting and platform queries.
 */
@SuppressWarnings("nls")
public final class EngineHelpers {

	/**
	 * Line separator placed between the lines of messages and text tables.
	 */
	public static final String lineSeparator = System.lineSeparator();

	/**
	 * Number of worker threads for parallel experiments; 1 means sequential.
	 */
	public static final int maxThreads = Runtime.getRuntime().availableProcessors();

	/**
	 * True in a headless environment, where a popup trigger is handled on mouse press.
	 */
	public static final boolean headlessEnabled = GraphicsEnvironment.isHeadless();

	/**
	 * Magic text at the start of a snapshot file header, followed by the version.
	 */
	public static final String snapshotHeaderPrefix = "Engine snapshot ";

	/**
	 * Platform codes: 123 Windows, 456 Linux and other systems, 789 macOS.
	 */
	private static final int PLATFORM_CODE;

	static {
		// With the "" default, a missing property falls through to 456. The ENGLISH locale keeps
		// lower-casing independent of the default locale.
		final String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ENGLISH);
		PLATFORM_CODE = os.startsWith("windows") ? 123 : os.startsWith("mac") ? 789 : 456;
	}

	/**
	 * Read and written only inside the synchronized setSystemLookAndFeel, so the class lock guards
	 * it.
	 */
	private static boolean lookAndFeelSet = false;

	private EngineHelpers() {
	}

	// ==============================================================================
	// Throwables and stack traces

	/**
	 * Rethrows the throwable if it is a ThreadDeath, so that stopping a thread is not swallowed.
	 */
	@SuppressWarnings("deprecation")
	public static void rethrowIfThreadDeath(Throwable t) {
		if (t instanceof ThreadDeath) {
			throw (ThreadDeath) t;
		}
	}

	/**
	 * Keeps only the outermost frame of the stack trace and returns the throwable.
	 */
	public static <T extends Throwable> T keepLastStackFrame(T t) {
		final StackTraceElement[] stack = t.getStackTrace();
		if (stack.length > 1) {
			// Index 0 is the innermost frame. [a, b, c] becomes [c], and traces of one frame or
			// none are left as they are.
			t.setStackTrace(new StackTraceElement[] { stack[stack.length - 1] });
		}
		return t;
	}

	/**
	 * Drops the innermost frame (the helper's caller) from the stack trace and returns the throwable.
	 */
	public static <T extends Throwable> T removeTopStackFrame(T t) {
		final StackTraceElement[] stack = t.getStackTrace();
		// [helper, caller, main] becomes [caller, main]. Traces of one frame or none are left
		// unchanged.
		if (stack.length > 1) {
			final StackTraceElement[] rest = new StackTraceElement[stack.length - 1];
			System.arraycopy(stack, 1, rest, 0, rest.length);
			t.setStackTrace(rest);
		}
		return t;
	}

	/**
	 * Wraps the throwable in a new RuntimeException whose trace starts at the caller.
	 */
	public static RuntimeException wrapException(Throwable t) {
		// Frame 0 of the new exception is this method, so dropping it makes the trace start at the
		// caller.
		return removeTopStackFrame(new RuntimeException(t));
	}

	/**
	 * Returns the throwable itself if it is a RuntimeException, otherwise a RuntimeException
	 * wrapping it.
	 */
	public static RuntimeException asRuntimeException(Throwable t) {
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}

	/**
	 * Cuts the stack trace after the outermost frame of the experiment's class, dropping the
	 * launcher frames below it. Nothing changes if no frame belongs to that class.
	 */
	public static void trimStackToClass(Object experiment, Throwable t) {
		if (experiment == null || t == null) {
			return;
		}
		final String name = experiment.getClass().getName();
		final StackTraceElement[] stack = t.getStackTrace();
		// Scans from the outermost frame inward, so the cut falls at the outermost frame of the
		// class and nested calls into it stay. The "$" prefix also matches its inner and anonymous
		// classes. For example, with frames 0..9 and a match at 6, frames 0..6 are kept.
		for (int i = stack.length - 1; i >= 0; i--) {
			final String cls = stack[i].getClassName();
			if (cls.equals(name) || cls.startsWith(name + "$")) {
				if (i + 1 < stack.length) {
					final StackTraceElement[] kept = new StackTraceElement[i + 1];
					System.arraycopy(stack, 0, kept, 0, kept.length);
					t.setStackTrace(kept);
				}
				return;
			}
		}
	}

	/**
	 * Text for an error dialog: the throwable and its causes, one a line.
	 */
	public static String describeThrowable(Throwable t) {
		// A null throwable yields the text "null" and no cause lines.
		final StringBuilder sb = new StringBuilder(String.valueOf(t));
		for (Throwable cause = t == null ? null : t.getCause(); cause != null; cause = cause.getCause()) {
			sb.append(lineSeparator).append("Caused by: ").append(cause);
		}
		return sb.toString();
	}

	// ==============================================================================
	// Time (the same arithmetic as Engine.timeToTicks and Engine.ticksToTime)

	/**
	 * Returns the date that lies the given number of time units after the epoch.
	 */
	public static Date dateAfterUnits(double units, Date epoch, long msPerUnit) {
		final double value = units * msPerUnit;
		// The cast truncates, so the product is nudged up by one ulp first. This lets a product
		// just below a whole millisecond, like 2.9999999999999996, become 3 rather than 2.
		return new Date(epoch.getTime() + (long) (value + Math.ulp(value)));
	}

	/**
	 * Returns the number of time units from the epoch to the date.
	 */
	public static double elapsedUnits(Date date, Date epoch, long msPerUnit) {
		// Dividing as a double keeps fractions: 90000 ms with 60000 ms per unit gives 1.5.
		return (double) (date.getTime() - epoch.getTime()) / msPerUnit;
	}

	/**
	 * Sets hours, minutes, seconds and milliseconds to zero.
	 */
	public static void clearTimeOfDay(Calendar cal) {
		// HOUR_OF_DAY is used rather than HOUR so that the AM/PM field plays no part.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	// ==============================================================================
	// Resources and reflection

	/**
	 * Opens a file, or else a class-path resource: relative to the package of the presented
	 * experiment's class, then from the class-path root.
	 */
	public static InputStream openResourceStream(Presentation presentation, String path) throws IOException {
		final File file = new File(path);
		// A file on disk wins over a class-path resource of the same name.
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		InputStream in = null;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (presentation != null && presentation.getExperiment() != null) {
			final Class<?> cls = presentation.getExperiment().getClass();
			in = cls.getResourceAsStream(path);
			loader = cls.getClassLoader();
		}
		if (in == null && loader != null) {
			in = loader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
		}
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		return in;
	}

	/**
	 * Finds a resource of the model, first by resource name and then by the path, in the owner's
	 * package or at the class-path root. Returns a File for resources on disk, a URL for others,
	 * or null when nothing is found.
	 */
	public static Object resolveResource(Presentable owner, String resourceName, String path) {
		final Class<?> cls = owner.getClass();
		// Classes from the bootstrap loader report a null loader, so the system loader is used
		// instead.
		final ClassLoader loader = cls.getClassLoader() != null ? cls.getClassLoader() : ClassLoader.getSystemClassLoader();
		for (String name : new String[] { resourceName, path }) {
			if (name == null || name.isEmpty()) {
				continue;
			}
			// Class-path resource names always use '/', so backslashes from Windows paths are
			// converted.
			name = name.replace('\\', '/');
			URL url = loader.getResource(getPackagePath(owner) + name);
			if (url == null) {
				url = loader.getResource(name.startsWith("/") ? name.substring(1) : name);
			}
			if (url != null) {
				// Only file: URLs become a File. Jar entries and other URLs are returned as they
				// are, as is any URL whose toURI fails.
				if ("file".equals(url.getProtocol())) {
					try {
						return new File(url.toURI());
					} catch (Exception e) {
						// not a plain file name: the URL is returned
					}
				}
				return url;
			}
		}
		return null;
	}

	/**
	 * Returns the class-path folder of the presentable's package, e.g. "model/sub/", or "" for
	 * the default package.
	 */
	public static String getPackagePath(Presentable presentable) {
		final String cls = presentable.getClass().getName();
		final int dot = cls.lastIndexOf('.');
		// "model.sub.Main" gives "model/sub/". A nested "model.Main$Inner" still splits at the
		// package dot.
		return dot < 0 ? "" : cls.substring(0, dot + 1).replace('.', '/');
	}

	/**
	 * Returns the outermost class enclosing the object's class (the class itself if it is top
	 * level).
	 */
	public static Class<?> getTopLevelClass(Object obj) {
		Class<?> cls = obj.getClass();
		// a.Outer$Mid$Inner gives a.Outer. Local and anonymous classes also have an enclosing
		// class.
		while (cls.getEnclosingClass() != null) {
			cls = cls.getEnclosingClass();
		}
		return cls;
	}

	/**
	 * Returns the runtime class of the presentable.
	 */
	public static Class<? extends Presentable> getPresentableClass(Presentable presentable) {
		return presentable.getClass();
	}

	/**
	 * Returns the name of the owner's instance field that holds the value, or null if none does.
	 */
	public static String findFieldName(Object value, Presentable owner) {
		if (owner == null || value == null) {
			return null;
		}
		// Subclass fields are checked before inherited ones, and the first match wins. Values are
		// compared by identity, not equals.
		for (Class<?> cls = owner.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				// A primitive field can never be identical to an object reference, so it is
				// skipped.
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
					continue;
				}
				try {
					field.setAccessible(true);
					if (field.get(owner) == value) {
						return field.getName();
					}
				} catch (Exception e) {
					// inaccessible field: skipped
				}
			}
		}
		return null;
	}

	/**
	 * Throws if the shape already belongs to a presentable other than the owner (the owner of
	 * the group it is added to, or the presentable drawing it when group is null).
	 */
	public static void checkShapeGroupCompatibility(Shape shape, ShapeGroup group, Presentable owner) {
		final Presentable current = shape.getPresentable();
		if (current != null && current != owner) {
			// The trace starts at the caller of this check, not inside it.
			throw removeTopStackFrame(new IllegalArgumentException(String.format(Messages.SHAPE_OWNER_MISMATCH, current, owner)));
		}
	}

	/**
	 * Returns the canonical path of the file, or its absolute path if that fails.
	 */
	public static String canonicalPathOf(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * Returns the text of the value with the characters not allowed in file names replaced by
	 * '_'; null stays null.
	 */
	public static String sanitizeFileName(Object value) {
		// Backslash, slash, colon, *, ?, quote, <, >, | and control characters all become '_', so
		// "a/b:c" gives "a_b_c". Values go through formatValue first, so names match the displayed
		// text.
		return value == null ? null : formatValue(value).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	// ==============================================================================
	// Formatting

	/**
	 * Text of a shape or control value: numbers and dates as Utilities.format writes them, other
	 * objects by String.valueOf.
	 */
	public static String formatValue(Object value) {
		if (value instanceof Double || value instanceof Float) {
			return Utilities.format(((Number) value).doubleValue());
		}
		// Long has its own branch so that large values are not narrowed to int.
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return Utilities.format(((Number) value).intValue());
		}
		if (value instanceof Long) {
			return Utilities.format(((Long) value).longValue());
		}
		if (value instanceof Date) {
			return Utilities.format((Date) value);
		}
		return String.valueOf(value);
	}

	// ==============================================================================
	// Platform

	/**
	 * Returns the platform code: 123 Windows, 456 Linux and others, 789 macOS.
	 */
	public static int getPlatformCode() {
		return PLATFORM_CODE;
	}

	/**
	 * Returns the numeric parts of the running Java version, e.g. {17, 0, 2}.
	 */
	public static int[] getJavaVersionParts() {
		// The length varies: the version "17" gives {17}, which is why compareVersions pads with
		// zeros.
		final List<Integer> parts = Runtime.version().version();
		final int[] result = new int[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = parts.get(i);
		}
		return result;
	}

	/**
	 * Compares two versions part by part; missing parts count as 0.
	 */
	public static int compareVersions(int[] a, int[] b) {
		// {17} against {17, 0, 2}: 17 = 17, then 0 = 0, then 0 < 2, so -1. {17, 0} equals {17}.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			final int x = i < a.length ? a[i] : 0;
			final int y = i < b.length ? b[i] : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Tells whether the system clipboard can be used.
	 */
	public static boolean isClipboardAccessible() {
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		try {
			// The call is made only to see whether it throws; the clipboard is not kept.
			Toolkit.getDefaultToolkit().getSystemClipboard();
			return true;
		} catch (Throwable t) {
			// Catching Throwable would otherwise also swallow a thread stop.
			rethrowIfThreadDeath(t);
			return false;
		}
	}

	/**
	 * Installs the system look and feel once; failures and headless environments leave the current
	 * one.
	 */
	public static synchronized void setSystemLookAndFeel() {
		if (lookAndFeelSet || GraphicsEnvironment.isHeadless()) {
			return;
		}
		// Set before the attempt, so a failed install is not retried.
		lookAndFeelSet = true;
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable t) {
			rethrowIfThreadDeath(t);
		}
	}

	/**
	 * Makes the popup heavyweight so that it shows above heavyweight components such as 3D views.
	 */
	public static void disableLightweightPopup(JPopupMenu popup) {
		popup.setLightWeightPopupEnabled(false);
	}

	// ==============================================================================
	// Licence environment: none is present here, so each of these is false.

	/**
	 * Always false: no enabling flag exists in this environment.
	 */
	public static boolean hasEnabledFlag() {
		return false;
	}

	/**
	 * Always false: no licensing library is present.
	 */
	public static boolean hasLibraryClass() {
		return false;
	}

	/**
	 * Always false: no time window is active.
	 */
	public static boolean isTimeWindowActive() {
		return false;
	}

	// ==============================================================================
	// Graphics and maths

	/**
	 * Creates an image of the given size, with an alpha channel if requested.
	 */
	public static BufferedImage createImage(int width, int height, boolean alpha) {
		return new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Grows the rectangle by the margin on every side, then clips it to [minX,maxX] x [minY,maxY].
	 */
	public static void expandRectangle(Rectangle r, int margin, int minX, int minY, int maxX, int maxY) {
		final int x1 = Math.max(minX, r.x - margin);
		final int y1 = Math.max(minY, r.y - margin);
		// For r = (5, 5, 10, 10), margin 3 and bounds 0..16, the result is (2, 2, 14, 14).
		// Math.max(0, ...) keeps the size non-negative when r lies outside the bounds.
		final int x2 = Math.min(maxX, r.x + r.width + margin);
		final int y2 = Math.min(maxY, r.y + r.height + margin);
		r.setBounds(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
	}

	/**
	 * Smooth step 3x^2 - 2x^3 of x clamped to [0,1].
	 */
	public static float smoothstep(float x) {
		x = Math.max(0f, Math.min(1f, x));
		// The slope is zero at both ends, and 0.5 maps to 0.5.
		return x * x * (3f - 2f * x);
	}

	/**
	 * Length of the 3D vector (dx, dy, dz).
	 */
	public static double vectorLength3(double dx, double dy, double dz) {
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Tells whether the fill object is a texture rather than a colour.
	 */
	public static boolean hasTexture3D(Object fill) {
		return fill instanceof Texture;
	}

	public static boolean isNotNull(Object obj) {
		return obj != null;
	}

}
