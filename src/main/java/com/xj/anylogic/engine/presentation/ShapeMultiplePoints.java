/*
 * Keeps the point list for shapes built from several points: parallel x and y offset arrays, a
 * count nPoints of how many entries are in use, and a closed flag. The point accessors index the
 * arrays directly. copy gives each duplicate its own arrays.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Path2D;

public abstract class ShapeMultiplePoints extends ShapeLineFill implements Path2D {
	
	private static final long serialVersionUID = 1898241107462153550L;
	
	/**
	 * The count of points in use. The arrays may be longer than this, and only their first nPoints
	 * entries are used as points.
	 */
	protected int nPoints = 3;
	protected double[] xs = {0, 50, 100};
	protected double[] ys = {0, 50, 0};
	
	protected boolean closed = false;
	
	public void setNPoints(int nPoints) {
		this.nPoints = nPoints;
		if (this.nPoints == xs.length)
			return;
		// the arrays only grow; a smaller count keeps the existing storage
		if (this.nPoints > xs.length) {
			// For example, growing from 3 to 5 points copies the three old pairs into the new
			// arrays and leaves entries 3 and 4 at zero.
			double[] xst = new double[this.nPoints]; 
			double[] yst = new double[this.nPoints];
			System.arraycopy(xs, 0, xst, 0, xs.length);
			System.arraycopy(ys, 0, yst, 0, ys.length);
			xs = xst;
			ys = yst;
		}
	}
	
	@Override
	public int getNPoints() {
		return nPoints;
	}
	
	public void setPoint(int index, double dxValue, double dyValue) {
		xs[index] = dxValue;
		ys[index] = dyValue;
	}
	
	public void setPointDx(int index, double dxValue) {
		xs[index] = dxValue;
	}
	
	@Override
	public double getPointDx(int index) {
		return  xs[index];
	}
	
	public void setPointDy(int index, double dyValue) {
		ys[index] = dyValue;
	}
	
	@Override
	public double getPointDy(int index) {
		return ys[index];
	}
	
	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	
	public boolean isClosed() {
		return closed;
	}
	@Override
	protected Shape copy(ShapeGroup shapeGroup) {
		ShapeMultiplePoints ret = (ShapeMultiplePoints)super.copy(shapeGroup);
		// The copy gets new arrays holding every slot, so later edits to its points do not reach
		// this shape's arrays.
		ret.xs = new double[xs.length];
		System.arraycopy(xs, 0, ret.xs, 0, xs.length);
		ret.ys = new double[ys.length];
		System.arraycopy(ys, 0, ret.ys, 0, ys.length);
		return ret;
	}
	
}
