/*
 * Part of the USB stand-in: a Robolectric shadow of UsbDeviceConnection that puts the stand-in
 * printer behind every connection opened while `printer` is set. Bulk OUT transfers go to the
 * printer, bulk IN transfers read its replies (waiting up to the given timeout, -1 when none), and
 * the vendor control request 193 reads its second-interface answers. The stock shadow cannot do
 * this: it sends every bulk transfer to one outgoing pipe and fills no control-transfer buffer.
 * Register it with @Config(shadows = UsbPrinterConnection.class).
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterConnection extends ShadowUsbDeviceConnection
{
    private static final int END = -1;

    /** The printer behind the connections opened from now on; null for none. */
    public static volatile StandInPrinter printer;

    private final StandInPrinter attached = printer;
    private final LinkedBlockingQueue<Integer> toPrinter = new LinkedBlockingQueue<Integer>();
    private final LinkedBlockingQueue<Byte> fromPrinter = new LinkedBlockingQueue<Byte>();

    public UsbPrinterConnection()
    {
        if (attached == null) return;
        attached.serveInBackground(new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                try
                {
                    return toPrinter.take();
                }
                catch (InterruptedException e)
                {
                    return END;
                }
            }
        }, new OutputStream()
        {
            @Override
            public void write(int b)
            {
                fromPrinter.add((byte) b);
            }
        });
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
    {
        if (attached == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
        {
            for (int i = 0; i < length; i++) toPrinter.add(buffer[offset + i] & 0xFF);
            return length;
        }
        try
        {
            // Android waits forever on a timeout of 0, but poll returns at once, so zero here
            // reads only bytes already queued.
            Byte first = fromPrinter.poll(timeout, TimeUnit.MILLISECONDS);
            if (first == null) return -1;
            buffer[offset] = first;
            int n = 1;
            Byte next;
            while (n < length && (next = fromPrinter.poll()) != null) buffer[offset + n++] = next;
            return n;
        }
        catch (InterruptedException e)
        {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
    {
        // Other request types return 0 and leave buffer untouched, where Android would perform the
        // transfer.
        if (requestType != 193) return 0;
        byte[] answer = attached == null || !attached.answering ? null : attached.answer(request);
        if (answer == null) return -1;
        int n = Math.min(answer.length, length);
        System.arraycopy(answer, 0, buffer, 0, n);
        return n;
    }

    @Implementation
    protected String getSerial()
    {
        return attached == null ? null : "SN" + attached.modelNumber;
    }

    @Implementation
    protected void close()
    {
        // Only ends the printer's input stream; unlike Android, bulkTransfer still works after
        // close.
        toPrinter.add(END);
    }
}
