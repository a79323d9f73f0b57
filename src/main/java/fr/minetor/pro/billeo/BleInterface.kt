/*
 * Bridges native code to a BLE smart-card reader through the pcsclike library, keeping the
 * adapter, scanner, reader list and its two slots in shared private state. init stores the adapter
 * and context, startScanning finds a reader by service UUID or exact name, and connect builds an
 * SCardReaderList whose callbacks later fill gReader and the slots. The card calls choose a slot
 * from the suffix of the card string, and state changes, responses and errors reach native code
 * only through the external functions. Public entry points report failures as BLE_ITF_ codes, so
 * the call order is init, then scan or connect, then card operations once both slots are set.
 */
package fr.minetor.pro.billeo

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.quaritia.pcsclike.SCardChannel
import com.quaritia.pcsclike.SCardError
import com.quaritia.pcsclike.SCardReader
import com.quaritia.pcsclike.SCardReaderList
import com.quaritia.pcsclike.SCardReaderListCallback
import com.quaritia.pcsclike.ccid.CcidSecureParameters
import com.quaritia.pcsclike.communication.GattAttributesD600
import com.quaritia.pcsclike.communication.GattAttributesSpringCore
import java.math.BigInteger
import java.util.Locale

/**
 * Nothing in this object checks or requests Bluetooth permissions before scanning or connecting.
 */
@SuppressLint("MissingPermission")
object BleInterface {

    /**
     * A null context gives INPUT_ERROR and a missing adapter INCOMPATIBLE_DEVICE; otherwise both
     * slots are cleared and the adapter and context stored before isEnabled is checked, so a
     * BLE_DISABLED result still leaves the object initialised for later calls.
     */
    @JvmStatic
    fun init(context: Context?): Int {
        if (context == null) {
            return BLE_ITF_INPUT_ERROR
        }

        try {
            // Ensure device has BLE capabilities
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bleAdapter = bluetoothManager.adapter
            if (bleAdapter == null) {
                return BLE_ITF_INCOMPATIBLE_DEVICE
            }

            // Reset slots
            gCpsSlot = null
            gVitaleSlot = null

            // Keep system resources for bluetooth
            gBleAdapter = bleAdapter
            gAppContext = context

            if (!bleAdapter.isEnabled) {
                return BLE_ITF_BLE_DISABLED
            }
        } catch (e: Exception) {
            return handleException("init", "", e)
        }
        return BLE_ITF_OK
    }

    /**
     * An empty password connects without secure parameters, any other bytes are wrapped in
     * CcidSecureParameters; BLE_ITF_OK only means create returned without throwing, since gReader
     * and the slots are assigned in onReaderListCreated.
     */
    @JvmStatic
    fun connect(address: String, password: ByteArray): Int {
        // Ensure init() has been called
        if (gBleAdapter == null) {
            return BLE_ITF_INIT_ERROR
        }

        try {
            val device = gBleAdapter!!.getRemoteDevice(address)

            if (password.isEmpty()) {
                // gAppContext is non-null whenever gBleAdapter is, because init sets both together
                // and nothing clears them.
                SCardReaderList.checkIfDeviceKnown(device, pcscLikeCallbacks).create(gAppContext!!)
            }
            else {
                val pwd = password.asList()
                val securePassword = CcidSecureParameters(pwd)

                SCardReaderList.checkIfDeviceKnown(device, pcscLikeCallbacks).create(gAppContext!!, securePassword)
            }
        }
        catch (e: Exception) {
            return handleException("connect", "", e)
        }

        return BLE_ITF_OK
    }

    /**
     * Needs the reader list from onReaderListCreated, not just init; replies are forwarded to
     * native code by pcscLikeCallbacks.onControlResponse.
     */
    @JvmStatic
    fun control(controlCommand: ByteArray): Int {
        if (gReader == null) {
            return BLE_ITF_INIT_ERROR
        }

        try {
            gReader!!.control(controlCommand)
        } catch (e: Exception) {
            return handleException("control", "", e)
        }

        return BLE_ITF_OK
    }

