/*
 * Computes int hash codes for primitives, primitive arrays and object arrays, and compares two
 * values with array contents taken into account. Each array hash starts at 7 and folds every
 * element in as 31 * hash + element. Double, float, long and boolean elements go through their
 * single-value helpers first. hashObject picks a helper by the runtime array type, and hashArray
 * sends each element back through hashObject, so nested arrays hash by content. A null input
 * hashes to 0 in every method.
 */
package com.baidu.sec.mobileid.util;

import java.util.Arrays;

public abstract class HashUtil {
    /**
     * Hashes the IEEE bit pattern, so 0.0 and -0.0 give different results, while doubleToLongBits
     * maps every NaN to one canonical pattern.
     */
    public static int hashDouble(double value) {
        return hashLong(Double.doubleToLongBits(value));
    }

    public static int hashFloat(float value) {
        return Float.floatToIntBits(value);
    }

    /**
     * Folds the high 32 bits into the low 32 by XOR and then truncates; for example 1L << 32 gives
     * 1, and 0x100000001L gives 0.
     */
    public static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Arrays are dispatched by element type because their own hashCode is identity based. The
     * Object[] test also matches String[] and other reference arrays through covariance, and it is
     * checked before the primitive kinds. Any value that is not an array uses its own hashCode.
     */
    public static int hashObject(Object value) {
        if (value == null) {
            return 0;
        } else if (value.getClass().isArray()) {
            if (value instanceof Object[]) {
                return hashArray((Object[]) value);
            } else if (value instanceof boolean[]) {
                return hashBooleans((boolean[]) value);
            } else if (value instanceof byte[]) {
                return hashBytes((byte[]) value);
            } else if (value instanceof char[]) {
                return hashChars((char[]) value);
            } else if (value instanceof double[]) {
                return hashDoubles((double[])value);
            } else if (value instanceof float[]) {
                return hashFloats((float[])value);
            } else if (value instanceof int[]) {
                return hashInts((int[])value);
            } else if (value instanceof long[]) {
                return hashLongs((long[])value);
            } else if (value instanceof short[]) {
                return hashShorts((short[])value);
            }
        }
        return value.hashCode();
    }

    /**
     * These are the same constants that Boolean.hashCode uses: 1231 for true and 1237 for false.
     */
    public static int hashBoolean(boolean value) {
	    return value ? 1231 : 1237;
    }

    public static int hashBytes(byte[] value) {
        if (value == null) {
            return 0;
        }

        // Worked example for {1, 2}: 7 becomes 31 * 7 + 1 = 218, then 31 * 218 + 2 = 6760. An
        // empty array gives 7, which differs from 0 for null. Overflow wraps silently, and bytes
        // are signed, so 0xFF adds -1.
        int hash = 7;
        for (byte anA : value) {
            hash = 31 * hash + anA;
        }
        return hash;
    }

    public static int hashChars(char[] value) {
        if (value == null) {
            return 0;
        }
        int hash = 7;
        // A char is widened as an unsigned value, so each element adds 0 to 65535.
        for (char anA : value) {
            hash = 31 * hash + anA;
        }
        return hash;
    }

    public static int hashDoubles(double[] value) {
        if (value == null) {
            return 0;
        }
        int hash = 7;
        for (double anA : value) {
            hash = 31 * hash + hashDouble(anA);
        }
        return hash;
    }

    public static int hashFloats(float[] value) {
        if (value == null) {
            return 0;
        }
        int hash = 7;
        for (float anA : value) {
            hash = 31 * hash + hashFloat(anA);
        }
        return hash;
    }

    public static int hashInts(int[] value) {
        if (value == null) {
            return 0;
        }

        int hash = 7;
        for (int anA : value) {
            hash = 31 * hash + anA;
        }
        return hash;
    }

    public static int hashLongs(long[] value) {
        if (value == null) {
            return 0;
        }
        int hash = 7;
        for (long anA : value) {
            hash = 31 * hash + hashLong(anA);
        }
        return hash;
    }

    public static int hashArray(Object[] value) {
        if (value == null) {
            return 0;
        }
        int hash = 7;
        for (Object anA : value) {
            hash = 31 * hash + hashObject(anA);
        }
        return hash;
    }

    public static int hashShorts(short[] value) {
        if (value == null) {
            return 0;
        }
        int hash = 7;
        for (short anA : value) {
            hash = 31 * hash + anA;
        }
        return hash;
    }

    public static int hashBooleans(boolean[] value) {
        if (value == null) {
            return 0;
        }
        int hash = 7;
        for (boolean anA : value) {
            hash = 31 * hash + hashBoolean(anA);
        }
        return hash;
    }

    /**
     * Identity is checked first, then null, then equals. For arrays, equals is identity, so two
     * distinct arrays reach the element-wise branch below. Both arrays must be the same kind: an
     * int[] against a long[] matches no branch and returns false. The Object[] branch uses
     * Arrays.equals, so arrays nested inside are compared by their own equals, not by content.
     */
    public static boolean deepEquals(Object a, Object b) {
        if (a == b) {
            return true;
        } else if ((a == null) || (b == null)) {
            return false;
        } else {
            if (a.equals(b)) {
                return true;
            } else {
                if (a.getClass().isArray() && b.getClass().isArray()) {
                    if ((a instanceof Object[]) && (b instanceof Object[])) {
                        return Arrays.equals((Object[])a, (Object[])b);
                    } else if ((a instanceof boolean[]) && (b instanceof boolean[])) {
                        return Arrays.equals((boolean[]) a, (boolean[]) b);
                    } else if ((a instanceof byte[]) && (b instanceof byte[])) {
                        return Arrays.equals((byte[]) a, (byte[]) b);
                    } else if ((a instanceof char[]) && (b instanceof char[])) {
                        return Arrays.equals((char[]) a, (char[]) b);
                    } else if ((a instanceof double[]) && (b instanceof double[])) {
                        return Arrays.equals((double[]) a, (double[]) b);
                    } else if ((a instanceof float[]) && (b instanceof float[])) {
                        return Arrays.equals((float[]) a, (float[]) b);
                    } else if ((a instanceof int[]) && (b instanceof int[])) {
                        return Arrays.equals((int[]) a, (int[]) b);
                    } else if ((a instanceof long[]) && (b instanceof long[])) {
                        return Arrays.equals((long[]) a, (long[]) b);
                    } else if ((a instanceof short[]) && (b instanceof short[])) {
                        return Arrays.equals((short[]) a, (short[]) b);
                    }
                }
                // Reached for non-arrays that failed equals, and for pairs of arrays of different
                // kinds.
                return false;
            }
        }
    }
}
