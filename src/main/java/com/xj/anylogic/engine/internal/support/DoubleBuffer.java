/*
 * Keeps a front and back image pair for off-screen drawing. A drawer brackets its work with
 * beginFrame and endFrame. requestSwap either swaps at once or, while a frame is open, marks a
 * swap pending that the next beginFrame performs. Swaps take swapLock and then bufferLock, both
 * public fields. isResized compares the size and bounds fields, and reset drops both images and
 * zeroes bounds.
 */
package com.xj.anylogic.engine.internal.support;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public final class DoubleBuffer {
		
	/**
	 * volatile, so a value written by one thread is seen by the drawing thread and by requestSwap
	 * callers.
	 */
	private volatile boolean swapPending;
	private volatile boolean drawing;
	private BufferedImage frontImage;
	private BufferedImage backImage;
	
	public final Dimension emptySize = new Dimension(0, 0);
	public final Dimension size = new Dimension();
	public final Rectangle bounds = new Rectangle(0, 0, 0, 0);
    public final Object swapLock = new Object();
    public final Object bufferLock = new Object();

	public DoubleBuffer() {
		this.swapPending = false;
		this.drawing = false;
	}
	
	public final void resize(int width, int height, boolean hasAlpha) {
		reset();
		this.frontImage = EngineHelpers.createImage(width, height, true);
		this.backImage = EngineHelpers.createImage(width, height, true);
	}

	public final void beginFrame() {
		// A second beginFrame without an endFrame between them throws, because a frame is already
		// open.
		if (this.drawing) {
			throw new IllegalStateException(new PackedString(new long[] {1519444719955811874L, 654814603503554861L,
					-2711491813600091772L, -5891810890457836089L, -6993840485537956480L, -7730941757517856161L,
					8424355688914506401L, -3008040404385618282L, -545706892318857045L, -4810900912855714763L})
					.toString());
		}
		
		// A swap requested during the previous frame is applied here, before drawing starts.
		if (this.swapPending) {
			swapBuffers();
		}
		
		this.drawing = true;
	}
	
	public final void endFrame() {
		this.drawing = false;
	}
	
	/**
	 * Locks are taken swapLock first, then bufferLock. The assertion rejects a caller that holds
	 * bufferLock but not swapLock, which would take them in the opposite order.
	 */
	private void swapBuffers() {
		assert !Thread.holdsLock(this.bufferLock) || Thread.holdsLock(this.swapLock)
				: new PackedString(new long[] {5183614003530102882L, 6041770959053039507L, 8326020733755909001L,
					-1633103694506598517L, 3100090262525069083L, -689715099995031646L, -1114479863944811998L,
					2361732000944895971L, 6208323846242903854L, 326636851595398596L, -3711291771317036673L,
					8514124145837089712L}).toString();
		synchronized (this.swapLock) {
			synchronized (this.bufferLock) {
				this.swapPending = false;
				// swap buffers
				BufferedImage buf = this.frontImage;
				this.frontImage = this.backImage;
				this.backImage = buf;
			}
		}
	}
	
	public final void requestSwap(boolean immediate) {
		// immediate forces the swap even in the middle of a frame; otherwise the swap waits for
		// the next beginFrame.
		if (immediate || !this.drawing) {
			swapBuffers();
		} else {
			this.swapPending = true;
		}
	}
	
	public final boolean isResized() {
		// True when width or height differ; for example, bounds of 0x0 after reset against a size
		// of 800x600 reports resized.
		return !(this.bounds.width == this.size.width && this.bounds.height == this.size.height);
	}
	
	public final int getBackWidth() {
		return this.backImage.getWidth();
	}
	
	public final int getBackHeight() {
		return this.backImage.getHeight();
	}
	
	public final BufferedImage getFrontImage() {
		return this.frontImage;
	}
	
	public final BufferedImage getBackImage() {
		return this.backImage;
	}
	
	public final void reset() {
		this.frontImage = null;
		this.backImage = null;
		this.bounds.setBounds(0, 0, 0, 0);
	}
	
}
