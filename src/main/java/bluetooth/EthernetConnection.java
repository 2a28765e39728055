/*
 * Connects to a network printer over TCP, finds printers by UDP broadcast, and sends short UDP
 * status queries to the connected host. A static discovery thread broadcasts a query and collects
 * the sender addresses of the replies into a static array, which searchDevices returns. The
 * constructor starts a reader thread, which copies socket bytes into the shared receive buffer,
 * and a keep-alive thread, which writes one byte after long silence. Both threads poll the
 * inherited state. connect opens the socket, checks whether the UDP query channel works, and then
 * reads the printer id over UDP or TCP depending on that result. TCP command exchanges clear the
 * buffer, write, read and end the transaction under commandLock.
 */
package bluetooth;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import it.custom.printer.api.android.CustomException;

import logging.Logger;
import util.ByteUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 Manages an Ethernet connection to a printer. 
**/

public class EthernetConnection extends PrinterConfig
{
   /**
    * Raw TCP port used when no other port is given; close resets port to this value.
    */
   public static final int defaultPort            = 9100;
   /**
    * Milliseconds connect waits for the TCP handshake to complete.
    */
   public static final int connectTimeout         = 3000;
   
   /**
    * Number of failed broadcast rounds tolerated in one discovery before it gives up.
    */
   public static final int maxRetries             = 5;
   /**
    * Discovery sends ceTag followed by zeroTag as its query, and a reply counts only if it
    * contains both ceTag and macTag.
    */
   public static final String ceTag               = "<CE>";
   public static final String zeroTag             = "<0000>";
   public static final String macTag              = "<MAC>";
  
   /**
    * Discovery binds to searchPort and broadcasts to it, but listens for replies on listenPort, so
    * both local ports must be free.
    */
   public static final int searchPort = 15000;
   public static final int listenPort = 15001;
   
   /**
    * sendUdpQuery binds this local port and also sends to the same port on the printer.
    */
   public static final int commandPort       = 15002;
      
   /* variabili per gestire l'accesso alla porta UDP */
   public String commandLock  = "lock";
   /**
    * Identical string literals are interned, so every instance locks the same object through
    * udpLock, and likewise through commandLock.
    */
   public String udpLock      = "lockUDP";

   /**
    * Written by the discovery thread and read by searchDevices after join; null when nothing
    * answered.
    */
   public static String[] foundAddresses;
   /**
    * Search window in milliseconds, set by searchDevices before the thread starts; a failed send
    * restarts this window.
    */
   public static int discoverTimeout=0;

   /* le variabili di stato */
   public Socket          socket = null;
   public DataOutputStream output;
   public DataInputStream input;

   /**
    * Target used by connect and by every sendUdpQuery; close resets host to null and port to
    * defaultPort.
    */
   public String host           = null;
   public int port              = defaultPort;
             
   /**
    * Runs one search on its own thread and stores failures in error instead of throwing them, so
    * the caller can fetch them after join.
    */
   public static class UdpDiscovery extends Thread 
   {
   	  /**
   	   * Number of distinct addresses in the local found array, which is also the index of the next
   	   * free slot.
   	   */
   	  public int foundCount             = 0;
   	  public CustomException error      = null;

      public CustomException getError()
      {
    	  return error;
      }
      
      @Override
      public void run()     
      {
 		 try
 		 {
             // search sets error and returns on its own failure paths; any exception escaping it
             // is stored here as well.
             search();
 		 }
 		 catch(CustomException e)
 		 {
			error = e;		
 		 }	   	       
      }
      
      public void search() throws CustomException
      {
         // recvSc is created only after sendSc is open, which is why the failure path below closes
         // only sendSc.
         DatagramSocket sendSc=null,recvSc;
         
         long tnow, tmax;                  
         final int maxAddresses             = 128;
         final int bufLen                   = 1024;
                           
         String[] found = new String [maxAddresses];		 		  
         byte buffer[]                      = new byte[bufLen];
         String message;

         /* failed sends are counted over the whole search */
         int nTries=0;

		 try
		 {
			 // The send socket is bound to searchPort, so query packets leave from the same port
			 // they target.
			 sendSc = new DatagramSocket(searchPort);
			 sendSc.setReuseAddress(true);
			 sendSc.setBroadcast(true);
	
			 recvSc = new DatagramSocket(listenPort);
			 // Each listening phase ends at the first 200 ms gap with no reply.
			 recvSc.setSoTimeout(200);
		 }
		 catch(Exception e)
		 {
			if(sendSc!=null) sendSc.close();
			error = new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR,"Socket Creation Error");
			return;
		 }
		 
