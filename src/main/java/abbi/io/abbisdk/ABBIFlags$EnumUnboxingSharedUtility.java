package abbi.io.abbisdk;

public final class ABBIFlags$EnumUnboxingSharedUtility {
    /**
     * Unboxed enum values are ordinal + 1, with 0 for null, so two values are equal when their
     * codes are.
     */
    public static boolean equals(int i, int j) {
        return i == j;
    }

    /**
     * Code 1 is ordinal 0, code 13 is ordinal 12.
     */
    public static int ordinal(int i) {
        return i - 1;
    }

    /**
     * The codes of an enum with the given number of constants, in order: 3 gives {1, 2, 3}.
     */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
