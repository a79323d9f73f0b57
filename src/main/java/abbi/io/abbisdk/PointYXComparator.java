/*
 * Orders Points by y, then by x, so sorting gives top-to-bottom, left-to-right order, as
 * compactLayout needs. Equal points, or a null on either side, compare as 0.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import java.util.Comparator;

public class PointYXComparator implements Comparator
{
    @Override
    public int compare(Object o1, Object o2)
    {
        Point p1 = (Point) o1;
        Point p2 = (Point) o2;

        if (p1 != null && p2 != null) {
            if (p1.y > p2.y) {
                return 1;
            }
            if (p1.y >= p2.y && p1.x > p2.x) {
                return 1;
            }
            if (p1.y < p2.y || (p1.y <= p2.y && p1.x < p2.x)) {
                return -1;
            }
        }
        return 0;
    }
}
