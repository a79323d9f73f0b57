// Stand-in for the reader library's GATT constants: the service UUID a PC/SC-like reader advertises
// (a value made up for the stand-in).
package com.quaritia.pcsclike.communication

import java.util.UUID

object GattAttributesD600 {
    @JvmField
    val UUID_QUARITIA_RFID_SCAN_PCSC_LIKE_SERVICE: UUID = UUID.fromString("0000d600-0000-1000-8000-00805f9b34fb")
}