		 // The deadline is now plus discoverTimeout; e.g. a 3000 ms timeout started at t=10000
		 // stops new rounds after t=13000.
		 tmax = System.currentTimeMillis();	  
         tmax+= discoverTimeout;	  

         while(true)
         {
        	 /* conta il tempo */
        	 tnow = System.currentTimeMillis();
        	 // The deadline is checked only at the top of a round, so the last round's listening
        	 // and its 300 ms pause can run past it.
        	 if(tmax < tnow) break;
        	 
        	 /* send query message */
             InetAddress bcastAddress   = null;
             InetAddress sbcastAddress  = null;

             message = ceTag;
             message += zeroTag;
             
             try
             {
                 /* connect SC to WIFI always 255.255.255.255 is valid */
                 bcastAddress = InetAddress.getByName("255.255.255.255");

                 /* connect SC to LAN device */
                 try
                 {
                     // The interface broadcast is optional; any failure leaves it null, and then
                     // only the global broadcast is sent.
                     sbcastAddress = getBroadcastAddress();
                 }
                 catch(Exception e)
                 {
                     sbcastAddress = null;
                 }

                 // Both broadcasts carry the same query, so one printer may answer twice; the
                 // duplicates are dropped below.
                 if(bcastAddress!=null)
                     sendSc.send(new DatagramPacket(message.getBytes(),message.length(),bcastAddress,searchPort));

                 if(sbcastAddress!=null)
                     sendSc.send(new DatagramPacket(message.getBytes(),message.length(),sbcastAddress,searchPort));
             }
             catch(Exception e)
             {
                 // nTries is never reset, so five failed rounds end the search even when
                 // successful rounds happened in between.
                 nTries++;
                 Logger.error("Send UDP error: "+"Try "+nTries+" of "+maxRetries+" Error:"+e.toString());   	 
                 if(nTries >= maxRetries)
                 {
                     recvSc.close();
                     sendSc.close();
                     error = new CustomException(CustomException.ERR_INITCOMMUNICATIONERROR,"Send UDP message Error");
                     return;
                 }

                 // After the pause the deadline is pushed forward, so a flaky network lengthens
                 // the search.
                 try {Thread.sleep(1200);} catch(Exception ee){};

                 /* restart the search time after a failed send */
                 tmax = System.currentTimeMillis();
                 tmax+= discoverTimeout;
             }
        	  
        	try
            {	 
        		boolean quit = false;
                        	        					 				      
	            // Reads replies until receive times out; that timeout exception leaves the loop
	            // through the catch below, which is how this loop normally ends.
	            do
	            {  
	     			DatagramPacket recvPacket = new  DatagramPacket(buffer,buffer.length); 
	     			recvSc.receive(recvPacket);
	     			 
	     			message = ByteUtil.toAscii(buffer,recvPacket.getLength());
	     			// Packets missing either tag are skipped, but they still keep the listening
	     			// phase going, because receive succeeded.
	     			if(message.indexOf(ceTag)==-1) continue;
	         	    if(message.indexOf(macTag)==-1) continue;
	         	   
	         	    String ipAddr = recvPacket.getAddress().toString();
	         	    ipAddr = ipAddr.replace("/","");
	         	    
	         	    quit = false;
	         	    // Linear scan over the earlier replies, so each address is stored only once.
	         	    for(int i=0;i<foundCount;i++)
	         	    {
	         	    	if(ipAddr.compareTo(found[i])==0)
	         	    	{
	         	    		 quit = true;
	         	    		 break;
	         	    	}
	         	    }
	         	    
	         	    if(!quit)
	         	    {
	         	    	// add your address to found address
	         	    	found[foundCount++]=ipAddr;	         	    	
	         	    }
	            }
	            while(true);
	         }
	         catch(Exception e)
	         {          	 
	            // receive timeout ends the listening phase
	         }
        	  
        	try {Thread.sleep(300);} catch(Exception e){};	  
         }
         
