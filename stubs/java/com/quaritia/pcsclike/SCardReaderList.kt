// Stand-in for the Bluetooth smart-card reader library (com.quaritia.pcsclike), whose device is not
// here: one reader with two slots, each holding an unpowered card, that answers through
// SCardReaderListCallback as the reader would. Only the members BleInterface calls.
package com.quaritia.pcsclike

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.quaritia.pcsclike.ccid.CcidSecureParameters
import com.quaritia.pcsclike.utils.toHexString

class SCardReaderList private constructor(
    val device: BluetoothDevice,
    internal val callbacks: SCardReaderListCallback
) {
    private val readers = listOf(SCardReader(this, "VIT"), SCardReader(this, "CPS"))

    var isSleeping = false
        private set

    val commLayer = CommLayer()

    inner class CommLayer {
        fun wakeUp() {
            isSleeping = false
            callbacks.onReaderListState(this@SCardReaderList, false)
        }
    }

    fun getReader(slot: Int): SCardReader? = readers.getOrNull(slot)

    /** The reader echoes a control command back as its response. */
    fun control(command: ByteArray) {
        callbacks.quariTiaLogger("control ${command.toHexString()}")
        callbacks.onControlResponse(this, command)
    }

    fun create(context: Context) = open(null)

    fun create(context: Context, secureParameters: CcidSecureParameters) = open(secureParameters)

    /**
     * Both create overloads end here. The context is ignored, and the secure parameters only
     * choose the word written to the log, so their password is never used. The list is reported as
     * created at once, whereas the library first connects to the device over Bluetooth.
     */
    private fun open(secureParameters: CcidSecureParameters?) {
        val mode = if (secureParameters == null) "plain" else "secure"
        callbacks.quariTiaLogger("connected to ${device.address} ($mode)")
        callbacks.onReaderListCreated(this)
    }

    companion object {
        @JvmStatic
        fun checkIfDeviceKnown(device: BluetoothDevice, callbacks: SCardReaderListCallback) =
            SCardReaderList(device, callbacks)
    }
}

abstract class SCardReaderListCallback {
    open fun onReaderListCreated(list: SCardReaderList?) {}
    open fun onReaderListState(list: SCardReaderList, sleeping: Boolean) {}
    open fun onReaderListError(list: SCardReaderList, e: SCardError) {}
    open fun onReaderListClosed(list: SCardReaderList) {}
    open fun onControlResponse(list: SCardReaderList, response: ByteArray) {}
    open fun onReaderStatus(reader: SCardReader, present: Boolean, powered: Boolean) {}
    open fun onReaderOrCardError(obj: Any, e: SCardError) {}
    open fun onCardConnected(channel: SCardChannel) {}
    open fun onCardDisconnected(channel: SCardChannel) {}
    open fun onTransmitResponse(channel: SCardChannel, response: ByteArray) {}
    open fun quariTiaLogger(message: String) {}
}

class SCardReader internal constructor(val parent: SCardReaderList, val name: String) {
    var cardPresent = true
        private set
    var cardPowered = false
        internal set
    var cardError = SCardError(SCardError.ErrorCodes.NO_ERROR, "", "")
        private set
    val channel = SCardChannel(this)

    fun cardConnect() {
        cardPowered = true
        parent.callbacks.onCardConnected(channel)
    }
}

class SCardChannel internal constructor(val parent: SCardReader) {
    val atr: ByteArray
        get() = if (parent.cardPowered) CARD_ATR.copyOf() else ByteArray(0)

    /** A powered card answers every APDU with the status word 90 00. */
    fun transmit(apdu: ByteArray) {
        val callbacks = parent.parent.callbacks
        if (!parent.cardPowered) {
            callbacks.onReaderOrCardError(parent,
                SCardError(SCardError.ErrorCodes.CARD_NOT_POWERED, "card not powered", parent.name))
            return
        }
        callbacks.quariTiaLogger("${parent.name} > ${apdu.toHexString()}")
        callbacks.onTransmitResponse(this, byteArrayOf(0x90.toByte(), 0x00))
    }

    fun disconnect() {
        parent.cardPowered = false
        parent.parent.callbacks.onCardDisconnected(this)
    }

    private companion object {
        val CARD_ATR = byteArrayOf(0x3B, 0x00)
    }
}

class SCardError(val code: ErrorCodes, val message: String, val detail: String) {
    enum class ErrorCodes(val value: Int) {
        NO_ERROR(0),
        CARD_NOT_POWERED(1)
    }

    override fun toString() = "SCardError(${code.name})"
}
