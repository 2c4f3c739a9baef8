package com.xj.anylogic.engine.internal.math;

/**
 * Fit of the given sample of points using the polynomial of the specified degree <br>
 * Least Squares Fit solved with a singular value decomposition <br>
 */
public final class PolynomialFit {

    private double[]   xs       = null; // array of argument samples
    private double[]   ys       = null; // array of values samples at the corresponding points of argument
    private double[][] powers   = null; // matrix of the powers of the argument samples, count x (order + 1)
    private double[]   coefficients = null; // array of the polynomial coefficients
    private double[][] yMatrix  = null; // one-column matrix for "free members", N=xs.length
    private double[][] solution = null; // one-column matrix of the system's solution, N=order + 1
    private int        order;           // degree of the approximating polynomial
    private int        count;           // number of samples

    public PolynomialFit(int order, double x[], double y[]) {
        this.count = x.length;
        this.order = order;
        // A degree-n polynomial has n+1 unknowns, so at least n+1 samples are needed, e.g. order 2
        // needs 3 points.
        if (this.count <= this.order) throw new IllegalArgumentException("Order of the polinomial is too high");
        this.xs = new double[this.count];
        this.ys = new double[this.count];
        this.powers = new double[this.count][this.order + 1];
        // Both fields now share the caller's arrays, so later changes to x or y by the caller show
        // through here.
        this.xs = x;
        this.ys = y;
        checkSamplesIncreasing(xs);
        // Column 0 holds x^0 = 1; each later column is the previous one times x, e.g. x=2, order 3
        // gives 1, 2, 4, 8.
        for (int i = 0; i < this.count; i++) this.powers[i][0] = 1;
        for (int i = 0; i < this.count; i++)
            for (int j = 1; j <= this.order; j++) this.powers[i][j] = this.powers[i][j - 1] * this.xs[i];
    }

    /**
     * Requires strictly increasing samples; equal neighbours are rejected too, so no duplicate
     * argument values pass.
     */
    private void checkSamplesIncreasing(double[] x) {
        for (int i = 1; i < this.count; i++) {
            if (x[i - 1] >= x[i]) throw new IllegalArgumentException("Data samples must be in the increasing order");
        }
    }

    /**
     * Solves the least-squares system through the pseudo-inverse V * S^-1 * U^T; iMaxOrder must
     * not exceed the constructor order, or the singular value lookups go past the decomposition.
     */
    public final double[] fit(int iMaxOrder) {
        Matrix A = new Matrix(this.powers);
        this.yMatrix = new double[this.count][1];
        this.solution = new double[iMaxOrder + 1][1];
        this.coefficients = new double[iMaxOrder + 1];
        for (int i = 0; i < this.count; i++) this.yMatrix[i][0] = this.ys[i];
        Matrix B = new Matrix(this.yMatrix);
        SvdDecomposition DM = new SvdDecomposition(A);
        Matrix D = new Matrix(iMaxOrder + 1, iMaxOrder + 1);
        double maxelem, invelem;
        // A zero singular value means the columns are linearly dependent and no unique solution
        // exists, so the fit stops instead of dividing by zero.
        for (int i = 0; i <= iMaxOrder; i++) {
            if ((maxelem = DM.getDiagonal().get(i, i)) != 0) invelem = 1 / maxelem;
            else throw new IllegalArgumentException("The matrix of normal system is singular.");
            D.set(i, i, invelem);
        }
        Matrix C = new Matrix(iMaxOrder + 1, 1);
        C = null;
        // solution = V * S^-1 * U^T * y
        this.solution = DM.getV().multiply(D.multiply(DM.getU().transpose().multiply(B))).getData();
        for (int i = 0; i <= iMaxOrder; i++) this.coefficients[i] = this.solution[i][0];
        return this.coefficients;
    }

    /**
     * Horner evaluation from the highest coefficient down, e.g. c0 + c1 x + c2 x^2 becomes (c2 x +
     * c1) x + c0; fit must have run first so coefficients is filled up to order.
     */
    public final double evaluate(double x) {
        double retval = 0.0;
        if (this.order != 0) {
            retval = this.coefficients[this.order] * x + this.coefficients[this.order - 1];
            for (int i = 2; i <= this.order; i++) retval = retval * x + this.coefficients[this.order - i];
        } else retval = this.coefficients[0];
        return retval;
    }
}
