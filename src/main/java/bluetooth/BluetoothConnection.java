/*
 * Keeps an RFCOMM socket link to a printer and moves bytes across it. The constructor starts two
 * background loops. One copies whatever the socket's input stream has available into the shared
 * receiveBuffer. The other sends a two-byte packet once 20 s pass with no activity. connect picks
 * one of two connection threads by device name and polls for up to 4 s until that thread sets
 * connected; it then wraps the socket streams, sets state 1 and queries the printer id. write
 * sends data in 64-byte chunks unless transaction mode buffers it, and writeAndRead clears the
 * receive buffer, writes, then reads the reply back from that buffer.
 */
package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import it.custom.printer.api.android.CustomException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import logging.Logger;
import util.ByteUtil;

/**
 * Bluetooth (RFCOMM / SPP) connection to the printer.
 */
public class BluetoothConnection extends PrinterConfig {
    /**
     * Used only by ConnectServiceRecordThread, through getSppUuid, to open a socket to the
     * matching service record; the standard path opens channel 1 by reflection instead.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Connect path values; connect picks MODE_ALTERNATE only when the device name matches its
     * marker.
     */
    public static final int MODE_STANDARD = 0;
    public static final int MODE_ALTERNATE = 1;
    /**
     * Monitor for the printer-id queries, so that their command and reply exchanges cannot
     * interleave with each other; write synchronizes on the connection object instead, and
     * writeAndRead takes neither lock around its whole exchange.
     */
    public String lock = "lock";
    /**
     * Set by the connect threads and cleared by closeSocket and close; while it is null, write
     * throws and the reader loop idles.
     */
    public BluetoothSocket socket;
    /**
     * Both streams are created in connect only after a connect thread has set connected, and
     * closeSocket sets them back to null.
     */
    public DataOutputStream outputStream = null;
    public DataInputStream inputStream = null;
    public BluetoothDevice device = null;
    /**
     * closeSocket keeps the socket open until 2000 ms after this time. It is set at construction,
     * so closing a connection that never wrote waits out what remains of 2 s from creation.
     */
    public long lastWriteTime;

