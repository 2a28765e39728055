/*
 * Drives the Modus 3 model by writing command arrays to the inherited output stream. cut supports
 * both a full and a partial cut. eject and ejectWithTimeout support only type 0 and report type 1
 * as ERR_UNSUPPORTEDFUNCTION. ejectWithTimeout falls back to eject when the timeout is under 1000;
 * otherwise it appends timeout / 1000 as one byte to retractCommand. present writes a fixed array.
 */
package printer.models;

import bluetooth.PrinterConfig;
import bluetooth.PrinterCommands;
import util.ByteUtil;
import command.CommandBuilder;
import encoding.Encoder.CompressionMode;
import it.custom.printer.api.android.CustomException;

public class CustomModus3 extends PrinterBase {
	public static final int[] modelIds = { 0x267, 0x265, 0x23b };
	public static final int[] cutCommand = { 27, 0x69 };
	/**
	 * The cut arrays differ only in their second value, 0x69 for full and 0x6d for partial.
	 */
	public static final int[] partialCutCommand = { 27, 0x6d };
	public static final int[] alignLeftCommand = { 29, 0xf6 };
	public static final int[] alignRightCommand = { 29, 0xf8 };
	public static final int[] ejectCommand = { 28, 80, 0, 0 };
	/**
	 * This array has three values; ejectWithTimeout appends a fourth, the duration byte.
	 */
	public static final int[] retractCommand = { 28, 80, 1 };
	public static final int[] presentCommand = { 28, 80, 1, 0 };

	public CustomModus3(int id, PrinterConfig config) {
		super(id, config);
		this.modelName = "Modus 3";
		this.paperWidth = 640;
		this.dpi = 204;
		this.colorPrinting = false;
		this.compression = CompressionMode.FE_RLE;
		// Runs after all model fields above are set.
		initialize();
	}

	@Override
	public void align(int type) throws CustomException {
		if (type == 0) {
			output.write(ByteUtil.toByteArray(alignLeftCommand));
		} else if (type == 1) {
			output.write(ByteUtil.toByteArray(alignRightCommand));
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	@Override
	public void cut(int type) throws CustomException {
		if (type == 0) {
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
			output.write(ByteUtil.toByteArray(cutCommand));
		} else if (type == 1) {
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
			output.write(ByteUtil.toByteArray(partialCutCommand));
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	@Override
	public void eject(int type) throws CustomException {
		// Type 0 is the only eject this model accepts; the three PrinterCommands arrays go out
		// before ejectCommand.
		if (type == 0) {
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
			output.write(ByteUtil.toByteArray(ejectCommand));
		} else if (type == 1) {
			throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	@Override
	public void ejectWithTimeout(int type, int timeout) throws CustomException {
		// A timeout below 1000, including zero or a negative one, gives a plain eject, and eject
		// then validates the type.
		if (timeout < 1000) {
			eject(type);
			return;
		}

		// Integer division truncates: 4500 gives 4 and 1999 gives 1.
		int duration = timeout / 1000;

		// 255 is the largest one-byte value, so any timeout from 256000 up is rejected. This check
		// runs before the type check, so type 1 then gets ERR_WRONGPARAMETERVALUE rather than
		// unsupported.
		if (duration > 255)
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);

		if (type == 0) {
			CommandBuilder builder = new CommandBuilder();
			// retractCommand plus the duration byte forms a four-value command, the same length as
			// ejectCommand.
			builder.add(retractCommand);
			builder.addByte(duration);

			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
			output.write(builder.build());
		} else if (type == 1) {
			throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Retract Unsupported");
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	@Override
	public void present(int length) throws CustomException {
		// Writes the fixed four-value array directly, without the three PrinterCommands arrays
		// that cut and eject send first.
		output.write(ByteUtil.toByteArray(presentCommand));
	}
}
