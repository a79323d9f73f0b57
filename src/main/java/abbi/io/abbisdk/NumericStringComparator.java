/*
 * Orders numeric strings by integer value, so "9" sorts before "10"; a non-numeric string makes
 * Integer.parseInt throw NumberFormatException.
 */
package abbi.io.abbisdk;

import java.util.Comparator;

public class NumericStringComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        String first = (String)o1;
        String second = (String)o2;
        int firstInt = Integer.parseInt(first);
        int secondInt = Integer.parseInt(second);
        return (firstInt == secondInt ? 0 : ((firstInt > secondInt) ? 1 : -1));
    }
}
