/*
 * Robolectric tests for the Bluetooth LE path of CustomAndroidAPI. A BlePrinterPeripheral attached
 * to a shadow device acts as its GATT side with a StandInPrinter behind it, so the real open
 * sequence, model lookup and command writes run without hardware. The scan tests feed hand-built
 * advertisements to the shadow LE scanner. Each test starts with the adapter on, and @After closes
 * any open driver and restores Bluetooth support, which one test switches off.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Calls.PREAMBLE;
import static testsupport.Calls.concat;
import static testsupport.Calls.device;
import static testsupport.Calls.errorOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import printer.models.Modus3xPrinter;
import standin.BlePrinterPeripheral;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class BlePrinterTest
{
    /**
     * The service and characteristic UUIDs the peripheral offers; passed as explicit arguments and
     * placed in advertisements for the service scan.
     */
    static final String SERVICE = "43555354-5352-5643-3031-435553544F4D";
    static final String TX = "43555354-4348-4152-3131-435553544F4D";
    static final String RX = "43555354-4348-4152-3132-435553544F4D";

    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    Context context = RuntimeEnvironment.getApplication();
    CustomAndroidAPI api = new CustomAndroidAPI();

    @Before
    public void enable()
    {
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stop() throws Exception
    {
        // Closing the driver ends its worker threads, so they do not run into the next test.
        if (api.printerDriver != null) api.printerDriver.close();
        // The supported flag is static shadow state, so it is set back here for the next test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    /** An advertisement with the manufacturer id and, when given, a 128-bit service UUID. */
    static ScanResult seen(BluetoothDevice device, int manufacturer, String service)
    {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // Two advertising structures: flags, then manufacturer data holding the id low byte first
        // and one data byte; 0x0DD4 is written as D4 0D.
        ad.write(new byte[] { 2, 0x01, 0x06, 4, (byte) 0xFF, (byte) manufacturer, (byte) (manufacturer >> 8), 1 }, 0, 8);
        if (service != null)
        {
            UUID uuid = UUID.fromString(service);
            // Advertisements carry a 128-bit UUID little-endian: the low 64 bits first, each half
            // byte-reversed by the LITTLE_ENDIAN order.
            ByteBuffer le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            le.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            // Length 17 covers the type byte plus 16 UUID bytes; type 0x07 is the complete list of
            // 128-bit service UUIDs.
            ad.write(17);
            ad.write(0x07);
            ad.write(le.array(), 0, 16);
        }
        // An RSSI of -50 and a timestamp of 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0);
    }

    StandInPrinter printerBehind(BluetoothDevice device, int model)
    {
        StandInPrinter standIn = new StandInPrinter(model);
        new BlePrinterPeripheral(standIn, SERVICE, TX, RX).attach(device);
        return standIn;
    }

    @Test
    public void scansForCustomDevicesOnce() throws Exception
    {
        // Before any result is added the scan returns null, not an empty array.
        assertNull(CustomAndroidAPI.EnumBluetoothLeDevices(100));
        BluetoothDevice printer = device("00:11:22:33:44:01", "PRINTER");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(seen(printer, 0x0DD4, null));
        // The same device is seen twice but must be listed once.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(seen(printer, 0x0DD4, null));
        // A device with another manufacturer id is left out.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(seen(device("00:11:22:33:44:02", "OTHER"), 0x004C, null));
        // A matching manufacturer id with no device name is left out as well.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(seen(device("00:11:22:33:44:03", null), 0x0DD4, null));
        assertArrayEquals(new BluetoothDevice[] { printer }, CustomAndroidAPI.EnumBluetoothLeDevices(100));
    }

    @Test
    public void scansForAService() throws Exception
    {
        BluetoothDevice printer = device("00:11:22:33:44:04", "PRINTER");
        // With a service filter, a matching manufacturer id alone is not enough, and a device
        // advertising the service is listed whatever its manufacturer id.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(seen(device("00:11:22:33:44:05", "PLAIN"), 0x0DD4, null));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(seen(printer, 0x004C, SERVICE));
        assertArrayEquals(new BluetoothDevice[] { printer }, CustomAndroidAPI.EnumBluetoothLeDevices(100, SERVICE));
    }

    @Test
    public void scanningNeedsBluetoothOn()
    {
        shadowOf(adapter).setEnabled(false);
        // Error 8 is expected both with the adapter off and with no Bluetooth support at all.
        assertEquals(8, errorOf(() -> CustomAndroidAPI.EnumBluetoothLeDevices(100)));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(8, errorOf(() -> CustomAndroidAPI.EnumBluetoothLeDevices(100, SERVICE)));
    }

    @Test
    public void opensWithDefaultsAndCuts() throws Exception
    {
        BluetoothDevice device = device("00:11:22:33:44:06", "PRINTER");
        StandInPrinter standIn = printerBehind(device, 646);
        // The short overload opens with default MTU, buffer and UUID settings.
        CustomPrinter printer = api.getPrinterDriverBLE(device, context);
        assertTrue(printer instanceof Modus3xPrinter);
        // 4 is the Bluetooth LE connection type.
        assertEquals(4, api.printerDriver.getConnectionType());
        printer.cut(0);
        // Waits up to 2000 ms for the open sequence's PREAMBLE followed by the cut bytes 27 105.
        assertTrue(standIn.awaitReceived(concat(PREAMBLE, 27, 105), 2000));
        api.printerDriver.close();
        // After close the same printer object fails with error 4.
        assertEquals(4, errorOf(() -> printer.cut(0)));
    }

    @Test
    public void opensWithItsOwnSettingsAndSendsInChunks() throws Exception
    {
        BluetoothDevice device = device("00:11:22:33:44:07", "PRINTER");
        StandInPrinter standIn = printerBehind(device, 646);
        // mtuSize 0 passes the checks that reject -1 below, and the preamble and cut must still
        // arrive whole with a buffer size of 4.
        CustomPrinter printer = api.getPrinterDriverBLE(device, context, 0, 4, SERVICE, TX, RX);
        assertEquals(646, printer.getPrinterId());
        printer.cut(1);
        // cut(1) sends 27 109 where cut(0) sends 27 105.
        assertTrue(standIn.awaitReceived(concat(PREAMBLE, 27, 109), 2000));
    }

    @Test
    public void parameterChecks() throws Exception
    {
        BluetoothDevice device = device("00:11:22:33:44:08", "PRINTER");
        printerBehind(device, 646);
        api.getPrinterDriverBLE(device, context);
        PrinterConfig open = api.printerDriver;
        // Each bad argument in turn, whether a negative MTU, a zero buffer, an empty or null UUID
        // or a null device, gives error 2.
        assertEquals(2, errorOf(() -> api.getPrinterDriverBLE(device, context, -1, 512, SERVICE, TX, RX)));
        assertEquals(2, errorOf(() -> api.getPrinterDriverBLE(device, context, 240, 0, SERVICE, TX, RX)));
        assertEquals(2, errorOf(() -> api.getPrinterDriverBLE(device, context, 240, 512, "", TX, RX)));
        assertEquals(2, errorOf(() -> api.getPrinterDriverBLE(device, context, 240, 512, SERVICE, null, RX)));
        assertEquals(2, errorOf(() -> api.getPrinterDriverBLE(device, context, 240, 512, SERVICE, TX, "")));
        assertEquals(2, errorOf(() -> api.getPrinterDriverBLE(null, context, 240, 512, SERVICE, TX, RX)));
        // Failed calls leave the connection that was already open in place.
        assertTrue(api.printerDriver == open);
        assertEquals(646, open.getPrinterIdExtended());
    }

    @Test
    public void openFailures()
    {
        // A null device fails with 2 before any connection is tried.
        assertEquals(2, errorOf(() -> api.getPrinterDriverBLE(null, context)));
        BluetoothDevice device = device("00:11:22:33:44:09", "PRINTER");
        BlePrinterPeripheral peripheral = new BlePrinterPeripheral(new StandInPrinter(646), SERVICE, TX, RX);
        // Without the service the open fails with 8, and no driver is kept.
        peripheral.offersService = false;
        peripheral.attach(device);
        assertEquals(8, errorOf(() -> api.getPrinterDriverBLE(device, context)));
        assertNull(api.printerDriver);
    }

    @Test
    public void openTimesOutWhenNoPrinterAnswers()
    {
        BluetoothDevice outOfRange = device("00:11:22:33:44:0A", "PRINTER");
        // No peripheral is attached, so the connect waits and fails with 3.
        assertEquals(3, errorOf(() -> new BleConnection().connect(outOfRange, context, 240, 512, SERVICE, TX, RX)));
        // The GATT handle opened for the attempt is closed even on that timeout.
        assertTrue(shadowOf(shadowOf(outOfRange).getBluetoothGatts().get(0)).isClosed());
    }
}