    /**
     * An empty deviceAddress matches devices advertising any of the three reader service UUIDs;
     * otherwise the only filter is the exact name built from "%s [%s]", e.g. address X1 gives "AF
     * Care Two [X1]".
     */
    @JvmStatic
    fun startScanning(deviceAddress: String): Int {
        // Ensure init() has been called
        if (gBleAdapter == null) {
            return BLE_ITF_INIT_ERROR
        }

        val filters = ArrayList<ScanFilter>()

        // Define scan parameters (low latency to discover faster)
        val settings: ScanSettings
        try {
            settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            // Add filters to the list
            val PcscLikeFilterBuilder = ScanFilter.Builder()
            PcscLikeFilterBuilder.setServiceUuid(ParcelUuid(GattAttributesD600.UUID_QUARITIA_RFID_SCAN_PCSC_LIKE_SERVICE))
            val CcidPlainFilterBuilder = ScanFilter.Builder()
            CcidPlainFilterBuilder.setServiceUuid(ParcelUuid(GattAttributesSpringCore.UUID_QUARITIA_CCID_PLAIN_SERVICE))
            val CcidBondedFilterBuilder = ScanFilter.Builder()
            CcidBondedFilterBuilder.setServiceUuid(ParcelUuid(GattAttributesSpringCore.UUID_QUARITIA_CCID_BONDED_SERVICE))

            // If device address is provided, only seek for this device, otherwise use generic filters
            if (deviceAddress.isNotEmpty()) {
                val targetReader = "%s [%s]".format(READER_NAME, deviceAddress)
                val deviceNameFilterBuilder = ScanFilter.Builder()
                deviceNameFilterBuilder.setDeviceName(targetReader)
                filters.add(deviceNameFilterBuilder.build())
            }
            else {
                filters.add(PcscLikeFilterBuilder.build())
                filters.add(CcidPlainFilterBuilder.build())
                filters.add(CcidBondedFilterBuilder.build())
            }
        }
        catch (e: Exception) {
            return handleException("startScanning", "", e)
        }

        // Start scanning only if Bluetooth is enabled
        try {
            // The scanner is fetched again at each start and kept in gBleScanner, which
            // stopScanning uses both to stop the scan and as its flag for an ongoing scan.
            if (gBleAdapter!!.isEnabled) {
                gBleScanner = gBleAdapter!!.bluetoothLeScanner
                if (gBleScanner == null) {
                    return BLE_ITF_INCOMPATIBLE_DEVICE
                }
                gBleScanner!!.startScan(filters, settings, bleScanCallback)
            }
            else {
                return BLE_ITF_BLE_DISABLED
            }
        }
        catch (e: Exception) {
            return handleException("startScanning", "", e)
        }

        return BLE_ITF_OK
    }

    /**
     * Returns NO_SCAN_ONGOING whenever gBleScanner is null, including after the scan callback has
     * already stopped the scan on a match.
     */
    @JvmStatic
    fun stopScanning(): Int {
        if (gBleScanner != null) {
            try {
                gBleScanner!!.stopScan(bleScanCallback)
                // Reset for next scan
                gBleScanner = null
            } catch (e: Exception) {
                return handleException("stopScanning", "", e)
            }
        }
        else {
            return BLE_ITF_NO_SCAN_ONGOING
        }
        return BLE_ITF_OK
    }

    /**
     * wakeUp is only sent when the list reports isSleeping, so on an awake reader this returns OK
     * without doing anything.
     */
    @JvmStatic
    fun wakeUpReader(): Int {
        if (gReader == null) {
            return BLE_ITF_INIT_ERROR
        }

        try {
            if (gReader!!.isSleeping) {
                gReader!!.commLayer.wakeUp()
            }
        }
        catch (e: Exception) {
            return handleException("wakeUpReader", "", e)
        }
        return BLE_ITF_OK
    }

