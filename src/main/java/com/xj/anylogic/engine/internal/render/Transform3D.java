/*
 * Mutable 3x4 affine transform kept as three rows (right, up, forward), each with its translation
 * term in a fourth column. scale and the three rotations act on whole rows, offsets included, so
 * each new operation is applied after what is already stored, and translate only adds to the
 * offsets. reset returns the matrix to identity or to all zeros.
 */
package com.xj.anylogic.engine.internal.render;

public final class Transform3D {
	public double rightX;
	public double rightY;
	public double rightZ;
	public double offsetX;
	public double upX;
	public double upY;
	public double upZ;
	public double offsetY;
	public double forwardX;
	public double forwardY;
	public double forwardZ;
	public double offsetZ;

	private double scratchX;
	private double scratchY;
	private double scratchZ;
	private double scratchW;

	public final void reset(boolean noop) {
		// With false every entry becomes zero, giving an all-zero matrix instead of identity.
		double one = noop ? 1 : 0;
		rightX = one;
		rightY = 0;
		rightZ = 0;
		offsetX = 0;
		upX = 0;
		upY = one;
		upZ = 0;
		offsetY = 0;
		forwardX = 0;
		forwardY = 0;
		forwardZ = one;
		offsetZ = 0;
	}

	public final void translate(double offsetX, double offsetY, double offsetZ) {
		this.offsetX += offsetX;
		this.offsetY += offsetY;
		this.offsetZ += offsetZ;
	}

	public final void scale(double right, double up, double forward) {
		// Each axis is skipped when its factor is exactly 1; scale(2, 1, 1) doubles only the right
		// row, offsetX included.
		if(right != 1) {
			rightX *= right;
			offsetX *= right;
			rightY *= right;
			rightZ *= right;
		}
		if(up != 1) {
			upY *= up;
			offsetY *= up;
			upX *= up;
			upZ *= up;
		}
		if(forward != 1) {
			forwardZ *= forward;
			offsetZ *= forward;
			forwardX *= forward;
			forwardY *= forward;
		}
	}

	public final void rotateRight(double angleRad) {
		// A zero angle returns at once, skipping the trig calls and leaving every entry
		// bit-for-bit unchanged.
		if(angleRad == 0)
			return;
		
		double s = Math.sin(angleRad);
		double c = Math.cos(angleRad);
		
		// The right row is saved first because it is overwritten before the up row is computed
		// from it.
		double r0 = rightX;
		double r1 = rightY;
		double r2 = rightZ;
		double t0 = offsetX;
		
		// Rotates the right and up rows about the forward axis: at an angle of pi/2, right becomes
		// minus the old up and up becomes the old right.
		rightX = c * r0 - s * upX;
		rightY = c * r1 - s * upY;
		rightZ = c * r2 - s * upZ;
		offsetX = c * t0 - s * offsetY;
		upX = c * upX + s * r0;
		upY = c * upY + s * r1;
		upZ = c * upZ + s * r2;
		offsetY = c * offsetY + s * t0;
	}

	public final void rotateUp(double angleRad) {
		if(angleRad == 0)
			return;

		double s = Math.sin(angleRad);
		double c = Math.cos(angleRad);

		double u0 = upX;
		double u1 = upY;
		double u2 = upZ;
		double t0 = offsetY;
		
		// Same pattern on the up and forward rows: at pi/2 up becomes minus the old forward and
		// forward becomes the old up.
		upX = c * u0 - s * forwardX;
		upY = c * u1 - s * forwardY;
		upZ = c * u2 - s * forwardZ;
		offsetY = c * t0 - s * offsetZ;
		forwardX = c * forwardX + s * u0;
		forwardY = c * forwardY + s * u1;
		forwardZ = c * forwardZ + s * u2;
		offsetZ = c * offsetZ + s * t0;
	}

	public final void rotateForward(double angleRad) {
		if(angleRad == 0)
			return;

		double s = Math.sin(angleRad);
		double c = Math.cos(angleRad);
		
		double rr0 = rightX;
		double rr1 = rightY;
		double rr2 = rightZ;
		double t0 = offsetX;
		
		// The signs are reversed from the other two rotations: at pi/2 right becomes the old
		// forward and forward becomes minus the old right.
		rightX = c * rr0 + s * forwardX;
		rightY = c * rr1 + s * forwardY;
		rightZ = c * rr2 + s * forwardZ;
		offsetX = c * t0 + s * offsetZ;
		forwardX = c * forwardX - s * rr0;
		forwardY = c * forwardY - s * rr1;
		forwardZ = c * forwardZ - s * rr2;
		offsetZ = c * offsetZ - s * t0;
	}

	// always starts as identity, whatever the argument
	public Transform3D(boolean initToIdentity) {
		reset(true);
	}
}
