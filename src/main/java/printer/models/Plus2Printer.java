/*
 * Adapts PrinterBase to a 384-dot, 204-dpi model with left or right alignment and a single cut
 * mode. Each override either writes fixed byte arrays to the inherited output stream or throws
 * CustomException.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;

public class Plus2Printer extends PrinterBase
{
    public static final int[] modelIds = { 159 };
    public static final int[] cutFeedCommand = { 10, 10 };
    public static final int[] alignLeftCommand = { 29, 246 };
    public static final int[] alignRightCommand = { 29, 248 };

    public Plus2Printer(int id, PrinterConfig config)
    {
        super(id, config);

        this.modelName = "Custom mPLUS2/PLUS2";
        this.paperWidth = 384;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;
        this.initialize();
    }

    /**
     * 0 selects alignLeftCommand and 1 selects alignRightCommand; other values throw with nothing
     * written.
     */
    @Override
    public void align(int alignment) throws CustomException
    {
        if (alignment == 0)
        {
            output.write(ByteUtil.toBytes(alignLeftCommand));
        }
        else if (alignment == 1)
        {
            output.write(ByteUtil.toBytes(alignRightCommand));
        }
        else
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    /**
     * Mode 0 writes the three reset sequences and then cutFeedCommand; mode 1 is refused as
     * unsupported.
     */
    @Override
    public void cut(int mode) throws CustomException
    {
        if (mode == 0)
        {
            output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            output.write(ByteUtil.toBytes(cutFeedCommand));
        }
        else if (mode == 1)
        {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
        }
        else
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}
