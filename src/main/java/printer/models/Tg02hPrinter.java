/*
 * Adapts PrinterBase to a 384-dot, 204-dpi model whose only override is cut: mode 0 writes the
 * three PrinterCommands sequences and then the five-byte cutFeedCommand, and every other mode
 * throws CustomException.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;

public class Tg02hPrinter extends PrinterBase
{
    public static final int[] modelIds = { 134, 535 };
    public static final int[] cutFeedCommand = { 27, 40, 118, 160, 0 };

    public Tg02hPrinter(int id, PrinterConfig config)
    {
        super(id, config);

        this.modelName = "Custom TG02H";
        this.paperWidth = 384;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;
        this.initialize();

    }

    /**
     * Mode 1 raises ERR_UNSUPPORTEDFUNCTION and other non-zero modes raise
     * ERR_WRONGPARAMETERVALUE, with nothing written in either case.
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