    /**
     * Both slots must be set even when one card is addressed; the case-insensitive suffix picks
     * the slot, checking "cps" first, e.g. "x-CPS" selects the CPS slot, "x-Vit" or "x-CV" the
     * Vitale slot, and anything else gives UNKNOWN_CARD_ERROR.
     */
    @JvmStatic
    fun powerOnCard(card: String): Int {
        if (!(gCpsSlot == null || gVitaleSlot == null)) {
            try {
                if (card.lowercase(Locale.getDefault()).endsWith("cps")) {
                    gCpsSlot!!.cardConnect()
                }
                else if (card.lowercase(Locale.getDefault()).endsWith("vit") || card.lowercase(Locale.getDefault()).endsWith("cv")) {
                    gVitaleSlot!!.cardConnect()
                }
                else {
                    return BLE_ITF_UNKNOWN_CARD_ERROR
                }
            }
            catch (e: Exception) {
                return handleException("AutoPowerOnCard", card, e)
            }
        }
        else {
            return BLE_ITF_INIT_ERROR
        }
        return BLE_ITF_OK
    }

    /**
     * Uses the same slot choice as powerOnCard but disconnects the slot's channel; the UNPOWERED
     * state seen by native code is sent by onCardDisconnected, not here.
     */
    @JvmStatic
    fun powerOffCard(card: String): Int {
        if (!(gCpsSlot == null || gVitaleSlot == null)) {
            try {
                if (card.lowercase(Locale.getDefault()).endsWith("cps")) {
                    gCpsSlot!!.channel.disconnect()
                }
                else if (card.lowercase(Locale.getDefault()).endsWith("vit") || card.lowercase(Locale.getDefault()).endsWith("cv")) {
                    gVitaleSlot!!.channel.disconnect()
                }
                else {
                    return BLE_ITF_UNKNOWN_CARD_ERROR
                }
            }
            catch (e: Exception) {
                return handleException("powerOffCard", card, e)
            }
        }
        else {
            return BLE_ITF_INIT_ERROR
        }
        return BLE_ITF_OK
    }

    /**
     * An empty APDU is rejected before the slot check; the card's answer is not returned here but
     * passed to native code by onTransmitResponse with the slot name.
     */
    @JvmStatic
    fun transmit(card: String, apdu: ByteArray): Int {
        if (apdu.isEmpty()) {
            return BLE_ITF_INPUT_ERROR
        }

        if (gCpsSlot == null || gVitaleSlot == null) {
            return BLE_ITF_INIT_ERROR
        }

        val strApdu = String.format("%0${(apdu.size shl 1)}x", BigInteger(1, apdu))


        try {
            if (card.lowercase(Locale.getDefault()).endsWith("cps")) {
                gCpsSlot!!.channel.transmit(apdu)
            }
            else if (card.lowercase(Locale.getDefault()).endsWith("vit") || card.lowercase(Locale.getDefault()).endsWith("cv")) {
                gVitaleSlot!!.channel.transmit(apdu)
            }
            else {
                return BLE_ITF_UNKNOWN_CARD_ERROR
            }
        }
        catch (e: Exception) {
            return handleException("transmit", card, e)
        }

        return BLE_ITF_OK
    }

    /**
     * Prints the stack trace and sends one line to logError, adding the card only when it is
     * non-empty, e.g. ("transmit", "CPS", e) gives "Exception occurred in transmit - on card: CPS
     * - error: " plus the message; the result is always EXCEPTION_CAUGHT so callers return it
     * directly.
     */
    @JvmStatic
    fun handleException(context: String, card: String, e: Exception): Int {
        val cardString = if (card == "") "" else " - on card: $card"
        val printMessage: String = "Exception occurred in $context$cardString - error: ${e.message}"
        e.printStackTrace()
        logError(printMessage)
        return BLE_ITF_EXCEPTION_CAUGHT
    }

