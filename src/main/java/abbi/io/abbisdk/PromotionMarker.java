/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package abbi.io.abbisdk;

public interface PromotionMarker {
}
