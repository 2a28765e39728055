/*
 * Connects to a Bluetooth LE printer and carries its bytes over two GATT characteristics: data
 * goes out as writes to the TX characteristic, and replies come back as notifications on the RX
 * characteristic, which fill the inherited receiveBuffer. The static scanDevices runs an LE scan
 * for a fixed time and returns the distinct devices it saw. connect then sets up the link in
 * order. For the connection, service discovery, MTU and notification steps, it blocks on a lock
 * object until the matching handler in gattCallback calls notifyAll on it. write splits data into
 * chunkLimit-sized pieces and waits for each write confirmation the same way, and the printer id
 * queries pair write with readResponse under printLock. connect must succeed first, since write
 * and the queries use gatt and txCharacteristic and the queries check connected.
 */
package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.SparseArray;

import it.custom.printer.api.android.CustomException;
import logging.Logger;
import util.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleConnection extends PrinterConfig {
    public static final int maxChunkSize = 240;
    /**
     * Default value of chunkLimit, the largest byte count write sends in one characteristic write;
     * connect replaces it with its bufferSize argument.
     */
    public static final int defaultBufferSize = 512;

    /**
     * Kept in upper case, the form connect compares against, though connect matches the service
     * UUID string it is passed, which shadows this constant inside that method.
     */
    public static final String serviceUuid = "43555354-5352-5643-3031-435553544F4D";
    public static final String txCharacteristicUuid = "43555354-4348-4152-3131-435553544F4D";
    public static final String rxCharacteristicUuid = "43555354-4348-4152-3132-435553544F4D";
    /**
     * Shared by all instances: onScanResult records a result only while this is true, and
     * scanDevices holds it true for the length of the scan.
     */
    public static boolean scanning = false;
    /**
     * Replaced with a fresh list at the start of every scanDevices call; it holds each raw result,
     * duplicates included, until filtering.
     */
    public static ArrayList<ScanResult> scanResults = new ArrayList<>();
    /**
     * Created by the first scanDevices call and reused by later scans, so startScan, stopScan and
     * flushPendingScanResults all receive the same callback instance.
     */
    public static ScanCallback scanCallback = null;
    /**
     * Set by the connection and discovery handlers in gattCallback; null until a connect and again
     * after close.
     */
    public BluetoothGatt gatt = null;
    /**
     * Both characteristics are set by connect when found in the requested service; write sends
     * every chunk through txCharacteristic.
     */
    public BluetoothGattCharacteristic txCharacteristic = null;
    public BluetoothGattCharacteristic rxCharacteristic = null;
    public BluetoothGattDescriptor notifyDescriptor = null;
    /**
     * Each of these lock fields is replaced by a new Object just before the request it guards, and
     * the matching callback calls notifyAll on it to wake the waiting thread.
     */
    public Object connectLock = null;
    public Object discoverLock = null;
    public Object initLock = null;
    public Object writeLock = null;
    public Object mtuLock = null;
    /**
     * Payload limit per characteristic write: data shorter than this goes in one write, and longer
     * data is split into pieces of this size.
     */
    public int chunkLimit = defaultBufferSize;
    /**
     * Monitor held for the whole exchange of each printer id query, so two queries cannot
     * interleave their commands and replies on receiveBuffer.
     */
    public String printLock = "lock";
    /**
     * Updated after each completed call to write, on both the single-write and the chunked path.
     */
    public long lastActivityTime = System.currentTimeMillis();

    @Override
    public int getConnectionType() {
        return 4;
    }

    @SuppressLint("MissingPermission")
    public final void releaseGatt() {

        if (notifyDescriptor != null) {
            notifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            notifyDescriptor = null;
        }

        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception e2) {

            }
            gatt = null;
        }
    }

    @Override
    public void checkConnection() throws CustomException {
        super.checkConnection();
    }


    /**
     * Handlers that matter here wake the thread blocked in connect or write by notifying the
     * matching lock; the rest only log.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
            Logger.info("onServiceChanged");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Logger.info("onCharacteristicChanged");
            // This callback only fills receiveBuffer, locked on that buffer, and is the source of
            // the bytes later read by readResponse and readFromBuffer. An empty value adds nothing.
            if (characteristic.getValue().length > 0) {
                synchronized (receiveBuffer) {
                    for (int i = 0; i < characteristic.getValue().length; i++) {
                        receiveBuffer.add(characteristic.getValue()[i]);

                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Logger.info("onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Logger.info("onCharacteristicWrite");
            // Only a successful write wakes write(); a failed status leaves it waiting until
            // writeTimeout runs out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (writeLock) {
                    writeLock.notifyAll();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.info("onConnectionStateChange");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.info("BluetoothProfile.STATE_CONNECTED");
                // The gatt stored here is what connect compares with its own client to decide that
                // the connection succeeded.
                BleConnection.this.gatt = gatt;
                synchronized (connectLock) {
                    connectLock.notifyAll();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.info("BluetoothProfile.STATE_DISCONNECTED");
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.info("onServicesDiscovered");
            // On failure nothing is notified, so connect's discovery wait runs its full 2 s.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info("BluetoothGatt.GATT_SUCCESS");
                BleConnection.this.gatt = gatt;
                synchronized (discoverLock) {
                    discoverLock.notifyAll();
                }

            } else {
                Logger.error("onServicesDiscovered received: " + status);
            }

        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Logger.info("onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.info("onDescriptorWrite");
            // Notifies whatever the status is, so connect treats any descriptor write reply as the
            // end of notification setup.
            synchronized (initLock) {
                initLock.notifyAll();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // The negotiated mtu is only logged; chunkLimit keeps the bufferSize value given to
            // connect.
            Logger.info("onMtuChanged : mtu=" + mtu + " status=" + status);
            synchronized (mtuLock) {
                mtuLock.notifyAll();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Logger.info("onReadRemoteRssi");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Logger.info("onReliableWriteCompleted");
        }
    };

    /**
     * Results are stored only while scanning is true; batch results are counted in the log but not
     * stored.
     */
    public static ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (!scanning) return;
                Logger.info(result.toString());
                scanResults.add(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                Logger.info("onBatchScanResults " + String.valueOf(results.size()));
            }

            @Override
            public void onScanFailed(int errorCode) {

            }
        };
    }


    /**
     * Requires an adapter that exists and is enabled, otherwise throws ERR_INITCOMMUNICATIONERROR.
     * Scans for timeout milliseconds, with a service UUID filter when uuid is given, then returns
     * each device at most once. It returns null when the scan saw nothing, and an empty array when
     * results existed but none passed the filter.
     */
    @SuppressLint("MissingPermission")
    public static BluetoothDevice[] scanDevices(int timeout, String uuid) throws CustomException {

        BluetoothLeScanner leScanner;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            Logger.info("Bluetooth Not Supported");
            throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Supported");
        }
        Logger.info("Bluetooth Supported");
        if (!bluetoothAdapter.isEnabled()) {
            throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR, "Bluetooth Not Enabled. Turn on bluetooth");
        }
        Logger.info("Bluetooth Enabled");


        // Reset before scanning so results from an earlier call are not returned again.
        scanResults = new ArrayList();

        if (scanCallback == null) {
            scanCallback = createScanCallback();
        }
        // Set before startScan so that the first results are not dropped by onScanResult.
        scanning = true;
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (uuid == null) {
            leScanner.startScan(scanCallback);
        } else {

            // uuid must be a valid UUID string, or UUID.fromString throws IllegalArgumentException
            // before any scan starts.
            ParcelUuid pUuid = new ParcelUuid(UUID.fromString(uuid));
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(pUuid).build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            leScanner.startScan(filters, settings, scanCallback);
        }


        Logger.info("Start search from Bluetooth LE ...");
        // Nothing notifies this local object, so the loop is a timed sleep in 100 ms steps until
        // timeout has passed. With a timeout of 3000 that is about 30 waits, and a timeout of 0 or
        // less still waits one 100 ms step.
        Object notifier = new Object();
        synchronized (notifier) {
            long start = System.currentTimeMillis();
            do {
                try {
                    notifier.wait(100);
                } catch (InterruptedException e) {

                } catch (Exception e) {

                }
                if (System.currentTimeMillis() - start >= timeout) {
                    break;
                }
            } while (true);
        }


        Logger.info("End search from Bluetooth LE ...");


        leScanner.stopScan(scanCallback);


        Logger.info("End search from Bluetooth LE ...");

        leScanner.flushPendingScanResults(scanCallback);


        // Cleared only after stopping and flushing, so results delivered up to this point can
        // still be stored by onScanResult.
        scanning = false;

        if (scanResults.size() == 0) {
            Logger.error("No devices Bluetooth LE found!");
            return null;

        } else {

            Logger.info("Start filter " + String.valueOf(scanResults.size()) + " devices  ...");
            ArrayList<BluetoothDevice> _devList = new ArrayList<>();

            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                BluetoothDevice dev = result.getDevice();


                // Without a service filter, keep only named devices whose first manufacturer id is 0x0DD4
                if (uuid == null) {
                    ScanRecord scanRecord = result.getScanRecord();


                    if (dev.getName() != null && dev.getName().length() > 0) {

                        SparseArray<byte[]> _res = scanRecord.getManufacturerSpecificData();
                        if (_res.size() >= 1) {

                            int manufacturerId = 0;
                            // The key of the first manufacturer entry is masked to 16 bits; only a
                            // value of 0x0DD4 lets the device through, and any other skips it.
                            int key = _res.keyAt(0);
                            manufacturerId = (key) & 0xFFFF;

                            if (manufacturerId != 0x0DD4) {
                                continue;
                            }
                            Logger.info("manufacturerId Found = 0x0DD4");

                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                // Repeated advertisements of one device are merged by comparing addresses, keeping
                // the first result; each result costs a linear search over the devices kept so
                // far.
                boolean find = false;
                for (int ii = 0; ii < _devList.size(); ii++) {

                    if (_devList.get(ii).getAddress().compareTo(dev.getAddress()) == 0) {
                        find = true;
                        break;
                    }
                }

                if (!find) {
                    _devList.add(dev);
                }

            }
            // toArray given a presized array fills and returns that same array.
            BluetoothDevice ra[] = new BluetoothDevice[_devList.size()];
            ra = _devList.toArray(ra);
            return ra;
        }
    }


    public BleConnection() {
    }

    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public void close() throws CustomException {
        try {
            if (gatt != null) {
                releaseGatt();
            }
            Logger.info("Connection closed");
        } catch (Exception e) {
            Logger.info("Connection closed ERROR");
        } finally {
            gatt = null;
            connected = false;
        }

    }

    /**
     * Opens a GATT connection to device and sets it up in order: connect, discover services, raise
     * the connection priority, optionally request mtuSize, find tx and rx in service serviceUuid,
     * and enable notifications on rx. The three UUID strings are compared with upper-cased UUIDs,
     * so they must be given in upper case. A failed step closes the client and throws
     * ERR_PRINTERNOTCONNECTED; on success connected becomes true and the printer id is returned.
     */
    @Override
    @SuppressLint("MissingPermission")
    public int connect(BluetoothDevice device, Context context,
                       int mtuSize, int bufferSize, String serviceUuid,
                       String tx, String rx) throws CustomException {
        // Set first so that the id query at the end already writes in bufferSize pieces.
        this.chunkLimit = bufferSize;

        Logger.info("Start connection ...");
        // Created before connectGatt so the connected callback always finds this lock to notify.
        this.connectLock = new Object();
        // The callback stores the BluetoothGatt it receives into this.gatt before notifying, and
        // the steps below use this.gatt. The client returned here tells a connect from a timeout.
        BluetoothGatt client = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        Logger.info("Start waiting connection ...");
        boolean timeout = false;
        synchronized (connectLock) {
            try {
                connectLock.wait(5000);
            } catch (InterruptedException e) {
                Logger.error("TO waiting connection ...");
                timeout = true;
            }
        }
        // wait() also returns once its 5 s pass, so only the connected callback, which hands
        // this client to gatt, counts as a connect.
        if (client == null || gatt != client) timeout = true;
        if (!timeout) {
            Logger.info("Connected!");
            Logger.info("Start discoverServices ...");
            // In place before discoverServices is called, so the discovery handler can notify it.
            discoverLock = new Object();
            gatt.discoverServices();
            Logger.info("Start waiting discoverServices ...");
            boolean discoverTo = false;
            synchronized (discoverLock) {
                try {
                    // Waits at most 2 s; only an interrupt sets discoverTo, and a wait that simply
                    // runs out goes on to the next steps.
                    discoverLock.wait(2000);
                } catch (InterruptedException e) {
                    Logger.error("TO waiting discoverServices ...");
                    discoverTo = true;
                }
            }
            if (!discoverTo) {
                Logger.info("discoverServices Finished!");
                // A refused priority request is only logged and does not stop the setup.
                if (gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                    Logger.info("requestConnectionPriority OK!");
                } else {
                    Logger.error("requestConnectionPriority faled");
                }



                // An mtuSize of 0 or less skips the MTU request entirely.
                if (mtuSize > 0) {

                    Logger.info("Start set Mtu " + mtuSize + " ...");
                    mtuLock = new Object();
                    gatt.requestMtu(mtuSize);
                    Logger.info("Start set Mtu ...");
                    boolean mtuTo = false;
                    synchronized (mtuLock) {
                        try {
                            mtuLock.wait(4000);
                        } catch (InterruptedException e) {
                            Logger.error("TO waiting set Mtu ...");
                            mtuTo = true;
                        }
                    }
                    if (!mtuTo) {
                        Logger.info("set Mtu Finished!");
                    } else {
                        gatt.close();
                        Logger.error("set Mtu timeout");
                        throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
                    }
                }

                Logger.info("Start Init TXRX ...");
                Logger.info("GATT Service UUID           :" + serviceUuid);
                Logger.info("GATT Characteristic Tx UUID :" + tx);
                Logger.info("GATT Characteristic Rx UUID :" + rx);


                boolean found = false;
                txCharacteristic = null;
                rxCharacteristic = null;
                // tx and rx must both be found in the same matching service; the inner loop stops
                // as soon as the second of the pair is seen, e.g. if rx comes first, the later tx
                // match sets found.
                for (int i = 0; i < gatt.getServices().size(); i++) {
                    BluetoothGattService _bgs = gatt.getServices().get(i);
                    if (_bgs.getUuid().toString().toUpperCase().compareTo(serviceUuid) == 0) {
                        for (int ii = 0; ii < _bgs.getCharacteristics().size(); ii++) {
                            BluetoothGattCharacteristic _c = gatt.getServices().get(i).getCharacteristics().get(ii);

                            if (_c.getUuid().toString().toUpperCase().compareTo(tx) == 0) {
                                txCharacteristic = _c;
                                Logger.info("blecTX UUID:" + txCharacteristic.getUuid());
                                if (rxCharacteristic != null) {
                                    found = true;
                                    Logger.info("Found blecTX and blecRX");
                                    break;
                                }
                            } else if (_c.getUuid().toString().toUpperCase().compareTo(rx) == 0) {
                                rxCharacteristic = _c;
                                Logger.info("blecRX UUID:" + rxCharacteristic.getUuid());
                                if (txCharacteristic != null) {
                                    found = true;
                                    Logger.info("Found blecTX and blecRX");
                                    break;
                                }
                            }
                        }
                    }
                }

                if (found) {

                    initLock = new Object();
                    Logger.info("blecTX write type:" + String.valueOf(txCharacteristic.getWriteType()));
                    // setCharacteristicNotification only enables delivery on this side. Writing
                    // ENABLE_NOTIFICATION_VALUE to the standard Client Characteristic
                    // Configuration descriptor 0x2902 asks the device to send notifications, and
                    // its onDescriptorWrite reply ends the wait below.
                    gatt.setCharacteristicNotification(rxCharacteristic, true);
                    UUID uuid2 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(uuid2);
                    // Without that descriptor no write is made, so no onDescriptorWrite arrives
                    // and the wait below runs its full 2 s.
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }

                    Logger.info("Start waiting Init TXRX ...");
                    boolean initTo = false;
                    synchronized (initLock) {
                        try {
                            initLock.wait(2000);
                        } catch (InterruptedException e) {
                            Logger.error("TO waiting Init TXRX ...");
                            initTo = true;
                        }
                    }
                    if (!initTo) {
                        Logger.info("Init TXRX Finished!");
                        // Must be true before getPrinterId runs, since that method throws
                        // ERR_PRINTERNOTCONNECTED otherwise.
                        connected = true;
                        return getPrinterId();
                    } else {
                        gatt.close();
                        Logger.error("Init TXRX timeout");
                        throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
                    }

                } else {
                    gatt.close();
                    Logger.error("Impossibile to find the correct Characteristics!");
                    throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
                }

            } else {
                gatt.close();
                Logger.error("discover Services timeout");
                throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
            }
        } else {
            // connectGatt can return null, so the client is only closed when present.
            if (client != null) client.close();
            Logger.error("Connect timeout");
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
    }


    @Override
    public int getPrinterId() throws CustomException {
        byte[] res = new byte[1024];
        if (connected) {

            checkConnection();
            synchronized (printLock) {
                int res_len;
                try {

                    // Cleared before sending so bytes left from earlier traffic are not read as
                    // this reply.
                    clearBuffer();
                    write(ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID));
                    write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_MODEL));
                    res_len = readResponse(res);
                    endTransaction();
                } catch (Exception e) {
                    endTransaction();
                    Logger.error("getPrinterId Error " + e.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }
                if (res_len == 1) {
                    int r = ByteUtil.toUnsigned(res[0]);
                    // 0xFF: the id has to be read with the two-byte query
                    if (r == 0xFF) {
                        // Called while still holding printLock; Java monitors are reentrant, so
                        // the nested synchronized block in getPrinterIdFallback does not block.
                        return getPrinterIdFallback();
                    }
                    return r;
                } else {
                    return -1;
                }

            }
        } else {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
    }


    @Override
    public int getPrinterIdExtended() throws CustomException {
        byte[] res = new byte[1024];
        if (connected) {

            checkConnection();
            synchronized (printLock) {
                try {
                    int res_len;

                    clearBuffer();
                    write(ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID));
                    write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_VERSION));
                    res_len = readResponse(res);
                    endTransaction();
                    if (res_len == 1) {
                        return ByteUtil.toUnsigned(res[0]);
                    } else if (res_len == 2) {
                        return (ByteUtil.toUnsigned(res[0]) << 8) | ByteUtil.toUnsigned(res[1]);
                    } else {
                        return -1;
                    }
                } catch (Exception e) {
                    endTransaction();
                    Logger.error("getPrinterId5 Error " + e.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

            }
        } else {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public synchronized void write(byte[] data) throws CustomException {
        if (transactionMode) {
            Logger.info(data.length + " Bytes will be add to TransactionPrint Buffer");

            addToBuffer(data);
            return;
        }
        boolean timeout;
        // Data of exactly chunkLimit bytes takes the chunked path as a single piece; an empty
        // array takes this path and sends an empty value.
        if (data.length < chunkLimit) {

            try {
                lastActivity = System.currentTimeMillis();
                // A new lock is made before writeCharacteristic, so the callback for this write
                // notifies the object this thread waits on.
                writeLock = new Object();
                txCharacteristic.setValue(data);
                gatt.writeCharacteristic(txCharacteristic);
                timeout = false;
                synchronized (writeLock) {
                    try {
                        writeLock.wait(writeTimeout);
                    } catch (InterruptedException e) {
                        Logger.error("TO write ...");
                        timeout = true;
                    }
                }
                if (!timeout) {
                    Logger.info("bWriteFinishFinished!");
                }
                lastActivityTime = System.currentTimeMillis();
            } catch (Exception e) {
                Logger.error("writeDataToDevice Error " + e.getMessage());
                throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }


        } else {
            int offset = 0;
            int realChunk;
            do {
                // Each piece is chunkLimit bytes except the last: with 600 bytes and a limit of
                // 512 the pieces are 512 then 88, and offset ends at 600, which ends the loop.
                realChunk = chunkLimit;

                if (offset + realChunk > data.length) {
                    realChunk = data.length - offset;
                }

                try {
                    lastActivity = System.currentTimeMillis();
                    byte[] bytesToSend = new byte[realChunk];
                    System.arraycopy(data, offset, bytesToSend, 0, realChunk);
                    writeLock = new Object();


                    txCharacteristic.setValue(bytesToSend);
                    gatt.writeCharacteristic(txCharacteristic);
                    timeout = false;
                    synchronized (writeLock) {
                        try {
                            writeLock.wait(writeTimeout);
                        } catch (InterruptedException e) {
                            Logger.error("TO write ...");
                            timeout = true;
                        }
                    }
                    if (!timeout) {
                        Logger.info("bWriteFinishFinished!");
                    }
                } catch (Exception e) {
                    Logger.error("writeDataToDevice Error " + e.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }
                offset += realChunk;
            } while (offset < data.length);
            lastActivityTime = System.currentTimeMillis();
        }
    }

    @Override
    public byte[] writeAndRead(byte[] bytes, int maxLengthToRead) throws CustomException {
        byte[] resp = null;


        if (maxLengthToRead < 1 || maxLengthToRead > 1024) {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE, "Invalid readSize. It must be between 1-1024");
        }
        byte[] toRead = new byte[maxLengthToRead];

        checkConnection();
        clearBuffer();
        try {
            write(bytes);
        } catch (CustomException e) {
            throw e;
        } finally {
            // In finally, so the transaction is ended on both the success path and the failure
            // path of write.
            endTransaction();
        }

        resp = readFromBuffer(maxLengthToRead);
        int realLen = resp == null ? 0 : resp.length;

        if (realLen == 0) {

            return null;
        }
        byte[] realRetResponse = new byte[realLen];
        for (int i = 0; i < realLen; i++) {
            realRetResponse[i] = resp[i];
        }
        return realRetResponse;
    }

    /**
     * Sends GET_PRINTER_ID_ALL alone and expects a two-byte big-endian reply, e.g. 0x12, 0x34
     * gives 0x1234, which is 4660; any other length gives -1. Requires connected and holds
     * printLock for the whole exchange, like the other id queries.
     */
    public final int getPrinterIdFallback() throws CustomException {
        byte[] res = new byte[1024];
        if (connected) {

            checkConnection();
            synchronized (printLock) {
                try {
                    int res_len;

                    clearBuffer();
                    write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_ALL));
                    res_len = readResponse(res);
                    endTransaction();
                    if (res_len == 2) {
                        return (ByteUtil.toUnsigned(res[0]) << 8) | ByteUtil.toUnsigned(res[1]);
                    } else {
                        return -1;
                    }
                } catch (Exception e) {
                    endTransaction();
                    Logger.error("getPrinterIdFF Error " + e.getMessage());
                    throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                }

            }
        } else {
            throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        }
    }

}
