/*
 * Adapts PrinterBase to a 384-dot model at 203 dpi; its one override, cut, writes the three
 * PrinterCommands sequences followed by cutFeedCommand for mode 0 and throws for every other mode.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;

public class MyPrinterModel extends PrinterBase
{
    public static final int[] modelIds = {153, 561};
    public static final int[] cutFeedCommand = {10, 10};

    public MyPrinterModel(int id, PrinterConfig config)
    {
        super(id, config);

        this.modelName = "Custom MyPrinter";
        this.paperWidth = 384;
        this.dpi = 203;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;

        this.initialize();
    }

    /**
     * Mode 1 raises ERR_UNSUPPORTEDFUNCTION and any other non-zero mode raises
     * ERR_WRONGPARAMETERVALUE; neither writes anything.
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
