/*
 * Drives a USB printer found by vendor ID through Android's UsbManager: findDevices lists matching
 * devices, and connect opens an interface of the requested class, picks its bulk IN and OUT
 * endpoints and probes whether vendor control requests work. Two threads started by the
 * constructor share the connection: one polls the IN endpoint into receiveBuffer, and the other
 * sends a CANCEL byte after 20 s of silence. Commands then go either through readControl under
 * interfaceLock, when interfaceSupported is true, or through write followed by readResponse under
 * commandLock. The state field steers both threads: 0 makes them wait, 1 lets them run and 2 ends
 * them; close sets it to 2 and releases the device.
 */
package bluetooth;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import it.custom.printer.api.android.CustomException;

import logging.Logger;
import util.ByteUtil;

import java.util.Arrays;
import java.util.HashMap;

public class UsbConnection extends PrinterConfig {
    /**
     * Only devices with this vendor ID are listed by findDevices or accepted by connect; connect
     * rejects any other vendor with ERR_DEVICENOTRECOGNIZED.
     */
    public static final int CUSTOM_VENDOR_ID = 0x0DD4;
    /**
     * connect compares its usbInterfaceId argument with getInterfaceClass, so passing this value
     * selects an interface of class 7.
     */
    public static final int USB_CLASS_PRINTER = 7;
    /**
     * Action of the broadcast PendingIntent handed to requestPermission when the app lacks access
     * to the device.
     */
    public static final String ACTION_USB_PERMISSION = "it.custom.printer.api.android.communication.USB_PERMISSION";
    public static final int MAX_UNSIGNED_BYTE = 0xFF;

    /**
     * Counts matching devices first so the array is sized exactly, then fills it in a second pass
     * over the same map; it returns null rather than an empty array when nothing matches.
     */
    public static UsbDevice[] findDevices(final Context context) throws CustomException {
        int nDev = 0;
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
        for (final UsbDevice usbDevice : devList.values()) {
            if (usbDevice.getVendorId() == CUSTOM_VENDOR_ID) {
                nDev++;
            }
        }
        if (nDev == 0) {
            return null;
        }
        final UsbDevice usbDevices[] = new UsbDevice[nDev];
        nDev = 0;
        for (final UsbDevice usbDevice : devList.values()) {
            if (usbDevice.getVendorId() == CUSTOM_VENDOR_ID) {
                usbDevices[nDev++] = usbDevice;
            }
        }
        return usbDevices;
    }

    /**
     * writeBulk allows this many consecutive 0 or -1 results for one chunk, and the counter resets
     * after every chunk that sends bytes.
     */
    public final int maxRetries = 5;

