/*
 * Drives the TCP path of CustomAndroidAPI against a StandInPrinter listening on loopback, checking
 * either the exact bytes that reach it or the CustomException code that comes back. start() builds
 * a fresh StandInPrinter for model 646 before every test, and stop() closes the driver and then
 * the listener, so no test inherits a connection. expectSent waits for a byte sequence and then
 * clears everything received, so each check only sees bytes sent after the previous one. The order
 * of commands and expectations therefore matters.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Calls.PREAMBLE;
import static testsupport.Calls.concat;
import static testsupport.Calls.errorOf;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.models.CustomKubePrinter;
import printer.models.Modus3xPrinter;
import printer.models.MyPrinterModel;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class EthernetPrinterTest
{
    StandInPrinter standIn;
    CustomAndroidAPI api = new CustomAndroidAPI();
    int port;

    @Before
    public void start() throws Exception
    {
        standIn = new StandInPrinter(646);
        // Port 0 lets the system choose a free port, and serveTcp returns the one it got. Tests
        // therefore do not collide with each other or with the fixed 9100 listener used below.
        port = standIn.serveTcp("127.0.0.1", 0);
    }

    @After
    public void stop() throws Exception
    {
        if (api.printerDriver != null) api.printerDriver.close();
        standIn.close();
    }

    void expectSent(byte[] bytes) throws InterruptedException
    {
        // Waits up to 2000 ms. Clearing afterwards keeps the next expectation from matching bytes
        // left over from an earlier command.
        assertTrue("stand-in did not receive the bytes", standIn.awaitReceived(bytes, 2000));
        standIn.clearReceived();
    }

    @Test
    public void opensOnDefaultPortAndCuts() throws Exception
    {
        // This needs port 9100 free on the host, because the one-argument getPrinterDriverETH is
        // expected to connect there. The finally block closes this extra listener even when an
        // assertion fails, since stop() only closes the per-test one.
        StandInPrinter onDefault = new StandInPrinter(153);
        try
        {
            onDefault.serveTcp("127.0.0.1", 9100);
            CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1");
            assertTrue(printer instanceof MyPrinterModel);
            printer.cut(0);
            assertTrue(onDefault.awaitReceived(concat(PREAMBLE, 10, 10), 2000));
        }
        finally
        {
            onDefault.close();
        }
    }

    @Test
    public void opensOnGivenPortAndDrivesThePrinter() throws Exception
    {
        CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1", port);
        assertTrue(printer instanceof Modus3xPrinter);
        // Each command is checked before the next is sent, so a wrong byte points at the command
        // that sent it.
        assertEquals(646, printer.getPrinterId());
        printer.cut(0);
        expectSent(concat(PREAMBLE, 27, 105));
        printer.cut(1);
        expectSent(concat(PREAMBLE, 27, 109));
        printer.align(1);
        expectSent(new byte[] { 29, (byte) 248 });
        printer.eject(0);
        expectSent(concat(PREAMBLE, 28, 80, 0, 0));
        printer.ejectWithTimeout(0, 5000);
        // Where eject(0) ended in 0, 0, the timeout form ends in 1, 5: 5000 ms travels as whole
        // seconds.
        expectSent(concat(PREAMBLE, 28, 80, 1, 5));
        printer.present(100);
        // present(100) is expected without PREAMBLE in front, unlike cut and eject.
        expectSent(new byte[] { 28, 80, 1, 0 });
        assertEquals(2, errorOf(() -> printer.cut(2)));
        assertEquals(2, errorOf(() -> printer.align(3)));
        assertEquals(9, errorOf(() -> printer.eject(1)));
        // In seconds 256000 ms is 256, which does not fit the single byte that carried 5 above.
        // Like cut(2) and align(3), it gets code 2. eject(1) and openCashDrawer get code 9 on this
        // model.
        assertEquals(2, errorOf(() -> printer.ejectWithTimeout(1, 256000)));
        assertEquals(9, errorOf(() -> printer.openCashDrawer(0, 100, 100)));
    }

    @Test
    public void readsTheFullStatus() throws Exception
    {
        // Set before the open so the StandInPrinter already holds it when the driver asks.
        standIn.fullStatus = new byte[] { 1, 2, 3, 4 };
        CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1", port);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, printer.getPrinterFullStatusBuffer());
    }

    @Test
    public void opensTheCashDrawerOfAModelThatHasOne() throws Exception
    {
        standIn.modelNumber = 0x5f;
        CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1", port);
        assertTrue(printer instanceof CustomKubePrinter);
        assertEquals(0x5f, printer.getPrinterId());
        printer.openCashDrawer(1, 301, 510);
        // 301 halved and rounded down gives 150, and 510 halved gives 255, so both times are sent
        // in units of two.
        expectSent(new byte[] { 27, 0x70, 1, (byte) 150, (byte) 255 });
        printer.cut(1);
        expectSent(concat(PREAMBLE, 10, 10, 10, 10, 28, 0xc0, 50, 28, 0xc0, 48));
        assertEquals(2, errorOf(() -> printer.openCashDrawer(2, 0, 0)));
        // 511 is refused with code 2 although halving it would give 255, so the limit applies to
        // the value passed: 510 is the largest second time accepted.
        assertEquals(2, errorOf(() -> printer.openCashDrawer(0, 511, 0)));
        assertEquals(9, errorOf(() -> printer.present(8)));
    }

    @Test
    public void baseAlignsAndRefusesWhatTheModelLacks() throws Exception
    {
        standIn.modelNumber = 153;
        CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1", port);
        assertTrue(printer instanceof MyPrinterModel);
        printer.align(1);
        // On this model align(1) sends 2 after 0x1b, 0x61, not 1, and align(2) is out of range.
        // The 646 model used 29, 248 for the same call.
        expectSent(new byte[] { 0x1b, 0x61, 2 });
        printer.align(0);
        expectSent(new byte[] { 0x1b, 0x61, 0 });
        assertEquals(2, errorOf(() -> printer.align(2)));
        // Every cut, eject and present call gets code 9 here even though align works.
        assertEquals(9, errorOf(() -> printer.cut(1)));
        assertEquals(9, errorOf(() -> printer.eject(0)));
        assertEquals(9, errorOf(() -> printer.ejectWithTimeout(0, 2000)));
        assertEquals(9, errorOf(() -> printer.present(8)));
    }

    @Test
    public void connectionCallsThroughPrinterDriver() throws Exception
    {
        api.getPrinterDriverETH("127.0.0.1", port);
        PrinterConfig driver = api.printerDriver;
        // TCP reports connection type 1 here; SerialPrinterTest expects 3 and UsbPrinterTest
        // expects 2.
        assertEquals(1, driver.getConnectionType());
        assertEquals(646, driver.getPrinterIdExtended());
        driver.write(new byte[] { 'h', 'i', 10 });
        expectSent(new byte[] { 'h', 'i', 10 });
        // writeAndRead returns only the bytes that came back, one byte here though 16 were
        // allowed. A command the StandInPrinter does not answer gives null, and a maximum of 0 is
        // refused with code 2.
        assertArrayEquals(new byte[] { 0 }, driver.writeAndRead(new byte[] { 0x10, 0x01, 0x01 }, 16));
        assertNull(driver.writeAndRead(new byte[] { 'x' }, 16));
        assertEquals(2, errorOf(() -> driver.writeAndRead(new byte[] { 'x' }, 0)));
        // After close, writeAndRead gives code 3 and write gives code 4. connect then reopens the
        // same object and returns the model id.
        driver.close();
        assertEquals(3, errorOf(() -> driver.writeAndRead(new byte[] { 'x' }, 1)));
        assertEquals(4, errorOf(() -> driver.write(new byte[] { 'x' })));
        assertEquals(646, driver.connect("127.0.0.1", port));
    }

    @Test
    public void modelsAlignLeftAndRightApart() throws Exception
    {
        for (int model : new int[] { 142, 159, 524 })
        {
            standIn.modelNumber = model;
            // Each pass opens a new driver on the same api, relying on the open to close the
            // previous one.
            CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1", port);
            // Drops the open's own traffic so the check sees only the align bytes.
            standIn.clearReceived();
            printer.align(0);
            expectSent(new byte[] { 29, (byte) 246 });
            printer.align(1);
            expectSent(new byte[] { 29, (byte) 248 });
        }
    }

    @Test
    public void secondOpenClosesTheFirstConnection() throws Exception
    {
        api.getPrinterDriverETH("127.0.0.1", port);
        EthernetConnection first = (EthernetConnection) api.printerDriver;
        api.getPrinterDriverETH("127.0.0.1", port);
        // The replaced connection must have dropped its socket and be in state 2, and
        // printerDriver must point to a new object.
        assertNull(first.socket);
        assertEquals(2, first.state);
        assertTrue(api.printerDriver != first);
    }

    @Test
    public void openFailures() throws Exception
    {
        int closedPort;
        // Binding port 0 and closing it straight away gives a port that almost surely has no
        // listener, so the connect fails with code 3.
        try (ServerSocket s = new ServerSocket(0))
        {
            closedPort = s.getLocalPort();
        }
        assertEquals(3, errorOf(() -> api.getPrinterDriverETH("127.0.0.1", closedPort)));

        // An unknown model gives code 7 and a silent StandInPrinter gives code 8. In both cases
        // printerDriver must stay null rather than hold the half-opened connection.
        standIn.modelNumber = 9999;
        assertEquals(7, errorOf(() -> api.getPrinterDriverETH("127.0.0.1", port)));
        assertNull(api.printerDriver);

        standIn.answering = false;
        assertEquals(8, errorOf(() -> api.getPrinterDriverETH("127.0.0.1", port)));
        assertNull(api.printerDriver);
    }

    @Test
    public void sleepAfterOpenBelongsToItsInstance() throws Exception
    {
        // Set on this api only: its open takes at least 800 ms, while a second CustomAndroidAPI
        // opens without the wait.
        api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 800);
        long start = System.currentTimeMillis();
        api.getPrinterDriverETH("127.0.0.1", port);
        assertTrue(System.currentTimeMillis() - start >= 800);

        CustomAndroidAPI other = new CustomAndroidAPI();
        start = System.currentTimeMillis();
        other.getPrinterDriverETH("127.0.0.1", port);
        assertTrue(System.currentTimeMillis() - start < 800);
        other.printerDriver.close();
    }

    @Test
    public void replyWaits() throws Exception
    {
        final EthernetConnection connection = new EthernetConnection();
        try
        {
            long start = System.currentTimeMillis();
            // On a connection that was never opened, readFromBuffer(8) waits the full readTimeout
            // and then gives null.
            assertNull(connection.readFromBuffer(8));
            assertTrue(System.currentTimeMillis() - start >= connection.readTimeout);

            // Adds three bytes halfway through readTimeout while holding the receiveBuffer
            // monitor. readResponse fills the two-byte array and returns 2, and the third byte is
            // left for the next readFromBuffer(8) to return alone.
            new Thread(() -> {
                try
                {
                    Thread.sleep(connection.readTimeout / 2);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                synchronized (connection.receiveBuffer)
                {
                    connection.receiveBuffer.add((byte) 7);
                    connection.receiveBuffer.add((byte) 8);
                    connection.receiveBuffer.add((byte) 9);
                }
            }).start();
            byte[] reply = new byte[2];
            assertEquals(2, connection.readResponse(reply));
            assertArrayEquals(new byte[] { 7, 8 }, reply);
            assertArrayEquals(new byte[] { 9 }, connection.readFromBuffer(8));
        }
        finally
        {
            connection.close();
        }
    }
}
