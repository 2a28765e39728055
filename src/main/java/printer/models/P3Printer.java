/*
 * Adapts PrinterBase to a 608-dot, 204-dpi model with left or right alignment, full and partial
 * cut, and a two-pin cash drawer. Cut writes the three PrinterCommands sequences before its own
 * bytes. openCashDrawer checks both times, then the pin, and builds a five-byte command from a pin
 * prefix and two halved timing bytes.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;
import command.CommandBuilder;

public class P3Printer extends PrinterBase
{
    public static final int[] modelIds = { 608 };
    public static final int[] cutFeedCommand = { 27, 105 };
    public static final int[] cutPartialCommand = { 27, 109 };
    public static final int[] alignLeftCommand = { 29, 246 };
    public static final int[] alignRightCommand = { 29, 248 };
    /**
     * The two prefixes differ only in their last byte; openCashDrawer picks one by the pin
     * argument and appends two timing bytes.
     */
    public static final int[] openDrawerPin0Prefix = { 27, 112, 0 };
    public static final int[] openDrawerPin1Prefix = { 27, 112, 1 };

    public P3Printer(int id, PrinterConfig config)
    {
        super(id, config);

        this.modelName = "Custom P3";
        this.paperWidth = 608;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;
        this.initialize();
    }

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
            output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            output.write(ByteUtil.toBytes(cutPartialCommand));
        }
        else
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }

    /**
     * Checks run in this order: onTime in 0..510, then offTime in 0..510, then pin is 0 or 1. Each
     * failure throws ERR_WRONGPARAMETERVALUE, so the error does not tell which argument was wrong.
     */
    @Override
    public void openCashDrawer(int pin, int onTime, int offTime) throws CustomException
    {
        if (onTime <= 510 && onTime >= 0)
        {
            if (offTime <= 510 && offTime >= 0)
            {
                // The builder is created before the pin check and simply dropped when the pin is
                // rejected.
                CommandBuilder builder = new CommandBuilder();

                if (pin == 0)
                {
                    builder.add(openDrawerPin0Prefix);
                }
                else if (pin == 1)
                {
                    builder.add(openDrawerPin1Prefix);
                }
                else
                {
                    throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
                }

                // the command takes half of the given times, one byte each
                int onUnits = onTime >> 1;
                // Shifting right truncates: 510 gives 255, so the 510 bound keeps each byte within
                // range, and an odd value such as 101 gives 50.
                int offUnits = offTime >> 1;
                builder.addByte(onUnits);
                builder.addByte(offUnits);
                this.output.write(builder.build());
            }
            else
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
        }
        else
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}
