// Stand-in for the reader library's GATT constants: the service UUIDs a CCID reader advertises,
// plain and bonded (values made up for the stand-in).
package com.quaritia.pcsclike.communication

import java.util.UUID

object GattAttributesSpringCore {
    @JvmField
    val UUID_QUARITIA_CCID_PLAIN_SERVICE: UUID = UUID.fromString("0000c1d0-0000-1000-8000-00805f9b34fb")
    @JvmField
    val UUID_QUARITIA_CCID_BONDED_SERVICE: UUID = UUID.fromString("0000c1d1-0000-1000-8000-00805f9b34fb")
}
