/*
 * Static helpers for hashCode and toString of value types: each hash overload folds its arguments
 * in order with multiplier 31, and describe formats named values as Name[a=1, b=2].
 */
package ltd.tgwgroup.ansit;

import java.util.Objects;

public final class ValueHelpers {
    private ValueHelpers() {}

    /**
     * For example, hash(1, 2, 3, 4) = ((1*31+2)*31+3)*31+4 = 31810; larger inputs wrap silently
     * under int overflow.
     */
    public static int hash(int first, int second, int third, int fourth) {
        return ((first * 31 + second) * 31 + third) * 31 + fourth;
    }

    /**
     * Objects.hashCode makes a null second argument contribute 0.
     */
    public static int hash(int first, Object second) {
        return first * 31 + Objects.hashCode(second);
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, and Long.hashCode folds the high
     * and low 32 bits together.
     */
    public static int hash(boolean first, int second, int third, int fourth, int fifth, int sixth, long seventh) {
        return (((((Boolean.hashCode(first) * 31 + second) * 31 + third) * 31 + fourth) * 31 + fifth) * 31
                + sixth) * 31 + Long.hashCode(seventh);
    }

    public static int hash(boolean first, int second, long third, Object fourth) {
        return ((Boolean.hashCode(first) * 31 + second) * 31 + Long.hashCode(third)) * 31
                + Objects.hashCode(fourth);
    }

    public static int hash(boolean first, long second, Object third) {
        return (Boolean.hashCode(first) * 31 + Long.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    /**
     * names is a semicolon-separated list matched to values by position, so values needs at least
     * as many entries as there are names. With names "x;y", values {1, 2} and class Point, the
     * result is Point[x=1, y=2].
     */
    public static String describe(Object[] values, Class<?> itemsClass, String names) {
        // The empty case is handled apart because splitting an empty string gives one empty name,
        // not none.
        String[] splitNames = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder result = new StringBuilder();
        result.append(itemsClass.getSimpleName()).append("[");
        for (int i = 0; i < splitNames.length; i++) {
            result.append(splitNames[i]).append("=").append(values[i]);
            if (i != splitNames.length - 1) result.append(", ");
        }
        return result.append("]").toString();
    }
}
