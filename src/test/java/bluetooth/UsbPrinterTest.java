/*
 * Tests the USB path in Robolectric. device() builds a UsbDevice with one interface, the tests
 * register it with the shadow UsbManager, and the UsbPrinterConnection shadow routes the driver's
 * traffic to whatever StandInPrinter attach stored in its static field. That field and the
 * second-interface check are both static, so stop() resets them after every test as well as
 * closing the driver.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Calls.PREAMBLE;
import static testsupport.Calls.concat;
import static testsupport.Calls.errorOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printer.models.CustomKubeScanner;
import printer.models.Q1Q3Printer;
import standin.StandInPrinter;
import standin.UsbPrinterConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterConnection.class)
public class UsbPrinterTest
{
    Context context = RuntimeEnvironment.getApplication();
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    CustomAndroidAPI api = new CustomAndroidAPI();

    static UsbDevice device(String name, int vendor, int interfaceClass)
    {
        // The interface has id 0, alternate setting 0, the given class, subclass 1 and protocol 2.
        // Class 7 is the USB printer class.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        // Bulk endpoints (type 2) of 64 bytes: 0x01 is an OUT endpoint and 0x82 an IN endpoint, by
        // the direction bit of the address.
        printerInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x82, 2, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] { printerInterface });
        return new UsbDevice.Builder(name, vendor, 0x0100, 0, 0, 0, "Custom", "printer", "1.0",
                new UsbConfiguration[] { configuration }, "SN", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    StandInPrinter attach(int model)
    {
        StandInPrinter standIn = new StandInPrinter(model);
        UsbPrinterConnection.printer = standIn;
        return standIn;
    }

    @After
    public void stop() throws Exception
    {
        if (api.printerDriver != null) api.printerDriver.close();
        UsbPrinterConnection.printer = null;
        CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(true);
    }

    @Test
    public void listsCustomDevicesOnly() throws Exception
    {
        // With no devices attached the list is null, not empty. It stays null with only a vendor
        // 0x1234 device attached, and only the 0x0DD4 device is ever listed.
        assertNull(CustomAndroidAPI.EnumUsbDevices(context));
        UsbDevice printer = device("/dev/bus/usb/001/002", 0x0DD4, 7);
        shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234, 7), true);
        assertNull(CustomAndroidAPI.EnumUsbDevices(context));
        shadowOf(manager).addOrUpdateUsbDevice(printer, true);
        assertArrayEquals(new UsbDevice[] { printer }, CustomAndroidAPI.EnumUsbDevices(context));
    }

    @Test
    public void opensOverControlRequests() throws Exception
    {
        // attach runs before the open so the shadow connection already has a printer to talk to.
        // Model 0x200 is expected to open as CustomKubeScanner.
        StandInPrinter standIn = attach(0x200);
        UsbDevice device = device("/dev/bus/usb/001/002", 0x0DD4, 7);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        CustomPrinter printer = api.getPrinterDriverUSB(device, context);
        assertTrue(printer instanceof CustomKubeScanner);
        // With the second-interface check on, the open goes over control requests. USB reports
        // connection type 2.
        assertTrue(api.printerDriver.interfaceSupported);
        assertEquals(2, api.printerDriver.getConnectionType());
        printer.cut(0);
        assertTrue(standIn.awaitReceived(concat(PREAMBLE, 10, 10, 10, 10, 28, 0xc0, 49, 28, 0xc0, 48), 2000));
    }

    @Test
    public void opensOverBulkTransfers() throws Exception
    {
        // With the check off, the same kind of device opens over bulk transfers, shown by
        // interfaceSupported false.
        CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
        StandInPrinter standIn = attach(142);
        UsbDevice device = device("/dev/bus/usb/001/002", 0x0DD4, 7);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        CustomPrinter printer = api.getPrinterDriverUSB(device, context);
        assertTrue(printer instanceof Q1Q3Printer);
        assertTrue(!api.printerDriver.interfaceSupported);
        printer.cut(1);
        assertTrue(standIn.awaitReceived(concat(PREAMBLE, 10, 10, 10, 28, 192, 50, 28, 192, 48), 2000));

        PrinterConfig driver = api.printerDriver;
        // In transactionMode, write collects the bytes in transactionBuffer, where the test reads
        // them back. The mode is turned off before close.
        driver.transactionMode = true;
        driver.write(new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, driver.transactionBuffer.toByteArray());
        driver.transactionMode = false;
        driver.close();
        assertEquals(4, errorOf(() -> driver.write(new byte[] { 1 })));
        // connect takes the interface class, the device and a context, and returns the model id on
        // reopening.
        assertEquals(142, driver.connect(7, device, context));
    }

    @Test
    public void bulkIdQueryIsRetriedWithCancel() throws Exception
    {
        CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
        StandInPrinter standIn = attach(142);
        // The StandInPrinter ignores the first id query, so the open succeeds only if the driver
        // tries again. The four bytes awaited are what the driver is expected to send before that
        // retry.
        standIn.queriesToMiss = 1;
        UsbDevice device = device("/dev/bus/usb/001/002", 0x0DD4, 7);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        assertTrue(api.getPrinterDriverUSB(device, context) instanceof Q1Q3Printer);
        assertTrue(standIn.awaitReceived(new byte[] { 0x3E, 0x18, 0x18, 0x1C }, 100));
    }

    @Test
    public void openFailures()
    {
        attach(142);
        // A null device gives code 6, a vendor other than 0x0DD4 gives code 7, and a 0x0DD4 device
        // whose interface class is 3 rather than 7 gives code 3.
        assertEquals(6, errorOf(() -> api.getPrinterDriverUSB(null, context)));
        assertEquals(7, errorOf(() -> api.getPrinterDriverUSB(device("/dev/bus/usb/001/003", 0x1234, 7), context)));
        assertEquals(3, errorOf(() -> api.getPrinterDriverUSB(device("/dev/bus/usb/001/004", 0x0DD4, 3), context)));
    }
}
