/*
 * Adapts PrinterBase to a 576-dot, 204-dpi model that supports only left alignment and one cut
 * mode. Both overrides write fixed byte arrays to the inherited output stream or throw
 * CustomException.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;

public class My3Printer extends PrinterBase
{
    /**
     * Two identifiers map to this class.
     */
    public static final int[] modelIds = { 161, 523 };
    public static final int[] cutFeedCommand = { 10, 10, 10 };
    public static final int[] alignLeftCommand = { 29, 246 };

    public My3Printer(int id, PrinterConfig config)
    {
        super(id, config);
        this.modelName = "Custom MY3";
        this.paperWidth = 576;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;

        this.initialize();
    }

    /**
     * Only 0 is accepted; every other value, including 1, throws ERR_WRONGPARAMETERVALUE rather
     * than an unsupported-function error.
     */
    @Override
    public void align(int alignment) throws CustomException
    {
        if (alignment == 0)
        {
            output.write(ByteUtil.toBytes(alignLeftCommand));
        }
        else
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    /**
     * Mode 0 writes the three reset sequences and then cutFeedCommand; mode 1 is refused as
     * unsupported, and anything else is a bad value.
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
