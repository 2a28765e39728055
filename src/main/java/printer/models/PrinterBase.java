/*
 * Shared base of the model classes: a model sets the public fields with its facts, and initialize
 * derives the dot line size from them. Commands are built from the PrinterCommands tables and
 * written to output, while queries go through exchange to the connection's writeAndRead. Calls a
 * model does not override throw ERR_UNSUPPORTEDFUNCTION, except align, getPrinterId and the status
 * query, which work for any model that answers the standard commands.
 */
package printer.models;

import bluetooth.PrinterCommands;
import bluetooth.PrinterConfig;
import command.CommandBuilder;
import encoding.Encoder;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import logging.Logger;
import profiles.PrinterProfile;
import util.ByteUtil;

import java.util.Arrays;

/**
 * Base of the printer models: the model's facts, its connection, and the defaults for the calls
 * that a model does not override.
 */
public class PrinterBase extends CustomPrinter
{
    /** The largest width, in dots, whose byte count fits in one byte. */
    public static final int maxOneByteWidth = 255 * 8;

    public final int printerId;
    /**
     * Holds the same connection as output; queries go through config, writes through output.
     */
    public final PrinterConfig config;
    /** The connection the commands are written to. */
    public final PrinterConfig output;

    public String modelName = "";
    public int paperWidth = 0;
    public int dpi = 0;
    /** Bytes of one printed dot line, set by initialize(). */
    public int lineBytes = 0;
    public boolean autoCutter = false;
    public boolean colorPrinting = false;
    public Encoder.CompressionMode compression = Encoder.CompressionMode.FE_RLE;
    public boolean trimBlankLines = false;
    public boolean wrapLines = false;
    public boolean invertBits = false;
    public boolean useTwoByteWidth = false;
    public boolean scannerEnabled = false;
    public boolean hasStatusSensor = false;
    public boolean hasPaperSensor = false;
    public boolean hasCoverSensor = false;
    public int maxLines = 0;
    /**
     * Empty unless a model fills it.
     */
    public int[] statusCodes = new int[0];

    public PrinterBase(int id, PrinterConfig config)
    {
        this.printerId = id;
        this.config = config;
        this.output = config;
    }

    /** Derives the line size from the model's width; the models call it once their fields are set. */
    public void initialize()
    {
        // A paperWidth of 576 gives 72 bytes; 2100 without two-byte widths is capped at 2040 and
        // gives 255.
        lineBytes = adjustWidth(paperWidth) / 8;
        Logger.info(modelName + " " + paperWidth + " dots at " + dpi + " dpi");
    }

    /**
     * Rounds a width down to whole bytes and, unless the model sends the width in two bytes, to
     * what one byte can count.
     */
    public int adjustWidth(int width)
    {
        // Example: 2100 becomes 2040 when the width goes in one byte, and stays 2100 with two-byte
        // widths.
        if (!useTwoByteWidth && width > maxOneByteWidth) width = maxOneByteWidth;
        // Drops the partial byte: 2047 becomes 2040 and 580 becomes 576.
        return width - width % 8;
    }

    /** The print profile for a width; models without profiles have none. */
    public PrinterProfile findProfile(int width)
    {
        // Callers must handle null, since this default never finds one.
        return null;
    }

    public byte[] exchange(byte[] command, int readSize) throws CustomException
    {
        // Returns whatever writeAndRead returns, including null when nothing came.
        return config.writeAndRead(command, readSize);
    }

    public void clearReadBuffer()
    {
        config.clearBuffer();
    }

    /** 0 left, 1 right, with the standard ESC a command. */
    @Override
    public void align(int type) throws CustomException
    {
        // Any other value is rejected before anything is written.
        if (type != 0 && type != 1)
            throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
        CommandBuilder builder = new CommandBuilder();
        builder.add(PrinterCommands.SELECT_ALIGN);
        // Maps 0 to the byte 0 and 1 to the byte 2; the value 1 itself is never sent.
        builder.addByte(type == 0 ? 0 : 2);
        output.write(builder.build());
    }

    @Override
    public void cut(int type) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    @Override
    public void eject(int type) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    @Override
    public void ejectWithTimeout(int type, int timeout) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    @Override
    public void present(int length) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    @Override
    public void openCashDrawer(int portNumber, int onTime, int offTime) throws CustomException
    {
        throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION);
    }

    @Override
    public int getPrinterId() throws CustomException
    {
        // Returns the number the printer was built with, without querying it again.
        return printerId;
    }

    /** Sends DLE EOT 20; the reply is 0x10 0x0F and the four status bytes. */
    @Override
    public byte[] getPrinterFullStatusBuffer() throws CustomException
    {
        // Asks for 6 bytes: the two header bytes and the four status bytes.
        byte[] reply = exchange(ByteUtil.toBytes(PrinterCommands.REAL_TIME_STATUS_PAPER), 6);
        // A timeout (null), a short reply or a wrong header all end as a communication error.
        if (reply == null || reply.length != 6 || reply[0] != 0x10 || reply[1] != 0x0F)
            throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        // Strips the header, returning bytes 2 to 5 of the reply.
        return Arrays.copyOfRange(reply, 2, 6);
    }
}
