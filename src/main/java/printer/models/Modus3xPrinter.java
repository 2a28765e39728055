/*
 * Adapts PrinterBase to one printer model. The constructor fixes page geometry, compression and
 * flags, and each override turns a small integer mode into fixed byte sequences written to the
 * inherited output stream. Cut, eject and timed eject first write the same three PrinterCommands
 * sequences and then the model's own bytes, while align and present write a single sequence. A bad
 * mode raises CustomException with ERR_WRONGPARAMETERVALUE, and asking for retraction raises
 * ERR_UNSUPPORTEDFUNCTION. findProfile answers width lookups from the static profiles table.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;
import command.CommandBuilder;
import profiles.PrinterProfile;

public class Modus3xPrinter extends PrinterBase
{
    /**
     * Identifier list tied to this class; nothing inside the class reads it.
     */
    public static final int[] modelIds = { 646 };

    public static final int[] cutFullCommand = { 27, 105 };
    public static final int[] cutPartialCommand = { 27, 109 };
    public static final int[] alignLeftCommand = { 29, 246 };
    public static final int[] alignRightCommand = { 29, 248 };

    /**
     * ejectCommand and presentCommand are sent as they stand, while ejectFeedPrefix is completed
     * at run time by ejectWithTimeout with one byte of seconds.
     */
    public static final int[] ejectCommand = { 28, 80, 0, 0 };
    public static final int[] ejectFeedPrefix = { 28, 80, 1 };
    public static final int[] presentCommand = { 28, 80, 1, 0 };
    /**
     * findProfile searches this table in order, matching on each entry's width field; the array is
     * public and not final, so other code can replace or edit it.
     */
    public static PrinterProfile[] profiles = new PrinterProfile[] { new PrinterProfile(18, 24, 24, 24, 18, 46, 11, 5, 0), new PrinterProfile(13, 24, 24, 24, 13, 46, 15, 6, 1), new PrinterProfile(10, 24, 24, 24, 10, 46, 20, 7, 2) };

    /**
     * The fields are set before initialize() so it runs with them in place; paperWidth then goes
     * through adjustWidth afterwards, so initialize sees the raw 640 and later code sees the
     * adjusted value.
     */
    public Modus3xPrinter(int id, PrinterConfig config)
    {
        super(id, config);
        this.modelName = "MODUS3X";
        this.paperWidth = 640;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;
        this.trimBlankLines = true;
        this.wrapLines = true;
        this.invertBits = true;
        this.initialize();
        this.paperWidth = this.adjustWidth(this.paperWidth);
    }

    /**
     * Linear scan that returns the first profile whose width equals paperWidth, or null when none
     * matches, so callers must handle null. If two entries shared a width, the later one could
     * never be returned.
     */
    @Override
    public PrinterProfile findProfile(final int paperWidth)
    {
        for (int index = 0; index < Modus3xPrinter.profiles.length; ++index)
        {
            final PrinterProfile profile = Modus3xPrinter.profiles[index];
            if (profile.width == paperWidth)
            {
                return profile;
            }
        }
        return null;
    }

    @Override
    public void align(final int n) throws CustomException
    {
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(Modus3xPrinter.alignLeftCommand));
            return;
        }
        // Only 0 and 1 are accepted; any other value throws before anything is written.
        if (n != 1)
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        this.output.write(ByteUtil.toBytes(Modus3xPrinter.alignRightCommand));
    }

    @Override
    public void cut(final int n) throws CustomException
    {
        // Both accepted modes send the same three PrinterCommands sequences first; only the final
        // cut sequence differs between mode 0 and mode 1.
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            this.output.write(ByteUtil.toBytes(Modus3xPrinter.cutFullCommand));
            return;
        }
        if (n != 1)
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
        this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
        this.output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
        this.output.write(ByteUtil.toBytes(Modus3xPrinter.cutPartialCommand));
    }

    @Override
    public void eject(final int n) throws CustomException
    {
        if (n == 0)
        {
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            this.output.write(ByteUtil.toBytes(Modus3xPrinter.ejectCommand));
            return;
        }
        // Mode 1 gets ERR_UNSUPPORTEDFUNCTION, so callers can tell a refused feature apart from an
        // out-of-range value, which gets ERR_WRONGPARAMETERVALUE.
        if (n == 1)
        {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * Timeouts below 1000, including zero and negatives, fall back to plain eject(type), so they
     * get eject's checks and no timeout byte.
     */
    @Override
    public void ejectWithTimeout(final int type, final int timeout) throws CustomException
    {
        if (timeout < 1000)
        {
            this.eject(type);
            return;
        }
        // timeout is sent in whole seconds, one byte wide
        final int seconds = timeout / 1000;
        // Division truncates: 2500 gives 2 and 255999 gives 255, but 256000 gives 256 and is
        // rejected here, before type is even looked at.
        if (seconds > 255)
        {
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        }
        if (type == 0)
        {
            // The builder holds the prefix plus the seconds byte, yet the three reset sequences
            // reach the output ahead of it because build() is written last.
            final CommandBuilder commandBuilder = new CommandBuilder();
            commandBuilder.add(Modus3xPrinter.ejectFeedPrefix);
            commandBuilder.addByte(seconds);
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
            this.output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
            this.output.write(commandBuilder.build());
            return;
        }
        if (type == 1)
        {
            throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
        }
        throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
    }

    /**
     * The argument is ignored; every call writes presentCommand unchanged.
     */
    @Override
    public void present(final int n) throws CustomException
    {
        this.output.write(ByteUtil.toBytes(Modus3xPrinter.presentCommand));
    }
}