    /**
     * Both threads start here, before any connect; inEndpoint is still null at this point, so they
     * only sleep until connect assigns the endpoints and sets state to 1.
     */
    public UsbConnection() {
        super();
        connected = Boolean.FALSE;
        interfaceSupported = Boolean.TRUE;
        // state: 0 = disconnected, 1 = connected, 2 = closed
        readThread = new Thread(reader = new Runnable() {
            @Override
            public void run() {
                // The loop exits when state becomes 2 or when readThread no longer refers to this
                // thread, which is how close, by nulling the field, stops it.
                final byte[] tmpReadBuffer = new byte[512];
                int i, totalBytes;
                while (state != 2 && readThread == Thread.currentThread()) {
                    if ((state == 0) || (inEndpoint == null)) {
                        try {
                            Thread.sleep(50);
                        } catch (final Exception e) {
                            // ignored
                        }
                        continue;
                    }
                    totalBytes = 0;
                    try {
                        // Blocks for up to readTimeout; a timeout returns a negative count and an
                        // exception leaves totalBytes at 0, so both count as no data.
                        totalBytes = connection.bulkTransfer(inEndpoint, tmpReadBuffer, tmpReadBuffer.length, readTimeout);
                    } catch (final Exception e) {
                        // ignored
                    }
                    if (totalBytes > 0) {
                        // Bytes are appended while holding receiveBuffer's monitor, so code
                        // locking the same object sees each 512-byte chunk either whole or not at
                        // all.
                        synchronized (receiveBuffer) {
                            for (i = 0; i < totalBytes; i++) {
                                receiveBuffer.add(tmpReadBuffer[i]);
                            }
                        }
                    }
                }
            }
        });
        readThread.start();

        // Sends a CAN byte after 20 s without activity to keep the link alive
        keepAliveThread = new Thread(keepAlive = new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[1];
                buffer[0] = (byte) PrinterCommands.CANCEL[0];
                lastActivity = System.currentTimeMillis();

                while (state != 2 && keepAliveThread == Thread.currentThread()) {
                    if (state == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (final Exception e) {
                            // ignored
                        }
                    } else {
                        // Checks once a second and acts only when lastActivity is more than 20000
                        // ms old; if the last write was at t=0 s, the first check after t=20 s
                        // clears the buffer and writes CANCEL.
                        if (inEndpoint != null) {
                            try {
                                Thread.sleep(1000);
                            } catch (final Exception e) {
                                // ignored
                            }
                            if (lastActivity + 20000L < System.currentTimeMillis()) {
                                clearBuffer();
                                try {
                                    // A failed write is ignored, and lastActivity is reset
                                    // regardless, so the next keep-alive attempt comes another 20
                                    // s later.
                                    write(buffer);
                                } catch (final Exception ignored) {
                                }
                                lastActivity = System.currentTimeMillis();
                                endTransaction();
                            }
                            // Skipping the reset at the end of the loop lets idle time keep
                            // accumulating while connected; only writeBulk and the keep-alive send
                            // move lastActivity forward.
                            continue;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (final Exception e) {
                                // ignored
                            }
                        }
                    }
                    // Reached only while the state is 0 or there is no IN endpoint, so time spent
                    // before connecting never counts toward the 20 s.
                    lastActivity = System.currentTimeMillis();
                }
            }
        });
        keepAliveThread.start();
    }

    /**
     * commandLock serializes bulk request/response exchanges, and interfaceLock serializes
     * control-transfer queries; both are string literals, which Java interns, so any other code
     * locking an equal literal shares the same monitor.
     */
    public String commandLock = "lock";
    public String interfaceLock = "lockI0";

    /**
     * Called when the model code is 255 and reads a two-byte ID, high byte first: 0x01,0x02 gives
     * 258. It uses ID_REQUEST_FIRMWARE over control transfers, or GET_PRINTER_ID_ALL over bulk; a
     * reply of any other length gives -1, while no control reply or a bulk exception throws
     * ERR_PRINTERCOMMUNICATIONERROR.
     */
    private int readPrinterIdFF() throws CustomException {
        int idx = -1;
        final byte[] buffer = new byte[1024];
        if (connection != null) {
            if (interfaceSupported) {
                synchronized (interfaceLock) {
                    final byte[] temp = readControl(PrinterCommands.ID_REQUEST_FIRMWARE);
                    if ((temp == null) || (temp.length <= 0)) {
                        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                    } else {
                        if (temp.length == 2) {
                            idx = 0;
                            buffer[idx++] = temp[0];
                            buffer[idx++] = temp[1];
                            idx = ByteUtil.toUnsigned(buffer[1]) | (ByteUtil.toUnsigned(buffer[0]) << 8);
                        } else {
                            idx = -1;
                        }
                    }
                }
            } else {
                checkConnection();
                synchronized (commandLock) {
                    try {
                        clearBuffer();
                        write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_ALL));
                        idx = readResponse(buffer);
                        endTransaction();
                    } catch (final Exception e) {
                        endTransaction();
                        Logger.error("getPrinterIdFF Error " + e.getMessage());
                        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                    }
                    // readResponse's return value is treated as the reply length, and only exactly
                    // two bytes are accepted.
                    if (idx == 2) {
                        return ByteUtil.toUnsigned(buffer[1]) | (ByteUtil.toUnsigned(buffer[0]) << 8);
                    } else {
                        return -1;
                    }
                }
            }
        } else {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        return idx;
    }

    @Override
    @SuppressLint("MissingPermission")
    public int connect(final int usbInterfaceId, final UsbDevice usbDevice, final Context context) throws CustomException {
        int connectionError = 0;
        restartThreads();
        if (usbDevice != null) {
            if (usbDevice.getVendorId() == CUSTOM_VENDOR_ID) {
                try {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    int i;
                    for (i = 0; i < usbDevice.getInterfaceCount(); i++) {
                        usbInterface = usbDevice.getInterface(i);
                        if (usbInterface.getInterfaceClass() == usbInterfaceId) {
                            outEndpoint = usbInterface.getEndpoint(0);
                            if (outEndpoint.getDirection() == 0) {
                                inEndpoint = usbInterface.getEndpoint(1);
                            } else {
                                inEndpoint = outEndpoint;
                                outEndpoint = usbInterface.getEndpoint(1);
                            }
                            // requestPermission only shows the prompt and returns at once; the
                            // code opens the device without waiting for the user's answer.
                            if (!usbManager.hasPermission(usbDevice)) {
                                final PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                                usbManager.requestPermission(usbDevice, usbPermissionIntent);
                            }
                            connection = usbManager.openDevice(usbDevice);
                            connection.close();
                            connection = usbManager.openDevice(usbDevice);
                            break;
                        }
                    }
                    // i reaches the interface count only when the loop ends without break, meaning
                    // no interface of the requested class exists; the handler below closes and
                    // rethrows as ERR_PRINTERNOTCONNECTED.
                    if (i >= usbDevice.getInterfaceCount()) {
                        Logger.info("Interface " + usbInterfaceId + " Not found");
                        throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
                    }
                } catch (Exception e) {
                    Logger.error("USBConnect Error " + e.getMessage());
                    close();
                    throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
                }
                try {
                    // A failed claim is ignored; with forceClaim true, Android detaches any kernel
                    // driver holding the interface.
                    connection.claimInterface(usbInterface, forceClaim);
                } catch (Exception ignored) {
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Standard USB CLEAR_FEATURE(ENDPOINT_HALT) requests to the OUT and IN
                        // endpoints, clearing any stall left from an earlier session.
                        connection.controlTransfer(0x2, 1, 0, outEndpoint.getAddress(), null, 0, 0);
                        connection.controlTransfer(0x2, 1, 0, inEndpoint.getAddress(), null, 0, 0);
                    }
                    connected = true;
                    Logger.info("Usb device SN:" + connection.getSerial());
                    Logger.info("Usb device TX Packet Size:" + outEndpoint.getMaxPacketSize());
                    Logger.info("Usb device RX Packet Size:" + inEndpoint.getMaxPacketSize());
                    deviceInfo = "VID:" + ByteUtil.toHexString(usbDevice.getVendorId()) + " PID:" + ByteUtil.toHexString(usbDevice.getProductId()) + " SN:" + connection.getSerial();
                    checkConnection();
                    // Only from here do the reader and keep-alive threads start using the
                    // endpoints.
                    state = 1;
                    int waitAfterOpen = variables.sleepMsAfterOpenPort;
                    if (waitAfterOpen > 0) {
                        Thread.sleep(waitAfterOpen);
                    }
                    // With the static flag off, the control-transfer path is never tried and every
                    // ID query goes over bulk commands.
                    if (PrinterConfig.DoCheck2ndIinterfaceAvailable) {
                        interfaceSupported = checkInterfaceSupported();
                    } else {
                        Logger.info("USB Interface 0 Forced UnSupported");
                        interfaceSupported = Boolean.FALSE;
                    }
                    return readPrinterId(true);
                } catch (Exception e) {
                    Logger.error("USBConnect Error " + e.getMessage());
                    close();
                    throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
                }
            } else {
                connectionError = CustomException.ERR_DEVICENOTRECOGNIZED;
            }
        } else {
            connectionError = CustomException.ERR_DEVICENOTSUPPORTED;
        }
        if (connectionError != 0) {
            throw new CustomException(connectionError);
        }
        return 0;
    }

    @Override
    public void close() throws CustomException {
        // State 2 ends both thread loops, and nulling the thread fields also breaks their identity
        // checks. Each step has its own try, so a failure such as a null connection in
        // releaseInterface does not stop the rest.
        state = 2;
        connected = false;

        try {
            connection.releaseInterface(usbInterface);
        } catch (Exception e) {
            // ignored
        }
        try {
            readThread.interrupt();
            readThread = null;
            keepAliveThread.interrupt();
            keepAliveThread = null;
        } catch (Exception e) {
            // ignored
        }
        connected = false;
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            Logger.info("Connection closed");
        } catch (Exception e) {
            Logger.info("Connection closed ERROR");
        }
    }

    @Override
    public int getConnectionType() {
        return 2;
    }

    /**
     * All three vendor queries must give exact lengths and values: a 4-byte type reply equal to
     * 0x43,0x2E,0x45,0x2E, a 1-byte model code and a 6-byte feature reply starting 16,15. The
     * first mismatch returns FALSE, which makes later ID reads use bulk commands.
     */
    public Boolean checkInterfaceSupported() throws CustomException {
        if (connection != null) {
            synchronized (interfaceLock) {
                byte[] temp = readControl(PrinterCommands.ID_REQUEST_PRINTER_TYPE);
                if ((temp == null) || (temp.length != 4)) {
                    Logger.error("USB Interface 0 Check 1a Fails");
                    return Boolean.FALSE;
                }
                if ((temp[0] != 0x43) || (temp[1] != 0x2E) || (temp[2] != 0x45) || (temp[3] != 0x2E)) {
                    Logger.error("USB Interface 0 Check 1b Fails");
                    return Boolean.FALSE;
                }
                temp = readControl(PrinterCommands.ID_REQUEST_MODEL_CODE);
                if ((temp == null) || (temp.length != 1)) {
                    Logger.error("USB Interface 0 Check 2 Fails");
                    return Boolean.FALSE;
                }
                temp = readControl(PrinterCommands.ID_REQUEST_FEATURES);
                if ((temp == null) || (temp.length != 6)) {
                    Logger.error("USB Interface 0 Check 3a Fails");
                    return Boolean.FALSE;
                }
                if ((temp[0] != 16) || (temp[1] != 15)) {
                    Logger.error("USB Interface 0 Check 3b Fails");
                    return Boolean.FALSE;
                } else {
                    Logger.info("USB Interface 0 Supported");
                    return Boolean.TRUE;
                }
            }
        } else {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
    }

    /**
     * On the control path, a one-byte model code is returned directly, 255 switches to
     * readPrinterIdFF, other lengths give -1 and no reply throws. On the bulk path, errors are
     * only logged; a zero result with retryWithCancel sends CANCEL first and tries once more.
     */
    public int readPrinterId(final Boolean retryWithCancel) throws CustomException {
        int temp = 0;
        final byte[] buffer = new byte[1024];
        if (connection != null) {
            if (interfaceSupported) {
                synchronized (interfaceLock) {
                    final byte[] temp2 = readControl(PrinterCommands.ID_REQUEST_MODEL_CODE);
                    if ((temp2 == null) || (temp2.length <= 0)) {
                        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                    } else {
                        if (temp2.length == 1) {
                            temp = ByteUtil.toUnsigned(temp2[0]);
                            if (temp == 255) {
                                return readPrinterIdFF();
                            } else {
                                return temp;
                            }
                        } else {
                            return -1;
                        }
                    }
                }
            } else {
                synchronized (commandLock) {
                    try {
                        clearBuffer();
                        write(ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID));
                        write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_MODEL));
                        temp = readResponse(buffer);
                        endTransaction();
                    } catch (final Exception e) {
                        endTransaction();
                        Logger.error("getPrinterId Error " + e.getMessage());
                    }
                    if ((temp == 0) && (retryWithCancel)) {
                        try {
                            clearBuffer();
                            write(ByteUtil.toBytes(PrinterCommands.CANCEL));
                            write(ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID));
                            write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_MODEL));
                            temp = readResponse(buffer);
                            endTransaction();
                        } catch (final Exception e) {
                            endTransaction();
                            Logger.error("getPrinterId Error " + e.getMessage());
                        }
                    }
                    // Only a one-byte reply is accepted: 0x5A gives 90, 0xFF defers to
                    // readPrinterIdFF, and any other count, including a failed retry, gives -1.
                    if (temp == 1) {
                        temp = ByteUtil.toUnsigned(buffer[0]);
                        if (temp == 255) {
                            temp = readPrinterIdFF();
                        }
                    } else {
                        temp = -1;
                    }
                }
            }
        } else {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        return temp;
    }

    @Override
    public int getPrinterIdExtended() throws CustomException {
        int temp = 0, temp2 = 0;
        final byte[] buffer = new byte[1024];

        if (connection != null) {
            synchronized (commandLock) {
                try {
                    clearBuffer();
                    write(ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID));
                    write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_VERSION));
                    temp2 = readResponse(buffer);
                    endTransaction();
                } catch (final Exception e) {
                    endTransaction();
                    Logger.error("getPrinterId Error " + e.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

                if (temp2 == 1) {
                    temp = ByteUtil.toUnsigned(buffer[0]);
                } else {
                    if (temp2 == 2) {
                        temp = ByteUtil.toUnsigned(buffer[1]) | (ByteUtil.toUnsigned(buffer[0]) << 8);
                    } else {
                        temp = -1;
                    }
                }
            }
        } else {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
        return temp;
    }

    /**
     * cmd supplies the request, value and index. It returns null for a negative count, an empty
     * array for a zero-length reply, or exactly the bytes received; being synchronized on this
     * object, it also excludes concurrent write calls.
     */
    public synchronized byte[] readControl(int[] cmd) {
        byte[] retVal = null;
        byte[] buffer = new byte[1024];
        // 193 = device-to-host, vendor request, interface recipient
        int tmp = connection.controlTransfer(193, cmd[0], cmd[1], cmd[2], buffer, buffer.length, readTimeout);
        if (tmp >= 0) {
            if (tmp == 0) {
                retVal = new byte[0];
            } else {
                retVal = Arrays.copyOf(buffer, tmp);
            }
        }
        return retVal;
    }

    @Override
    public synchronized void write(final byte[] cmd) throws CustomException {
        writeBulk(cmd, cmd.length);
    }

    /**
     * In transaction mode, only the first nToWrite bytes are buffered. Otherwise it sends chunks
     * of the OUT endpoint's packet size: 150 bytes at 64 go as 64, 64 and 22. A short transfer
     * advances nSent by the bytes actually sent, and the retry throw inside the try is rethrown
     * with the same error code.
     */
    public synchronized void writeBulk(byte[] cmd, int nToWrite) throws CustomException {
        int j, nAttempts, nWrite;
        int nSent = 0;
        if (transactionMode) {
            Logger.info(cmd.length + " Bytes will be add to TransactionPrint Buffer");
            addToBuffer(Arrays.copyOfRange(cmd, 0, nToWrite));
        } else {
            int packetSize = outEndpoint.getMaxPacketSize();
            byte[] writeBuffer = new byte[packetSize];

            nAttempts = 0;
            do {
                try {
                    // Refreshed before every chunk, so a long print holds off the keep-alive
                    // CANCEL.
                    lastActivity = System.currentTimeMillis();
                    nWrite = ((nSent + packetSize) > nToWrite) ? (nToWrite - nSent) : packetSize;
                    for (j = 0; j < nWrite; j++) {
                        writeBuffer[j] = cmd[nSent + j];
                    }
                    final int totalBytesWrite = connection.bulkTransfer(outEndpoint, writeBuffer, nWrite, writeTimeout);
                    if ((totalBytesWrite == -1) || (totalBytesWrite == 0)) {
                        if (++nAttempts < maxRetries) {
                            continue;
                        }
                        throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                    }
                    nSent += totalBytesWrite;
                } catch (Exception e) {
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }
                nAttempts = 0;
            } while (nSent < nToWrite);
        }
    }

    @Override
    public byte[] writeAndRead(final byte[] command, final int readSize) throws CustomException {
        if (readSize >= 1 && readSize <= 1024) {
            byte[] buffer = new byte[readSize];
            checkConnection();
            clearBuffer();
            try {
                write(command);
                endTransaction();
            } catch (Exception e) {
                endTransaction();
                throw e;
            }
            byte[] bufRead = readFromBuffer(readSize);
            final int nBytesRead = (bufRead != null) ? bufRead.length : 0;
            if (nBytesRead != 0) {
                byte[] tempReadBuffer = new byte[nBytesRead];
                for (int i = 0; i < nBytesRead; i++) tempReadBuffer[i] = bufRead[i];
                return tempReadBuffer;
            }
            return null;
        } else throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
    }

    public String androidRelease = Build.VERSION.RELEASE;
    /**
     * connect assigns these, and close nulls only connection; the background threads check
     * inEndpoint for null before touching the endpoints.
     */
    public UsbManager usbManager = null;
    public UsbInterface usbInterface = null;
    public UsbEndpoint outEndpoint = null;
    public UsbEndpoint inEndpoint = null;
    public UsbDeviceConnection connection = null;
    public boolean forceClaim = true;

    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public void checkConnection() throws CustomException {
        super.checkConnection();
    }
}
