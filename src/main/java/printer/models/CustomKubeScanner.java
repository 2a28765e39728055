/*
 * Drives a scanner-equipped KUBE model by writing fixed command arrays to the output stream
 * inherited from PrinterBase. The constructor sets this model's fields and then calls initialize.
 * After that, align, cut and openCashDrawer each pick a command array from an integer type or port
 * number. Any other value throws CustomException with ERR_WRONGPARAMETERVALUE.
 */
package printer.models;

import bluetooth.PrinterConfig;
import bluetooth.PrinterCommands;
import util.ByteUtil;
import command.CommandBuilder;
import encoding.Encoder.CompressionMode;
import it.custom.printer.api.android.CustomException;

public class CustomKubeScanner extends PrinterBase {
	/**
	 * Model numbers listed for this class; the constructor does not compare its id argument
	 * against them.
	 */
	public static final int[] modelIds = { 0x83, 0x200, 0x201, 0x21f, 0x25a, 0x25c };
	/**
	 * The full and partial cut arrays differ only in their seventh value, 49 against 50.
	 */
	public static final int[] cutCommand = { 10, 10, 10, 10, 28, 0xc0, 49, 28, 0xc0, 48 };
	public static final int[] partialCutCommand = { 10, 10, 10, 10, 28, 0xc0, 50, 28, 0xc0, 48 };
	public static final int[] alignLeftCommand = { 29, 0xf6 };
	public static final int[] alignRightCommand = { 29, 0xf8 };
	public static final int[] drawerOneCommand = { 27, 0x70, 0 };
	public static final int[] drawerTwoCommand = { 27, 0x70, 1 };

	public CustomKubeScanner(int id, PrinterConfig config) {
		super(id, config);
		this.modelName = "Custom KUBE Scanner";
		this.paperWidth = 608;
		this.dpi = 204;
		this.colorPrinting = false;
		this.compression = CompressionMode.FE_RLE;
		this.scannerEnabled = true;
		this.hasStatusSensor = true;
		this.maxLines = 256;
		this.statusCodes = new int[] { -6, -9 };
		// Called last, so it runs only after every field above holds this model's value.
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
		// Type 0 sends the full cut and type 1 the partial cut. Both first write the same three
		// PrinterCommands arrays, so the cut always comes after them in the stream.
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
	public void openCashDrawer(int portNumber, int onTime, int offTime) throws CustomException {
		// Both times must lie in 0 to 510, so that halving them below gives 0 to 255, which fits
		// one byte each.
		if (onTime > 510 || onTime < 0)
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		if (offTime > 510 || offTime < 0)
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		CommandBuilder builder = new CommandBuilder();

		// The port picks one of the two drawer arrays, whose last value equals the port number;
		// the two time bytes are appended after it.
		if (portNumber == 0) {
			builder.add(drawerOneCommand);
		} else if (portNumber == 1) {
			builder.add(drawerTwoCommand);
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}

		// The right shift halves each time and drops the low bit, so 500 becomes 250 and 301
		// becomes 150.
		onTime = onTime >> 1;
		offTime = offTime >> 1;

		builder.addByte(onTime);
		builder.addByte(offTime);
		output.write(builder.build());
	}
}
