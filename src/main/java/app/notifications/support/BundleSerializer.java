/*
 * Turns a Bundle into bytes through a pooled Parcel and back; fromByteArray throws
 * NullPointerException when the Parcel yields no Bundle.
 */
package app.notifications.support;

import android.os.Bundle;
import android.os.Parcel;

import java.util.Objects;

public class BundleSerializer {
    public static byte[] toByteArray(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public static Bundle fromByteArray(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, so without this reset readBundle
        // would start past the data.
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(BundleSerializer.class.getClassLoader());
        parcel.recycle();
        return Objects.requireNonNull(bundle);
    }

    public interface Marker<T> { }
}
