/*
 * Adapts PrinterBase to a printer whose resolution comes from the configuration. The constructor
 * picks width and dpi from config.highResolution and then adjusts the width. The overrides map
 * mode numbers to byte sequences on the inherited output stream, writing three PrinterCommands
 * sequences before each cut, eject or present command. present builds its command at run time,
 * turning a feed amount into a one-byte count of 8-unit steps.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import logging.Logger;
import util.ByteUtil;
import command.CommandBuilder;

public class Modus8Printer extends PrinterBase
{
    public static final int[] modelIds = { 671 };
    public static final int[] cutCommand = { 27, 105 };
    /**
     * ejectCommand and ejectPartialCommand share their first two bytes and differ only in the
     * third; presentFeedPrefix gets a count byte appended by present().
     */
    public static final int[] ejectCommand = { 29, 101, 5 };
    public static final int[] ejectPartialCommand = { 29, 101, 2 };
    public static final int[] presentFeedPrefix = { 29, 101, 3 };
    public static final int[] alignLeftCommand = { 29, 246 };
    public static final int[] alignRightCommand = { 29, 248 };

    /**
     * useTwoByteWidth is set before initialize(), but paperWidth, dpi, modelName and the other
     * flags are set after it, so initialize runs before this class's geometry is in place. Width
     * is 2520 at 300 dpi when config.highResolution is true, else 1680 at 204 dpi, and either
     * value then passes through adjustWidth.
     */
    public Modus8Printer(int id, PrinterConfig config)
    {
        super(id, config);
        this.useTwoByteWidth = true;
        this.initialize();
        if (this.config.highResolution)
        {
            this.paperWidth = 2520;
            this.dpi = 300;
            Logger.log("300 dpi printer version");
        }
        else
        {
            this.paperWidth = 1680;
            this.dpi = 204;
            Logger.log("200 dpi printer version");
        }
        this.modelName = "Custom MODUS8";
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;
        this.trimBlankLines = true;
        this.paperWidth = this.adjustWidth(this.paperWidth);
    }

    /**
     * The default branch is listed first, but Java takes it only when mode matches neither case,
     * so 0 and 1 still reach their writes.
     */
    @Override
    public void align(int mode) throws CustomException
    {
        switch (mode)
        {
            default:
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }

            case 0:
            {
                output.write(ByteUtil.toBytes(alignLeftCommand));
                return;
            }

            case 1:
            {
                output.write(ByteUtil.toBytes(alignRightCommand));
                return;
            }
        }
    }

    /**
     * Only mode 0 writes anything; mode 1 is refused as unsupported with nothing sent.
     */
    @Override
    public void cut(int mode) throws CustomException
    {
        switch (mode)
        {
            default:
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }

            case 0:
            {
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
                output.write(ByteUtil.toBytes(cutCommand));
                return;
            }
            case 1:
            {
                throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
            }
        }
    }

    /**
     * Both modes write the three reset sequences first and differ only in whether ejectCommand or
     * ejectPartialCommand follows.
     */
    @Override
    public void eject(int mode) throws CustomException
    {
        switch (mode)
        {
            default:
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
            case 0:
            {
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
                output.write(ByteUtil.toBytes(ejectCommand));
                return;
            }
            case 1:
            {
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
                output.write(ByteUtil.toBytes(ejectPartialCommand));
                return;
            }
        }
    }

    /**
     * feed must be positive; zero and negatives throw before anything is written.
     */
    @Override
    public void present(int feed) throws CustomException
    {
        CommandBuilder commandBuilder = new CommandBuilder();
        if (feed > 0)
        {
            // round up to whole units of 8
            int lines = feed / 8;
            // Worked case: feed 20 gives 20 / 8 = 2 with remainder 4, so lines becomes 3; feed 16
            // stays at 2.
            if (feed % 8 != 0)
            {
                lines++;
            }
            // The count goes out as one byte, so feed up to 2040 (255 steps) passes, while 2041
            // yields 256 and is rejected.
            if (lines > 255)
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
            // The command is assembled here, but the three reset sequences are written to the
            // output before it.
            commandBuilder.add(presentFeedPrefix);
            commandBuilder.addByte(lines);
            output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            output.write(commandBuilder.build());
        }
        else
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
    }
}
