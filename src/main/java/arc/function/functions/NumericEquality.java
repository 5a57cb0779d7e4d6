/*
 * Compares two boxed numbers that may be of different types. It returns a negative, zero or
 * positive result, or NOT_COMPARABLE when either value is not a Number. compare picks the widest
 * type present, in the order BigDecimal, Double, Float, Long, Integer, and a helper for that type
 * converts the other operand. When the wider value is the second argument, the helper is called
 * with the operands swapped and inverse restores the sign, so the result still reads as a relative
 * to b. Operands matching none of these types are compared as doubles.
 */
package arc.function.functions;

import java.math.BigDecimal;

public class NumericEquality {

    /**
     * Sentinel returned instead of an ordering. Callers must test for it before reading the sign,
     * because the helpers' orderings are normally -1, 0 or 1 and never reach this value.
     */
    public static final int NOT_COMPARABLE = Integer.MIN_VALUE;

    public static int compare(Object a, Object b) {
        if (!(a instanceof Number)) {
            return NOT_COMPARABLE;
        }
        if (!(b instanceof Number)) {
            return NOT_COMPARABLE;
        }
        Number an = (Number) a;
        Number bn = (Number) b;
        if (a instanceof BigDecimal) {
            return compareBigDecimal((BigDecimal) a, bn);
        }
        if (b instanceof BigDecimal) {
            // Example: compare(3, new BigDecimal("2.5")) calls compareBigDecimal(2.5, 3), which
            // gives -1. inverse turns that into 1, because 3 > 2.5.
            return inverse(compareBigDecimal((BigDecimal) b, an));
        }
        if (a instanceof Double) {
            return compareDouble((Double) a, bn);
        }
        if (b instanceof Double) {
            return inverse(compareDouble((Double) b, an));
        }
        if (a instanceof Float) {
            return compareFloat((Float) a, bn);
        }
        if (b instanceof Float) {
            return inverse(compareFloat((Float) b, an));
        }
        if (a instanceof Long) {
            return compareLong((Long) a, bn);
        }
        if (b instanceof Long) {
            return inverse(compareLong((Long) b, an));
        }
        if (a instanceof Integer) {
            return compareInteger((Integer) a, bn);
        }
        if (b instanceof Integer) {
            return inverse(compareInteger((Integer) b, an));
        }
        // Reached only when neither value is a BigDecimal, Double, Float, Long or Integer, for
        // example two Shorts.
        return Double.compare(an.doubleValue(), bn.doubleValue());
    }

    /**
     * Flips the sign of a helper result and normalises it to -1, 0 or 1. Without the first check
     * the negative sentinel would come back as 1.
     */
    private static int inverse(int c) {
        if (c == NOT_COMPARABLE) {
            return c;
        }
        if (c == 0) {
            return 0;
        }
        if (c > 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Only the five listed types are converted; any other Number, such as a Short or BigInteger,
     * yields NOT_COMPARABLE.
     */
    private static int compareBigDecimal(BigDecimal a, Number b) {
        if (b instanceof BigDecimal) {
            return a.compareTo((BigDecimal) b);
        } else if (b instanceof Integer) {
            return a.compareTo(new BigDecimal(((Integer) b).intValue()));
        } else if (b instanceof Long) {
            return a.compareTo(new BigDecimal(((Long) b).longValue()));
        } else if (b instanceof Float) {
            // Float and Double go through the BigDecimal(double) constructor, which keeps the
            // exact binary value, so the double 0.1 does not compare equal to BigDecimal("0.1").
            return a.compareTo(new BigDecimal((Float) b));
        } else if (b instanceof Double) {
            return a.compareTo(new BigDecimal((Double) b));
        }
        return NOT_COMPARABLE;
    }

    private static int compareDouble(Double a, Number b) {
        if (b instanceof Double) {
            return a.compareTo((Double) b);
        }
        return a.compareTo(b.doubleValue());
    }

    private static int compareFloat(Float a, Number b) {
        if (b instanceof Float) {
            return a.compareTo((Float) b);
        }
        return a.compareTo(b.floatValue());
    }

    private static int compareLong(Long a, Number b) {
        if (b instanceof Long) {
            return a.compareTo((Long) b);
        }
        return a.compareTo(b.longValue());
    }

    private static int compareInteger(Integer a, Number b) {
        if (b instanceof Integer) {
            return a.compareTo((Integer) b);
        }
        return a.compareTo(b.intValue());
    }

}