    // Callback called when a BLE scan has got a result
    private val bleScanCallback = object : ScanCallback() {
        // The length check keeps substring from failing on names shorter than READER_NAME; the
        // first matching result reports its address and then calls stopScanning, which also clears
        // gBleScanner.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device = result.device
            val deviceName = device.name
            val deviceAddress = device.address

            // 'deviceName' may be null - only handle devices whose name starts with the reader name
            if (deviceName != null && deviceName.length >= READER_NAME.length &&
                deviceName.substring(0, READER_NAME.length) == READER_NAME) {

                bleItfScanSuccessCallback(device.address)
                if (stopScanning() != BLE_ITF_OK) {
                    logError("Failed to stop scan after discovering peripheral")
                }
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
        }

        // The platform error code is forwarded unchanged, and gBleScanner stays set, so
        // stopScanning still tries to stop the scan.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            bleItfScanErrorCallback(errorCode)
        }
    }

    /**
     * Translates library events into the native callbacks and is the only code that sets gReader
     * and the slots after connect; slot names from SCardReader.name pass through as-is, while the
     * snapshot in onReaderListCreated uses the fixed names "CPS" and "VIT".
     */
    private val pcscLikeCallbacks = object : SCardReaderListCallback() {

        // One reader-wide state: SLEEPING when the list sleeps, CONNECTED otherwise.
        override fun onReaderListState(list: SCardReaderList, sleeping: Boolean) {
            if (sleeping) {
                updateReaderState("SLEEPING")
            }
            else {
                updateReaderState("CONNECTED")
            }
        }

        // Slot 0 becomes the Vitale slot and slot 1 the CPS slot; if either is missing gReader is
        // kept but nothing is reported and the card calls keep returning INIT_ERROR, otherwise
        // each slot's current status is reported once, PRESENT before POWERED with its ATR.
        override fun onReaderListCreated(list: SCardReaderList?) {
            if (list != null) {
                // Keep a reference for future communication & control API usages
                gReader = list
                gVitaleSlot = list.getReader(0)
                gCpsSlot = list.getReader(1)

                if (!(gVitaleSlot == null || gCpsSlot == null)) {
                    updateReaderState("CONNECTED")
                    // Update reader slots
                    if (gCpsSlot!!.cardPresent) {
                        updateSlotState("CPS", "PRESENT", EMPTY_ATR)

                        if (gCpsSlot!!.cardPowered) {
                            updateSlotState("CPS", "POWERED", gCpsSlot!!.channel.atr)
                        }
                        // Report any error code other than the first one
                        else if (gCpsSlot!!.cardError.code.ordinal != 0) {
                            onReaderOrCardError("CPS", gCpsSlot!!.cardError.code.value, gCpsSlot!!.cardError.message, gCpsSlot!!.cardError.detail)
                        }
                    }
                    else {
                        updateSlotState("CPS", "ABSENT", EMPTY_ATR)
                    }

                    if (gVitaleSlot!!.cardPresent) {
                        updateSlotState("VIT", "PRESENT", EMPTY_ATR)

                        if (gVitaleSlot!!.cardPowered) {
                            updateSlotState("VIT", "POWERED", gVitaleSlot!!.channel.atr)
                        }
                        // Report any error code other than the first one
                        else if (gVitaleSlot!!.cardError.code.ordinal != 0) {
                            onReaderOrCardError("VIT", gVitaleSlot!!.cardError.code.value, gVitaleSlot!!.cardError.message, gVitaleSlot!!.cardError.detail)
                        }
                    }
                    else {
                        updateSlotState("VIT", "ABSENT", EMPTY_ATR)
                    }
                }

            }
        }

        // List-level errors forward code, message and detail only; the reader state is left as it
        // was.
        override fun onReaderListError(list: SCardReaderList, e: SCardError) {
            val printMessage = "${e.toString()} : ${e.message}"
            onReaderListError(e.code.value, e.message, e.detail)
        }

        // UNPOWERED goes out with EMPTY_ATR, so native code gets no ATR for that slot.
        override fun onCardDisconnected(channel: SCardChannel) {
            val slot = channel.parent.name
            updateSlotState(slot, "UNPOWERED", EMPTY_ATR)
        }

        override fun onCardConnected(channel: SCardChannel) {
            val slot = channel.parent.name
            updateSlotState(slot, "POWERED", channel.atr)
        }

        // gBleAdapter and gAppContext are kept, so connect can be called again without another
        // init.
        override fun onReaderListClosed(list: SCardReaderList) {
            // Reader has been disconnected
            gReader = null
            gCpsSlot = null
            gVitaleSlot = null
            updateReaderState("DISCONNECTED")
        }

        override fun onControlResponse(list: SCardReaderList, response: ByteArray) {
            onControlResponse(response)
        }

        // obj is taken to be an SCardReader; the cast throws for any other type.
        override fun onReaderOrCardError(obj: Any, e: SCardError) {
            val printMessage = "${e.toString()} : ${e.message}"
            val slotError = e.code.value
            val slot = (obj as SCardReader).name
            onReaderOrCardError(slot, slotError, e.message, e.detail)
        }

        // Not present gives ABSENT whatever powered says, present without power gives PRESENT, and
        // present with power gives POWERED with the channel's ATR.
        override fun onReaderStatus(reader: SCardReader, present: Boolean, powered: Boolean) {
            val slotName = reader.name

            if (present) {
                if (powered) {
                    // Get ATR
                    val atr = reader.channel.atr
                    updateSlotState(slotName, "POWERED", atr)
                }
                else {
                    updateSlotState(slotName, "PRESENT", EMPTY_ATR)
                }
            }
            else {
                updateSlotState(slotName, "ABSENT", EMPTY_ATR)
            }

        }

        override fun onTransmitResponse(channel: SCardChannel, response: ByteArray) {
            val slot = channel.parent.name
            val apduResponse: String = Utils.stringFromBytes(response)
            // The response bytes reach native code unchanged, keyed by the parent reader's name.
            onTransmitResponse(slot, response)
        }

        override fun quariTiaLogger(message: String) {
            // Library log messages are routed to native code rather than the Android log.
            logQuariTiaMessage(message)
        }
    }

    // JNI
    @JvmStatic external fun updateSlotState(slot: String, state: String, atr: ByteArray)
    @JvmStatic external fun updateReaderState(state: String)
    @JvmStatic external fun logQuariTiaMessage(message: String)
    @JvmStatic external fun bleItfScanSuccessCallback(belId: String)
    @JvmStatic external fun bleItfScanErrorCallback(errno: Int)
    @JvmStatic external fun onReaderListError(slotError: Int, message: String, detail: String)
    @JvmStatic external fun onReaderOrCardError(slot: String, slotError: Int, message: String, detail: String)
    @JvmStatic external fun onTransmitResponse(slot: String, apduResponse: ByteArray)
    @JvmStatic external fun onControlResponse(response: ByteArray)
    @JvmStatic external fun logError(message: String)

    // General
    const val LOG_TAG = "BleInterface"

    @JvmField
    val EMPTY_ATR = ByteArray(0)

    // Ble init only after 'init' method call
    private var gAppContext: Context? = null
    /**
     * Set only by init and never cleared, so a non-null adapter is the init check used by connect
     * and startScanning.
     */
    private var gBleAdapter: BluetoothAdapter? = null
    /**
     * Non-null only from startScanning until stopScanning clears it.
     */
    private var gBleScanner: BluetoothLeScanner? = null

    // Reader related
    private const val READER_NAME: String = "AF Care Two"
    // Main reader (can be null)
    private var gReader: SCardReaderList? = null
    /**
     * Set by onReaderListCreated and cleared by onReaderListClosed; the card calls require both
     * slots.
     */
    private var gCpsSlot: SCardReader? = null
    private var gVitaleSlot: SCardReader? = null

    // Error codes
    const val BLE_ITF_OK = 0
    /**
     * Returned to native callers by every public entry point; 0 is success and each other value
     * names one failure path.
     */
    const val BLE_ITF_INPUT_ERROR = 1
    const val BLE_ITF_BLE_DISABLED = 2
    const val BLE_ITF_EXCEPTION_CAUGHT = 3
    const val BLE_ITF_INCOMPATIBLE_DEVICE = 4
    const val BLE_ITF_INIT_ERROR = 5
    const val BLE_ITF_UNKNOWN_CARD_ERROR = 6
    const val BLE_ITF_NO_SCAN_ONGOING = 7
}