         recvSc.close();
         sendSc.close();
         
		 // An empty search leaves foundAddresses null rather than an empty array.
		 if(foundCount==0) 
		 {
			foundAddresses = null;
			return;
		 }

		 // Copies only the filled slots, so the result length equals the number of printers found.
		 foundAddresses = new String[foundCount];

		 for(int i=0;i<foundCount;i++)
			 foundAddresses[i]=found[i];
      }            
 

    /**
     * Scans interfaces whose names contain wlan0 or eth0 and returns the first broadcast address
     * found on them. Returns null below API level 9, when nothing matches, or when enumeration
     * fails.
     */
    @TargetApi(9)
    public final InetAddress getBroadcastAddress()
    {
        if(Build.VERSION.SDK_INT < 9) return null;

        /* prima assume broadcast su wifi */
        InetAddress addr = null;

        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // Stops at the first interface that yields a broadcast address; later interfaces are
            // not checked.
            while(addr == null && interfaces.hasMoreElements())
            {
                NetworkInterface nic = interfaces.nextElement();
                String name = nic.getName();


                /* ricerca le interfacce WIFI o ETH0 */
                if(name.contains("wlan0") || name.contains("eth0"))
                {
                    // and look up the interface addresses
                    for (InterfaceAddress address : nic.getInterfaceAddresses())
                    {
                        // get the broadcast address of this interface
                        addr = address.getBroadcast();

                        // getBroadcast returns null for entries such as IPv6 addresses, and then
                        // the loop moves on to the next address.
                        if (addr != null) break;
                    }
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return addr;
    }
   }
    
    /**
	starts the read and keep-alive threads
    **/
    public EthernetConnection()
    {        
       // Both threads start at once and poll state. 0 means idle, connect sets 1 to make them
       // active, and 2 ends both loops until connect starts them again.
       connected = false;
       interfaceSupported = true;
       
	   // Each loop is tied to its thread object: once readThread is null or points to another
	   // thread, the loop exits, so changing the field retires the old reader.
	   readThread = new Thread(reader = new Runnable()
	   {
		   @Override
		   public void run()
	       { 
	               byte buf[] = new byte[1024];
	               int ready;
	               Boolean first = true;
	               
	               /* state: 0 idle, 2 closed */
	               while(state!=2 && readThread==Thread.currentThread())
	               {	            	   
		                // Nothing is read while idle or before a socket exists.
		                if(state==0 || socket==null) 
		                {
			                try {Thread.sleep(50);} catch(Exception e){};
			                continue;
		                }
                
		                // first is local to this thread, so readTimeout is set once per reader
		                // thread, on whatever socket exists at that moment.
		                if(first)
		                {
			                try
			                {
				                socket.setSoTimeout(readTimeout);
			                }
			                catch(Exception ex){}
			                
				            first = false;
		                }
		                
		                ready = 0;
	                   
		                try
		                {
		                	/* read only when bytes are available */
		                	if(input.available()>0)
		                	{
				                // Reading only when available is positive returns bytes already
				                // waiting instead of blocking; read errors are dropped and ready
				                // stays 0.
				                ready = input.read(buf); 
		                	}
		                }
		                catch(Exception ex)
		                {
		                   
		                }
		                
		                if(ready > 0)
		                {  
		                	// Bytes are appended under the buffer's monitor, so code that also
		                	// locks receiveBuffer never sees a partly added chunk.
		                	synchronized(receiveBuffer)
		                	{
			                 	for(int i=0;i<ready;i++) 
			                 	{
				                	receiveBuffer.add(buf[i]);
			                 	}
		                	}
		                }
	               }
	                
	           }
	    });       

	    /* attiva il thread di lettura da remoto */
	    readThread.start();
	    
	    /* thread gestore dell'alive */
		keepAliveThread = new Thread(keepAlive = new Runnable()
		{
			  @Override
			  public void run()
		      { 
				byte data[] = new byte[1];
				data[0]=24;
				
				lastActivity = System.currentTimeMillis();
				  
	    		// Exits on state 2 or when keepAliveThread no longer refers to this thread, the
	    		// same rule the reader follows.
	    		while(state!=2 && keepAliveThread==Thread.currentThread())
	    		{	
	    			// While idle, lastActivity is kept current, so the 20 s count starts only once
	    			// the connection is active.
	    			if(state == 0)
	    			{
	    				try {Thread.sleep(100);}catch(Exception e){}
	    				lastActivity = System.currentTimeMillis();
			    		continue;
	    			}

	    			if(input!=null)
	    			{
	    				// Checks about once a second, so a keep-alive goes out between 20 and
	    				// about 21 seconds after the last write; e.g. after a last write at t=0,
	    				// the send happens at the first check past t=20000.
	    				try	{Thread.sleep(1000);}catch(Exception e){}
	    				
		    			// A single byte is written once 20000 ms pass with no write. Since
		    			// write refreshes lastActivity, normal traffic holds this back.
		    			if((lastActivity+20000) < System.currentTimeMillis())
			    		{	
		    				// Received bytes are cleared first, and endTransaction closes the
		    				// exchange the same way the command methods do.
		    				clearBuffer();
				    		try{write(data);}catch(Exception e){}
				    		lastActivity = System.currentTimeMillis();
				    		endTransaction();
			    		}
			    		continue;
	    			}
	    			else
	    			{	
	    				// No streams exist yet, so it waits briefly, and the timestamp reset below
	    				// keeps the idle time at zero.
	    				try	{Thread.sleep(100);}catch(Exception e){}
	    			}
	    			
	    			lastActivity = System.currentTimeMillis();
	    		}
		       }
		  }
		);
		
		keepAliveThread.start();

    }

    /**
	searches printers on the network, returns the found addresses or null
    **/
    public static String[] searchDevices(int timeout, Context context) throws CustomException
    {
       // Resets the shared result and sets the search window before starting the thread, which
       // reads discoverTimeout when it begins.
       foundAddresses = null;
       discoverTimeout = timeout;

       UdpDiscovery discovery = new UdpDiscovery();
       discovery.start();
       try
       {
    	   // Blocks the caller until the search thread finishes; an interrupt is swallowed and the
    	   // result is read anyway.
    	   discovery.join();
       }
       catch(Exception e) {}

       // A stored error takes precedence; otherwise the array, which may be null, is returned.
       CustomException error = discovery.getError();
       if(error == null)
    	   return foundAddresses;

       throw error;
    }

   /**
    Returns the connection type
  **/   
  @Override
  public int getConnectionType() 
  {
      // Fixed type code returned for this transport.
      return 1;
  }

  @Override
  public void checkConnection() throws CustomException
  {
      super.checkConnection();
  }
    
    /**
	close the connection
    **/
    @Override
    public void finalize() throws Throwable
    {
       // Closes the socket and stops both threads when the object is collected.
       close();
	   super.finalize(); 	
    }

    
    /**
	close the connection
    */
    @Override
    public void close() throws CustomException
    {      
	   host = null;
	   port = defaultPort;
	   // State 2 makes both polling loops exit.
	   state = 2;
	   
	   try
	   {
		  // Interrupting cuts short the threads' sleeps, and nulling the fields also ends their
		  // loops. If the fields are already null, the exception goes to the catch below and the
		  // socket is still closed.
		  readThread.interrupt();
		  readThread = null;
		  
		  keepAliveThread.interrupt();
		  keepAliveThread = null;
		  
		  connected = false;
	   }
	   catch(Exception e) {}

	   try
	   { 
		   connected = false;
		   
		   if(socket != null)
		   {
			  try
			  {
				  socket.close();
			  }
			  catch(Exception e) {}
			  socket = null;
			  input = null;
			  output = null;
		   }
		   Logger.info("Connection closed");
	    }
	    catch(Exception e) 
	    {
	    	Logger.info("Connection closed ERROR");
	    }	
	    finally
	    {
		    // The streams are nulled in finally, so a failed close leaves no stale streams for the
		    // threads to use.
		    socket = null;
		    input = null;
		    output = null;	    	
	    }
   }
    
   /**
 	connect to printer
   **/ 
   @Override
   public int connect(String host, int port) throws CustomException
   {      
      // host and port are stored first, so sendUdpQuery and deviceInfo use the new target.
      this.host = host;
      this.port = port;
      restartThreads();
      Logger.info("Start Connect...");
      try
      {     
    	 // Any previous socket is shut down and replaced rather than reused.
    	 if(this.socket!=null)
    	 {
    		if(socket.isConnected())
    		{
    			socket.shutdownInput();
    			socket.shutdownOutput();
    			socket.close();
    		}
    		socket = null;
    	 }
    	 
         this.socket = new Socket();
         // Throws after connectTimeout ms if the printer does not accept; the catch then closes
         // the connection and reports that it is not connected.
         socket.connect(new InetSocketAddress(host, port), connectTimeout);
         this.socket.setKeepAlive(true);
         this.socket.setTcpNoDelay(true);         
         connected = true;
         
         // The streams are created before state becomes 1, which is the signal that lets the
         // reader and keep-alive threads start using them.
         this.output = new DataOutputStream(socket.getOutputStream());
         this.input = new DataInputStream(socket.getInputStream());         
         
         deviceInfo = "IP:"+host+" PORT:"+port;
         state = 1;
         
         // Optional settling delay taken from the shared variables; skipped when zero or negative.
         int d = variables.sleepMsAfterOpenPort;
         if(d> 0) Thread.sleep(d);
         
         // interfaceSupported must be decided here, before getPrinterId, because it chooses
         // between the UDP and TCP paths.
         if(DoCheck2ndIinterfaceAvailable)
         	this.interfaceSupported = checkUdpSupport();
         else 
         {
        	 Logger.info("UDP communication Interface Forced UnSupported");
        	 this.interfaceSupported = false;
         }
         
         // The printer id is what connect returns; a failure here also goes through the catch and
         // closes the connection.
         return getPrinterId();
      }
      catch (Exception e)
      {
     	 Logger.error("ETHConnect Error "+e.getMessage());
    	 // On any failure, close sets state 2, which also ends the reader and keep-alive
    	 // threads until the next connect.
    	 close();
         throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED, "Connection Error");
      }
   }

