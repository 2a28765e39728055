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

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import printer.models.SPrintPrinter;
import printer.models.Tg02hPrinter;
import standin.RecordingBluetoothSocket;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothSocket.class)
public class BluetoothPrinterTest
{
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    CustomAndroidAPI api = new CustomAndroidAPI();
    /**
     * The thread from serve(), interrupted after each test.
     */
    Thread serving;

    @Before
    public void enable()
    {
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stop() throws Exception
    {
        if (api.printerDriver != null) api.printerDriver.close();
        if (serving != null) serving.interrupt();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void listsPairedDevices() throws Exception
    {
        // With no bonded devices the list is null, not empty.
        assertNull(CustomAndroidAPI.EnumBluetoothDevices());
        BluetoothDevice printer = device("00:11:22:33:44:55", "PRINTER");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(printer)));
        assertArrayEquals(new BluetoothDevice[] { printer }, CustomAndroidAPI.EnumBluetoothDevices());
    }

    @Test
    public void listingNeedsBluetoothOn()
    {
        shadowOf(adapter).setEnabled(false);
        // Error 8 is expected both with the adapter off and with no Bluetooth support.
        assertEquals(8, errorOf(CustomAndroidAPI::EnumBluetoothDevices));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(8, errorOf(CustomAndroidAPI::EnumBluetoothDevices));
    }

    @Test
    public void opensInStandardModeAndCuts() throws Exception
    {
        StandInPrinter standIn = new StandInPrinter(535);
        serving = RecordingBluetoothSocket.serve(standIn);
        CustomPrinter printer = api.getPrinterDriverBT(device("00:11:22:33:44:66", "TG02H"));
        assertTrue(printer instanceof Tg02hPrinter);
        assertEquals(0, api.printerDriver.getConnectionType());
        printer.cut(0);
        // For this model, cut(0) follows the PREAMBLE with 27 40 118 160 0.
        assertTrue(standIn.awaitReceived(concat(PREAMBLE, 27, 40, 118, 160, 0), 2000));
    }

    @Test
    public void opensAnSPrintInAlternateMode() throws Exception
    {
        StandInPrinter standIn = new StandInPrinter(84);
        // With this status byte and the S'Print device name the driver opens in the other mode,
        // where a cut sends 10 10 and no preamble is expected.
        standIn.statusByte = 0x24;
        serving = RecordingBluetoothSocket.serve(standIn);
        CustomPrinter printer = api.getPrinterDriverBT(device("00:11:22:33:44:77", "S'Print-BT 01"));
        assertTrue(printer instanceof SPrintPrinter);
        assertEquals(84, printer.getPrinterId());
        // 0x24 is 0x20 | 0x04, which the decoding table below turns into a 1 in the first and
        // third bytes.
        assertArrayEquals(new byte[] { 1, 0, 1, 0 }, printer.getPrinterFullStatusBuffer());
        printer.cut(0);
        assertTrue(standIn.awaitReceived(new byte[] { 10, 10 }, 2000));
    }

    @Test
    public void sPrintStatusDecoding()
    {
        // A null connection is enough, since decodeStatus reads no reply.
        SPrintPrinter printer = new SPrintPrinter(80, null);
        // 0x04 and 0x08 each set the first byte.
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, printer.decodeStatus((byte) 0x04));
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, printer.decodeStatus((byte) 0x08));
        // 0x05 and 0x06 give all zeros, so the decoding depends on the whole byte, not on single
        // bits.
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, printer.decodeStatus((byte) 0x05));
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, printer.decodeStatus((byte) 0x06));
        assertArrayEquals(new byte[] { 0, 0, 1, 0 }, printer.decodeStatus((byte) 0x20));
        assertArrayEquals(new byte[] { 0, 0, 8, 0 }, printer.decodeStatus((byte) 0x40));
        // 0x6C is 0x40 | 0x20 | 0x08 | 0x04: the first byte is 1, and the third is 8 | 1 = 9.
        assertArrayEquals(new byte[] { 1, 0, 9, 0 }, printer.decodeStatus((byte) 0x6C));
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, printer.decodeStatus((byte) 0x93));
    }

    @Test
    public void sameConnectionOpensAgainAndReportsALostLink() throws Exception
    {
        serving = RecordingBluetoothSocket.serve(new StandInPrinter(535));
        BluetoothDevice device = device("00:11:22:33:44:99", "TG02H");
        CustomPrinter printer = api.getPrinterDriverBT(device);
        // Cast to the concrete connection to reach its socket and connect on the same object
        // again.
        BluetoothConnection driver = (BluetoothConnection) api.printerDriver;
        driver.close();
        // After close the same object reconnects and reports the id 535 again.
        assertEquals(535, driver.connect(device));
        ((RecordingBluetoothSocket) Shadow.extract(driver.socket)).getOutputStreamSink().close();
        // Once the shadow socket's output sink has been closed under the driver, the next cut
        // fails with 4.
        assertEquals(4, errorOf(() -> printer.cut(0)));
    }

    @Test
    public void openFailures()
    {
        // A null device fails with 2.
        assertEquals(2, errorOf(() -> api.getPrinterDriverBT(null)));
        StandInPrinter silent = new StandInPrinter(535);
        silent.answering = false;
        serving = RecordingBluetoothSocket.serve(silent);
        assertEquals(8, errorOf(() -> api.getPrinterDriverBT(device("00:11:22:33:44:88", "TG02H"))));
        assertNull(api.printerDriver);
    }
}
