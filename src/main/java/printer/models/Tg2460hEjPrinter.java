/*
 * Adapts PrinterBase to a 448-dot, 204-dpi model that adds eject and present to alignment and a
 * single cut mode. Each override writes a fixed byte array to the inherited output stream or
 * throws CustomException. Only cut writes the three PrinterCommands sequences first; eject and
 * present send their arrays directly.
 */
package printer.models;

import it.custom.printer.api.android.CustomException;
import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import encoding.Encoder;
import util.ByteUtil;

public class Tg2460hEjPrinter extends PrinterBase
{
    public static final int[] modelIds = { 595 };
    public static final int[] cutFeedCommand = { 28, 192, 52 };
    public static final int[] alignLeftCommand = { 29, 246 };
    public static final int[] alignRightCommand = { 29, 248 };
    /**
     * ejectCommand and presentCommand differ only in their third byte.
     */
    public static final int[] ejectCommand = { 28, 80, 0, 0 };
    public static final int[] presentCommand = { 28, 80, 1, 0 };

    public Tg2460hEjPrinter(final int id, final PrinterConfig config)
    {
        super(id, config);
        this.modelName = "Custom TG2460H-EJ";
        this.paperWidth = 448;
        this.dpi = 204;
        this.autoCutter = false;
        this.compression = Encoder.CompressionMode.FE_RLE;
        this.initialize();
    }

    /**
     * break ends the write cases, and the default branch throws for anything other than 0 or 1.
     */
    @Override
    public void align(final int alignmentType) throws CustomException
    {
        switch (alignmentType)
        {
            case 0:
            {
                output.write(ByteUtil.toBytes(alignLeftCommand));
                break;
            }

            case 1:
            {
                output.write(ByteUtil.toBytes(alignRightCommand));
                break;
            }

            default:
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
        }
    }

    /**
     * Mode 0 writes the three reset sequences and then cutFeedCommand; mode 1 is refused as
     * unsupported.
     */
    @Override
    public void cut(int cutType) throws CustomException
    {
        switch (cutType)
        {
            case 0:
            {
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_PRINT_MODE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.SELECT_CHAR_SIZE_0));
                output.write(ByteUtil.toBytes(PrinterCommands.RESET_LINE_SPACING));
                output.write(ByteUtil.toBytes(cutFeedCommand));
                break;
            }

            case 1:
            {
                throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
            }

            default:
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
        }
    }

    /**
     * Mode 0 writes ejectCommand with no reset sequences before it; mode 1 is refused as
     * unsupported and other values as wrong.
     */
    @Override
    public void eject(final int n) throws CustomException
    {
        switch (n)
        {
            case 0:
            {
                output.write(ByteUtil.toBytes(ejectCommand));
                break;
            }

            case 1:
            {
                throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
            }

            default:
            {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
            }
        }
    }

    /**
     * The argument is ignored; every call writes presentCommand unchanged.
     */
    @Override
    public void present(int n) throws CustomException
    {
        output.write(ByteUtil.toBytes(presentCommand));
    }
}
