/*
 * Mutable holder for a start and an end index, both -1 until set, plus a label, a type and a
 * timestamp.
 */
package abbi.io.abbisdk;

public class IndexRange {
    public int startIndex = -1;
    public int endIndex = -1;
    public String label;
    public int type;
    public long timestamp;

    public IndexRange() {

    }

    public IndexRange(int start, int end) {
        startIndex = start;
        endIndex = end;
    }
}
