/*
 * Computes the singular value decomposition of a Matrix entirely in the constructor. Householder
 * reflections reduce the data to bidiagonal form, and u and v are then built from the saved
 * reflection vectors. Givens rotations and shifted QR steps then drive the superdiagonal to zero,
 * with each rotation also applied to u or v. Every settled value is made non-negative and moved
 * into descending order, and the getters wrap the results into new Matrix objects.
 */
package com.xj.anylogic.engine.internal.math;

final class SvdDecomposition {

    /**
     * Left vectors, rows by min(rows, cols); the first columnSteps columns hold column reflection
     * vectors until the U build turns them into columns of U.
     */
    private double[][] u;
    private double[][] v;
    /**
     * Holds the bidiagonal diagonal while iterating and the singular values at the end; a 2x3
     * matrix gets min(3, 3) = 3 slots, the last set to 0.
     */
    private double[] singularValues;
    private int rows;
    private int cols;

    SvdDecomposition(Matrix matrix) {
        double[][] matrixData = matrix.copyData();
        rows = matrix.getRows();
        cols = matrix.getCols();
        int min = Math.min(rows, cols);
        singularValues = new double[Math.min(rows + 1, cols)];
        u = new double[rows][min];
        v = new double[cols][cols];
        // Row i of the reduced data for each step, then reused as the superdiagonal, where entry k
        // couples diagonal values k and k+1.
        double[] matrixDataI = new double[cols];
        double[] work = new double[rows];
        // Counts of column and row reflection steps: a 4x3 matrix needs 3 column steps and 1 row
        // step, a 3x3 needs 2 and 1.
        int columnSteps = Math.min(rows - 1, cols);
        int rowSteps = Math.max(0, Math.min(cols - 2, rows));

        // Reduce to bidiagonal form with Householder reflections
        for (int i = 0; i < Math.max(columnSteps, rowSteps); ++i) {
            // Column step: singularValues[i] first collects the 2-norm of column i from the
            // diagonal down, using hypot so no square can overflow.
            if (i < columnSteps) {
                singularValues[i] = 0.0D;

                for (int j = i; j < rows; ++j) {
                    singularValues[i] = Math.hypot(singularValues[i], matrixData[j][i]);
                }

                if (singularValues[i] != 0.0D) {
                    // The norm takes the sign of the diagonal entry so the +1 below cannot cancel:
                    // column (-3, 4) gives -5, scales to (0.6, -0.8) and the leading entry becomes
                    // 1.6.
                    if (matrixData[i][i] < 0.0D) {
                        singularValues[i] = -singularValues[i];
                    }

                    for (int j = i; j < rows; ++j) {
                        matrixData[j][i] /= singularValues[i];
                    }

                    ++matrixData[i][i];
                }

                singularValues[i] = -singularValues[i];
            }

            for (int j = i + 1; j < cols; ++j) {
                // Applies the column reflection to each later column; after the scaling the
                // vector's squared length is twice its leading entry, so dividing by that entry
                // gives the 2/(w·w) factor.
                if ((i < columnSteps & singularValues[i] != 0.0D)) {
                    double sum = 0.0D;

                    for (int r = i; r < rows; ++r) {
                        sum += matrixData[r][i] * matrixData[r][j];
                    }

                    double factor = -sum / matrixData[i][i];

                    for (int r = i; r < rows; ++r) {
                        matrixData[r][j] += factor * matrixData[r][i];
                    }
                }

                matrixDataI[j] = matrixData[i][j];
            }

            if ((1 & (i < columnSteps ? 1 : 0)) != 0) {
                for (int j = i; j < rows; ++j) {
                    u[j][i] = matrixData[j][i];
                }
            }

            // Row step: the same norm, sign and +1 scheme on entries i+1 onward of row i, keyed on
            // entry i+1, so the row keeps only its diagonal and superdiagonal.
            if (i < rowSteps) {
                matrixDataI[i] = 0.0D;

                for (int j = i + 1; j < cols; ++j) {
                    matrixDataI[i] = Math.hypot(matrixDataI[i], matrixDataI[j]);
                }

                if (matrixDataI[i] != 0.0D) {
                    if (matrixDataI[i + 1] < 0.0D) {
                        matrixDataI[i] = -matrixDataI[i];
                    }

                    for (int j = i + 1; j < cols; ++j) {
                        matrixDataI[j] /= matrixDataI[i];
                    }

                    ++matrixDataI[i + 1];
                }

                matrixDataI[i] = -matrixDataI[i];
                // Applies the row reflection in two passes: work gathers each lower row's dot
                // product with the vector, then each column is updated, divided by entry i+1 as
                // before.
                if ((i + 1 < rows & matrixDataI[i] != 0.0D)) {
                    for (int j = i + 1; j < rows; ++j) {
                        work[j] = 0.0D;
                    }

                    for (int j = i + 1; j < cols; ++j) {
                        for (int r = i + 1; r < rows; ++r) {
                            work[r] += matrixDataI[j] * matrixData[r][j];
                        }
                    }

                    for (int j = i + 1; j < cols; ++j) {
                        double factor = -matrixDataI[j] / matrixDataI[i + 1];

                        for (int r = i + 1; r < rows; ++r) {
                            matrixData[r][j] += factor * work[r];
                        }
                    }
                }

                for (int j = i + 1; j < cols; ++j) {
                    v[j][i] = matrixDataI[j];
                }
            }
        }

        // p is the order of the bidiagonal matrix; the entries the reduction did not reach are
        // filled from the data, or with zero where the matrix has fewer rows than p.
        int p = Math.min(cols, rows + 1);
        if (columnSteps < cols) {
            singularValues[columnSteps] = matrixData[columnSteps][columnSteps];
        }

        if (rows < p) {
            singularValues[p - 1] = 0.0D;
        }

        if (rowSteps + 1 < p) {
            matrixDataI[rowSteps] = matrixData[rowSteps][p - 1];
        }

        matrixDataI[p - 1] = 0.0D;

        // Build U
        for (int i = columnSteps; i < min; ++i) {
            for (int j = 0; j < rows; ++j) {
                u[j][i] = 0.0D;
            }

            u[i][i] = 1.0D;
        }

        // Works back from the last reflection so each one is applied to the columns already built
        // to its right.
        for (int i = columnSteps - 1; i >= 0; --i) {
            if (singularValues[i] != 0.0D) {
                for (int j = i + 1; j < min; ++j) {
                    double sum = 0.0D;

                    for (int r = i; r < rows; ++r) {
                        sum += u[r][i] * u[r][j];
                    }

                    double factor = -sum / u[i][i];

                    for (int r = i; r < rows; ++r) {
                        u[r][j] += factor * u[r][i];
                    }
                }

                // Column i becomes the reflection applied to e_i, which with the scaling above is
                // e_i minus the vector: negate, then add 1 on the diagonal.
                for (int j = i; j < rows; ++j) {
                    u[j][i] = -u[j][i];
                }

                ++u[i][i];

                for (int j = 0; j < i - 1; ++j) {
                    u[j][i] = 0.0D;
                }
            } else {
                for (int j = 0; j < rows; ++j) {
                    u[j][i] = 0.0D;
                }

                u[i][i] = 1.0D;
            }
        }

        // Build V
        for (int i = cols - 1; i >= 0; --i) {
            // Applies the row reflection of step i to the later columns of v, working back from
            // the last step; column i is then set to e_i.
            if ((i < rowSteps & matrixDataI[i] != 0.0D)) {
                for (int j = i + 1; j < min; ++j) {
                    double sum = 0.0D;

                    for (int r = i + 1; r < cols; ++r) {
                        sum += v[r][i] * v[r][j];
                    }

                    double factor = -sum / v[i + 1][i];

                    for (int r = i + 1; r < cols; ++r) {
                        v[r][j] += factor * v[r][i];
                    }
                }
            }

            for (int j = 0; j < cols; ++j) {
                v[j][i] = 0.0D;
            }

            v[i][i] = 1.0D;
        }

        // lastIndex keeps the starting p - 1 for the sign flip and ordering on convergence, since
        // p shrinks as each value settles.
        int lastIndex = p - 1;
        double epsilon = Math.pow(2.0D, -52.0D);

        // Iterate until all singular values are found
        while (true) {
            if (p <= 0) {
                return;
            }

            int k;
            // Scans back for a superdiagonal entry negligible against its two diagonal neighbours
            // and zeroes it; k ends at -1 if there is none, and k == p - 2 means the last value is
            // settled.
            for (k = p - 2; k >= -1 && k != -1; --k) {
                if (Math.abs(matrixDataI[k]) <= epsilon * (Math.abs(singularValues[k]) + Math.abs(singularValues[k + 1]))) {
                    matrixDataI[k] = 0.0D;
                    break;
                }
            }

            int action;
            // Otherwise it looks between k and p-1 for a negligible diagonal value: none gives a
            // QR step, a zero last value gives case 1, and one inside splits the block (case 2).
            if (k != p - 2) {
                int index;
                for (index = p - 1; index >= k && index != k; --index) {
                    double upper = index != p ? Math.abs(matrixDataI[index]) : 0.0D;
                    double lower = index != k + 1 ? Math.abs(matrixDataI[index - 1]) : 0.0D;
                    if (Math.abs(singularValues[index]) <= epsilon * (upper + lower)) {
                        singularValues[index] = 0.0D;
                        break;
                    }
                }

                if (index == k) {
                    action = 3;
                } else if (index == p - 1) {
                    action = 1;
                } else {
                    action = 2;
                    k = index;
                }
            } else {
                action = 4;
            }

            ++k;
            switch (action) {
                case 1: {
                    // Deflate a negligible superdiagonal element
                    double carry = matrixDataI[p - 2];
                    matrixDataI[p - 2] = 0.0D;

                    // Right rotations push the last superdiagonal entry up the block, storing the
                    // carry in the entry above each time, and are repeated on columns j and p-1 of
                    // v.
                    for (int j = p - 2; j >= k; --j) {
                        double hypot = Math.hypot(singularValues[j], carry);
                        double cos = singularValues[j] / hypot;
                        double sin = carry / hypot;
                        singularValues[j] = hypot;
                        if (j != k) {
                            carry = -sin * matrixDataI[j - 1];
                            matrixDataI[j - 1] = cos * matrixDataI[j - 1];
                        }

                        for (int r = 0; r < cols; ++r) {
                            double rotated = cos * v[r][j] + sin * v[r][p - 1];
                            v[r][p - 1] = -sin * v[r][j] + cos * v[r][p - 1];
                            v[r][j] = rotated;
                        }
                    }
                    break;
                }
                case 2: {
                    // Split at a negligible singular value
                    double carry = matrixDataI[k - 1];
                    matrixDataI[k - 1] = 0.0D;

                    // Left rotations chase the zeroed entry k-1 along row k-1 to the right,
                    // repeated on columns j and k-1 of u.
                    for (int j = k; j < p; ++j) {
                        double hypot = Math.hypot(singularValues[j], carry);
                        double cos = singularValues[j] / hypot;
                        double sin = carry / hypot;
                        singularValues[j] = hypot;
                        carry = -sin * matrixDataI[j];
                        matrixDataI[j] = cos * matrixDataI[j];

                        for (int r = 0; r < rows; ++r) {
                            double rotated = cos * u[r][j] + sin * u[r][k - 1];
                            u[r][k - 1] = -sin * u[r][j] + cos * u[r][k - 1];
                            u[r][j] = rotated;
                        }
                    }
                    break;
                }
                case 3: {
                    // One QR step with a shift
                    double scale = Math.max(Math.max(Math.max(Math.max(Math.abs(singularValues[p - 1]), Math.abs(singularValues[p - 2])), Math.abs(matrixDataI[p - 2])), Math.abs(singularValues[k])), Math.abs(matrixDataI[k]));
                    // All five entries are divided by their largest magnitude to keep the squares
                    // below in range.
                    double last = singularValues[p - 1] / scale;
                    double beforeLast = singularValues[p - 2] / scale;
                    double lastOffDiagonal = matrixDataI[p - 2] / scale;
                    double first = singularValues[k] / scale;
                    double firstOffDiagonal = matrixDataI[k] / scale;
                    // The shift is computed as c / (b + sqrt), with sqrt taking b's sign so the
                    // sum cannot cancel; beforeLast 2, last 1 and off-diagonal 0 give b 1.5, c 0
                    // and shift 0.
                    double b = ((beforeLast + last) * (beforeLast - last) + lastOffDiagonal * lastOffDiagonal) / 2.0D;
                    double c = last * lastOffDiagonal * (last * lastOffDiagonal);
                    double shift = 0.0D;
                    if ((b != 0.0D | c != 0.0D)) {
                        double sqrt = Math.sqrt(b * b + c);
                        if (b < 0.0D) {
                            sqrt = -sqrt;
                        }

                        shift = c / (b + sqrt);
                    }

                    // f and g are the first two entries of the shifted first column of B^T B,
                    // whose rotation starts the bulge.
                    double f = (first + last) * (first - last) + shift;
                    double g = first * firstOffDiagonal;

                    // Each pass applies a right rotation (also on v) and a left rotation (also on
                    // u), moving the bulge one place down.
                    for (int j = k; j < p - 1; ++j) {
                        double hypot = Math.hypot(f, g);
                        double cos = f / hypot;
                        double sin = g / hypot;
                        if (j != k) {
                            matrixDataI[j - 1] = hypot;
                        }

                        double diagonal = cos * singularValues[j] + sin * matrixDataI[j];
                        matrixDataI[j] = cos * matrixDataI[j] - sin * singularValues[j];
                        double bulge = sin * singularValues[j + 1];
                        singularValues[j + 1] = cos * singularValues[j + 1];

                        for (int r = 0; r < cols; ++r) {
                            double rotated = cos * v[r][j] + sin * v[r][j + 1];
                            v[r][j + 1] = -sin * v[r][j] + cos * v[r][j + 1];
                            v[r][j] = rotated;
                        }

                        double hypot1 = Math.hypot(diagonal, bulge);
                        double cos1 = diagonal / hypot1;
                        double sin1 = bulge / hypot1;
                        singularValues[j] = hypot1;
                        f = cos1 * matrixDataI[j] + sin1 * singularValues[j + 1];
                        singularValues[j + 1] = -sin1 * matrixDataI[j] + cos1 * singularValues[j + 1];
                        g = sin1 * matrixDataI[j + 1];
                        matrixDataI[j + 1] = cos1 * matrixDataI[j + 1];
                        if (j < rows - 1) {
                            for (int r = 0; r < rows; ++r) {
                                double rotated = cos1 * u[r][j] + sin1 * u[r][j + 1];
                                u[r][j + 1] = -sin1 * u[r][j] + cos1 * u[r][j + 1];
                                u[r][j] = rotated;
                            }
                        }
                    }

                    matrixDataI[p - 2] = f;
                    break;
                }
                case 4:
                    // Convergence: make the value positive and keep the values ordered
                    if (singularValues[k] <= 0.0D) {
                        // A negative value is negated and zero stays +0.0; negating column k of v
                        // alongside keeps the product of the factors unchanged.
                        singularValues[k] = singularValues[k] < 0.0D ? -singularValues[k] : 0.0D;

                        for (int i = 0; i <= lastIndex; ++i) {
                            v[i][k] = -v[i][k];
                        }
                    }

                    // Moves the value down while the next one is larger, swapping the matching
                    // columns of v and u, so the values end in descending order.
                    while (k < lastIndex && !(singularValues[k] >= singularValues[k + 1])) {
                        double swap = singularValues[k];
                        singularValues[k] = singularValues[k + 1];
                        singularValues[k + 1] = swap;
                        if (k < cols - 1) {
                            for (int i = 0; i < cols; ++i) {
                                swap = v[i][k + 1];
                                v[i][k + 1] = v[i][k];
                                v[i][k] = swap;
                            }
                        }

                        if (k < rows - 1) {
                            for (int i = 0; i < rows; ++i) {
                                swap = u[i][k + 1];
                                u[i][k + 1] = u[i][k];
                                u[i][k] = swap;
                            }
                        }

                        ++k;
                    }

                    --p;
                    break;
            }
        }
    }

