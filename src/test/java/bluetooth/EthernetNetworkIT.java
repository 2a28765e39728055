/*
 * Checks discovery, opening and a UDP query against a printer on a real network, at the address
 * from the system property printer.address or the built-in default. Every test opens through the
 * one api field. close() shuts whatever driver that open left and turns the static
 * second-interface check back on, so the test that turns it off cannot leave it off for the next
 * one.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printer.models.Modus3xPrinter;

/**
 * Runs on a client test host whose only network is a link to the printer's test host, where
 * .ci/netns-tests starts the stand-in printer (model 646) on TCP 9100 and UDP 15000 and 15002.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetNetworkIT
{
    static final String PRINTER = System.getProperty("printer.address", "10.77.0.2");

    CustomAndroidAPI api = new CustomAndroidAPI();

    @After
    public void close() throws Exception
    {
        if (api.printerDriver != null) api.printerDriver.close();
        CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(true);
    }

    @Test
    public void searchFindsThePrinterOnce() throws Exception
    {
        // EnumEthernetDevices listens for 1500 ms. The result must hold the printer's address
        // exactly once, so a duplicate reply or a second responder fails the test.
        assertArrayEquals(new String[] { PRINTER }, CustomAndroidAPI.EnumEthernetDevices(1500, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void opensOverUdpWhenTheSecondInterfaceAnswers() throws Exception
    {
        CustomPrinter printer = api.getPrinterDriverETH(PRINTER);
        assertTrue(printer instanceof Modus3xPrinter);
        // With the check on, the open is expected to go over the second interface, which shows as
        // interfaceSupported true. The full status read there is expected to be four zero bytes.
        assertTrue(api.printerDriver.interfaceSupported);
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, printer.getPrinterFullStatusBuffer());
    }

    @Test
    public void readsTheTwoByteNumberOverUdp() throws Exception
    {
        api.getPrinterDriverETH(PRINTER);
        EthernetConnection connection = (EthernetConnection) api.printerDriver;
        // The ID_CODE_32 query is expected to answer the single byte 0xFF, yet getPrinterId must
        // still come out as 646, the model the printer host is started with.
        assertArrayEquals(new byte[] { (byte) 0xFF }, connection.sendUdpQuery(PrinterCommands.ID_CODE_32));
        assertEquals(646, connection.getPrinterId());
    }

    @Test
    public void opensOverTcpWhenTheCheckIsOff() throws Exception
    {
        // ForceCheck2ndInterfaceAvailable is static and shared by every CustomAndroidAPI. Turning
        // it off makes the same open fall back to TCP, shown by interfaceSupported false.
        CustomAndroidAPI.ForceCheck2ndInterfaceAvailable(false);
        CustomPrinter printer = api.getPrinterDriverETH(PRINTER);
        assertTrue(printer instanceof Modus3xPrinter);
        assertFalse(api.printerDriver.interfaceSupported);
    }
}
