package printer.models;

import bluetooth.PrinterConfig;
import bluetooth.PrinterCommands;
import util.ByteUtil;
import encoding.Encoder.CompressionMode;
import it.custom.printer.api.android.CustomException;

/**
 * Implementation of the Custom MP Ranger printer.
 * 
 */
public class CustomMpRanger extends PrinterBase {
	public static final int[] modelIds = { 0x269 };
	/**
	 * The cut command is just two line-feed bytes.
	 */
	public static final int[] cutCommand = { 10, 10 };
	public static final int[] alignCommand = { 29, 0xf6 };

	/**
	 * Creates a new CustomMpRanger.
	 * 
	 * @param id            the model number the printer reported
	 * @param config        the printer configuration
	 */
	public CustomMpRanger(int id, PrinterConfig config) {
		super(id, config);
		this.modelName = "Custom MP Ranger";
		// 576 dots at 204 dpi gives about 2.82 inches of print width.
		this.paperWidth = 576;
		this.dpi = 204;
		this.colorPrinting = false;
		this.compression = CompressionMode.FE_RLE;
		this.hasPaperSensor = true;
		this.hasCoverSensor = true;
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
		// Only type 0 is accepted. Right alignment is not offered, so type 1 throws code 2 like
		// any other value.
		if (type == 0) {
			output.write(ByteUtil.toByteArray(alignCommand));
		} else {
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}

	/**
	 * Cuts the ticket.
	 * 
	 * @param type cut type
	 * 
	 * @exception CustomException printer error occurs
	 */
	@Override
	public void cut(int type) throws CustomException {
		// The mode resets go out before the cut bytes. Partial cut (type 1) throws code 9.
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
}
