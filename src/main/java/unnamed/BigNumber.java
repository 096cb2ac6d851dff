package unnamed;

/**
 * A decimal number for CLDC, which has no BigDecimal: an unscaled long and its count of decimal
 * places. Sums and products are exact; a quotient or a square root keeps DIGITS places and drops
 * the rest. Like BigDecimal, two numbers are equal only with the same places, so callers
 * normalize before they compare.
 */
final class BigNumber {
    static final BigNumber ZERO = new BigNumber(0L);
    static final BigNumber ONE = new BigNumber(1L);
    /** Decimal places kept by divide and sqrt. */
    private static final int DIGITS = 6;
    private final long unscaled;
    private final int scale;

    BigNumber(final long value) {
        this(value, 0);
    }

    private BigNumber(final long unscaled, final int scale) {
        this.unscaled = unscaled;
        this.scale = scale;
    }

    BigNumber plus(final BigNumber other) {
        if (this.scale < other.scale) {
            return other.plus(this);
        }
        return new BigNumber(this.unscaled + other.unscaled * pow10(this.scale - other.scale), this.scale);
    }

    BigNumber plus(final long value) {
        return this.plus(new BigNumber(value));
    }

    BigNumber times(final long factor) {
        return new BigNumber(this.unscaled * factor, this.scale);
    }

    BigNumber times(final BigNumber other) {
        return this.multiply(other);
    }

    BigNumber multiply(final BigNumber other) {
        return new BigNumber(this.unscaled * other.unscaled, this.scale + other.scale);
    }

    /**
     * The quotient with DIGITS places, truncated toward zero. A zero divisor throws
     * ArithmeticException.
     */
    BigNumber divide(final BigNumber divisor) {
        // The unscaled quotient is unscaled * 10^shift / divisor.unscaled, worked out digit by
        // digit so that no product overflows.
        final int shift = DIGITS + divisor.scale - this.scale;
        long dividend = this.unscaled;
        if (shift < 0) {
            dividend /= pow10(-shift);
        }
        long quotient = dividend / divisor.unscaled;
        long remainder = dividend % divisor.unscaled;
        for (int i = 0; i < shift; ++i) {
            remainder *= 10L;
            quotient = quotient * 10L + remainder / divisor.unscaled;
            remainder %= divisor.unscaled;
        }
        return new BigNumber(quotient, DIGITS);
    }

    /** The whole part; the fraction is dropped. */
    long longValue() {
        return this.unscaled / pow10(this.scale);
    }

    public boolean equals(final Object other) {
        return other instanceof BigNumber && ((BigNumber) other).unscaled == this.unscaled && ((BigNumber) other).scale == this.scale;
    }

    /** The same value with trailing zero places removed, so equal values compare equal. */
    static BigNumber normalize(final BigNumber number) {
        long unscaled = number.unscaled;
        int scale = number.scale;
        while (scale > 0 && unscaled % 10L == 0L) {
            unscaled /= 10L;
            --scale;
        }
        return new BigNumber(unscaled, scale);
    }

    /** The square root with DIGITS places, truncated, and so exact for a perfect square. */
    static BigNumber sqrt(final BigNumber number) {
        if (number.unscaled < 0L) {
            throw new ArithmeticException("sqrt of a negative number");
        }
        // sqrt(unscaled / 10^scale) * 10^DIGITS is the integer square root of this.
        final int shift = 2 * DIGITS - number.scale;
        final long square = (shift >= 0) ? number.unscaled * pow10(shift) : number.unscaled / pow10(-shift);
        // Newton's method from above ends on the largest root whose square is at most square.
        long root = square;
        long next = (root + 1L) / 2L;
        while (next < root) {
            root = next;
            next = (root + square / root) / 2L;
        }
        return new BigNumber(root, DIGITS);
    }

    private static long pow10(final int exponent) {
        long power = 1L;
        for (int i = 0; i < exponent; ++i) {
            power *= 10L;
        }
        return power;
    }
}
