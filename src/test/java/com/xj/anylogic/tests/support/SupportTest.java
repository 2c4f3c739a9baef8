package com.xj.anylogic.tests.support;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.internal.support.FormatterBase;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.LicenseManager;
import com.xj.anylogic.engine.internal.support.LineSource;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.SnapshotFileIO;
import com.xj.anylogic.engine.internal.support.SnapshotWriter;
import com.xj.anylogic.tests.presentation.TinyModel;

class SupportTest {

	private static final String NL = System.lineSeparator();

	/** The edition flags as the engine decodes them: known flag by priority 9, 15, 1, 2, 3; low bits 0/12; masked 2/3. */
	@Test
	void editionFlagsDecodeKnownLowAndMaskedBranches() {
		TinyModel.Experiment experiment = new TinyModel.Experiment();
		experiment.setName("exp");
		Engine engine = experiment.getEngine();
		// seed (value ^ key), known, low, masked, edition text
		Object[][] cases = {
			{ 0x8204 | 0x1000, 512, 0x1000, 0, Messages.HEADER_EDITION_512 + Messages.HEADER_SUFFIX_4096 },
			{ 0x800C, 32768, 0, 0, Messages.HEADER_EDITION_32768 },
			{ 0x000F, 2, 1, 0, Messages.HEADER_EDITION_DEFAULT + Messages.HEADER_SUFFIX_1 },
			{ 0x100C, 4, 0x1000, 4, Messages.HEADER_EDITION_4 + Messages.HEADER_SUFFIX_4096 },
			{ 0x1009, 8, 1, 8, Messages.HEADER_EDITION_8 + Messages.HEADER_SUFFIX_1 },
			{ 0x1031, 0, 1, 0, Messages.HEADER_EDITION_DEFAULT + Messages.HEADER_SUFFIX_1 },
			{ 0x1030, 0, 0, 0, Messages.HEADER_EDITION_DEFAULT },
		};
		for (Object[] c : cases) {
			// Each seed is set XORed with this constant; the hex seed labels any failure.
			engine.setVMethods(((Integer) c[0]) ^ 0xA6D2);
			IntFlags flags = (IntFlags) engine.getVMethods();
			String at = Integer.toHexString((Integer) c[0]);
			assertEquals(c[1], flags.getKnownFlags(), at);
			assertEquals(c[1], flags.getMode(), at);
			assertEquals(c[2], flags.getLowFlags(), at);
			assertEquals(c[3], flags.getMaskedFlags(), at);
			assertEquals(String.format(Messages.HEADER_FORMAT, "exp", c[4]), engine.getHeaderText(), at);
			// the masked flags gate snapshot loading
			if ((Integer) c[3] == 0)
				assertThrows(RuntimeException.class, () -> experiment.setLoadRootFromSnapshot("x.als"), at);
			else {
				experiment.setLoadRootFromSnapshot("x.als");
				assertTrue(experiment.isLoadRootFromSnapshot());
				// The same engine and experiment serve every row, so the snapshot choice is
				// cleared again.
				experiment.setLoadRootFromSnapshot(null);
			}
		}
		// the value an engine starts with: no masked edition features
		assertEquals(0, ((IntFlags) new TinyModel.Experiment().getEngine().getVMethods()).getMaskedFlags());
	}

	@Test
	void numbersAndColoursRoundTrip() {
		assertEquals("3", SnapshotFileIO.formatDouble(3));
		assertEquals("-12", SnapshotFileIO.formatDouble(-12));
		assertEquals("0.1", SnapshotFileIO.formatDouble(0.1));
		assertEquals("123456789012345", SnapshotFileIO.formatDouble(123456789012345.0));
		// 9007199254740993 is 2^53 + 1, which a double cannot hold; the literal rounds to 2^53.
		double[] values = { 0, -0.0, 0.1, 1.0 / 3, -2.5e-7, 1e15, -1e300, Double.MIN_VALUE, Double.MAX_VALUE,
				Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, 9007199254740993.0 };
		for (double v : values) {
			String text = SnapshotFileIO.formatDouble(v);
			assertFalse(text.contains(","), text);
			// Bit patterns are compared, so -0.0, NaN and the extreme values must come back
			// exactly.
			assertEquals(Double.doubleToLongBits(v), Double.doubleToLongBits(SnapshotFileIO.parseDouble(text)), text);
		}
		// Parsing tolerates surrounding spaces and a leading plus sign.
		assertEquals(Double.POSITIVE_INFINITY, SnapshotFileIO.parseDouble(" +Infinity "));

		Color translucent = new Color(10, 200, 30, 128);
		// Alpha comes first: 128, 10, 200 and 30 give 80, 0A, C8 and 1E.
		assertEquals("#800AC81E", SnapshotFileIO.formatColor(translucent));
		// null round-trips to null, and a fully transparent colour keeps its zero alpha.
		for (Color c : new Color[] { translucent, new Color(0, 0, 0, 0), Color.WHITE, null }) {
			Color back = SnapshotFileIO.parseColor(SnapshotFileIO.formatColor(c));
			assertEquals(c, back);
			if (c != null)
				assertEquals(c.getAlpha(), back.getAlpha());
		}
		// Quotes are accepted, and six hex digits mean full alpha.
		assertEquals(new Color(0, 255, 0, 255), SnapshotFileIO.parseColor("\"#00FF00\""));

		assertEquals(12, SnapshotFileIO.parseIntField("\"N\";", "\"N\";12"));
		assertEquals(-0.5, SnapshotFileIO.parseDoubleField("\"Low\";", "\"Low\";-0.5"));
		assertEquals("On", SnapshotFileIO.parseTextField("\"Mode\";", "\"Mode\";\"On\""));
		// The field name must match the expected prefix, and a missing line (null) means the input
		// ended.
		assertThrows(IllegalArgumentException.class, () -> SnapshotFileIO.parseIntField("\"N\";", "\"M\";12"));
		assertThrows(EOFException.class, () -> SnapshotFileIO.parseDoubleField("\"Low\";", null));
	}