  public Boolean checkUdpSupport() throws CustomException
  {
  	  	// An open TCP socket is required even though the checks travel by UDP, since sendUdpQuery
  	  	// targets the connected host.
  	  	if(this.socket == null || !this.socket.isConnected()) throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
   
  	  	/*
         * checks that three UDP queries answer with the expected lengths
         * and contents
         */
  	  synchronized(udpLock) 
	  {
    
        byte[] r;
        // A null from sendUdpQuery, such as after a timeout, counts as unsupported rather than as
        // an error.
        r = sendUdpQuery(PrinterCommands.ID_CODE_1);
        if(r ==null || r.length!=4) 
        {
        	Logger.error("UDP communication Interface Check 1a Fails");
        	return false;
        }
           
        /* test returned ASCII Bytes 0x43 0x2E 0x45 0x2E */
        if(r[0] != 0x43 || r[1] != 0x2E || r[2] != 0x45 || r[3] != 0x2E)
        {
        	Logger.error("UDP communication Interface Check 1b Fails");
        	return false;
        }
        
        // The second check needs only a one-byte reply; its value is not examined.
        r = sendUdpQuery(PrinterCommands.ID_CODE_32);
        
        if(r ==null || r.length!=1) 
        {
        	Logger.error("UDP communication Interface Check 2 Fails");
        	return false;
        }
        
        // The third check needs six bytes and examines only the first two.
        r = sendUdpQuery(PrinterCommands.ID_CODE_16);
        
        if(r ==null || r.length!=6) 
        {
        	Logger.error("UDP communication Interface Check 3a Fails");
        	return false;
        }
        
        if(r[0] != 0x10 || r[1] != 0x0F)
        {
        	Logger.error("UDP communication Interface Check 3b Fails");
        	return false;
        }
	  } 
              
      // All three checks ran while holding udpLock, so no other query on that shared lock could
      // interleave with them.
      Logger.info("UDP communication Interface Supported");
      return true;
  }      
   
