/*
 * Adapts PrinterBase to a 384-dot, 204-dpi model that uses SINGLE_LINE compression and answers
 * status queries with a single byte. getPrinterFullStatusBuffer sends a real-time status request,
 * reads one byte and expands it through decodeStatus into the four-byte form, logging it in hex.
 * getPrinterId reads a one-byte identifier the same way, and cut sends a fixed array for mode 0
 * only.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import logging.Logger;
import util.ByteUtil;

public class SPrintPrinter extends PrinterBase
{
    /**
     * Six identifiers map to this class.
     */
    public static final int[] modelIds = { 80, 84, 96, 97, 83, 85 };
    public static final int[] cutFeedCommand = { 10, 10 };

    public SPrintPrinter(final int id, final PrinterConfig config)
    {
        super(id, config);
        this.modelName = "Custom S'Print";
        this.paperWidth = 384;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.SINGLE_LINE;
        this.initialize();
    }

    // maps the single status byte onto the four-byte full status layout
    public final byte[] decodeStatus(final byte b)
    {
        // Starts as four zero bytes; only bytes 0 and 2 can ever be set, so bytes 1 and 3 stay
        // zero.
        final byte[] array = new byte[4];
        // Byte 0 bit 0 is set only when bits 0 and 1 of b are both clear and bit 2 or bit 3 is
        // set: 0x04 gives 0x01, but 0x05 gives nothing.
        if ((b & 0x3) == 0x0 && (b & 0xC) != 0x0)
        {
            array[0] |= 0x1;
        }
        // Bit 5 of b maps to bit 0 of byte 2 and bit 6 to bit 3 of byte 2, so 0x60 yields byte 2 =
        // 0x09; bits 4 and 7 of b are ignored.
        if ((b & 0x20) != 0x0)
        {
            array[2] |= 0x1;
        }
        if ((b & 0x40) != 0x0)
        {
            array[2] |= 0x8;
        }
        return array;
    }

    /**
     * Mode 0 writes cutFeedCommand alone, without the three PrinterCommands sequences that other
     * cut overrides in this package send first.
     */
    @Override
    public void cut(final int n) throws CustomException
    {
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(SPrintPrinter.cutFeedCommand));
            return;
        }
        if (n == 1)
        {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * The read buffer is cleared before the request so the single byte read back comes from this
     * exchange; toUnsigned turns it into 0..255.
     */
    @Override
    public int getPrinterId() throws CustomException
    {
        this.clearReadBuffer();
        return ByteUtil.toUnsigned(this.exchange(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_MODEL), 1)[0]);
    }

    /**
     * Clears the buffer, exchanges the status request for one byte, and clears again so nothing
     * left over reaches the next read; the byte is then decoded, logged as four hex values and
     * returned.
     */
    @Override
    public byte[] getPrinterFullStatusBuffer() throws CustomException
    {
        this.clearReadBuffer();
        final byte[] exchange = this.exchange(ByteUtil.toBytes(PrinterCommands.REAL_TIME_STATUS_REQUEST), 1);
        this.clearReadBuffer();
        final byte[] decodeStatus = this.decodeStatus(exchange[0]);
        String s = "";
        for (int i = 0; i < 4; ++i)
        {
            s = s + " " + ByteUtil.toHex(decodeStatus[i]);
        }
        Logger.log("Status :" + s);
        return decodeStatus;
    }
}
