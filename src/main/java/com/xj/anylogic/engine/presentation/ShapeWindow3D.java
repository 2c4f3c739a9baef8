/*
 * Hosts a 3D view inside a Swing panel and passes camera and navigation state to the panel's
 * RenderVisitor as commands. setCamera and setNavigationMode record changes in defaultCamera and
 * in the cameraChanged and navigationChanged flags, and flushToPanel turns those flags into
 * commands. While a camera is active, each flush copies that camera into defaultCamera and sends a
 * command only when the copy reports a change. setInPanel asks the visitor to create or destroy
 * the 3D component, and set3DElement_xjal swaps the element and places its component in the
 * container on the Swing event thread. Transient objects are rebuilt after deserialization.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.render.AnimationCommand;
import com.xj.anylogic.engine.internal.render.ComponentEvent.ComponentEventType;
import com.xj.anylogic.engine.internal.render.EngineFactory;
import com.xj.anylogic.engine.internal.render.ModifierElement;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.render.Transform3D;
import com.xj.anylogic.engine.internal.render.ValueCommand;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A special presentation element that can display 3D animation that is part of the model. You should use {@link Camera3D} objects
 * to manage the current camera of this element.
 */
public class ShapeWindow3D extends ShapeControl implements Element3DHolder
{
	private static final long serialVersionUID = 5155198611064814913L;

	/**
	 * checkNavigationMode rejects any int other than these four values, 0 to 3, with an
	 * IllegalArgumentException.
	 */
	public static final int NAVIGATION_NONE = 0;
	public static final int NAVIGATION_FULL = 1;
	public static final int NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO = 2;
	public static final int NAVIGATION_ROTATION_ONLY = 3;

	/**
	 * Camera state that camera commands are built from; while a camera is active, flushToPanel
	 * overwrites it from that camera.
	 */
	private final Camera3D defaultCamera;
	private Camera3D camera;
	/**
	 * Set when defaultCamera changed with no active camera; flushToPanel clears it when it sends
	 * the camera command.
	 */
	private boolean cameraChanged;
	/**
	 * Time for the next camera command. setCamera stores a non-negative value and buildCameraEvent
	 * resets it to -1 after reading it, so only the first camera command after setCamera carries
	 * the requested time.
	 */
	private long pendingTime;

	/**
	 * These transient fields are created by initTransientState, both from the constructor and from
	 * readObject.
	 */
	private transient JPanel container;
	private transient ModifierElement element;
	private transient Transform3D cameraFilter;

	private int navigationMode;
	private boolean navigationChanged;

	public ShapeWindow3D(final Presentable owner, final boolean clickable, final int x, final int y,
		final int width, final int height, final int navigationMode)
	{
		super(owner, clickable, x, y, width, height);
		this.defaultCamera = new Camera3D();
		this.cameraChanged = false;
		this.pendingTime = 0;
		initTransientState();
		this.navigationChanged = false;
		ShapeWindow3D.checkNavigationMode(navigationMode);
		this.navigationMode = navigationMode;
	}

	// functionality --------------------------------------------------------------------------------------------------

	@Override public final void action()
	{
		// intentionally empty
	}

	@Override public JComponent getJComponent()
	{
		return container;
	}

	@Override public final void setValueToDefault()
	{
		// nothing ever changes here
	}

	final void flushToPanel()
	{
		if (!isDrawable(false)) {
			return;
		}
		RenderVisitor v;
		// With no visitor the method returns before clearing any flag, so pending changes are sent
		// on a later flush.
		if ((v = presentable.getPresentation().getPanel().getRenderVisitor()) == null) {
			return;
		}
		if (navigationChanged) {
			navigationChanged = false;
			v.visitCommand(buildNavigationEvent());
		}
		if (camera != null) {
			// An active camera bypasses cameraChanged: a command is sent only when
			// extractCameraState reports that defaultCamera changed, after filtering through
			// cameraFilter.
			if (copyToDefaultCamera(camera, cameraFilter)) {
				v.visitCommand(buildCameraEvent());
			}
		} else if (cameraChanged) {
			cameraChanged = false;
			v.visitCommand(buildCameraEvent());
		}
	}

