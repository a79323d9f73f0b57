package abbi.io.abbisdk.model;

public final class d$b$EnumUnboxingLocalUtility {
    /**
     * Label of a trigger code (PromotionEnums.PromotionLabel): 1 "auto", 2 "linked" and so on.
     * Unknown (0) and values outside 1..7 throw a NullPointerException.
     */
    public static String getA(int i) {
        return PromotionEnums.toLabel(i);
    }
}
