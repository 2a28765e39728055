/*
 * Carries a numeric failure code and an optional extra description, and CustomAndroidAPI raises it
 * when a parameter, connection or model check fails. Each constructor writes a log line through
 * Logger as soon as the exception is built, before it is thrown. toString and getMessage both turn
 * the code into text through describeError.
 */
package it.custom.printer.api.android;

import logging.Logger;

public class CustomException extends Exception
{
        //lint -save -e1521    
	static public final long DEFAULT_ERROR_CODE = 1;
	/**
	 * Codes 1 to 13 each have a text in describeError, but 0 has none, so a generic error is
	 * described as an empty string.
	 */
	static public final int ERR_GENERIC	 								=0;
	static public final int ERR_WRONGPICTURE 							=1;
	static public final int ERR_WRONGPARAMETERVALUE 					=2;
	static public final int ERR_PRINTERNOTCONNECTED 					=3;		
	static public final int ERR_PRINTERCOMMUNICATIONERROR				=4;
	static public final int ERR_WRONGPRINTERFONT							=5;
	static public final int ERR_DEVICENOTSUPPORTED						=6;
	static public final int ERR_DEVICENOTRECOGNIZED						=7;
	static public final int ERR_INITCOMMUNICATIONERROR					=8;
	static public final int ERR_UNSUPPORTEDFUNCTION						=9;
	static public final int ERR_DATABARCODE							=10;
	static public final int ERR_DATANOTAVAILABLE						=11;
	static public final int ERR_NATIVE_LIBRARY_NOT_AVAILABLE			=12;
	static public final int ERR_SMALL_BUFFER							=13;
	
    /**
     * These fields are public and mutable; GetErrorCode, toString and getMessage read them at call
     * time, so a later assignment shows up in all of them.
     */
    public long errorCode;
    public String addDescription;
    
    public CustomException(long lErrorCode)
    {    	
    	errorCode = lErrorCode;
    	addDescription = "";
    	Logger.log("EXCEPTION-> CustomException ErrorCode:"+lErrorCode);
    }

    public CustomException(long ulErrorCode, String strAddDescription)
    {
        errorCode = ulErrorCode;
        addDescription = strAddDescription;
    	Logger.log("EXCEPTION->CustomException ErrorCode:"+ulErrorCode+" Descr:"+strAddDescription);
    }

    /**
     * The message is passed to Exception, but getMessage below reports only the code, so new
     * CustomException("x").getMessage() yields "Function failed: Error 0 ()"; the text itself
     * survives only in the log line.
     */
    public CustomException(String message)
    {
        super(message);
        errorCode = ERR_GENERIC;
        addDescription = "";
    	Logger.log("EXCEPTION->CustomException Message:"+message);
    }
    
    public long GetErrorCode()
    {
        return errorCode;
    }
    

	@Override
    public String toString()
    {        
    	return "Function failed: Error " + errorCode + " (" + describeError(errorCode) + ")";
    }
 
	/**
	 * Returns exactly the same text as toString.
	 */
	@Override
    public String getMessage()
    {        
    	return "Function failed: Error " + errorCode + " (" + describeError(errorCode) + ")";
    }

    public String getAddMessage()
    {        
    	return addDescription;
    }
    
    
	//lint -e550
	public final String describeError(long lError)
    {
        String s = "";
        
        // The cast narrows the long to int, so 4294967297 wraps to 1 and reads "Picture Wrong";
        // any value without a case, including 0 and negatives, leaves s empty.
        switch ((int)lError) 
        {
            case 1:     s = "Picture Wrong";                                break;
            case 2:     s = "Parameter value";                              break;
            case 3:     s = "Printer is not connected";                     break;
            case 4:     s = "Printer communication error";                  break;
            case 5:     s = "PrinterFont Wrong";                            break;
            case 6:     s = "Device Not Supported";                         break;
            case 7:     s = "Device Not Recognized";                        break;
            case 8:     s = "Init Communication Error";                     break;
            case 9:     s = "This printer do not support this API function";break;
            case 10:    s = "Data/text value incorrect for this type of Barcode"; break;
            case 11:    s = "Error during the get of data from the device"; break;
            case 12:    s = "Native library wrong or not available";break;
            case 13:    s = "Small Buffer";break;

        }        
        return s;        
    }
	//lint +e550
    //lint -restore -e1521

}/* class CustomException */
