package n.o.t.i.f.e.e;

import app.notifications.support.ValueConverter$$ExternalSyntheticCheckNotZero0;

public final class d$$ExternalSyntheticCheckNotZero0 {
    /**
     * Content type label of a campaign class code (mCls), the labels the campaign filters use.
     */
    public static String _a(int i) {
        return ValueConverter$$ExternalSyntheticCheckNotZero0.label(i);
    }
}
