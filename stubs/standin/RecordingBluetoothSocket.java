/*
 * Part of the Bluetooth stand-in: a Robolectric shadow of BluetoothSocket that records every socket
 * the code makes (Robolectric keeps no list of them), so that the stand-in printer can sit on its
 * other end. Register it with @Config(shadows = RecordingBluetoothSocket.class).
 */
package standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class RecordingBluetoothSocket extends ShadowBluetoothSocket
{
    private static final BlockingQueue<RecordingBluetoothSocket> made = new LinkedBlockingQueue<RecordingBluetoothSocket>();

    public RecordingBluetoothSocket()
    {
        made.add(this);
    }

    /**
     * Serves the printer on each socket made from now on, one after another, from one long-lived
     * thread (a pipe breaks once the thread that last used its other end has ended). Interrupt
     * the thread to stop.
     */
    public static Thread serve(final StandInPrinter printer)
    {
        made.clear();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        RecordingBluetoothSocket socket = made.poll(100, TimeUnit.MILLISECONDS);
                        if (socket == null) continue;
                        try
                        {
                            printer.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
                        }
                        catch (IOException e)
                        {
                            if (Thread.currentThread().isInterrupted()) return;
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // stopped
                }
            }
        }, "Bluetooth stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