	public void setNavigationMode(int mode)
	{
		checkNavigationMode(mode);
		// while a camera is set, only rotation navigation is kept, any other mode falls back to none
		if (camera != null && mode != NAVIGATION_ROTATION_ONLY) {
			mode = NAVIGATION_NONE;
		}
		// Example: with a camera set, a request for NAVIGATION_FULL becomes NAVIGATION_NONE, and
		// if the mode is already NONE nothing is flagged.
		if (mode == navigationMode) {
			return;
		}
		navigationMode = mode;
		// Switching into the limited mode may have to move the default camera above z = 0 before
		// the change is sent.
		clampDefaultCamera();
		navigationChanged = true;
	}

	private static void checkNavigationMode(final int navigationMode)
	{
		if (navigationMode != NAVIGATION_NONE &&
			navigationMode != NAVIGATION_FULL &&
			navigationMode != NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO &&
			navigationMode != NAVIGATION_ROTATION_ONLY) {
			throw EngineHelpers.removeTopStackFrame(new IllegalArgumentException(Messages.INVALID_NAVIGATION_MODE));
		}
	}

	public void setCamera(final Camera3D camera)
	{
		setCamera(camera, false);
	}

	public void setCamera(final Camera3D camera, final boolean active)
	{
		setCamera(camera, active, 0);
	}

	public void setCamera(final Camera3D camera, final boolean active, final long time)
	{
		// Negative times become 0, for example -5 gives 0.
		pendingTime = Math.max(0, time);
		if (active) {
			this.camera = camera;
			// Any mode other than rotation-only is forced to none while the camera is active,
			// which matches the rule in setNavigationMode.
			if (navigationMode != NAVIGATION_ROTATION_ONLY) {
				setNavigationMode(NAVIGATION_NONE);
			}
		} else {
			// The camera passed here must not be null, since its extractCameraState is called to
			// copy it unfiltered into defaultCamera.
			this.camera = null;
			// copy the given camera into the default camera
			copyToDefaultCamera(camera, null);
			clampDefaultCamera();
			cameraChanged = true;
		}
	}

	private void clampDefaultCamera()
	{
		// Only applies with no active camera. Example: z = -5 and rotationX = -0.3 become z = 5
		// and rotationX = 0.3.
		if (navigationMode == NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO && camera == null && defaultCamera.z < 0) {
			defaultCamera.z = -defaultCamera.z;
			if (defaultCamera.rotationX < 0) {
				defaultCamera.rotationX = -defaultCamera.rotationX;
			}
			cameraChanged = true;
		}
	}

	public Camera3D createCamera()
	{
		// With an element, its camera is returned; otherwise a new Camera3D built from
		// defaultCamera.
		return element != null ? element.getCamera() : new Camera3D(defaultCamera);
	}

	private boolean copyToDefaultCamera(Camera3D camera, Transform3D filter)
	{
		return camera.extractCameraState(defaultCamera, filter);
	}

	private void pushPendingState()
	{
		RenderVisitor v;
		if ((v = presentable.getPresentation().getPanel().getRenderVisitor()) == null) {
			return;
		}
		if (navigationChanged) {
			navigationChanged = false;
			v.visitCommand(buildNavigationEvent());
		}
		if (camera != null) {
			if (copyToDefaultCamera(camera, cameraFilter)) {
				v.visitCommand(buildCameraEvent());
			}
		} else if (cameraChanged) {
			cameraChanged = false;
			v.visitCommand(buildCameraEvent());
		}
	}

	private AnimationCommand buildCameraEvent()
	{
		final long time = pendingTime;
		pendingTime = -1;
		// Coordinates are narrowed to float; the rotations are passed unchanged.
		return new AnimationCommand(this, (float) defaultCamera.x, (float) defaultCamera.y, (float) defaultCamera.z,
			defaultCamera.rotationX, defaultCamera.rotationZ, time);
	}

	private ValueCommand buildNavigationEvent()
	{
		return new ValueCommand(this, navigationMode);
	}

	@Override public Element3D_xjal get3DElement_xjal()
	{
		return element;
	}

	private void attachToPanel()
	{
		// With an element, the container is emptied, given the element's component, and added to
		// the panel; with none, it is removed from the panel and emptied.
		if (element != null) {
			// clear any previous content before adding the element's component
			if (container.getComponentCount() > 0) {
				container.removeAll();
			}
			container.add(element.getComponent());
			presentable.getPresentation().getPanel().add(getJComponent());
		} else {
			presentable.getPresentation().getPanel().remove(getJComponent());
			container.removeAll();
		}
	}

