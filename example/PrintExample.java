import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.models.PrinterBase;
import standin.StandInPrinter;

/**
 * The README's example: opens the stand-in printer over Ethernet as an app would, prints what the
 * printer reports, cuts the paper, and shows the bytes the stand-in received.
 * Run it with: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample
{
    @Test
    public void printAndCut() throws Exception
    {
        try (StandInPrinter standIn = new StandInPrinter(646))
        {
            // Port 0 lets the system pick a free port, and serveTcp returns the port it actually
            // bound.
            int port = standIn.serveTcp("127.0.0.1", 0);

            CustomAndroidAPI api = new CustomAndroidAPI();
            CustomPrinter printer = api.getPrinterDriverETH("127.0.0.1", port);
            // modelName is a field of PrinterBase, not of CustomPrinter, hence the cast.
            System.out.println("model:  " + ((PrinterBase) printer).modelName);
            System.out.println("id:     " + printer.getPrinterId());
            byte[] status = printer.getPrinterFullStatusBuffer();
            System.out.printf("status: %02X %02X %02X %02X%n", status[0], status[1], status[2], status[3]);

            // Clearing first leaves only the cut command's bytes in received() below.
            standIn.clearReceived();
            printer.cut(0);
            // Waits up to 2000 ms for the bytes 27 105; the result is not checked, so a slow reply
            // just prints what came.
            standIn.awaitReceived(new byte[] { 27, 105 }, 2000);
            StringBuilder sent = new StringBuilder();
            for (byte b : standIn.received()) sent.append(String.format(" %02X", b));
            System.out.println("cut sent:" + sent);
            api.printerDriver.close();
        }
    }
}