	/** A chart appearance and a data set written through the writer and read back from its text. */
	@Test
	void writerOutputReadsBack() throws Exception {
		Chart2DPlot.Appearance appearance = new Chart2DPlot.Appearance(new Color(255, 0, 0, 128), true, 1, 2.5f, 2);
		String text = write(appearance);
		assertEquals("\"Color\";#80FF0000" + NL + "\"Drawing line\";\"Enabled\"" + NL + "\"Interpolation type\";\"Linear\"" + NL
				+ "\"Line width\";2.5" + NL + "\"Point style\";\"Circle\"" + NL + NL, text);
		Chart2DPlot.Appearance other = new Chart2DPlot.Appearance(Color.BLUE, false, 0, 1f, 0);
		// Reading takes the block up to its blank line, returns null and overwrites every field of
		// other, so other writes the same text.
		assertNull(read(other, text + "\"next\";1" + NL));
		assertEquals(text, write(other));

		DataSet data = new DataSet(10);
		data.add(0.1, -0.0);
		data.add(3, 1e-5);
		data.add(-12, Double.POSITIVE_INFINITY);
		text = write(data);
		// -0.0 is written as "-0", while 1e-5 keeps the exponent form "1.0E-5".
		assertEquals("\"x\";\"y\"" + NL + "0.1;-0" + NL + "3;1.0E-5" + NL + "-12;Infinity" + NL + NL, text);
		DataSet copy = new DataSet(10);
		copy.add(7, 7);
		// The point (7, 7) already in copy is replaced, not kept, since the text written back is
		// the same.
		read(copy, text);
		assertEquals(text, write(copy));
		// data that ends before the closing blank line
		assertThrows(EOFException.class, () -> read(new DataSet(10), "\"x\";\"y\"" + NL + "1;2" + NL));

		// I/O failures of the sink come out unchecked
		SnapshotWriter failing = new SnapshotWriter(new java.io.Writer() {
			public void write(char[] b, int off, int len) throws IOException {
				throw new IOException("disk full");
			}
			public void flush() {
			}
			public void close() {
			}
		});
		// The sink's IOException reaches the caller as UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> failing.writeValue(5));
	}

	/** The engine refuses to step a started model, and every licence manager variant refuses. */
	@Test
	void licenceVerifyRefuses() throws Exception {
		TinyModel.Experiment experiment = new TinyModel.Experiment();
		experiment.step(); // from idle this only builds and starts the root
		Engine engine = experiment.getEngine();
		assertNotNull(engine.getRoot());
		// A second step on the started model is refused with the licence message, and the step
		// count stays 0.
		RuntimeException refused = assertThrows(RuntimeException.class, engine::step);
		assertEquals(Messages.LICENSE_CHECK_FAILED, refused.getMessage());
		assertEquals(0, engine.getStep());

		assertSame(LicenseManager.BuiltIn.class, LicenseManager.getInstance().getClass());
		for (Class<?> c : new Class<?>[] { LicenseManager.BuiltIn.class, LicenseManager.Standard.class, LicenseManager.Stub.class }) {
			// The constructors are not public, hence setAccessible.
			var constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			LicenseManager manager = (LicenseManager) constructor.newInstance();
			assertThrows(RuntimeException.class, () -> manager.verify(false), c.getSimpleName());
			assertThrows(RuntimeException.class, () -> manager.verify(true), c.getSimpleName());
			assertNull(manager.readValue(true));
		}
	}

	private static String write(FormatterBase item) throws Exception {
		StringWriter out = new StringWriter();
		// applyState and describe are not public, so they are reached by reflection.
		invoke(item, "applyState", new Class<?>[] { SnapshotWriter.class, boolean.class }, new SnapshotWriter(out), true);
		return out.toString();
	}

	private static Object read(FormatterBase item, String text) throws Exception {
		BufferedReader in = new BufferedReader(new StringReader(text));
		LineSource source = new LineSource() {
			public String readLine() {
				try {
					// readLine returns null at the end of the text, which the reader takes as the
					// end of input.
					return in.readLine();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			public int getLineNumber() {
				return 0;
			}
		};
		return invoke(item, "describe", new Class<?>[] { LineSource.class }, source);
	}

	private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		// getDeclaredMethod sees only the methods declared on one class, so the hierarchy is
		// walked up to Object.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m.invoke(target, args);
			} catch (NoSuchMethodException e) {
				continue;
			} catch (InvocationTargetException e) {
				// Unwrapped so that assertThrows sees the method's own exception, such as
				// EOFException.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
			}
		}
		throw new NoSuchMethodException(name);
	}
}
