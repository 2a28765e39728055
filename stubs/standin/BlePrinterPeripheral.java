/*
 * Part of the BLE stand-in: puts the stand-in printer behind a Robolectric BluetoothDevice as a
 * GATT peripheral with the printer's service (a tx characteristic the app writes to, an rx
 * characteristic with its 0x2902 descriptor that notifies the printer's replies). Robolectric's
 * BluetoothGatt shadow calls each callback inside the request, before the app starts waiting for
 * it; like a real stack, this hands the callbacks on from a thread of its own once the app waits.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BlePrinterPeripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor
{
    public static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final StandInPrinter printer;
    private final UUID service;
    private final UUID tx;
    private final UUID rx;
    /** False: the device offers no printer service. */
    public boolean offersService = true;

    public BlePrinterPeripheral(StandInPrinter printer, String service, String tx, String rx)
    {
        this.printer = printer;
        this.service = UUID.fromString(service);
        this.tx = UUID.fromString(tx);
        this.rx = UUID.fromString(rx);
    }

    /** Every GATT connection to device reaches the printer from now on. */
    public void attach(BluetoothDevice device)
    {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt)
    {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCharacteristic txCharacteristic = new BluetoothGattCharacteristic(tx,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rxCharacteristic = new BluetoothGattCharacteristic(rx,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rxCharacteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService printerService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        printerService.addCharacteristic(txCharacteristic);
        printerService.addCharacteristic(rxCharacteristic);
        if (offersService)
        {
            shadow.addDiscoverableService(printerService);
            shadow.allowCharacteristicNotification(rxCharacteristic);
        }
        Link link = new Link(gatt, shadow.getGattCallback(), rxCharacteristic);
        shadow.setGattCallback(link);
        printer.serveInBackground(link.input, link.output);
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    /** Stands between the shadow and the app's callback. */
    private static final class Link extends BluetoothGattCallback
    {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic rx;
        private final LinkedBlockingQueue<Integer> written = new LinkedBlockingQueue<Integer>();
        private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "BLE stand-in callbacks");
            thread.setDaemon(true);
            return thread;
        });

        final InputStream input = new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                try
                {
                    return written.take();
                }
                catch (InterruptedException e)
                {
                    return -1;
                }
            }
        };

        /** Each reply of the printer goes to the app as one rx notification. */
        final OutputStream output = new OutputStream()
        {
            @Override
            public void write(int b)
            {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len)
            {
                // Each write becomes one notification of any length, whereas on a real peripheral
                // a notification carries at most the negotiated ATT MTU less three bytes.
                rx.setValue(Arrays.copyOfRange(b, off, off + len));
                app.onCharacteristicChanged(gatt, rx);
            }
        };

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic rx)
        {
            this.gatt = gatt;
            this.app = app;
            this.rx = rx;
        }

        /** Runs the app's callback once the thread that made the request is waiting. */
        private void handOn(final Runnable callback)
        {
            final Thread requester = Thread.currentThread();
            callbacks.execute(() -> {
                long end = System.currentTimeMillis() + 2000;
                while (requester.getState() != Thread.State.TIMED_WAITING && requester.getState() != Thread.State.WAITING
                        && System.currentTimeMillis() < end)
                {
                    try
                    {
                        Thread.sleep(2);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                // The callback runs after 2000 ms even if the requester never waits. A real
                // Android stack delivers GATT callbacks on its own thread without regard to the
                // requesting thread.
                callback.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            handOn(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            handOn(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status)
        {
            handOn(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            handOn(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            for (byte b : characteristic.getValue()) written.add(b & 0xFF);
            handOn(() -> app.onCharacteristicWrite(g, characteristic, status));
        }
    }
}
