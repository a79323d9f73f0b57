/*
 * Holds two static helpers, an arithmetic scaling and a StringBuilder starter, and a shared
 * datatransport Transformer that advances a Cursor by one row.
 */
package abbi.io.abbisdk;

import android.database.Cursor;

import com.google.android.datatransport.Transformer;

public final /* synthetic */ class PromoStoreHelper implements Transformer {
    public static final /* synthetic */ PromoStoreHelper INSTANCE = new PromoStoreHelper();

    /**
     * (5 - 2) * 3 + 1 gives 10.
     */
    public static final /* synthetic */ float m(float a, float b, float scale, float offset) {
        return (a - b) * scale + offset;
    }

    public static final /* synthetic */ StringBuilder m(String s, String s2) {

        return new StringBuilder().append(s).append(s2);
    }

    @Override
    public final Object apply(Object cursor) {
        return Boolean.valueOf(((Cursor) cursor).moveToNext());
    }
}