    public BluetoothConnection() {
        socket = null;
        lastWriteTime = System.currentTimeMillis();
        // Only the two connect threads set this to true; connect, close and closeSocket's callers
        // clear it.
        connected = false;
        // start thread for buffering data from stream
        readThread = new Thread(reader = new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // Scratch buffer; a single read returns at most 1024 bytes, and they are appended
                // to receiveBuffer before the next read.
                byte[] bread_p = new byte[1024];

                // The loop also ends when the readThread field no longer refers to this thread,
                // for example after close sets it to null, so a replaced reader stops by itself.
                while (state != 2 && readThread == Thread.currentThread()) {
                    // Polls every 50 ms until the connection is in a nonzero state and has a
                    // socket and an input stream.
                    if (state == 0 || socket == null || inputStream == null) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    } else {
                        count = 0;
                        try {
                            // Checking available() first keeps read from blocking, so the loop
                            // keeps seeing state changes; when no bytes are waiting it goes
                            // straight back to check again.
                            if (inputStream.available() > 0) {
                                count = inputStream.read(bread_p);
                            }
                        } catch (Exception e) {
                            // A read error counts as no data and the loop carries on; it does not
                            // close the connection.
                            count = 0;
                        }
                        if (count > 0) {
                            // Appending under the receiveBuffer monitor puts each read's bytes in
                            // arrival order as one block, apart from other code that locks the
                            // same buffer.
                            synchronized (receiveBuffer) {
                                for (int i = 0; i < count; i++) {
                                    receiveBuffer.add(bread_p[i]);
                                }
                            }
                        }
                    }
                }
            }
        });

        readThread.start();
        // start keep alive thread
        keepAliveThread = new Thread(keepAlive = new Runnable() {
            @Override
            public void run() {
                // The packet is fixed once and sent unchanged on every keep-alive.
                byte[] bwrite = new byte[2];
                bwrite[0] = 0;
                bwrite[1] = 24;
                // The idle timer counts from thread start, not from the first write.
                lastActivity = System.currentTimeMillis();
                while (state != 2 && keepAliveThread == Thread.currentThread()) {
                    if (state == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        // While state is 0 the timer is kept at the current time, so the first
                        // keep-alive comes at least 20 s after a connection becomes active.
                        lastActivity = System.currentTimeMillis();
                        continue;
                    }
                    if (inputStream == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        lastActivity = System.currentTimeMillis();
                        continue;
                    }
                    try {
                        // With a 1 s check interval the packet goes out between 20 and about 21 s
                        // after the last activity. For example, with the last write at t = 0, the
                        // check at about t = 21 s is the first where 0 + 20000 < now.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    if (lastActivity + 20000 < System.currentTimeMillis()) { // keep-alive after 20 s idle
                        // The receive buffer is cleared before the packet is sent. A failed send
                        // is ignored, and the timer is still reset, so the next try comes 20 s
                        // later instead of every second.
                        clearBuffer();
                        try {
                            write(bwrite);
                        } catch (Exception e) {
                        }
                        lastActivity = System.currentTimeMillis();
                        // endTransaction follows the keep-alive, as it follows each exchange in
                        // the id queries.
                        endTransaction();
                    }

                }
            }
        });
        keepAliveThread.start();
    }

    /**
     * Throws when the device has no adapter or the adapter is off, returns null when nothing is
     * bonded, and otherwise returns the bonded devices in the set's iteration order.
     */
    @SuppressLint("MissingPermission")
    public static BluetoothDevice[] getPairedDevices() throws CustomException {
        BluetoothDevice[] devs = null;
        BluetoothDevice[] fdevs = null;
        BluetoothAdapter mb = BluetoothAdapter.getDefaultAdapter();
        if (mb == null) {
            // Bluetooth Not Supported
            Logger.info("Bluetooth Not Supported");
            throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Supported");
        }
        // device support Bluetooth
        Logger.info("Bluetooth Supported");
        if (mb.isEnabled()) {
            // Bluetooth Enabled
            Logger.info("Bluetooth Enabled");
        } else {
            throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Enabled. Turn on bluetooth");
        }
        int s = mb.getBondedDevices().size();
        Logger.info("Bonded devices: " + s);
        int i = 0;
        int found = 0;
        Iterator<BluetoothDevice> iterator = mb.getBondedDevices().iterator();
        // The array is sized from the first getBondedDevices call and filled from the iterator of
        // a second call.
        devs = new BluetoothDevice[s];
        while (iterator.hasNext()) {
            devs[i++] = iterator.next();
            found++;
        }
        // An empty bonded set gives null, not an empty array.
        if (found == 0) return null;
        fdevs = new BluetoothDevice[found];
        i = 0;
        for (BluetoothDevice d : devs) {
            fdevs[i++] = d;
        }
        return fdevs;
    }

    /**
     * Static wrapper used by the connect threads to tear down a failed socket; it runs closeSocket
     * on the given connection.
     */
    public static void disconnectSocket(BluetoothConnection sp) {
        sp.closeSocket();
    }

    public static UUID getSppUuid() {
        return SPP_UUID;
    }

    @Override
    public int getConnectionType() {
        // Connection type 0 is reported for this Bluetooth connection.
        return 0;
    }

    @Override
    public void checkConnection() throws CustomException {
        super.checkConnection();
    }

    // destructor
    @Override
    public void finalize() throws Throwable {
        // Finalization closes the port through close.
        close();
        super.finalize();
    }

    // close port
    @Override
    public void close() throws CustomException {
        // state 2 ends both worker loops. The next connect starts them again.
        state = 2;
        // interrupt wakes either loop from its sleep. Setting the fields to null also fails each
        // loop's own-thread check, so both exit even if state changes again.
        try {
            readThread.interrupt();
            readThread = null;
            keepAliveThread.interrupt();
            keepAliveThread = null;
        } catch (Exception e) {
        }
        try {
            try {
                // The 200 ms pause after closing a connected socket lets the link drop before
                // connected is cleared.
                if (socket != null) {
                    closeSocket();
                    if (connected) {
                        Thread.sleep(200);
                        connected = false;
                    }
                    socket = null;
                }
                Logger.info("Connection closed");
            } finally {
                socket = null;
            }
        } catch (Exception e) {
            Logger.info("Connection closed ERROR");
            socket = null;
        }
    }

    // connect
    @Override
    @SuppressLint("MissingPermission")
    public int connect(BluetoothDevice device) throws CustomException {
        // Opens a link to the given device and returns its printer id. Any failure closes the
        // connection and throws ERR_PRINTERNOTCONNECTED.
        ConnectStandardThread ct = null;
        ConnectServiceRecordThread csr = null;

        int connectMode = MODE_STANDARD;
        // Stored before a connect thread starts, because both threads read printer.device.
        this.device = device;
        restartThreads();
        String bt = device.getName();
        Logger.info("BT Device name: " + bt);

        // The name is upper-cased before the search. A device whose name contains the marker
        // string uses the service-record connect path; one whose name is not known yet does not.
        if (bt != null && bt.toUpperCase(Locale.getDefault()).indexOf("S'PRINT-BT") >= 0)
            connectMode = MODE_ALTERNATE;
        if (connectMode == MODE_ALTERNATE) {
            Logger.info("Change the BT connection mode to Alternate...");
        }

        // START CONNECTION
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // enable() returns before the adapter is on. Until it is, the connect thread's
            // attempts fail and it retries within the 4 s window below.
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        try {
            // An earlier socket is flushed and closed, with a 200 ms pause when it was connected.
            // It is then dropped so that the connect thread starts from no socket.
            if (socket != null) {
                if (connected) { // already connected
                    try {
                        outputStream.flush();
                    } catch (Exception e) {
                    }
                    try {
                        closeSocket();
                        Thread.sleep(200); // Wait 200 ms
                        connected = false;
                    } catch (Exception e) {
                    }
                }
                try {
                    socket = null;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // Only the chosen thread is started. A failure to start closes the connection and reports
        // the link as not connected.
        if (connectMode == MODE_STANDARD) {
            try {
                ct = new ConnectStandardThread();
                ct.start();
            } catch (Exception e) {
                Logger.error("BTConnect Error " + e.getMessage());
                close();
                throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
            }
        } else {
            try {
                csr = new ConnectServiceRecordThread();
                csr.start();
            } catch (Exception e) {
                Logger.error("BTConnect Error " + e.getMessage());
                close();
                throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
            }
        }
        try {
            // Checks connected every 25 ms, about 160 times in the 4000 ms window. The check after
            // the sleep avoids waiting one more round when the thread connects during it.
            long tBTTimeOut = System.currentTimeMillis();

            while (true) {
                if (tBTTimeOut + 4000 < System.currentTimeMillis()) {
                    this.connected = false;
                    Logger.error("TO exit from Bluetooth Open Socket...");
                    break;
                }
                if (this.connected) break;
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                }
                if (this.connected) break;
            }

            // The cancel flag is read only at the top of each retry round, and interrupt wakes the
            // thread's sleeps, so a thread that has just connected is left as it is.
            if (connectMode == MODE_STANDARD) {
                try {
                    ct.cancel();
                    ct.interrupt();
                } catch (Exception e) {
                }
            } else {
                try {
                    csr.cancel();
                    csr.interrupt();
                } catch (Exception e) {
                }
            }

            // The streams are wrapped only after a successful connect. Setting state 1 afterwards
            // lets the reader and keep-alive loops start using the input stream.
            if (this.connected) {
                Logger.info("Bluetooth Open Socket...");
                outputStream = new DataOutputStream(new DataOutputStream(socket.getOutputStream()));
                inputStream = new DataInputStream(new DataInputStream(socket.getInputStream()));
                // deviceInfo records the address and name of the connected device.
                deviceInfo = "ADDRESS:" + device.getAddress() +
                        " NAME:" + device.getName();
                Logger.info("Bluetooth Open Socket OK");
                this.state = 1;
            } else {
                throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
            }
            // wait 100 msec
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            // An extra configured delay after opening, used only when positive.
            if (variables.sleepMsAfterOpenPort > 0)
                Thread.sleep(variables.sleepMsAfterOpenPort);
            // Exceptions from the id query are caught below as well, so a printer that does not
            // answer makes connect close the link and throw.
            return getPrinterId();
        } catch (Exception e) {
            Logger.error("BTConnect Error " + e.getMessage());
            close();
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
        }
    }

    @Override
    public int getPrinterId() throws CustomException {
        // Sends two commands back to back and reads one reply. readResponse's result is treated as
        // the number of reply bytes in bread_p: 1 gives an id, anything else gives -1.
        int rt = -1;
        byte[] bread_p = new byte[1024];
        byte[] bw;
        if (socket == null || !connected) {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        checkConnection();
        synchronized (lock) {
            try {
                // Stale bytes in the receive buffer are dropped first, so that readResponse sees
                // only this reply.
                clearBuffer();

                bw = ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID);
                write(bw);
                bw = ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_MODEL);
                write(bw);
                rt = readResponse(bread_p);

                // endTransaction runs on both the success path and the error path.
                endTransaction();
            } catch (Exception e2) {
                endTransaction();
                Logger.error("getPrinterId Error " + e2.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            // A one-byte reply is the id itself. For example, 0x1E gives 30, while 0xFF gives no
            // id and triggers the extended query in readPrinterIdFF.
            if (rt == 1) {
                int x = ByteUtil.toUnsigned(bread_p[0]);
                if (x == 255) return readPrinterIdFF();
                return x;
            } else {
                return -1;
            }
        }
    }

    /**
     * Like getPrinterId, but it accepts a one-byte reply or a two-byte big-endian reply. For
     * example, the bytes 0x01 0x2C give 256 + 44 = 300.
     */
    @Override
    public int getPrinterIdExtended() throws CustomException {
        int rt = -1;
        byte[] bread_p = new byte[1024];
        byte[] bw;
        if (socket == null || !connected) {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        checkConnection();
        synchronized (lock) {
            try {
                clearBuffer();

                bw = ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID);
                write(bw);
                bw = ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_VERSION);
                write(bw);
                rt = readResponse(bread_p);

                endTransaction();
            } catch (Exception e2) {
                endTransaction();
                Logger.error("getPrinterId5 Error " + e2.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            if (rt == 1) {
                return ByteUtil.toUnsigned(bread_p[0]);
            } else {
                if (rt == 2) {
                    return ByteUtil.toUnsigned(bread_p[1]) | (ByteUtil.toUnsigned(bread_p[0]) << 8);
                }
                return -1;
            }
        }
    }

    /**
     * Called from getPrinterId while that method holds lock. Java monitors are reentrant, so the
     * nested synchronized block does not block.
     */
    private int readPrinterIdFF() throws CustomException {
        int rt = -1;
        int printerId = 0;
        byte[] bread_p = new byte[1024];
        byte[] bw;
        if (socket == null || !connected) {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        checkConnection();
        synchronized (lock) {
            try {
                clearBuffer();
                bw = ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_ALL);
                write(bw);
                rt = readResponse(bread_p);
                endTransaction();
                if (rt == 2) {
                    // Big-endian: first byte high, second byte low. For example, 0x12 0x34 gives
                    // 0x1234 = 4660.
                    printerId = ByteUtil.toUnsigned(bread_p[1]) | (ByteUtil.toUnsigned(bread_p[0]) << 8);
                } else {
                    return -1;
                }
                return printerId;
            } catch (Exception e2) {
                endTransaction();
                Logger.error("getPrinterIdFF Error " + e2.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
        }
    }

    /**
     * Synchronized on the connection object, so chunks from two callers never interleave within a
     * single write.
     */
    @Override
    public synchronized void write(byte[] bw) throws CustomException {
        int nrow = 0;
        int ncol = 64;

        if (socket != null) {
            // In transaction mode the bytes are only buffered by addToBuffer; nothing is sent and
            // neither activity time is updated.
            if (this.transactionMode) {
                Logger.info(bw.length + " Bytes will be add to TransactionPrint Buffer");
                addToBuffer(bw);
            } else if (bw.length >= ncol) {
                while (true) {
                    if (nrow + ncol > bw.length) {
                        ncol = bw.length - nrow;
                    }
                    try {
                        lastActivity = System.currentTimeMillis();
                        // A failed chunk is logged and ends the write with code 4.
                        outputStream.write(bw, nrow, ncol);
                    } catch (Exception e) {
                        Logger.error("writeDataToDevice Error " + e.getMessage());
                        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                    }
                    nrow += ncol;
                    if (nrow >= bw.length) break;
                }
                try {
                    outputStream.flush();
                } catch (Exception e) {
                    Logger.error("writeDataToDevice Error " + e.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }
                // lastWriteTime moves only after the flush succeeds, so a failed write does not
                // extend closeSocket's 2 s wait.
                lastWriteTime = System.currentTimeMillis();
            } else {
                // Payloads shorter than 64 bytes are written in one call and flushed.
                try {
                    lastActivity = System.currentTimeMillis();
                    outputStream.write(bw);
                    outputStream.flush();
                    lastWriteTime = System.currentTimeMillis();
                } catch (Exception e) {
                    Logger.error("writeDataToDevice Error " + e.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }
            }
        } else {
            Logger.error("Connection closed");
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR, "Connection closed");
        }
    }

    // Read Bytes
    @Override
    public byte[] writeAndRead(byte[] bw, int size) throws CustomException {
        int error = 0;
        byte[] bread_p = null;
        byte[] ret = null;

        // Sizes 1 to 1024 are accepted. 0, negative values and anything larger throw before
        // anything is sent.
        if (size < 1 || size > 1024) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
        }

        bread_p = new byte[size];
        checkConnection();

        // The receive buffer is cleared before the write, so the bytes returned can only have
        // arrived after this point.
        clearBuffer();
        try {
            write(bw);
            endTransaction();
        } catch (Exception e) {
            // endTransaction also runs when the write fails, and the original exception is then
            // rethrown.
            endTransaction();
            throw e;
        }

        bread_p = readFromBuffer(size);
        error = 0;

        // The reply is copied into a new array of the same length. A null or empty result from
        // readFromBuffer makes the method return null.
        if (bread_p != null) {
            error = bread_p.length;
        }

        if (error != 0) {
            ret = new byte[error];
            for (int i = 0; i < error; i++) {
                ret[i] = bread_p[i];
            }
            return ret;
        }

        return null;
    }

    /**
     * Releases the link in order: flush and close the output stream, close the input stream, wait
     * out the 2 s window after the last write, then close the socket. Nulling the streams first
     * makes the reader and keep-alive loops idle.
     */
    public final void closeSocket() {
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
        }
        if (socket != null) {
            // keep the socket open at least 2 s after the last write
            int dt = (int) (System.currentTimeMillis() - lastWriteTime);
            // For example, with the last write 500 ms ago, dt becomes 1500 and the method sleeps
            // 1.5 s. With the last write 2 s or more ago, dt is zero or negative and the socket
            // closes at once.
            dt = 2000 - dt;
            if (dt > 0) {
                try {
                    Thread.sleep(dt);
                } catch (Exception e) {
                }
            }

            try {
                socket.close();
            } catch (Exception e) {
            }
            // Clearing socket makes later write calls throw "Connection closed".
            socket = null;
        }
    }

    /**
     * Retries until a socket connects or cancel is called. Each round stops discovery, opens an
     * insecure socket on channel 1 by reflection and connects. If that connect throws IOException,
     * it tries createRfcommSocket on channel 1; if that also fails, the socket is torn down and
     * the next round starts after 10 ms.
     */
    @SuppressLint("MissingPermission")
    public class ConnectStandardThread extends Thread {
        public final BluetoothConnection printer;
        public boolean cancelled = false;
        public ConnectStandardThread() {
            printer = BluetoothConnection.this;
            Logger.info("Bluetooth BTConnectStandard... ");
            // Clearing connected here, and again in run, stops connect's polling from seeing a
            // flag left over from an earlier link.
            printer.connected = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            printer.connected = false;
            while (true) {
                // The flag is checked once per round, so a round already in progress finishes its
                // attempt before the thread exits.
                if (cancelled) return;
                // Discovery is stopped before each attempt because an active discovery slows
                // RFCOMM connects.
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    try {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    } catch (Exception e) {}
                }
                printer.socket = null;
                try {
                    Logger.info("Bluetooth createInsecureRfcommSocket... ");
                    // Looked up by reflection, so a missing method lands in the catch blocks below
                    // and the round sees a null socket.
                    Method m = printer.device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                    m.setAccessible(true);
                    printer.socket = (BluetoothSocket) m.invoke(printer.device, Integer.valueOf(1));
                    Logger.info("Bluetooth Connecting " + printer.socket);
                } catch (Exception e) {
                    Logger.info("Bluetooth Connect (1) Error " + e.getMessage());
                } catch (NoSuchMethodError ex) {
                    Logger.info("Bluetooth Connect (2) Error " + ex.getMessage());
                }
                if (printer.socket != null) {
                    try {
                        printer.socket.connect();
                        Logger.info("Bluetooth Connect");
                        // Setting connected is what ends connect's polling loop. The thread then
                        // exits with socket left set.
                        printer.connected = true;
                        return;
                    } catch (IOException e) {
                        Logger.info("Try fallback Connection...");
                        // The failed socket is closed before the fallback socket replaces it.
                        try { printer.socket.close(); } catch (Exception ce) {}
                        try {
                            Method m = printer.device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                            m.setAccessible(true);
                            printer.socket = (BluetoothSocket)m.invoke(printer.device, Integer.valueOf(1));
                            Thread.sleep(50);
                            printer.socket.connect();
                            Logger.info("Bluetooth Connect(2)");
                            printer.connected = true;
                            return;
                        } catch (Exception ee) {
                            Logger.error("Fallback failed. Cancelling " + ee.getMessage());
                            try {
                                // disconnectSocket goes through closeSocket, which can sleep until
                                // 2 s after the last write before the next round.
                                disconnectSocket(printer);
                                Thread.sleep(200);
                            } catch (Exception e2) {}
                            printer.socket = null;
                            try {
                                Thread.sleep(50);
                            } catch (Exception e2) {}
                            e.getMessage();
                            printer.socket = null;
                        }
                    } catch (Exception e4) {
                        // Any other failure from connect drops the socket and the loop retries.
                        Logger.error("Bluetooth Connect (4) Error " + e4.getMessage());
                        printer.socket = null;
                    } catch (NoSuchMethodError ex) {
                        Logger.error("Bluetooth Connect (5) Error " + ex.getMessage());
                        printer.socket = null;
                    }
                } else {
                    Logger.info("Bluetooth Socket Null");
                }

                // A 10 ms pause between rounds.
                try { Thread.sleep(10); } catch (Exception e) {}
            }
        }
    }

    /**
     * Starts discovery once, then retries until connected or cancelled. Each round opens an
     * insecure socket to the SPP service record, stops discovery and connects. The fallback is
     * createRfcommSocket on channel 1 after 500 ms. A failed round waits 130 ms; a round that
     * created no socket waits 200 ms.
     */
    @SuppressLint("MissingPermission")
    public class ConnectServiceRecordThread extends Thread {
        public final BluetoothConnection printer;
        public boolean cancelled = false;
        public ConnectServiceRecordThread() {
            printer = BluetoothConnection.this;
            Logger.info("Bluetooth BTConnectSocketToServiceRecord... ");
            printer.connected = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        @SuppressLint("NewApi")
        public void run() {
            printer.connected = false;
            try {
                // Discovery runs only at thread start, and each round that gets a socket stops it
                // before connecting.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            } catch(Exception e) {}
            while (true) {
                if (cancelled) return;
                printer.socket = null;
                try {
                    Logger.info("Bluetooth createInsecureRfcommSocketToServiceRecord... ");
                    // getSppUuid supplies the service UUID this path connects to.
                    printer.socket = printer.device.createInsecureRfcommSocketToServiceRecord(getSppUuid());
                    Logger.info("Bluetooth Connecting " + printer.socket);
                } catch (Exception e) {
                    Logger.info("Bluetooth Connect (1) Error " + e.getMessage());
                } catch (NoSuchMethodError ex) {
                    Logger.info("Bluetooth Connect (2) Error " + ex.getMessage());
                }
                if (printer.socket != null) {
                    try {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    } catch(Exception e) {}
                    try {
                        printer.socket.connect();
                        Logger.info("Bluetooth Connect");
                        printer.connected = true;
                        return;
                    } catch (IOException e) {
                        Logger.info("Try fallback Connection...");
                        try { printer.socket.close(); } catch (Exception ce) {}
                        try {
                            Method m = printer.device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                            printer.socket = (BluetoothSocket)m.invoke(printer.device, Integer.valueOf(1));
                            // A 500 ms pause before the fallback connect, longer than the 50 ms on
                            // the standard path.
                            Thread.sleep(500);
                            printer.socket.connect();
                            Logger.info("Bluetooth Connect(2)");
                            printer.connected = true;
                            return;
                        } catch (Exception ee) {
                            Logger.error("Fallback failed. Cancelling " + ee.getMessage());
                            try {
                                // The teardown is the same as on the standard path, including
                                // closeSocket's possible wait of up to 2 s.
                                disconnectSocket(printer);
                                Thread.sleep(200);
                            } catch (Exception e2) {}
                            printer.socket = null;
                            try {
                                Thread.sleep(50);
                            } catch (Exception e2) {}
                            e.getMessage();
                            printer.socket = null;
                        }
                    } catch (Exception e4) {
                        Logger.error("Bluetooth Connect (4) Error " + e4.getMessage());
                        printer.socket = null;
                    } catch (NoSuchMethodError ex) {
                        Logger.error("Bluetooth Connect (5) Error " + ex.getMessage());
                        printer.socket = null;
                    }
                    // A 130 ms pause after a failed connect attempt before the next round.
                    try { Thread.sleep(130); } catch (Exception e) {}
                } else {
                    Logger.info("Bluetooth Socket Null");
                    try { Thread.sleep(200); } catch (Exception e) {}
                }
            }
        }
    }
}
