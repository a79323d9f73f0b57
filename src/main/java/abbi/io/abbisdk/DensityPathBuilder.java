/*
 * Appends root, folder, WindowViewUtils.getDensityBucket() and fileName to the given builder with
 * no separators, then returns its whole contents.
 */
package abbi.io.abbisdk;

public final class DensityPathBuilder {
    public static String build(StringBuilder builder, String root, String folder, String fileName) {
        builder.append(root);
        builder.append(folder);
        builder.append(WindowViewUtils.getDensityBucket());
        builder.append(fileName);
        return builder.toString();
    }
}
