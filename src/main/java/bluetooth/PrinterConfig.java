/*
 * Shared core of every printer connection. A subclass opens its transport and pushes incoming
 * bytes into receiveBuffer from its reader thread or callback, while readFromBuffer waits on that
 * buffer for a reply that ends when the line goes quiet. Callers clear the buffer before a query
 * so the next read belongs to it. The connect overloads and getPrinterId throw until the subclass
 * for a transport overrides the one it uses. The state, activity and thread fields are volatile
 * because worker threads read them while the caller's thread changes them.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import it.custom.printer.api.android.CustomException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import variables.PrinterVariables;

/**
 * Base of every printer connection. The subclasses open their own transport; this class holds the
 * shared state, the receive buffer that their read threads (or the GATT callback) fill, the wait
 * for a reply and the transaction buffer.
 */
public abstract class PrinterConfig
{
    /**
     * When true, Ethernet and USB connections check whether the printer also answers on its
     * second interface (UDP, USB control requests) and use it for the id queries.
     */
    public static boolean DoCheck2ndIinterfaceAvailable = true;

    /** How long a reply may take to start coming in, in milliseconds. */
    public static final int defaultReadTimeout = 2000;
    /** A reply is complete once no byte has come for this long, in milliseconds. */
    public static final int quietTime = 50;

    /** 0 idle, 1 connected, 2 closed: the worker threads end at 2, and connect starts them again. */
    public volatile int state = 0;
    /**
     * Boxed, so it can be null; checkConnection treats null the same as false.
     */
    public volatile Boolean connected = Boolean.FALSE;
    /** A worker thread ends once it is no longer the one held here. */
    public volatile Thread readThread = null;
    public volatile Thread keepAliveThread = null;
    /** What the two worker threads run. */
    public Runnable reader, keepAlive;
    /** Time of the last exchange; the keep-alive threads count idle time from it. */
    public volatile long lastActivity = System.currentTimeMillis();
    public String deviceInfo = "";
    /**
     * Per connection, starting from defaultReadTimeout; readFromBuffer takes its first-byte
     * deadline from here.
     */
    public int readTimeout = defaultReadTimeout;
    public int writeTimeout = 5000;
    /** Second interface (UDP, USB control requests) in use. */
    public Boolean interfaceSupported = Boolean.FALSE;
    public boolean highResolution = false;
    /** The settings of the CustomAndroidAPI instance that opened this connection. */
    public PrinterVariables variables = new PrinterVariables();

    /** Bytes received from the printer, locked on itself. */
    public final ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();

    /** While true, writes are collected in transactionBuffer instead of being sent. */
    public boolean transactionMode = false;
    /**
     * Locked on itself by addToBuffer, as receiveBuffer is.
     */
    public final ByteArrayOutputStream transactionBuffer = new ByteArrayOutputStream();

    public abstract void close() throws CustomException;

    public abstract void write(byte[] data) throws CustomException;

    /** Writes data, then returns the reply (at most readSize bytes) or null. */
    public abstract byte[] writeAndRead(byte[] data, int readSize) throws CustomException;

    /** The GS I 0x35 query. */
    public abstract int getPrinterIdExtended() throws CustomException;

    /** 0 Bluetooth, 1 Ethernet, 2 USB, 3 serial port, 4 Bluetooth LE. */
    public abstract int getConnectionType();

    /**
     * Throws by default; only a subclass that can query the id returns one.
     */
    public int getPrinterId() throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /**
     * Each connect overload throws until the subclass for that transport overrides it, so opening
     * on the wrong transport fails with ERR_UNSUPPORTEDFUNCTION.
     */
    public int connect(BluetoothDevice device) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    public int connect(String host, int port) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    public int connect(String portName) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    public int connect(int usbInterfaceId, UsbDevice usbDevice, Context context) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    public int connect(BluetoothDevice device, Context context, int mtuSize, int bufferSize,
                       String serviceUuid, String tx, String rx) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    /** Starts the worker threads again after close() has ended them. */
    public void restartThreads()
    {
        // Returns while readThread is still set, so a second call never starts a second pair of
        // workers.
        if (readThread != null) return;
        // The state goes back to 0 before the threads start; a worker that saw 2 would end at
        // once.
        state = 0;
        readThread = new Thread(reader);
        readThread.start();
        keepAliveThread = new Thread(keepAlive);
        keepAliveThread.start();
    }

    public void checkConnection() throws CustomException
    {
        // A null value counts as not connected.
        if (connected == null || !connected)
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
    }

    /** Empties the receive buffer, so the reply read next belongs to the next command. */
    public void clearBuffer()
    {
        synchronized (receiveBuffer)
        {
            receiveBuffer.clear();
        }
    }

    public void endTransaction()
    {
        // Only stamps lastActivity, which restarts the idle count of the keep-alive thread.
        lastActivity = System.currentTimeMillis();
    }

    public void addToBuffer(byte[] data)
    {
        synchronized (transactionBuffer)
        {
            transactionBuffer.write(data, 0, data.length);
        }
    }

    /** Waits for a reply and copies it into buf; returns its length, 0 when nothing came. */
    public int readResponse(byte[] buf)
    {
        // Asks for at most buf.length bytes, so the copy below always fits.
        byte[] reply = readFromBuffer(buf.length);
        // No reply leaves buf untouched and reports length 0.
        if (reply == null) return 0;
        System.arraycopy(reply, 0, buf, 0, reply.length);
        return reply.length;
    }

    /**
     * Waits up to readTimeout for the first byte, then takes what follows until the line is
     * quiet. Returns at most size bytes, or null when nothing came.
     */
    public byte[] readFromBuffer(int size)
    {
        // With readTimeout 2000 the method gives up 2000 ms after the call if the buffer stays
        // empty, checking every 10 ms.
        long end = System.currentTimeMillis() + readTimeout;
        while (received() == 0)
        {
            if (System.currentTimeMillis() >= end) return null;
            pause(10);
        }
        int count;
        // Samples the count, sleeps quietTime and repeats while fewer than size bytes are in and
        // the count still changed; for size 6 with 4 bytes in and 2 more arriving within 50 ms, it
        // loops once more and then stops at 6 after one further pause.
        do
        {
            count = received();
            pause(quietTime);
        }
        while (count < size && received() != count);

        synchronized (receiveBuffer)
        {
            // Bytes beyond size stay in the buffer for the next read.
            int n = Math.min(size, receiveBuffer.size());
            byte[] reply = new byte[n];
            for (int i = 0; i < n; i++) reply[i] = receiveBuffer.get(i);
            // Removes exactly the bytes returned, under the same lock as the copy, so a reader
            // thread cannot slip bytes in between.
            receiveBuffer.subList(0, n).clear();
            return reply;
        }
    }

    /**
     * Read under the lock, since reader threads add to the list at the same time.
     */
    private int received()
    {
        synchronized (receiveBuffer)
        {
            return receiveBuffer.size();
        }
    }

    private static void pause(int ms)
    {
        // The interrupt is swallowed and the flag left cleared, so the wait loops above run on
        // until their own conditions end them.
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }
}
