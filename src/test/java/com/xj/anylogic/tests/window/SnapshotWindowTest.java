package com.xj.anylogic.tests.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.Version;
import com.xj.anylogic.engine.presentation.SnapshotEventListener;
import com.xj.anylogic.tests.EngineTestSupport;

/**
 * Snapshots of the model window. Engine.saveRootObjectSnapshot and loadRootObjectFromSnapshot end
 * in the licence check, which refuses here: the round trip runs the steps behind it (the
 * engine's serialisation and its private readSnapshot), the window's commands are shown to reach
 * the engine and to tell the listeners.
 */
class SnapshotWindowTest {

	/**
	 * JUnit gives each test its own empty directory.
	 */
	@TempDir
	Path dir;

	/**
	 * Records each callback in order. An error is recorded as its message.
	 */
	static final class Recorder extends SnapshotEventListener {
		final List<String> events = new ArrayList<String>();

		Recorder(boolean autoRemove) {
			super(autoRemove);
		}

		@Override
		public void snapshotSaved(String file) {
			events.add("saved");
		}

		@Override
		public void snapshotLoaded(String file) {
			events.add("loaded");
		}

		@Override
		public void errorOccured(String file, Throwable error) {
			events.add(error.getMessage());
		}
	}

	/** The save behind the licence check: the file header, then the engine serialised. */
	private static void save(Engine engine, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			final DataOutputStream header = new DataOutputStream(out);
			// Only the object stream after this header is gzipped. The header order is the text
			// line, the major version, then the minor version.
			header.writeUTF(EngineHelpers.snapshotHeaderPrefix + Version.DEFAULT + "\n");
			header.writeInt(Version.DEFAULT.getMajor());
			header.writeInt(Version.DEFAULT.getMinor());
			header.flush();
			try (ObjectOutputStream objects = new ObjectOutputStream(new GZIPOutputStream(out))) {
				// The experiment's class name precedes the engine.
				objects.writeUTF(WindowModel.Exp.class.getName());
				objects.writeObject(engine);
			}
		}
	}

	/** The load behind the licence check: the engine's readSnapshot into the given engine. */
	private static void load(Engine engine, File file) throws Exception {
		// readSnapshot is static and fills the engine held in the static deserializingEngine. The
		// lock on Engine.class keeps two loads from sharing that field, and the finally block
		// clears it even when the read fails.
		final Field target = Engine.class.getDeclaredField("deserializingEngine");
		final Method read = Engine.class.getDeclaredMethod("readSnapshot", InputStream.class);
		target.setAccessible(true);
		read.setAccessible(true);
		synchronized (Engine.class) {
			target.set(null, engine);
			try {
				read.invoke(null, new FileInputStream(file));
			} finally {
				target.set(null, null);
			}
		}
	}

	private static void invoke(Object window, String method, String path) throws Exception {
		// saveSnapshot and openSnapshot are declared on Presentation, Window's superclass, so the
		// lookup starts there.
		final Method m = window.getClass().getSuperclass().getDeclaredMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(window, path);
	}

	@Test
	void snapshotSavedFromOneEngineLoadsIntoAFreshOne() throws Exception {
		final WindowModel.Exp first = WindowModel.experiment(true);
		final WindowModel.Root root = WindowModel.start(first);
		// The tick fires at 1, 2 and 3, so the time is 3.
		while (root.count < 3)
			EngineTestSupport.step(first.getEngine());
		// level is changed after the start, so the loaded 7.25 must come from the snapshot rather
		// than from the initial 40.
		root.level = 7.25;
		final File file = dir.resolve("model.snapshot").toFile();
		save(first.getEngine(), file);

		final Engine fresh = WindowModel.experiment(true).getEngine();
		load(fresh, file);
		final WindowModel.Root loaded = (WindowModel.Root) fresh.getRoot();
		assertNotSame(root, loaded);
		assertEquals(3, loaded.count);
		assertEquals(7.25, loaded.level);
		assertEquals(3.0, fresh.time());
		// Times 4 and 5 are reached only if the tick's pending event was restored.
		while (loaded.count < 5)
			EngineTestSupport.step(fresh);
		assertEquals(5.0, fresh.time(), "the pending event came along");
	}

	@Test
	void windowCommandsReachTheEngineAndTellTheListeners() throws Exception {
		final WindowModel.Exp experiment = WindowModel.experiment(true);
		final WindowModel.Window window = new WindowModel.Window(experiment);
		WindowModel.start(experiment);
		final Recorder once = new Recorder(true), every = new Recorder(false);
		window.addSnapshotEventListener(once);
		window.addSnapshotEventListener(every);
		assertTrue(window.canUseSnapshots());

		final String path = dir.resolve("saved.snapshot").toString();
		// The save is made twice so that the auto-removed listener can be seen to drop out after
		// the first one.
		invoke(window, "saveSnapshot", path);
		invoke(window, "saveSnapshot", path);
		// Commands run on the model execution command queue, so the test waits for that queue
		// before checking.
		WindowModel.awaitCommands(experiment);
		// the save passes the edition check and is refused by the licence check
		assertEquals(List.of(Messages.LICENSE_CHECK_FAILED, Messages.LICENSE_CHECK_FAILED), every.events);
		assertEquals(List.of(Messages.LICENSE_CHECK_FAILED), once.events, "an auto-removed listener hears once");
		// Each refused save also shows an error dialog, which the Window records.
		assertEquals(2, window.errors.size());
		assertFalse(new File(path).exists());

		invoke(window, "openSnapshot", path);
		WindowModel.awaitCommands(experiment);
		assertTrue(window.isSnapshotActive());
		assertEquals(Messages.startFailed, every.events.get(2));
		assertTrue(window.errors.get(2).contains(Messages.LICENSE_CHECK_FAILED));
		assertEquals(Experiment.IDLE, experiment.getState(), "a refused load leaves the engine idle");
		window.setSnapshotActive(false);
		assertFalse(window.isSnapshotActive());
		window.close();
	}

	@Test
	void snapshotsAreRefusedUnderTheDefaultEdition() throws Exception {
		final WindowModel.Exp experiment = WindowModel.experiment(false);
		final WindowModel.Window window = new WindowModel.Window(experiment);
		WindowModel.start(experiment);
		final String path = dir.resolve("saved.snapshot").toString();
		// Under the default edition, each route is refused with its own message.
		assertFalse(window.canUseSnapshots());
		assertEquals(Messages.SNAPSHOT_LISTENER_REJECTED,
				assertThrows(RuntimeException.class, () -> window.addSnapshotEventListener(new Recorder(false))).getMessage());
		assertEquals(Messages.SNAPSHOTS_UNAVAILABLE,
				assertThrows(RuntimeException.class, () -> experiment.getEngine().saveRootObjectSnapshot(path)).getMessage());
		assertEquals(Messages.snapshotLoadNotAllowed,
				assertThrows(RuntimeException.class, () -> experiment.setLoadRootFromSnapshot(path)).getMessage());
		// The window's command reports through the error dialog instead of throwing.
		invoke(window, "saveSnapshot", path);
		WindowModel.awaitCommands(experiment);
		assertTrue(window.errors.get(0).contains(Messages.SNAPSHOTS_UNAVAILABLE));
		assertFalse(new File(path).exists());
		window.close();
	}
}
