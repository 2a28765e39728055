/*
 * Public face of an opened printer: callers use these operations, and each model either implements
 * them or, through PrinterBase, rejects them as unsupported. SetMainClass links the printer back
 * to the CustomAndroidAPI that opened it.
 */
package it.custom.printer.api.android;

/**
 * A printer opened through CustomAndroidAPI. Each model implements the calls it offers.
 */
public abstract class CustomPrinter
{
    /** The API instance that opened this printer. */
    public CustomAndroidAPI mainClass = null;

    /**
     * Only stores the reference; mainClass stays null until this is called.
     */
    public void SetMainClass(CustomAndroidAPI api)
    {
        mainClass = api;
    }

    /** 0 left, 1 right. */
    public abstract void align(int type) throws CustomException;

    /** 0 full cut, 1 partial cut. */
    public abstract void cut(int type) throws CustomException;

    /** 0 eject, 1 retract. */
    public abstract void eject(int type) throws CustomException;

    public abstract void ejectWithTimeout(int type, int timeout) throws CustomException;

    public abstract void present(int length) throws CustomException;

    public abstract void openCashDrawer(int portNumber, int onTime, int offTime) throws CustomException;

    /** The model number the printer reported. */
    public abstract int getPrinterId() throws CustomException;

    /** The four bytes of the printer's full status. */
    public abstract byte[] getPrinterFullStatusBuffer() throws CustomException;
}
