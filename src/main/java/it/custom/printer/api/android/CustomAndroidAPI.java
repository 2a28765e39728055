package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import bluetooth.BleConnection;
import bluetooth.BluetoothConnection;
import bluetooth.EthernetConnection;
import bluetooth.PrinterConfig;
import bluetooth.SerialConnection;
import bluetooth.UsbConnection;

import logging.Logger;

import variables.PrinterVariables;

import printer.models.PrinterFactory;

/**
 * Contains all the function call to comunicate with printers. It's NOT thread safe or reentrant. If you
 * make multithread application your can cause problems. Your should use other instance of CustomAndroidAPI
 * class in other thread.
 */
public class CustomAndroidAPI 
{

	/**
	 * The single open connection of this instance. Every getPrinterDriver method closes it before
	 * opening a new one, so a CustomPrinter obtained earlier from the same instance had its
	 * connection closed. After any failed open it is left null.
	 */
	public PrinterConfig printerDriver = null;
	/**
	 * Settings changed through SetVariable. They belong to this instance only, not to other
	 * CustomAndroidAPI objects.
	 */
	public PrinterVariables variables = new PrinterVariables();
		
	public static final String API_VERSION = "3.14"; 
	
	/**
	 * Return the CustomAndroidAPI version
	 * @return the API version string
	 */
	public static String getAPIVersion()
	{
		return API_VERSION;
	}
	
	/**
	 * If true enable the log of CustomAndroidApi library
	 * @param bEnable param that enable log
	 */
	public static void EnableLogAPI(boolean bEnable)
	{
		// Static: switches logging for every instance in the process, not just one.
		Logger.setEnabled(bEnable);		
	}
	

	/**
	 * Sets whether the library checks if a 2nd interface is available.
	 * @param bDoCheck parameter that force the Check of 2nd Ethernet Interface
	 */
	public static void ForceCheck2ndInterfaceAvailable(boolean bDoCheck)
	{
		// Static flag on PrinterConfig, so it is shared by every instance and connection in the
		// process.
		PrinterConfig.DoCheck2ndIinterfaceAvailable = bDoCheck;
	}

	   /**
	    * Return array with Bluetooth devices.
	    * @return BluetoothDevice array with Bluetooth devices.
	    * @throws CustomException if some error
	    * 
	    */
	public static BluetoothDevice[] EnumBluetoothDevices() throws CustomException
	{
		return BluetoothConnection.getPairedDevices();
	}
	   
	   /**
	    * Return array with Ethernet devices.
	    * @param iWaitEnumResponse time to wait for the responses, in milliseconds
	    * @param cobj Context value necessary for SDK to implement Tx and Rx of datas
	    * @return String array with IP address of Ethernet devices.
	    * @throws CustomException if some error
	    */
	public static String[] EnumEthernetDevices(int iWaitEnumResponse,Context cobj) throws CustomException
	{
		return EthernetConnection.searchDevices(iWaitEnumResponse,cobj);
	}
	   
	   /**
	    * Return array with Usb devices.
	    * @return UsbDevice array with USB devices.
	    * @throws CustomException if some error
	    */
	public static UsbDevice[] EnumUsbDevices(Context cobj) throws CustomException
	{
		return UsbConnection.findDevices(cobj);
	}
	   
	/**
	 * Return array with Bluetooth LE devices.
	 * @param iWaitEnumResponse time to wait collecting BLE devices, in milliseconds
	 * @return BluetoothDevice array with BLE devices
	 * @throws CustomException if some error
	 */
	public static BluetoothDevice[] EnumBluetoothLeDevices(int iWaitEnumResponse) throws CustomException
	{
		return BleConnection.scanDevices(iWaitEnumResponse,null);
	}    

