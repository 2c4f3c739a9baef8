package com.xj.anylogic.tests.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.IntFlags;
import com.xj.anylogic.engine.internal.support.Version;
import com.xj.anylogic.tests.EngineTestSupport;

/**
 * A snapshot saved and loaded. Saving and loading verify the licence first, so the test writes the
 * snapshot as Engine.saveRootObjectSnapshot does after its checks and reads it with the engine's
 * private reader; its engine gets an edition with snapshots through setVMethods.
 */
class SnapshotTest {

	/** Counts the ticks of three cyclic timeouts at 0, 1, 2, ..., in the order they come. */
	static final class Counter extends ActiveObject {
		private static final long serialVersionUID = 1L;
		final EventTimeout tick = new EventTimeout(this), tock = new EventTimeout(this), tack = new EventTimeout(this);
		int count;
		String order = "";

		Counter(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			tick.start();
			tock.start();
			tack.start();
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return EVENT_TIMEOUT_MODE_CYCLIC;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout e) {
			return 1;
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			count++;
			order += e == tick ? 'a' : e == tock ? 'b' : 'c';
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			tick.restoreOwner(this);
			tock.restoreOwner(this);
			tack.restoreOwner(this);
		}
	}

	@Test
	void savedSnapshotLoadsAndRunsOn() throws Exception {
		final Engine engine = new Engine();
		engine.setVMethods(IntStream.iterate(0, i -> i + 1).filter(i -> new IntFlags(i).getMaskedFlags() != 0).findFirst().getAsInt());
		final Counter counter = new Counter(engine);
		engine.start(counter);
		engine.setStopTime(10);
		while (engine.time() < 2.5)
			EngineTestSupport.step(engine); // ticks at 0, 1, 2; now at 3 with the ticks at 3 pending

		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		final DataOutputStream header = new DataOutputStream(file);
		header.writeUTF(EngineHelpers.snapshotHeaderPrefix + Version.DEFAULT + "\n");
		header.writeInt(Version.DEFAULT.getMajor());
		header.writeInt(Version.DEFAULT.getMinor());
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(file))) {
			out.writeUTF(getClass().getName());
			out.writeObject(engine);
		}

		final Method read = Engine.class.getDeclaredMethod("readSnapshot", java.io.InputStream.class);
		read.setAccessible(true);
		final Engine loaded = (Engine) read.invoke(null, new ByteArrayInputStream(file.toByteArray()));
		final Counter restored = (Counter) loaded.getRoot();
		assertNotSame(counter, restored);
		assertEquals(9, restored.count);
		assertEquals(3, loaded.time());
		assertEquals(engine.getEventCount(), loaded.getEventCount());

		EngineTestSupport.runTo(loaded, 5.5);
		EngineTestSupport.runTo(engine, 5.5);
		assertEquals(18, restored.count);
		// events due at the same time keep their order through the snapshot
		assertEquals(counter.order, restored.order);
	}
}
