/*
 * Adapts PrinterBase to a 576-dot, 204-dpi model with two alignments, two cut sequences and a
 * two-pin cash drawer. Both cut modes write the three PrinterCommands sequences before their own
 * array. openCashDrawer validates the times, then the port, and builds a command from a port
 * prefix and two halved timing bytes.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;
import command.CommandBuilder;

public class Q1Q3Printer extends PrinterBase
{
    public static final int[] modelIds = { 142 };
    /**
     * cutFeedCommand and cutAltFeedCommand are identical except for their sixth byte; cut() sends
     * the first for mode 0 and the second for mode 1.
     */
    public static final int[] cutFeedCommand = { 10, 10, 10, 28, 192, 49, 28, 192, 48 };
    public static final int[] cutAltFeedCommand = { 10, 10, 10, 28, 192, 50, 28, 192, 48 };
    public static final int[] alignLeftCommand = { 29, 246 };
    public static final int[] alignRightCommand = { 29, 248 };
    public static final int[] drawerPin0Prefix = { 27, 112, 0 };
    public static final int[] drawerPin1Prefix = { 27, 112, 1 };

    public Q1Q3Printer(int id, PrinterConfig config)
    {
        super(id, config);
        this.modelName = "Custom Q1/Q3";
        this.paperWidth = 576;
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
    public void align(int n) throws CustomException
    {
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(Q1Q3Printer.alignLeftCommand));
            return;
        }
        if (n == 1)
        {
            this.output.write(ByteUtil.toBytes(Q1Q3Printer.alignRightCommand));
            return;
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * Unlike several sibling classes, both modes are supported here; only values outside 0 and 1
     * throw.
     */
    @Override
    public void cut(final int n) throws CustomException
    {
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            this.output.write(ByteUtil.toBytes(Q1Q3Printer.cutFeedCommand));
            return;
        }
        if (n == 1)
        {
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            this.output.write(ByteUtil.toBytes(Q1Q3Printer.cutAltFeedCommand));
            return;
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * onTime and offTime must each lie in 0..510 and portNumber must be 0 or 1; the times are
     * checked first, and every failure throws ERR_WRONGPARAMETERVALUE before anything is written.
     */
    @Override
    public void openCashDrawer(final int portNumber, final int onTime, final int offTime) throws CustomException
    {
        if (onTime <= 510 && onTime >= 0)
        {
            if (offTime <= 510 && offTime >= 0)
            {

                final CommandBuilder commandBuilder = new CommandBuilder();
                if (portNumber == 0)
                {
                    commandBuilder.add(Q1Q3Printer.drawerPin0Prefix);
                }
                else
                {
                    if (portNumber != 1)
                    {
                        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
                    }
                    commandBuilder.add(Q1Q3Printer.drawerPin1Prefix);
                }
                // the command takes half of the given times, one byte each
                commandBuilder.addByte(onTime >> 1);
                // With the 510 bound, each shifted value is at most 255; an odd time such as 301
                // becomes 150 because the shift truncates.
                commandBuilder.addByte(offTime >> 1);
                this.output.write(commandBuilder.build());
                return;
            }

            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }
}