	/**
	 * Return array with Bluetooth LE devices.
	 * @param iWaitEnumResponse time to wait collecting BLE devices, in milliseconds
	 * @param strBleGattServiceUUIDToFind UUID of GATT Service of device to find
	 * @return BluetoothDevice array with BLE devices
	 * @throws CustomException if some error
	 */
	public static BluetoothDevice[] EnumBluetoothLeDevices(int iWaitEnumResponse,String strBleGattServiceUUIDToFind) throws CustomException
	{
		return BleConnection.scanDevices(iWaitEnumResponse, strBleGattServiceUUIDToFind);
	}    
	
		
	/**
	 * Sets the value of a internal variable with a specified value.
	 * @param variable variable name. 
	 * @param value variable value. 
	 * @return true if the variable is valid, false otherwise.
	 * @throws CustomException if the variable name or value is wrong
	 */
	public Boolean SetVariable(String variable, Object value) throws CustomException
	{
		String result="";
		
		PrinterVariables.VariableType type = variables.findType(variable);
		
		try 
		{
		
			// A null type makes the switch throw NullPointerException. That is inside the try, so
			// it is also reported as ERR_WRONGPARAMETERVALUE.
			switch (type) 
			{
				
				case PRINT_IMAGE_SYNC:
					// The cast throws ClassCastException for a non-Boolean value before anything
					// is assigned. The catch turns that into ERR_WRONGPARAMETERVALUE.
					variables.printImageSync = (Boolean)value;
					result = variable + " Set OK!"; 
					break;
				case PRINT_BARCODE_SYNC:
					variables.printBarcodeSync = (Boolean)value;
					result = variable + " Set OK!"; 
					break;				
				case SLEEP_MS_AFTER_OPEN_PORT:
					// Needs an Integer object. A Long or String value is rejected by the cast, not
					// converted.
					variables.sleepMsAfterOpenPort = (Integer)value;
					result = variable + " Set OK!"; 
					break;								
				default:
					// A name the switch does not list returns false without logging and without
					// throwing.
					return false;					
			
			}//switch
		
			// Reached only after a successful assignment.
			Logger.info(result);
		
		}
		catch(Exception ep) 
		{ 		
			Logger.log("Parameter not ok Error");
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
		
		return true;
	}
	
	/**
	 * Gets the value of a internal variable. Not supported: always throws.
	 * @param variable variable name. 
	 * @return never returns normally
	 * @throws CustomException always
	 */
	public Object GetVariable(String variable) throws CustomException
	{
		// this function do not exists at the moment
		Logger.log("Parameter not ok Error");
		throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		
						
	}
	
	
	/**
	 * Opens Custom communication library for Bluetooth connection. If the printer is not
	 * recognized an exception is thrown.
	 * @param ConnectedPrinterBT connected BT printer. 
	 * @return The instance of class to comunicate with printer.
	 * @throws CustomException if the connection fails
	 */
	public CustomPrinter getPrinterDriverBT(BluetoothDevice ConnectedPrinterBT) throws CustomException
	{

		int iModelNumber;
				
		if(ConnectedPrinterBT != null)
		{

			// The previous connection is closed first because the same field holds the new one.
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}

			//open port
			try
			{
				printerDriver = new BluetoothConnection();
				printerDriver.variables = variables;
				
				// -1 means no printer answered. Any other value is the model number handed to
				// PrinterFactory.
				if((iModelNumber=printerDriver.connect(ConnectedPrinterBT)) == -1)
				{
					Logger.log("No printer Answer");
					if(printerDriver != null)
					{
						printerDriver.close();
						printerDriver = null;
					}
				
					throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
				}
											
				CustomPrinter printer = PrinterFactory.createPrinter(iModelNumber,printerDriver);
				printer.SetMainClass(this);			
				return printer;
				
			}
			catch (Exception ex) 
			{
				// Every failure in the try ends here, including the exception thrown above and any
				// error from PrinterFactory or SetMainClass. It is rethrown as
				// ERR_INITCOMMUNICATIONERROR and the original cause is not kept.
				if(printerDriver != null)
				{
					printerDriver.close();
					printerDriver = null;
				}
				// 30 ms pause after closing. An interrupt during it is swallowed and does not
				// change the thrown code.
				try {Thread.sleep(30);} catch (Exception ep) {} 				
				if(printerDriver != null)
				{
					printerDriver.close();
					printerDriver = null;
				}
				throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);		    			      
			}
		}
		else
		{
			// A null device is rejected before any existing connection is touched.
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}
	