   /** 
    * Get the Printer Type
   */
   @Override
   public int getPrinterId() throws CustomException 
   {       
        if(this.socket == null || !this.socket.isConnected()) throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        byte[] buf = new byte[1024];
        /* use UDP if available */
        if(interfaceSupported)
        {
        	 // readPrinterIdFF takes udpLock again from inside this block; Java monitors are
        	 // reentrant, so the nesting does not block.
        	 synchronized(udpLock) 
        	 {
            	 byte[] r = sendUdpQuery(PrinterCommands.ID_CODE_32);
            	 
        	 	 // A missing or empty UDP reply is a communication error, while a reply of the
        	 	 // wrong length gives -1.
        	 	 if(r == null || r.length <= 0) throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        	 		 
        	 	if(r.length!=1) 
        	 		return -1;
            	 
            	 int val = ByteUtil.toUnsigned(r[0]);

            	 // 255 means the id must be read with the two-byte query in readPrinterIdFF.
            	 if(val==255)
                 {
                     return this.readPrinterIdFF();
                 }
                 else
                 {
                     return val;
                 }
			 }
        }
        else
        {
        	// checkConnection runs outside the lock. endTransaction runs on both the success and
        	// failure paths.
        	checkConnection();
        	synchronized(commandLock) 
      	  	{
            int rLen;
            try
            {
            	// Clears stale bytes so readResponse sees only this reply; both commands are
            	// written before one response is read.
            	clearBuffer();
            	write(ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID));
            	write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_MODEL));
            	rLen = readResponse(buf);
            	endTransaction();
            } 
            catch(Exception e)
            {
            	endTransaction();
            	Logger.error("getPrinterId Error "+e.getMessage());
            	throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
            }

