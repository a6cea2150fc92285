/*
 * Represents a polynomial over a GaloisField as coefficients ordered from highest degree down to
 * the constant term. The constructor strips leading zeros, so the first entry is nonzero unless
 * the polynomial is zero. Arithmetic methods require both operands to have equal fields and
 * combine coefficients only through the field's add, subtract and multiply. They build results
 * through the same normalizing constructor, or take zero from field.zero(). No method here writes
 * to coefficients after construction.
 */
package unnamed;

public final class FieldPolynomial {

    public final GaloisField field;

    /**
     * Highest degree first: 3x^2 + 1 is {3, 0, 1}, so getCoefficient(0) reads index 2 and
     * getDegree() is 2.
     */
    public final int[] coefficients;

    public FieldPolynomial(GaloisField field, int[] coefficients) {

        // Rejected because every method reads coefficients[0].
        if (coefficients.length == 0) {

            throw new IllegalArgumentException();
        }

        this.field = field;

        int coefficientsLength = coefficients.length;

        // {0, 0, 3, 1} gives firstNonZero 2 and keeps {3, 1}, that is 3x + 1; {0, 0} becomes {0}.
        // Other arrays are stored as passed, so the caller's later changes show through.
        if (coefficientsLength > 1 && coefficients[0] == 0) {

            int firstNonZero = 1;

            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {

                firstNonZero++;
            }

            if (firstNonZero == coefficientsLength) {

                // all coefficients are zero: keep a single zero term
                this.coefficients = new int[]{0};

            } else {

                this.coefficients = new int[coefficientsLength - firstNonZero];

                System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
            }

        } else {

            this.coefficients = coefficients;
        }
    }

    public FieldPolynomial add(FieldPolynomial other) {

        if (!field.equals(other.field)) {

            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }

        // A zero operand returns the other instance itself rather than a copy.
        if (isZero()) {

            return other;
        }

        if (other.isZero()) {

            return this;
        }

        // Terms are aligned at the constant end: {2, 5} + {1, 0, 4} gives lengthDiff 1, sumDiff[0]
        // = 1, sumDiff[1] = add(2, 0) and sumDiff[2] = add(5, 4). Leading zeros from cancellation
        // are stripped by the constructor.
        int[] smallerCoefficients = this.coefficients;
        int[] largerCoefficients = other.coefficients;

        if (smallerCoefficients.length > largerCoefficients.length) {

            int[] temp = smallerCoefficients;

            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }

        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;

        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

        for (int i = lengthDiff; i < largerCoefficients.length; i++) {

            sumDiff[i] = field.add(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
        }

        return new FieldPolynomial(field, sumDiff);
    }

    public int evaluateAt(int x) {

        int result = 0;

        // x = 0 returns the constant term and x = 1 sums the coefficients, so neither needs a
        // multiplication.
        if (x == 0) {

            return getCoefficient(0);
        }

        if (x == 1) {

            for (int coefficient : coefficients) {

                result = field.add(result, coefficient);
            }

            return result;
        }

        // Horner's rule: for {3, 0, 1} the result is (3·x + 0)·x + 1, using field operations.
        result = coefficients[0];
        int size = coefficients.length;

        for (int i = 1; i < size; i++) {

            result = field.add(field.multiply(x, result), coefficients[i]);
        }

        return result;
    }

    public int getCoefficient(int degree) {
        return coefficients[coefficients.length - 1 - degree];
    }

    public int getDegree() {
        return coefficients.length - 1;
    }

    public boolean isZero() {
        // Relies on the constructor's stripping, since only the zero polynomial starts with 0.
        return coefficients[0] == 0;
    }

    public FieldPolynomial multiplyScalar(int scalar) {

        if (scalar == 0) {

            return field.zero();
        }

        if (scalar == 1) {

            return this;
        }

        int size = coefficients.length;
        int[] product = new int[size];

        for (int i = 0; i < size; i++) {

            product[i] = field.multiply(coefficients[i], scalar);
        }

        return new FieldPolynomial(field, product);
    }

    public FieldPolynomial multiply(FieldPolynomial other) {

        if (!this.field.equals(other.field)) {

            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }

        if (isZero() || other.isZero()) {

            return this.field.zero();
        }

        int[] aCoefficients = this.coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        // Degrees add, so the length is aLength + bLength - 1. The entry at i times the entry at j
        // lands at i + j: {1, 2}·{1, 3} fills 1, 3+2, 6 using field operations.
        int[] product = new int[aLength + bLength - 1];

        for (int i = 0; i < aLength; i++) {

            int aCoeff = aCoefficients[i];

            for (int j = 0; j < bLength; j++) {

                product[i + j] = this.field.add(product[i + j], this.field.multiply(aCoeff, bCoefficients[j]));
            }
        }

        return new FieldPolynomial(this.field, product);
    }

    public FieldPolynomial multiplyByMonomial(int degree, int coefficient) {

        if (degree < 0) {

            throw new IllegalArgumentException();
        }

        if (coefficient == 0) {

            return field.zero();
        }

        int size = coefficients.length;
        // The extra degree slots stay 0 and shift every term up: {3, 1} with degree 2 and c gives
        // {3c, c, 0, 0}.
        int[] product = new int[size + degree];

        for (int i = 0; i < size; i++) {

            product[i] = field.multiply(coefficients[i], coefficient);
        }

        return new FieldPolynomial(field, product);
    }

    public FieldPolynomial negate() {

        int size = coefficients.length;
        int[] negative = new int[size];

        for (int i = 0; i < size; i++) {

            // Each term is negated as 0 minus it in the field.
            negative[i] = field.subtract(0, coefficients[i]);
        }

        return new FieldPolynomial(field, negative);
    }

    public FieldPolynomial subtract(FieldPolynomial other) {

        if (!field.equals(other.field)) {

            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }

        // A zero other returns this. Otherwise the negation is added, and add checks the field
        // again.
        if (other.isZero()) {

            return this;
        }

        return add(other.negate());
    }

    @Override
    public String toString() {

        // Terms are written from the highest degree down, skipping zero coefficients and joined by
        // " + " or " - ". A coefficient of 1 is printed only on the constant term.
        StringBuilder result = new StringBuilder(getDegree() * 8);

        for (int degree = getDegree(); degree >= 0; degree--) {

            int coefficient = getCoefficient(degree);

            if (coefficient != 0) {

                if (coefficient < 0) {

                    result.append(" - ");

                    coefficient = -coefficient;

                } else if (result.length() > 0) {

                    result.append(" + ");
                }

                if (degree == 0 || coefficient != 1) {

                    int alphaPower = coefficient;

                    result.append(alphaPower);
                }

                if (degree != 0) {

                    if (degree == 1) {

                        result.append('x');

                    } else {

                        result.append("");
                        result.append(degree);
                    }
                }
            }
        }

        return result.toString();
    }

}
