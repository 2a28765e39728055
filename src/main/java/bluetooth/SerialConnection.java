/*
 * Drives a printer over a device path opened as a file, using one output stream for commands and
 * one input stream for replies. The constructor starts two background threads. A reader polls the
 * input stream and appends incoming bytes to the inherited receiveBuffer. A keep-alive thread
 * sends a single byte after 20 seconds without writes. The shared state field coordinates them:
 * both threads idle at 0, run after connect sets 1, and exit once close sets 2. The ID queries
 * hold commLock while they clear the buffer, write commands, read one reply and end the
 * transaction, then decode one or two reply bytes.
 */
package bluetooth;

import it.custom.printer.api.android.CustomException;
import logging.Logger;
import util.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class SerialConnection extends PrinterConfig {
    public static final ByteBuffer buffer = ByteBuffer.allocate(4096);
    /**
     * The three ID queries lock on this object so that each write and its reply read stay paired,
     * while write itself synchronizes on the instance instead.
     */
    public String commLock = "lock";
    public File portFile = null;
    public FileOutputStream outputStream = null;
    public FileInputStream inputStream = null;

    public SerialConnection() {
        this.connected = Boolean.FALSE;
        // The loop runs until state becomes 2 or readThread stops referring to this thread, so
        // nulling or replacing the field also retires it.
        this.readThread = new Thread(this.reader = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                byte[] reply = new byte[1024];
                int readSize = 0;
                while (SerialConnection.this.state != 2
                        && SerialConnection.this.readThread == Thread.currentThread()) {
                    // While idle or with no stream open, it polls every 50 ms rather than blocking
                    // on a read.
                    if (SerialConnection.this.state == 0 || SerialConnection.this.inputStream == null) {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            // Checking available() first keeps read from blocking, so the loop can
                            // notice state changes. When nothing is pending or the read throws,
                            // readSize is 0 and the loop retries at once without sleeping.
                            if (SerialConnection.this.inputStream.available() > 0) {
                                readSize = SerialConnection.this.inputStream.read(reply);
                            } else {
                                readSize = 0;
                            }
                        } catch (Exception e2) {
                            readSize = 0;
                        }
                        if (readSize > 0) {
                            // A whole chunk is appended while holding the list's monitor, one
                            // boxed Byte per received byte.
                            synchronized (SerialConnection.this.receiveBuffer) {
                                for (int i = 0; i < readSize; i++) {
                                    SerialConnection.this.receiveBuffer.add(Byte.valueOf(reply[i]));
                                }
                            }
                        }
                    }
                }
            }
        });
        this.readThread.start();
        this.keepAliveThread = new Thread(this.keepAlive = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Sent after 20 s without any write to keep the port alive
                byte[] keepAlive = {24};
                SerialConnection.this.lastActivity = System.currentTimeMillis();
                while (SerialConnection.this.state != 2
                        && SerialConnection.this.keepAliveThread == Thread.currentThread()) {
                    if (SerialConnection.this.state == 0) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    } else if (SerialConnection.this.inputStream != null) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e2) {
                        }
                        // The check runs about once a second. If the last write was at t=0, the
                        // keep-alive byte goes out somewhere between 20 and 21 s.
                        if (SerialConnection.this.lastActivity + 20000 < System.currentTimeMillis()) {
                            // It follows the same clear, write, endTransaction sequence as the ID
                            // queries. A failed write is ignored, and the timer is still reset.
                            SerialConnection.this.clearBuffer();
                            try {
                                SerialConnection.this.write(keepAlive);
                            } catch (Exception e3) {
                            }
                            SerialConnection.this.lastActivity = System.currentTimeMillis();
                            SerialConnection.this.endTransaction();
                        }
                        // Skipping the reset below means that, while the stream is open,
                        // lastActivity moves only on writes and keep-alives.
                        continue;
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e4) {
                        }
                    }
                    // While idle or without an input stream, the timer is pinned to now, so the 20
                    // s count starts only once the port is open.
                    SerialConnection.this.lastActivity = System.currentTimeMillis();
                }
            }
        });
        this.keepAliveThread.start();
    }

    @Override
    public void checkConnection() throws CustomException {
        super.checkConnection();
    }

    @Override // java.lang.Object
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public void close() throws CustomException {
        // Setting state to 2 first makes both loops exit at their next check, even if the
        // interrupt arrives while they are not sleeping.
        this.state = 2;
        try {
            this.readThread.interrupt();
            // Nulling the fields also ends the loops, since each one checks that it is still the
            // referenced thread. On a second close the null fields throw inside this try, which is
            // caught, and the stream cleanup below still runs.
            this.readThread = null;
            this.keepAliveThread.interrupt();
            this.keepAliveThread = null;
            this.connected = Boolean.FALSE;
        } catch (Exception e) {
        }
        try {
            this.portFile = null;
            this.connected = Boolean.FALSE;
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (Exception ee) {
                }
                this.outputStream = null;
            }
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (Exception ee2) {
                }
                this.inputStream = null;
            }
            Logger.info("Connection closed");
        } catch (Exception e2) {
            Logger.info("Connection closed ERROR");
        } finally {
            // The references are cleared even if a step above threw.
            this.portFile = null;
            this.inputStream = null;
            this.outputStream = null;
        }
    }

    @Override
    public int connect(String portName) throws CustomException {
        restartThreads();
        try {
            this.portFile = new File(portName);
            // The same path is opened twice, first for writing and then for reading. If either
            // open fails, the catch closes everything.
            this.outputStream = new FileOutputStream(this.portFile);
            this.inputStream = new FileInputStream(this.portFile);
            this.deviceInfo = "DEVPORT:" + portName;
            this.connected = Boolean.TRUE;
            // State 1 wakes both background threads out of their idle sleeps.
            this.state = 1;
            // A configured pause lets the device settle before the first query. Zero or a negative
            // value skips it.
            int delay = this.variables.sleepMsAfterOpenPort;
            if (delay > 0) {
                Thread.sleep(delay);
            }
            // Connect returns the printer ID. A failure inside getPrinterId is also caught below,
            // so the port is closed and the caller sees ERR_PRINTERNOTCONNECTED.
            return getPrinterId();
        } catch (Exception e) {
            Logger.error("COMConnect Error " + e.getMessage());
            close();
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
        }
    }

    @Override
    public int getConnectionType() {
        return 3;
    }

    /**
     * Called when the model query answers 255. It sends GET_PRINTER_ID_ALL and expects exactly two
     * reply bytes.
     */
    private int readPrinterIdFallback() throws CustomException {
        byte[] reply = new byte[1024];
        if (this.inputStream == null || !this.connected.booleanValue()) {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        checkConnection();
        synchronized (this.commLock) {
            int readSize;
            try {
                clearBuffer();
                write(ByteUtil.toByteArray(PrinterCommands.GET_PRINTER_ID_ALL));
                readSize = readResponse(reply);
                endTransaction();
            } catch (Exception e) {
                endTransaction();
                Logger.error("getPrinterIdFF Error " + e.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            // A reply of any other length, including none, yields -1.
            if (readSize != 2) {
                return -1;
            }
            // The bytes combine high byte first: a reply of 0x01 0x2C gives 0x012C, which is 300.
            int unsigned = ByteUtil.toUnsigned(reply[0]) << 8;
            int unsigned2 = ByteUtil.toUnsigned(reply[1]);
            return unsigned | unsigned2;
        }
    }

    @Override
    public int getPrinterId() throws CustomException {
        byte[] reply = new byte[1024];
        if (this.inputStream == null || !this.connected.booleanValue()) {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        checkConnection();
        synchronized (this.commLock) {
            int readSize;
            try {
                clearBuffer();
                // Two commands are written back to back, and a single combined reply is then read.
                write(ByteUtil.toByteArray(PrinterCommands.GET_EPOS_ID));
                write(ByteUtil.toByteArray(PrinterCommands.GET_PRINTER_ID_MODEL));
                readSize = readResponse(reply);
                endTransaction();
            } catch (Exception e) {
                endTransaction();
                Logger.error("getPrinterId Error " + e.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            // Only a one-byte reply is accepted as a model ID. Any other length gives -1.
            if (readSize != 1) {
                return -1;
            }
            int ret = ByteUtil.toUnsigned(reply[0]);
            // The fallback runs while this thread still holds commLock. Java monitors are
            // reentrant, so its nested synchronized block does not block.
            if (ret == 255) {
                return readPrinterIdFallback();
            }
            return ret;
        }
    }

    @Override
    public int getPrinterIdExtended() throws CustomException {
        byte[] reply = new byte[1024];
        if (this.inputStream == null || !this.connected.booleanValue()) {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        checkConnection();
        synchronized (this.commLock) {
            int readSize;
            try {
                clearBuffer();
                write(ByteUtil.toByteArray(PrinterCommands.GET_EPOS_ID));
                write(ByteUtil.toByteArray(PrinterCommands.GET_PRINTER_ID_VERSION));
                readSize = readResponse(reply);
                endTransaction();
            } catch (Exception e) {
                endTransaction();
                Logger.error("getPrinterId Error " + e.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
            // One- and two-byte replies are both accepted. Two bytes combine high byte first, so
            // 0x02 0x10 gives 528.
            if (readSize != 1) {
                if (readSize == 2) {
                    int unsigned = ByteUtil.toUnsigned(reply[0]) << 8;
                    int unsigned2 = ByteUtil.toUnsigned(reply[1]);
                    return unsigned | unsigned2;
                }
                return -1;
            }
            return ByteUtil.toUnsigned(reply[0]);
        }
    }

    @Override
    public synchronized void write(byte[] cmd) throws CustomException {
        // In transaction mode the bytes are only queued by addToBuffer and nothing reaches the
        // port here. The write still counts as activity, so the keep-alive waits.
        if (this.transactionMode) {
            this.lastActivity = System.currentTimeMillis();
            Logger.info(cmd.length + " Bytes will be add to TransactionPrint Buffer");
            addToBuffer(cmd);
        } else {
            // A write error, as when the port is gone, throws code 4.
            try {
                this.lastActivity = System.currentTimeMillis();
                // Flushing after every write pushes each command out immediately.
                this.outputStream.write(cmd);
                this.outputStream.flush();
            } catch (Exception e) {
                // Any failure, including a null stream before connect, is reported as a
                // communication error.
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }
        }
    }

    @Override
    public byte[] writeAndRead(byte[] command, int readSize) throws CustomException {
        // readSize is checked before anything is allocated or written, so an out-of-range value
        // sends nothing.
        if (readSize < 1 || readSize > 1024) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
        }
        byte[] reply = new byte[readSize];
        checkConnection();
        clearBuffer();
        try {
            write(command);
            // endTransaction runs on both paths. The original exception is then rethrown
            // unchanged.
            endTransaction();
        } catch (Exception e) {
            endTransaction();
            throw e;
        }
        // Up to readSize bytes are requested. A null or empty result makes the method return null
        // rather than an empty array.
        byte[] reply2 = readFromBuffer(readSize);
        int resSize = reply2 == null ? 0 : reply2.length;
        if (resSize == 0) {
            return null;
        }
        // The result is copied into a new array sized exactly to the bytes received.
        byte[] response = new byte[resSize];
        for (int i = 0; i < resSize; i++) {
            response[i] = reply2[i];
        }
        return response;
    }
}
