/*
 * Tests the serial path by opening a pty that socat links to a second pty, which a StandInPrinter
 * serves. linkPtys starts socat for every test and polls up to 5000 ms for both links, because
 * they appear only some time after the process starts. unlink closes the driver before killing
 * socat, then removes the links and the temporary directory.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Calls.PREAMBLE;
import static testsupport.Calls.concat;
import static testsupport.Calls.errorOf;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.models.Tg2460hPrinter;
import standin.StandInPrinter;

/** The serial port is one end of a pty pair made by socat; the stand-in printer serves the other. */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterTest
{
    File dir;
    Process socat;
    CustomAndroidAPI api = new CustomAndroidAPI();

    @Before
    public void linkPtys() throws Exception
    {
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/printer", "pty,raw,echo=0,link=" + dir + "/standin")
                .redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 5000;
        while (!(new File(dir, "printer").exists() && new File(dir, "standin").exists()))
        {
            assertTrue("socat made no ptys", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @After
    public void unlink() throws Exception
    {
        if (api.printerDriver != null) api.printerDriver.close();
        socat.destroy();
        // Waits until the process has ended before its links are removed.
        socat.waitFor();
        new File(dir, "printer").delete();
        new File(dir, "standin").delete();
        dir.delete();
    }

    @Test
    public void opensAndCuts() throws Exception
    {
        StandInPrinter standIn = new StandInPrinter(167);
        File end = new File(dir, "standin");
        // Both streams are opened on the same pty end, because that one file carries both
        // directions.
        standIn.serveInBackground(new FileInputStream(end), new FileOutputStream(end));

        CustomPrinter printer = api.getPrinterDriverCOM(dir + "/printer");
        assertTrue(printer instanceof Tg2460hPrinter);
        // A serial connection reports type 3 here.
        assertEquals(3, api.printerDriver.getConnectionType());
        printer.cut(0);
        assertTrue(standIn.awaitReceived(concat(PREAMBLE, 28, 192, 52), 2000));

        PrinterConfig driver = api.printerDriver;
        // After close, write is refused with code 4. connect on the same path reopens it and
        // returns model 167.
        driver.close();
        assertEquals(4, errorOf(() -> driver.write(new byte[] { 10 })));
        assertEquals(167, driver.connect(dir + "/printer"));
    }

    @Test
    public void portThatCannotBeOpened()
    {
        // A path under a directory that does not exist cannot be opened, which gives code 3.
        assertEquals(3, errorOf(() -> api.getPrinterDriverCOM(dir + "/missing/printer")));
    }

    @Test
    public void portWhereNothingAnswers()
    {
        // The pty exists but nothing serves its other end, so the open gets no answer and gives
        // code 8.
        assertEquals(8, errorOf(() -> api.getPrinterDriverCOM(dir + "/printer")));
    }
}
