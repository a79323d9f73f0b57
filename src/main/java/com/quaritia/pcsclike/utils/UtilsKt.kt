/*
 * Converts between bytes and uppercase hex text through the shared HEX_CHARS table: a single byte
 * gets a 0x prefix, byte lists and arrays give unprefixed digit pairs, and hex strings are parsed
 * back two characters per byte.
 */
package com.quaritia.pcsclike.utils

internal fun Byte.toHexString(): String {
    return "0x" + toString(16).toUpperCase().padStart(2, '0')
}

internal fun List<Byte>.toHexString(): String {
    return this.toByteArray().toHexString()
}

/**
 *  Hex string to bytes conversion
 */
internal fun String.hexStringToByteArray(): ByteArray {
    val result = ByteArray(length / 2)
    // Each pass reads two characters and writes byte i/2, so the input needs an even length; e.g.
    // "1F" gives 1 shl 4 or 15 = 0x1F.
    for (i in 0 until length step 2) {
        val firstIndex = HEX_CHARS.indexOf(this[i].toUpperCase());
        val secondIndex = HEX_CHARS.indexOf(this[i + 1].toUpperCase());

        val octet = firstIndex.shl(4).or(secondIndex)
        result.set(i.shr(1), octet.toByte())
    }

    return result
}

internal fun ByteArray.toHexString() : String {
    val result = java.lang.StringBuffer()

    forEach {
        val octet = it.toInt()
        // Masking the widened Int keeps sign extension out of the index, e.g. byte -1 gives F and
        // F, so "FF".
        val firstIndex = (octet.and(0xF0)).ushr(4)
        val secondIndex = octet.and(0x0F)
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }

    return result.toString()
}

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
