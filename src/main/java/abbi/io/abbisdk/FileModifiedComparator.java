/*
 * Orders files by last-modified time, oldest first, so listEventFiles and the cleanup tasks treat
 * index 0 as the oldest.
 */
package abbi.io.abbisdk;

import java.io.File;
import java.util.Comparator;

public class FileModifiedComparator implements Comparator {@Override
public int compare(Object o1, Object o2) {
        final File file1 = (File) o1;
        final File file2 = (File) o2;
        return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
        } //ascending order, oldest -> newest
        }
