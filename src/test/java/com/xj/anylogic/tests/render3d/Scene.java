package com.xj.anylogic.tests.render3d;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.EngineFactory;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;
import com.xj.anylogic.stubs.render.StandInRenderer;
import com.xj.anylogic.stubs.render.StandInVisitor;

/**
 * A model window showing one agent whose presentation is a top-level 3D group, with the stand-in
 * renderer (recording what the project sends it) or with no renderer at all. Frames are drawn by
 * the panel itself, as the window's timer would.
 */
final class Scene implements AutoCloseable {

	/** An agent whose presentation is the persistent shape 0; it has no icon. */
	static final class Agent3D extends ActiveObject {
		Object top;

		Agent3D(final Engine engine) {
			super(engine, null, null);
		}

		@Override
		public Object getPersistentShape(final int index) {
			return index == 0 ? this.top : null;
		}

		@Override
		public boolean isShapeVisible(final int index) {
			return index != -1;
		}
	}

	static final class Sim extends ExperimentSimulation<Agent3D> {
		Object top;

		@Override
		public Object getPersistentShape(final int index) {
			return index == 0 ? this.top : null;
		}

		@Override
		public boolean isShapeVisible(final int index) {
			return index != -1;
		}

		@Override
		public Agent3D createRoot(final Engine engine) {
			return new Agent3D(engine);
		}

		@Override
		public void setupRootParameters(final Agent3D root, final boolean forceLoadSnapshotValue) {
		}
	}

	/** Commands the project sent to the renderer (top level of the tree), in order. */
	final List<CommandBase> sent = new ArrayList<>();
	final Sim sim = new Sim();
	final Agent3D agent;
	final ShapeTopLevelPresentationGroup top;
	final Presentation presentation;
	private final EngineFactory previous;

	Scene(final boolean withRenderer) {
		this.previous = swapRenderer(withRenderer ? new StandInRenderer() {
			@Override
			public RenderVisitor createFactory() {
				return new StandInVisitor() {
					@Override
					public void visitCommand(final CommandBase command) {
						Scene.this.sent.add(command);
						super.visitCommand(command);
					}
				};
			}
		} : null);
		this.sim.getEngine().setVMethods(0);
		this.agent = new Agent3D(this.sim.getEngine());
		this.top = new ShapeTopLevelPresentationGroup(this.agent, true, 0, 0, 0, 1);
		this.agent.top = this.top;
		this.presentation = onEdt(() -> new Presentation(this.sim));
		onEdt(() -> {
			this.presentation.setPresentable(this.agent);
			this.presentation.getPanel().setSize(400, 300);
			return null;
		});
	}

	Panel panel() {
		return this.presentation.getPanel();
	}

	/** Draws one frame of the panel and returns it; the commands list holds only this frame's. */
	BufferedImage frame() {
		this.sent.clear();
		return onEdt(() -> {
			final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			final java.awt.Graphics2D g = image.createGraphics();
			panel().paint(g);
			g.dispose();
			return image;
		});
	}

	/** The commands of the last frame of the given type that match. */
	<T> List<T> sent(final Class<T> type, final Predicate<T> filter) {
		final List<T> result = new ArrayList<>();
		for (final CommandBase c : this.sent)
			if (type.isInstance(c) && filter.test(type.cast(c)))
				result.add(type.cast(c));
		return result;
	}

	@Override
	public void close() {
		this.presentation.getFrame().dispose();
		swapRenderer(this.previous);
	}

	/** Puts the given render engine in place (the engine keeps only its first); returns the old one. */
	private static EngineFactory swapRenderer(final EngineFactory engine) {
		try {
			EngineFactory.isInstalled();
			final Field f = EngineFactory.class.getDeclaredField("instance");
			f.setAccessible(true);
			final EngineFactory old = (EngineFactory) f.get(null);
			f.set(null, engine);
			return old;
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	interface Call<T> {
		T call() throws Exception;
	}

	static <T> T onEdt(final Call<T> call) {
		final Object[] result = new Object[1];
		final Throwable[] error = new Throwable[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = call.call();
				} catch (final Throwable t) {
					error[0] = t;
				}
			});
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
		if (error[0] instanceof RuntimeException)
			throw (RuntimeException) error[0];
		if (error[0] instanceof Error)
			throw (Error) error[0];
		if (error[0] != null)
			throw new IllegalStateException(error[0]);
		@SuppressWarnings("unchecked")
		final T t = (T) result[0];
		return t;
	}
}