	@Override public void set3DElement_xjal(final Element3D_xjal newElement)
	{
		// Setting the same element again returns early, so it is not released.
		if (newElement == element) {
			return;
		}
		if (element != null) {
			// keep the camera of the released element as default if nothing replaces it and no camera is set
			if (newElement == null && camera == null) {
				copyToDefaultCamera(element.getCamera(), null);
			}
			// The element is released only after its camera state has been read.
			element.release();
		}
		element = (ModifierElement) newElement;
		// Off the event dispatch thread, invokeAndWait blocks until attachToPanel has run; any
		// exception from it is dropped and the element is still updated.
		if (SwingUtilities.isEventDispatchThread()) {
			attachToPanel();
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override public final void run()
					{
						attachToPanel();
					}
				});
			} catch (Exception e) {
				// do nothing
			}
		}
		if (element != null) {
			element.update();
		}
	}

	@Override final void setInPanel(final boolean inPanel)
	{
		if (inPanel == isInPanel()) {
			return;
		}
		final Panel panel = presentable.getPresentation().getPanel();
		if (!inPanel) {
			// Leaving the panel removes the container before either branch runs.
			panel.remove(getJComponent());
		}
		if (inPanel) {
			// Creating the component does not call super.setInPanel; the CREATE request carries a
			// camera command built from defaultCamera and pendingTime, followed by the navigation
			// mode.
			if (element == null) {
				RenderVisitor v;
				if ((v = panel.getRenderVisitor()) == null) {
					super.setInPanel(inPanel);
					return;
				}
				// create the component together with the current camera and navigation mode
				v.render(this, ComponentEventType.CREATE, buildCameraEvent());
				v.visitCommand(buildNavigationEvent());
			} else {
				super.setInPanel(inPanel);
			}
		} else {
			if (element != null) {
				RenderVisitor v;
				if ((v = panel.getRenderVisitor()) == null) {
					super.setInPanel(inPanel);
					return;
				}
				// Destroying likewise skips super.setInPanel; only the no-visitor and
				// mismatched-element cases delegate to it.
				v.render(this, ComponentEventType.DESTROY, null);
			} else {
				super.setInPanel(inPanel);
			}
		}
	}

	@Override final void performAction()
	{
		// Always throws, whatever the state.
		throw new UnsupportedOperationException();
	}

	// implementation -------------------------------------------------------------------------------------------------

	@SuppressWarnings("ClassNamingConvention") private final class WindowPanel extends JPanel
	{
		private static final long serialVersionUID = -7465988291803090408L;

		WindowPanel()
		{
			super(new BorderLayout());
			setBackground(Color.black);
		}

		@Override protected final void paintComponent(final Graphics g)
		{
			super.paintComponent(g);
			// The second message is drawn at twice the first line's y. Example: a font height of
			// 14 puts the first line at 16 and the second at 32. Presentation mode 1 selects the
			// running variant.
			int y = g.getFontMetrics().getHeight() + 2;
			g.setColor(Color.gray);
			g.drawString(Messages.WINDOW_3D_PLACEHOLDER, 2, y);
			if (!EngineFactory.isInstalled()) {
				g.setColor(Color.orange);
				g.drawString(owner.presentable != null && owner.presentable.getPresentation().getMode() == 1
					? Messages.WINDOW_3D_UNAVAILABLE_RUNNING : Messages.WINDOW_3D_UNAVAILABLE, 2, y <<= 1);
			}
		}

		// notify the renderer when the size of the panel changes
		@Override public final void setBounds(final int x, final int y, final int width, final int height)
		{
			// Compared before super.setBounds, because afterwards getWidth and getHeight already
			// equal the new values. A move without a resize sends no RESIZE.
			final boolean changed = width != getWidth() || height != getHeight();
			super.setBounds(x, y, width, height);
			if (changed) {
				final RenderVisitor v;
				if ((v = owner.presentable.getPresentation().getPanel().getRenderVisitor()) != null) {
					v.render(owner, ComponentEventType.RESIZE, null);
				}
			}
		}

		private ShapeWindow3D owner = ShapeWindow3D.this;
	}

	private void initTransientState()
	{
		container = new WindowPanel();
		cameraFilter = new Transform3D(true);
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Transient fields are null after default deserialization, so they are recreated here.
		in.defaultReadObject();
		initTransientState();
	}

	private void writeObject(final ObjectOutputStream out) throws IOException
	{
		// store the current camera state as the default camera before serializing
		copyToDefaultCamera(createCamera(), null);
		out.defaultWriteObject();
	}
}