            // Any reply other than exactly one byte gives -1; e.g. a single 0x05 returns 5, and
            // 0xFF moves on to the extended read.
            if(rLen!=1)
            	return -1;

            int val = ByteUtil.toUnsigned(buf[0]);
            if(val==255)
                return this.readPrinterIdFF();

            return val;
       	  }
        }        
    }
    
   
   /** 
    * Get the Printer Expanded Type
   */
   @Override
   public int getPrinterIdExtended() throws CustomException 
   {       
        if(this.socket == null || !this.socket.isConnected()) throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
        
        byte[] buf = new byte[1024];
        // This method uses TCP even when UDP is supported.
        checkConnection();
    	synchronized(commandLock) 	
    	{     	 
            int rLen;
            try
            {            	
            	clearBuffer();
            	write(ByteUtil.toBytes(PrinterCommands.GET_EPOS_ID));
            	write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_VERSION));
            	
            	rLen = readResponse(buf);
            	endTransaction();
            } 
            catch(Exception e)
            {
            	endTransaction();
            	Logger.error("getPrinterId Error "+e.getMessage());
            	throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);  // Errore di risposta
            }
            	
            // One byte is returned as is; two bytes are read big-endian, e.g. 0x01 0x2C gives 256
            // + 44 = 300; any other length gives -1.
            if(rLen==1 )
            {
                return ByteUtil.toUnsigned(buf[0]);
            }
            	
            if(rLen==2 )
            {
                return ByteUtil.toUnsigned(buf[1]) | (ByteUtil.toUnsigned(buf[0]) << 8);
            }
            	
            return -1;
        }
    }
    
    
    /**
     * Reads the two-byte id used when the one-byte id is 255, over UDP when supported and over TCP
     * otherwise, and combines the bytes big-endian.
     */
    private int readPrinterIdFF() throws CustomException 
    {
         if(this.socket == null || !this.socket.isConnected()) throw new CustomException(CustomException.ERR_PRINTERNOTCONNECTED);
         
         byte[] buf = new byte[1024];

         /* use UDP if available */
         if (interfaceSupported)
         {
        	 synchronized(udpLock) 
        	 {
        		 byte[] r = sendUdpQuery(PrinterCommands.ID_CODE_33);
        		 if(r == null || r.length<=0) throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
        		 
        		// The UDP reply must be exactly two bytes; e.g. 0x02 0x10 gives 512 + 16 = 528.
        		if(r.length!=2) 
            	 		return -1;
            	 	
            	 	return (ByteUtil.toUnsigned(r[1])) | (ByteUtil.toUnsigned(r[0]) << 8);
         	 }
         }
         else
         {
        	 checkConnection();
        	 synchronized(commandLock) 
        	 {
        		 int rLen;
        		 try
        		 {
        			 clearBuffer();
        			 // Unlike getPrinterId, no prefix command is written before this one.
        			 write(ByteUtil.toBytes(PrinterCommands.GET_PRINTER_ID_ALL));
        			 rLen = readResponse(buf);
        			 endTransaction();
        		 }
                 catch(Exception e)
                 {
                	 endTransaction();
                	 Logger.error("getPrinterIdFF Error "+e.getMessage());
                	 throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
                 }

        		 if(rLen==2)
                 {
                     return ByteUtil.toUnsigned(buf[1]) | (ByteUtil.toUnsigned(buf[0]) << 8);
                 }
        			 
        		 return -1;	
        	 }
         }
    }
    
    /**
     * Sends one 20-byte query to the connected host and waits up to readTimeout for one datagram.
     * Any socket, send or receive failure yields null instead of an exception. Only cmd[0] is
     * used.
     */
    public synchronized byte[] sendUdpQuery(int[] cmd)
    {
   	 /* 
   	  * tag is <CE><STSMOQ><CMD><code>
   	  *
   	  * <CE> 			:  0x3C 0x43 0x45 0x3E
   	  * <STSMOQ>			:  0x3C 0x53 0x54 0x53 0x4D 0x4F 0x51 0x3E
   	  * <CMD>			:  0x3C 0x43 0x4D 0x44 0x3E
   	  * < command Code > :  0x3C  Value  0x3E
   	  */
   	   	 
   	 int[] query = new int[20];
   	 query[0] = 0x3C;
   	 query[1] = 0x43;
   	 query[2] = 0x45;
   	 query[3] = 0x3E;
   	 query[4] = 0x3C;
   	 query[5] = 0x53;
   	 query[6] = 0x54;
   	 query[7] = 0x53;
   	 query[8] = 0x4D;
   	 query[9] = 0x4F;
   	 query[10] = 0x51;
   	 query[11] = 0x3E;
   	 query[12] = 0x3C;
   	 query[13] = 0x43;
   	 query[14] = 0x4D;
   	 query[15] = 0x44;
   	 query[16] = 0x3E;
   	 query[17] = 0x3C;
   	 // The command code is the only variable byte, so cmd must have at least one element.
   	 query[18] = cmd[0];
   	 query[19] = 0x3E;
   	  
   	 /* the reply tag */
   	 /* tag is <CE><STSMOA><CMD> followed by 0x3C */
   	 /* <STSMOA> :  0x3C 0x53 0x54 0x53 0x4D 0x4F 0x41 0x3E */
   	   
   	 byte[] replytag = new byte[18];
   	 replytag[0] = 0x3C;
   	 replytag[1] = 0x43;
   	 replytag[2] = 0x45;
   	 replytag[3] = 0x3E;
   	 replytag[4] = 0x3C;
   	 replytag[5] = 0x53;
   	 replytag[6] = 0x54;
   	 replytag[7] = 0x53;
   	 replytag[8] = 0x4D;
   	 replytag[9] = 0x4F;
   	 replytag[10] = 0x41;
   	 replytag[11] = 0x3E;
   	 replytag[12] = 0x3C;
   	 replytag[13] = 0x43;
   	 replytag[14] = 0x4D;
   	 replytag[15] = 0x44;
   	 replytag[16] = 0x3E;
   	 replytag[17] = 0x3C;
   	 
   	 DatagramSocket udpSocket=null;
   	 DatagramPacket udpPacket=null;
   	 int nBytes=0;
   	 
   	 int bufLen=1024;
   	 byte[] udpIn = new byte[bufLen];

   	 try
   	 {
   		 // A new socket is bound to commandPort for each query; if the port is already taken,
   		 // binding fails and null is returned.
   		 udpSocket = new DatagramSocket(commandPort);
   		 udpSocket.setReuseAddress(true);
   		 udpSocket.setSoTimeout(readTimeout);
   	 }   	 
   	 catch(Exception e)
   	 {
   		 return null;  //Errore di connessione
   	 }

   	 try
   	 {
   		 udpPacket = new DatagramPacket(ByteUtil.toBytes(query),query.length,InetAddress.getByName(this.host),commandPort);
   		 udpSocket.send(udpPacket);
   	 }
   	 catch(Exception e)
   	 {
   		 udpSocket.close();
   		 return null;  //Errore di connessione
   	 }

   	 try
   	 {
   		 udpPacket = new DatagramPacket(udpIn, udpIn.length);
   		 // Accepts the first datagram that arrives, from any sender; its content is checked below.
   		 udpSocket.receive(udpPacket);
   		 nBytes = udpPacket.getLength();
   	 }
     catch(Exception e)
     {
     	udpSocket.close();
    	 return null;
     }

     udpSocket.close();
  	
     if(nBytes==0) return null;
     // A reply must be longer than 19 bytes: the 18-byte tag, at least one payload byte and one
     // trailing byte.
     if(nBytes<=19) return null;

     String test = ByteUtil.toAscii(udpIn,nBytes);
     int pos = test.indexOf(ByteUtil.toAscii(replytag,replytag.length));
     // The reply tag must start the datagram; finding it later in the datagram counts as no match.
     if(pos!=0) return null;
     // Returns the bytes between the tag and the last byte, which is dropped; e.g. a 23-byte reply
     // gives the 4 bytes at offsets 18 to 21.
     return Arrays.copyOfRange(udpIn,replytag.length,nBytes-1);
 }
    
    /**
	Write raw bytes to receipt printer 
    **/
    @Override
    public synchronized void write(byte[] data) throws CustomException 
    {
    	// In transaction mode the bytes are only queued, and lastActivity is left unchanged.
    	if(transactionMode)
	   		{
    		 	Logger.info(data.length+" Bytes will be add to TransactionPrint Buffer");
	   			addToBuffer(data);
	   			return;
	   		}
    	
    	try
		{
    		// The timestamp is set before writing, so the keep-alive thread sees recent traffic
    		// even if the write then fails.
    		lastActivity = System.currentTimeMillis();
			output.write(data);
			output.flush();
		}
		catch(Exception e)
		{
			throw new CustomException(CustomException.ERR_PRINTERCOMMUNICATIONERROR);
		}
    }
    
    
    
    /**
	Write raw bytes to receipt printer and waits for a response
    **/
    @Override
    public byte[] writeAndRead(byte[] data,int readSize) throws CustomException
    {
          // readSize limits how many bytes are taken from the receive buffer, from 1 to 1024.
          if(readSize < 1 || readSize > 1024)
          {
                throw new CustomException(CustomException.ERR_WRONGPARAMETERVALUE,"Invalid readSize. It must be between 1-1024");
          }
          
          byte[] buf = new byte[readSize];
          int len=0;

          this.checkConnection(); 
          // Clears earlier bytes so that only the answer to this write is read back.
          this.clearBuffer();
          
          try
          {
        	  this.write(data);
        	  // endTransaction runs whether the write succeeds or throws.
        	  this.endTransaction();
          }
          catch(Exception e)
          {
        	  this.endTransaction();
        	  throw e;
          }

          // The bytes come from receiveBuffer, which the reader thread fills, not directly from
          // the socket; null means nothing was taken.
          buf=readFromBuffer(buf.length); 
          if(buf!=null)
        	  len=buf.length;
          
          byte[] res = null;
          // When no bytes arrive, the result is null rather than an empty array.
          if(len!=0)
          {
	          res = new byte[len];
	          for(int i=0;i<len;i++)
	          {
	                res[i] = buf[i];
	          }
          }                
          
          return res;
    }
 }
