package n.o.t.i.f.e.e;

public final class d$$ExternalSyntheticCheckNotZero0 {
    /**
     * Content type label of a campaign class code (mCls), the labels the campaign filters use.
     * Classes without a label (4, 5, 9 to 12) give ""; values outside 1..13 throw a
     * NullPointerException.
     */
    public static String _a(int i) {
        switch (i) {
            case 1:
                return "ShoutOut";
            case 2:
                return "Walk-Thru";
            case 3:
                return "Smart Walk-Thru";
            case 6:
            case 8:
                return "Survey";
            case 7:
                return "Launcher";
            case 13:
                return "NATIVE_RATE_US";
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
            case 12:
                return "";
            default:
                throw null;
        }
    }
}
