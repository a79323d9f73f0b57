// Stand-in for the reader library's secure-connection parameters: holds the password bytes.
package com.quaritia.pcsclike.ccid

class CcidSecureParameters(val password: List<Byte>)
