/*
 * Sorts ScreenEntry objects newest first, because Long.compare gets the arguments swapped and
 * larger lastUpdated values come earlier.
 */
package abbi.io.abbisdk;

import java.util.Comparator;

public class TimestampComparator implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
        ScreenEntry entry1 = (ScreenEntry)object1;
        ScreenEntry entry2 = (ScreenEntry)object2;
        return Long.compare(entry2.lastUpdated, entry1.lastUpdated);
    }
}
