/*
 * Empty interface with no methods, used only as a type.
 */
package abbi.io.abbisdk;

public interface SdkListener {
}
