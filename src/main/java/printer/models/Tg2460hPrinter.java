/*
 * Adapts PrinterBase to a 448-dot, 204-dpi model with left or right alignment and one cut mode.
 * Each override writes fixed byte arrays to the inherited output stream or throws CustomException,
 * and cut writes the three PrinterCommands sequences before its own bytes.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;

public class Tg2460hPrinter extends PrinterBase
{
    /**
     * Two identifiers map to this class.
     */
    public static final int[] modelIds = { 167, 581 };
    public static final int[] cutFeedCommand = { 28, 192, 52 };
    public static final int[] alignLeftCommand = { 29, 246 };
    public static final int[] alignRightCommand = { 29, 248 };

    public Tg2460hPrinter(final int id, final PrinterConfig config)
    {
        super(id, config);
        this.modelName = "Custom TG2460H";
        this.paperWidth = 448;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;
        this.initialize();
    }

    /**
     * 0 writes alignLeftCommand and 1 writes alignRightCommand; any other value throws without
     * writing.
     */
    @Override
    public void align(final int n) throws CustomException
    {
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(Tg2460hPrinter.alignLeftCommand));
            return;
        }
        if (n == 1)
        {
            this.output.write(ByteUtil.toBytes(Tg2460hPrinter.alignRightCommand));
            return;
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * Mode 0 writes the three reset sequences and then cutFeedCommand; mode 1 is refused as
     * unsupported and other values as wrong.
     */
    @Override
    public void cut(final int n) throws CustomException
    {
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            this.output.write(ByteUtil.toBytes(Tg2460hPrinter.cutFeedCommand));
            return;
        }
        if (n == 1)
        {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }
}