    public final Matrix getU() {
        return new Matrix(u, rows, Math.min(rows + 1, cols));
    }

    public final Matrix getV() {
        return new Matrix(v, cols, cols);
    }

    private double[] getSingularValues() {
        return singularValues;
    }

    /**
     * Builds a cols by cols diagonal matrix; slots past the array stay zero, so a 1x3 matrix, with
     * 2 values, gets 0 at (2,2).
     */
    public final Matrix getDiagonal() {
        Matrix x = new Matrix(cols, cols);
        double[][] internalD = x.getData();

        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < cols; ++j) {
                internalD[i][j] = 0.0D;
            }

            internalD[i][i] = i < singularValues.length ? singularValues[i] : 0.0D;
        }

        return x;
    }

    private double getNorm2() {
        return singularValues[0];
    }

    /**
     * Largest over smallest of the first min(rows, cols) values; a zero smallest value gives
     * infinity, or NaN if both are zero.
     */
    private double getCondition() {
        return singularValues[0] / singularValues[Math.min(rows, cols) - 1];
    }

    /**
     * Counts values above max(rows, cols) times the largest times 2^-52: a 3x3 with values 2, 1
     * and 1e-20 has a tolerance near 1.3e-15 and rank 2.
     */
    private int getRank() {
        double epsilon = Math.pow(2.0D, -52.0D);
        double tolerance = Math.max(rows, cols) * singularValues[0] * epsilon;
        int rank = 0;

        for (int i = 0; i < singularValues.length; ++i) {
            if (singularValues[i] > tolerance) {
                ++rank;
            }
        }

        return rank;
    }
}
