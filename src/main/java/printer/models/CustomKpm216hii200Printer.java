package printer.models;

import bluetooth.PrinterConfig;
import bluetooth.PrinterCommands;
import util.ByteUtil;
import command.CommandBuilder;
import encoding.Encoder.CompressionMode;
import it.custom.printer.api.android.CustomException;

/**
 * Implementation of the Custom KPM216HII-ETH printer 200 dpi.
 * 
 */
public class CustomKpm216hii200Printer extends PrinterBase {
	public static final int[] modelIds = { 0x9a };
	public static final int[] cutCommand = { 27, 0x69 };
	public static final int[] ejectCommand = { 29, 101, 5 };
	public static final int[] ejectRetractCommand = { 29, 101, 2 };
	public static final int[] presentCommand = { 29, 101, 3 };
	public static final int[] alignLeftCommand = { 29, 0xf6 };
	public static final int[] alignRightCommand = { 29, 0xf8 };

	/**
	 * Creates a new CustomKpm216hii200Printer.
	 * 
	 * @param id            the model number the printer reported
	 * @param config        the printer configuration
	 */
	public CustomKpm216hii200Printer(int id, PrinterConfig config) {
		super(id, config);
		this.modelName = "Custom KPM216HII-ETH 200dpi";
		// 1600 dots at 200 dpi gives 8 inches of print width.
		this.paperWidth = 1600;
		this.dpi = 200;
		this.colorPrinting = false;
		this.compression = CompressionMode.FE_RLE;
		// Keep this call last so it runs after every model field above is assigned.
		initialize();
	}

	/**
	 * Aligns the next printed command.
	 * 
	 * @param type alignment type
	 * 
	 * @exception CustomException printer error occurs
	 */
	@Override
	public void align(int type) throws CustomException {
		// Type 0 aligns left and type 1 aligns right. Any other value throws code 2 and writes
		// nothing.
		if (type == 0) {
			output.write(ByteUtil.toByteArray(alignLeftCommand));
		} else if (type == 1) {
			output.write(ByteUtil.toByteArray(alignRightCommand));
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	/**
	 * Cuts the paper.
	 * 
	 * @param type cut type
	 * 
	 * @exception CustomException printer error occurs
	 */
	@Override
	public void cut(int type) throws CustomException {
		// Print mode, character size and line spacing are reset before the cut bytes. Partial cut
		// (type 1) throws code 9, and other values throw code 2.
		if (type == 0) {
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
			output.write(ByteUtil.toByteArray(cutCommand));
		} else if (type == 1) {
			throw new CustomException(CustomException.ERR_UNSUPPORTEDFUNCTION, "Partial Cut Unsupported");
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	/**
	 * Ejects or retracts a Ticket Pass Document.
	 * 
	 * @param type eject type
	 * 
	 * @exception CustomException printer error occurs
	 */
	@Override
	public void eject(int type) throws CustomException {
		// Type 0 ejects and type 1 retracts. Both send the same three resets first.
		if (type == 0) {
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
			output.write(ByteUtil.toByteArray(ejectCommand));
		} else if (type == 1) {
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
			output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
			output.write(ByteUtil.toByteArray(ejectRetractCommand));
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	/**
	 * Sends the specified Ticket Pass Document to the media retain.
	 * 
	 * @param length length of the document in dots
	 * 
	 * @exception CustomException printer error occurs
	 */
	@Override
	public void present(int length) throws CustomException {
		CommandBuilder builder = new CommandBuilder();
		int heightBytes;
		// Zero or negative lengths throw code 2 before anything is written.
		if (length > 0) {
			// The length is rounded up to whole units of 8 dots. For example, 100 dots is 12
			// remainder 4, which becomes 13.
			heightBytes = length / 8;
			if ((length % 8) != 0)
				heightBytes++;
			// The count goes out as one byte, so the limit is 255 units (2040 dots). Longer
			// documents throw code 2.
			if (heightBytes <= 255) {
				builder.add(presentCommand);
				builder.addByte(heightBytes);
				output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_PRINT_MODE_0));
				output.write(ByteUtil.toByteArray(PrinterCommands.SELECT_CHAR_SIZE_0));
				output.write(ByteUtil.toByteArray(PrinterCommands.RESET_LINE_SPACING));
				output.write(builder.build());
			} else
				throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		} else
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
	}
}
