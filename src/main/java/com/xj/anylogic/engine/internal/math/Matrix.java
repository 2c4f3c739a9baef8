/*
 * Stores a dense rows-by-cols grid of doubles in a two-dimensional array. Constructors either
 * allocate a zero-filled grid, adopt a caller's array after checking that all rows are equal in
 * length, or adopt it as given. transpose and multiply each build and return a new Matrix, leaving
 * both operands unchanged.
 */
package com.xj.anylogic.engine.internal.math;

/**
 * Simple dense matrix of doubles.
 *
 */
final class Matrix {
	private double[][] data;
	private int rows;
	private int cols; 

	Matrix(int rows, int cols){
		this.rows = rows;
		this.cols = cols;
		data = new double[rows][cols];
	}

	/**
	 * Keeps the caller's array itself, so later writes to it show in this matrix; an empty outer
	 * array fails at data[0].
	 */
	Matrix(double[][] data){
		rows = data.length;
		cols = data[0].length;
		for (int r = 0; r < rows; r++){
			if (data[r].length != cols){
				throw new IllegalArgumentException("All rows must have the same length.");
			}
		}
		this.data = data;
	}

	/**
	 * Takes rows and cols as given, without checking them against the array.
	 */
	Matrix(double[][] data, int rows, int cols){
		this.data = data;
		this.rows = rows;
		this.cols = cols;
	}

	/**
	 * Returns the backing array itself, so writes through it change this matrix; copyData returns
	 * a separate copy.
	 */
	public final double[][] getData() {
		return data;
	}

	public final double[][] copyData() {
		double[][] copy = new double[rows][cols];
		for (int r = 0; r < rows; r++){
			for (int c = 0; c < cols; c++){
				copy[r][c] = data[r][c];
			}
		}

		return copy;
	}

	public final int getRows(){
		return rows;
	}

	public final int getCols(){
		return cols;
	}

	public final double get(int r, int c){
		return data[r][c];
	}

	public final void set(int r, int c, double v){
		data[r][c] = v;
	}

	public final Matrix transpose(){
		Matrix temp = new Matrix(cols, rows);
		double[][] rt = temp.data;
		for (int r = 0; r < rows; r++){
			for (int c = 0; c < cols; c++){
				rt[c][r] = data[r][c];
			}
		}
		return temp;
	}

	public final Matrix multiply(Matrix lt){
		if (lt.rows != cols){
			throw new IllegalArgumentException("Matrix inner dimensions must agree.");
		}
		Matrix temp = new Matrix(rows, lt.cols);
		double[][] rt = temp.data;
		// Column c of lt is copied into this buffer once and then reused for every row; for
		// example, 2x3 times 3x4 gives a 2x4 result.
		double[] column = new double[cols];
		for (int c = 0; c < lt.cols; c++){
			for (int i = 0; i < cols; i++){
				column[i] = lt.data[i][c];
			}
			for (int r = 0; r < rows; r++){
				double[] rowdata = data[r];
				double s = 0.0;
				for (int i = 0; i < cols; i++){
					s += rowdata[i]*column[i];
				}
				rt[r][c] = s;
			}
		}

		return temp;
	}
}