	/**
	 * Opens Custom communication library for ETHERNET connection on port 9100. If the model is not supported
	 * or the printer is not recognized an exception is thrown.
	 * @param strIpAddress string contains IP Address to connect to printer
	 * @return The instance of class to comunicate with printer.
	 * @throws CustomException if the connection fails or the printer is not supported
	 */
	public CustomPrinter getPrinterDriverETH(String strIpAddress)  throws CustomException
	{
		int iModelNumber;

		// printer already opened
		if(printerDriver != null)
		{
			printerDriver.close();
			printerDriver = null;
		}
				
		//open port
		printerDriver = new EthernetConnection();
		printerDriver.variables = variables;
		// Fixed TCP port 9100. The two-argument overload takes the port from the caller.
		if((iModelNumber = printerDriver.connect(strIpAddress,9100)) == -1)
		{
			Logger.log("No printer Answer");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
				
			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		}
										
		CustomPrinter printer = PrinterFactory.createPrinter(iModelNumber,printerDriver);
		// The printer answered, but its model number has no driver class. That gives
		// ERR_DEVICENOTRECOGNIZED, distinct from ERR_INITCOMMUNICATIONERROR when no printer
		// answers.
		if (printer == null)
		{
			Logger.log("Printer not supported");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
			throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		}
		printer.SetMainClass(this);
		return printer;								
	}    

	
	/**
	 * Opens Custom communication library for ETHERNET connection . If the model is not supported
	 * or the printer is not recognized an exception is thrown.
	 * @param strIpAddress string contains IP Address to connect to printer
	 * @param iPortNumber is the Port number
	 * @return The instance of class to comunicate with printer.
	 * @throws CustomException if the connection fails or the printer is not supported
	 */
	public CustomPrinter getPrinterDriverETH(String strIpAddress,int iPortNumber)  throws CustomException
	{
		int iModelNumber;

		// printer already opened
		if(printerDriver != null)
		{
			printerDriver.close();
			printerDriver = null;
		}
				
		//open port
		printerDriver = new EthernetConnection();
		printerDriver.variables = variables;
		// The port is passed as given, with no range check here.
		if((iModelNumber = printerDriver.connect(strIpAddress,iPortNumber)) == -1)
		{
			Logger.log("No printer Answer");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
				
			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		}
										
		CustomPrinter printer = PrinterFactory.createPrinter(iModelNumber,printerDriver);
		if(printer == null)
		{
			Logger.log("Printer not supported");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
			throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		}
		printer.SetMainClass(this);
		return printer;								
	}

