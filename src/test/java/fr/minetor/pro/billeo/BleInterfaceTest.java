/*
 * Drives BleInterface's static calls under Robolectric's Bluetooth shadows. It checks both the
 * returned BLE_ITF codes and the READER_EVENT codes that reach JavaScript. Each test enables the
 * adapter and starts the engine on a fresh JsHost, then calls init before scanning or connecting.
 * connect fills the card slots that later card calls need, and a further init empties them again.
 */
package fr.minetor.pro.billeo;

import static fr.minetor.pro.billeo.BleInterface.BLE_ITF_BLE_DISABLED;
import static fr.minetor.pro.billeo.BleInterface.BLE_ITF_INIT_ERROR;
import static fr.minetor.pro.billeo.BleInterface.BLE_ITF_INPUT_ERROR;
import static fr.minetor.pro.billeo.BleInterface.BLE_ITF_NO_SCAN_ONGOING;
import static fr.minetor.pro.billeo.BleInterface.BLE_ITF_OK;
import static fr.minetor.pro.billeo.BleInterface.BLE_ITF_UNKNOWN_CARD_ERROR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import stubs.JsHost;

/**
 * Calls BleInterface as the engine does and reads what reaches JavaScript. The engine stand-in's
 * READER_EVENT codes: reader 1 CONNECTED, 3 SLEEPING; CPS slot 10 ABSENT, 11 PRESENT, 12 POWERED,
 * 13 UNPOWERED; Vitale slot 20 to 23 likewise; 30 reader found, 32 transmit response, 33 control
 * response, 34 card error.
 */