	/**
	 * Opens Custom communication library for COM port connection . If the model is not supported
	 * or the printer is not recognized an exception is thrown.
	 * @param strPortComDevice string contains com port to comunicate with printer.
	 * @return The instance of class to comunicate with printer.
	 * @throws CustomException if the connection fails or the printer is not supported
	 */
	public CustomPrinter getPrinterDriverCOM(String strPortComDevice)  throws CustomException
	{
		int iModelNumber;
		
		// printer already opened
		if(printerDriver != null)
		{
			printerDriver.close();
			printerDriver = null;
		}

		//open port
		printerDriver = new SerialConnection();
		printerDriver.variables = variables;
		// strPortComDevice is passed on unchecked.
		if((iModelNumber = printerDriver.connect(strPortComDevice)) == -1)
		{
			Logger.log("No printer Answer");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
				
			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		}
										
		CustomPrinter printer = PrinterFactory.createPrinter(iModelNumber,printerDriver);
		if (printer == null)
		{
			Logger.log("Printer not supported");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
			throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		}
		printer.SetMainClass(this);								
		return printer;								
	}    

	
	/**
	 * Opens Custom communication library for USB connection . If the model is not supported
	 * or the printer is not recognized an exception is thrown.
	 * @param usbDeviceToUse is the Usb device to communicate with.
	 * @param cobj is the Activity context to open USB connection.
	 * @return The instance of class to comunicate with printer.
	 * @throws CustomException if the connection fails or the printer is not supported
	 */
	public CustomPrinter getPrinterDriverUSB(UsbDevice usbDeviceToUse,Context cobj)  throws CustomException
	{
		int iModelNumber;

		// if printer already opened
		if(printerDriver != null)
		{
			printerDriver.close();
			printerDriver = null;
		}

		//open port
		printerDriver = new UsbConnection();
		printerDriver.variables = variables;
		if((iModelNumber = printerDriver.connect(7,usbDeviceToUse,cobj)) == -1)
		{
			Logger.log("No printer Answer");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
				
			throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
		}
										
		CustomPrinter printer = PrinterFactory.createPrinter(iModelNumber,printerDriver);
		if (printer == null)
		{
			Logger.log("Printer not supported");
			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}
			throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
		}
		printer.SetMainClass(this);								
		return printer;								
	}    
	

	/**
	 * Opens Custom communication library for BLE connection with the default MTU, Tx size and
	 * GATT UUIDs. If the model is not supported or the printer is not recognized an exception is thrown.
	 * @param ConnectedPrinterBT connected BLE printer. 
	 * @param cobj value necessary for SDK to implement Tx and Rx of datas
	 * @return The instance of class to comunicate with printer.
	 * @throws CustomException if the connection fails or the printer is not supported
	 */
	public CustomPrinter getPrinterDriverBLE(BluetoothDevice ConnectedPrinterBT,Context cobj) throws CustomException
	{

		int iModelNumber;
				
		if(ConnectedPrinterBT != null)
		{

			if(printerDriver != null)
			{
				printerDriver.close();
				printerDriver = null;
			}

			//open port
			try
			{
				printerDriver = new BleConnection();
				printerDriver.variables = variables;
				
				// Defaults for this overload. The seven-argument overload takes the same settings
				// from the caller and validates them.
				int iMtu = 240;
				int iTxMax = 512;
				// Service, Tx characteristic and Rx characteristic UUIDs used when the caller
				// supplies none.
				String strBleGattServiceUUID = "43555354-5352-5643-3031-435553544F4D";
				String strGattCarTx = "43555354-4348-4152-3131-435553544F4D";
				String strGattCarRx = "43555354-4348-4152-3132-435553544F4D";
				
				if((iModelNumber=printerDriver.connect(ConnectedPrinterBT,cobj,iMtu,
							iTxMax,strBleGattServiceUUID,strGattCarTx,strGattCarRx)) == -1)
				{
					Logger.log("No printer Answer");
					if(printerDriver != null)
					{
						printerDriver.close();
						printerDriver = null;
					}
				
					throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
				}
											
				CustomPrinter printer = PrinterFactory.createPrinter(iModelNumber,printerDriver);
				// ERR_DEVICENOTRECOGNIZED thrown here is caught by the catch below. Callers of
				// this method therefore receive ERR_INITCOMMUNICATIONERROR for an unsupported
				// model too.
				if(printer == null)
				{
					Logger.log("Printer not supported");
					if(printerDriver != null)
					{
						printerDriver.close();
						printerDriver = null;
					}
					throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
				}				
				printer.SetMainClass(this);			
				return printer;
				
			}
			catch (Exception ex) 
			{
				// Closes a connection that failed after connect, then pauses and rethrows as in
				// getPrinterDriverBT.
				if(printerDriver != null)
				{
					printerDriver.close();
					printerDriver = null;
				}
				try {Thread.sleep(30);} catch (Exception ep) {} 				
				if(printerDriver != null)
				{
					printerDriver.close();
					printerDriver = null;
				}
				throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);		    			      
			}
		}
		else
		{
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}


	/**
	 * Opens Custom communication library for BLE connection . If the model is not supported
	 * or the printer is not recognized an exception is thrown.
	 * @param ConnectedPrinterBT connected BLE printer. 
	 * @param cobj value necessary for SDK to implement Tx and Rx of datas
	 * @param iMtuValue is the BLE MTU value
	 * @param iTxMaxSize is the max size of BLE Tx bytes buffer
	 * @param strBleGattServiceUUID is the UUID string which identifies the BLE service
	 * @param strGattCarTx is the UUID string which identifies the Tx characteristic of BLE service	 
	 * @param strGattCarRx is the UUID string which identifies the Rx characteristic of BLE service
	 * @return The instance of class to comunicate with printer.
	 * @throws CustomException if a parameter is wrong, the connection fails or the printer is not supported
	 */
	public CustomPrinter getPrinterDriverBLE(BluetoothDevice ConnectedPrinterBT,Context cobj,int iMtuValue,
			int iTxMaxSize,String strBleGattServiceUUID,String strGattCarTx,String strGattCarRx) throws CustomException
	{

		int iModelNumber;
				
		if(ConnectedPrinterBT != null)
		{
			// All parameters are checked before the existing connection is closed, so a rejected
			// call leaves the previous printer open. An MTU of 0 passes, iTxMaxSize must be at
			// least 1, and each UUID must be non-null and non-empty. cobj is not checked.
			if(iMtuValue >= 0)
			{
				if(iTxMaxSize > 0)
				{
					if((strBleGattServiceUUID != null) && (strBleGattServiceUUID.length() != 0))
					{
						if((strGattCarTx != null) && (strGattCarTx.length() != 0))
						{
							if((strGattCarRx != null) && (strGattCarRx.length() != 0))
							{
								if(printerDriver != null)
								{
									printerDriver.close();
									printerDriver = null;
								}

								//open port
								try
								{
									printerDriver = new BleConnection();
									printerDriver.variables = variables;
									
									if((iModelNumber=printerDriver.connect(ConnectedPrinterBT,cobj,iMtuValue,
												iTxMaxSize,strBleGattServiceUUID,strGattCarTx,strGattCarRx)) == -1)
									{
										Logger.log("No printer Answer");
										if(printerDriver != null)
										{
											printerDriver.close();
											printerDriver = null;
										}
									
										throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);
									}
																
									CustomPrinter printer = PrinterFactory.createPrinter(iModelNumber,printerDriver);
									// As in the default overload, this exception is caught below
									// and becomes ERR_INITCOMMUNICATIONERROR.
									if (printer == null)
									{
										Logger.log("Printer not supported");
										if(printerDriver != null)
										{
											printerDriver.close();
											printerDriver = null;
										}
									
										throw new CustomException(CustomException.ERR_DEVICENOTRECOGNIZED);
									}									
									printer.SetMainClass(this);			
									return printer;
									
								}
								catch (Exception ex) 
								{
									if(printerDriver != null)
									{
										printerDriver.close();
										printerDriver = null;
									}
									try {Thread.sleep(30);} catch (Exception ep) {} 				
									if(printerDriver != null)
									{
										printerDriver.close();
										printerDriver = null;
									}
									throw new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR);		    			      
								}								
							}
							else
							{
								Logger.log("BluetoothGattCharacteristic Rx UUID null or empty");
								throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);				
							}
						}
						else
						{
							Logger.log("BluetoothGattCharacteristic Tx UUID null or empty");
							throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);		
						}						
					}
					else
					{
						Logger.log("BluetoothGattService UUID null or empty");
						throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
					}
				}
				else
				{
					Logger.log("write package value <= 0");
					throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);					
				}
			}
			else
			{
				Logger.log("Mtu value < 0");
				throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);				
			}						
		}
		else
		{
			// A null device is rejected before any existing connection is touched.
			throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE);
		}
	}
	
	
}//end  class CustomAndroidAPI