@RunWith(RobolectricTestRunner.class)
public class BleInterfaceTest {
  private static final String ADDRESS = "00:11:22:33:44:55";
  private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00};

  private Context context;
  private BluetoothAdapter adapter;
  private JsHost js;

  @Before
  public void startEngine() throws Exception {
    context = RuntimeEnvironment.getApplication();
    adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    // Kept on by default, since init and startScanning answer BLE_ITF_BLE_DISABLED while it is
    // off.
    shadowOf(adapter).setEnabled(true);
    js = Engine.started();
  }

  @Test
  public void initChecksTheContextAndBluetooth() {
    assertEquals(BLE_ITF_INPUT_ERROR, BleInterface.init(null));
    shadowOf(adapter).setEnabled(false);
    assertEquals(BLE_ITF_BLE_DISABLED, BleInterface.init(context));
    assertEquals(BLE_ITF_BLE_DISABLED, BleInterface.startScanning(""));
    shadowOf(adapter).setEnabled(true);
    assertEquals(BLE_ITF_OK, BleInterface.init(context));
  }

  @Test
  public void aScanByAddressReportsTheReaderAndStops() {
    BleInterface.init(context);
    advertise(ADDRESS, "AF Care Two [" + ADDRESS + "]", null);

    assertEquals(BLE_ITF_OK, BleInterface.startScanning(ADDRESS));

    // The single 30 is the reader found, after which the scan ends by itself, so stopping finds no
    // scan.
    assertEquals(Collections.singletonList(30), Engine.readerEvents(js));
    assertEquals(BLE_ITF_NO_SCAN_ONGOING, BleInterface.stopScanning());
  }

  @Test
  public void aScanWithoutAddressReportsOnlyDevicesNamedAsTheReader() {
    BleInterface.init(context);
    advertise("00:11:22:33:44:56", "Other reader", (byte) 0xD0);
    // Both devices advertise service 0xC1D0, but only this one is named as the reader, so the scan
    // without an address yields one 30, not two.
    advertise(ADDRESS, "AF Care Two [X]", (byte) 0xD0);

    assertEquals(BLE_ITF_OK, BleInterface.startScanning(""));

    assertEquals(Collections.singletonList(30), Engine.readerEvents(js));
  }

  @Test
  public void stoppingTwiceFindsNoScanTheSecondTime() {
    BleInterface.init(context);
    // No device advertises this address, so the scan is still running at the first stop.
    BleInterface.startScanning("66:77:88:99:AA:BB");

    assertEquals(BLE_ITF_OK, BleInterface.stopScanning());
    assertEquals(BLE_ITF_NO_SCAN_ONGOING, BleInterface.stopScanning());
  }

  @Test
  public void connectingReportsTheReaderAndBothSlots() {
    BleInterface.init(context);

    assertEquals(BLE_ITF_OK, BleInterface.connect(ADDRESS, new byte[0]));
    assertEquals(BLE_ITF_OK, BleInterface.connect(ADDRESS, new byte[] {1, 2, 3, 4}));

    // Each connect reports reader 1 CONNECTED, CPS slot 11 PRESENT and Vitale slot 21 PRESENT,
    // whether the second argument is empty or four bytes long.
    assertEquals(Arrays.asList(1, 11, 21, 1, 11, 21), Engine.readerEvents(js));
  }

  @Test
  public void cardsAreChosenByTheirNameSuffix() {
    BleInterface.init(context);
    BleInterface.connect(ADDRESS, new byte[0]);
    js.events.clear();

    assertEquals(BLE_ITF_OK, BleInterface.powerOnCard("CPS"));
    assertEquals(BLE_ITF_OK, BleInterface.powerOnCard("carte_vit"));
    assertEquals(BLE_ITF_OK, BleInterface.transmit("cv", SELECT));
    assertEquals(BLE_ITF_OK, BleInterface.powerOffCard("CPS"));
    // This returns OK although the CPS card was just powered off; the failure arrives later, as
    // event 34.
    assertEquals(BLE_ITF_OK, BleInterface.transmit("cps", SELECT));
    assertEquals(BLE_ITF_UNKNOWN_CARD_ERROR, BleInterface.powerOnCard("vitale"));
    assertEquals(BLE_ITF_UNKNOWN_CARD_ERROR, BleInterface.powerOffCard("card"));
    assertEquals(BLE_ITF_UNKNOWN_CARD_ERROR, BleInterface.transmit("card", SELECT));
    assertEquals(BLE_ITF_INPUT_ERROR, BleInterface.transmit("CPS", new byte[0]));

    // Trace: 12 is CPS powered, 22 Vitale powered through "carte_vit", 32 the answer to "cv", 13
    // CPS unpowered, and 34 the error of the unpowered transmit. The unknown-card calls and the
    // empty APDU add no event.
    assertEquals(Arrays.asList(12, 22, 32, 13, 34), Engine.readerEvents(js));
  }

  @Test
  public void controlAndWakeUpReachTheReader() {
    BleInterface.init(context);
    BleInterface.connect(ADDRESS, new byte[0]);
    js.events.clear();

    assertEquals(BLE_ITF_OK, BleInterface.control(new byte[] {0x58, 0x20}));
    assertEquals(BLE_ITF_OK, BleInterface.wakeUpReader());

    // Only control's answer, 33, is reported, and waking the reader adds no READER_EVENT.
    assertEquals(Collections.singletonList(33), Engine.readerEvents(js));
  }

  @Test
  public void cardFunctionsNeedTheSlotsThatInitClears() {
    BleInterface.init(context);
    BleInterface.connect(ADDRESS, new byte[0]);
    BleInterface.init(context);

    assertEquals(BLE_ITF_INIT_ERROR, BleInterface.powerOnCard("CPS"));
    assertEquals(BLE_ITF_INIT_ERROR, BleInterface.powerOffCard("CPS"));
    assertEquals(BLE_ITF_INIT_ERROR, BleInterface.transmit("CPS", SELECT));
    // An empty APDU still gives BLE_ITF_INPUT_ERROR rather than BLE_ITF_INIT_ERROR, so the input
    // is checked before the slots.
    assertEquals(BLE_ITF_INPUT_ERROR, BleInterface.transmit("CPS", new byte[0]));
  }

  /** Lets the next scan see a device with this name, advertising a 16-bit service UUID 0xC1xx if given. */
  private void advertise(String address, String name, Byte service) {
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    // The length byte counts the type byte plus the name, and type 0x09 is the complete local
    // name.
    record.write(nameBytes.length + 1);
    record.write(0x09);
    record.write(nameBytes, 0, nameBytes.length);
    if (service != null) {
      // This adds a second structure of three bytes of type 0x03, the complete list of 16-bit
      // service UUIDs. The low byte goes first, so a service of 0xD0 gives 0xC1D0.
      record.write(3);
      record.write(0x03);
      record.write(service);
      record.write(0xC1);
    }
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0L);
    // The scanner shadow hands this result to scans started after it.
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
  }
}
