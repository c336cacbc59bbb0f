/*
 * Runs a line-based service console on the USB serial port: commands are read from the port's
 * input stream, and replies go to System.out. Nothing happens until the word console is typed.
 * After that, the first character of each line, lowercased, selects a command. Commands send an AT
 * command, print configuration or device info, manage calibration files, drive the LEDs, output
 * and debug reports of the Slave singleton, or stop the application. The port is opened lazily and
 * reopened after an I/O error, and the loop ends when bRunning is cleared. registerAtCommand() and
 * setDeviceInfo() must be called before the 'a' and 'i' commands are used.
 */
package com.dornelia.gbgs5;

import com.dornelia.log.Logger;
import com.dornelia.modem.SyncAtCommand;
import com.dornelia.utils.FileUtils;
import com.dornelia.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class Console extends Thread
{
    /**
     * Flow control is on in both directions; the connection is opened read-write, but only its
     * input stream is used.
     */
    private static final String CONNECTION_STRING = "comm:USB0;baudrate=115200;autocts=on;autorts=on";
    /**
     * Calibration files sit in this directory as <index>.ini, so index 1 gives 1.ini.
     */
    private static final String FILEPATH_CALIBRATION = "file:///A:/factory_calibration/";
    
    /**
     * Created lazily by getInstance(); the public constructor still allows other instances.
     */
    private static Console instance;
    
    private boolean bRunning;
    
    private SyncAtCommand atc;
    
    /**
     * Same value as the level log(String) passes, so messages logged without a level always print.
     */
    public static final int                                      iLogLevel                   = 4;
    
    private Vector vDeviceInfo;
    
    //-------------
    private InputStream                                         ins;
    private CommConnection                                      commConn;
    
    //---------------------------
    public Console()
    {
    
    }
    
    //---------------------------
    public static Console getInstance()
    {
        // The first call creates the shared instance; later calls return it.
        if( instance == null )
            instance = new Console();
        return instance;
    }
    
    //---------------------------
    public void startRunning()
    {
        // The flag is set before start() so the loop does not see false on its first check.
        bRunning = true;
        start();
    }
    
    //---------------------------
    public void stopRunning()
    {
        bRunning = false;
        // interrupt() cuts short the Thread.sleep(100) pauses of the help printout; the loop then
        // ends at its next check of bRunning.
        this.interrupt();
    }
    
    //---------------------------
    protected static void log( String sLine )
    {
        // iLogLevel >= iLogLevel always holds, so this overload never filters.
        log( sLine, iLogLevel );
    }
    
    //---------------------------
    protected static void log( String sLine, int iLevel )
    {
        if ( iLogLevel >= iLevel )
        {
            Logger.log("@Console", sLine );
        }
    }
    
    //---------------------------
    public void registerAtCommand( SyncAtCommand aSyncAtCommand )
    {
        // Needed before any 'a' command; while atc is null, that command throws and the loop logs
        // it.
        atc = aSyncAtCommand;
    }
    
    //---------------------------
    public void run()
    {
        // Authorization is a local of this thread, so it survives a port reopen and is lost only
        // through '#' or the thread ending.
        boolean bAuthorized = false;
        
        log( "Thread started" , 0);
        
        commConn = null;
        
        while( bRunning )
        {
            try
            {
                // A null connection means either the first pass or a close after an I/O error. A
                // failed open throws IOException and is retried on the next pass with no pause.
                if (commConn == null) {
                    log( "Opening connection for Console - " + CONNECTION_STRING );
                    openPort();
                }
                
                if ( !bAuthorized ){
                    // Printed before every line read while access is closed.
                    System.out.println("Enter 'console'<cr> to enter command mode.");
                }
                
                // readln() throws on end of stream or on a read error; the port is then closed and
                // reopened on the next pass.
                String line = readln( ins );
                
                //--- open console access
                if ( bAuthorized == false && line.equalsIgnoreCase("console") ){
                    bAuthorized = true;
                    // '-' is not a command letter, so the switch falls to default and prints the
                    // help list once access opens.
                    line = "-"; // do not print again password request
                }
                
                if ( bAuthorized )
                {
                    // An empty line becomes '-', which shows the help list.
                    char cc =  line.length() >= 1 ? line.charAt( 0 ) : '-';

                    // Lowercasing lets 'A'…'X' select the same commands; the 'a' branch still
                    // requires 'AT' or 'at', so 'At' is refused.
                    cc = Character.toLowerCase( cc );
                    switch( cc )
                    {
                        case '#':
                        {
                            // Leaves command mode and releases both LED overrides with the same
                            // (false, 2) call the 'l' command uses.
                            bAuthorized = false;
							Slave slave = Slave.getInstance();
							slave.overrideLedOut(false, 2 );
							slave.overrideLedGsm(false, 2);
                            break;
                        }
                        case 'a':
                        {
                            if ( line.startsWith("AT") == false && line.startsWith("at") == false ) 
                            {
                                System.out.println("ERROR - AT command must begin with 'at'" );
                            }
                            else
                            {
                                // A carriage return is appended to the line before sending, and
                                // the returned text is printed as is.
                                String response = atc.send( line + "\r" );
                                System.out.println( response );
                            }
                            break;
                        }
                        case 'c':
                        {
                            Cfg.printConfiguration();
                            break;
                        }
                        case 'd':
                        {
                            int value;
                            // 'd' alone or 'd0' prints once and pauses; 'd5' calls resume(5). A
                            // non-numeric suffix throws NumberFormatException, which the general
                            // handler logs.
                            if ( line.length() > 1 )
                            {
                                String s = line.substring( 1 );
                                value = Integer.parseInt( s );
                            }
                            else
                            {
                                value = 0;
                            }
                            if ( value == 0 )
                            {
                                ConsoleReporter.getInstance().reportOnceAndPause();
                            }
                            else
                            {
                                ConsoleReporter.getInstance().resume( value );
                            }
                            break;
                        }

                        case 'f':
                        {
                            // Everything after 'f' is split on commas. 'f1,a,25.5' gives three
                            // parts and writes '1,a,25.5' to 1.ini; 'f1' deletes 1.ini. When the
                            // split yields no parts, only 1.ini is printed.
                            String s = line.substring(1);
                            Vector parts = Utils.splitComma( s );
                            // The directory is created if needed before any read, write or delete.
                            forceCalibrationPathExists( FILEPATH_CALIBRATION );

                            if ( parts.isEmpty() )
                            {
                                int index = 1;
                                s = FileUtils.readTextFile( FILEPATH_CALIBRATION + index + ".ini");
                                if ( s.length() != 0 ){
                                    System.out.println( s );
                                }    
                                else{
                                    System.out.println( "<none>" );
                                }
                                System.out.println( "OK" );
                            }
                            else if ( parts.size() >= 1 )
                            {
                                // A non-numeric first part throws NumberFormatException before any
                                // file is touched.
                                int index = Integer.parseInt( (String)parts.elementAt(0) );
                                // The whole argument string, index included, becomes the file
                                // content.
                                if ( parts.size() >= 2 )
                                {
                                    //------------ write calibration ------------
                                    FileUtils.writeTextFile( FILEPATH_CALIBRATION + index + ".ini", s );
                                    System.out.println( "OK - write calibration for A" + index );
                                }
                                else
                                {
                                    //------------ delete calibration ------------
                                    FileUtils.delete( FILEPATH_CALIBRATION + index + ".ini");
                                    System.out.println( "OK - erase calibration for A" + index );
                                }
                            }
                            break;
                        }

                        case 'i':
                        {
                            // Prints the Vector given to setDeviceInfo(); if none was given, the
                            // null reference throws and the handler logs it.
                            for( int i=0; i < vDeviceInfo.size(); i++ ){
                                System.out.println( (String)vDeviceInfo.elementAt(i) );
                            }
                            break;
                        }

                        case 'l':
                        {
                            // 'l1,5' overrides the OUT LED with 5, and 'l2' releases the GSM
                            // override; with no index, elementAt(0) or parseInt throws, and the
                            // general handler logs it.
                            String s = line.substring( 1 );
                            Vector parts = Utils.splitComma( s );
                            int index = Integer.parseInt( (String)parts.elementAt(0) );
                            int value;
                            if ( parts.size() > 1 ){
                                value = Integer.parseInt( (String)parts.elementAt(1) );
                            }
                            else{
                                // -1 marks that no value was given and selects release of the
                                // override.
                                value = -1;
                            }
                            String result;
                            if ( index == 1 )
                            {
                                if ( value == -1 ){
									Slave.getInstance().overrideLedOut(false, 2 );
                                }    
                                else{
                                    Slave.getInstance().overrideLedOut(true, value);
                                }
                                result = "OK";
                            }
                            else if ( index == 2 )
                            {
                                if ( value == -1 ){
									Slave.getInstance().overrideLedGsm(false, 2);
                                }    
                                else{
                                    Slave.getInstance().overrideLedGsm(true, value);
                                }
                                result = "OK";
                            }
                            else
                            {
                                result = "ERROR - invalid index, available 1 (OUT) and 2 (GSM)";
                            }
                            System.out.println( result );
                            break;
                        }

                        case 'o':
                        {
                            String s = line.substring( 1 );
                            Vector parts = Utils.splitComma( s );
                            int index = Integer.parseInt( (String)parts.elementAt(0) );
                            String result;
                            // Indices 0 and 2 are both accepted; a missing value makes
                            // elementAt(1) throw. The text setOut() returns is printed.
                            if ( index == 0 || index == 2 )
                            {
                                int value = Integer.parseInt( (String)parts.elementAt(1) );
                                result = Slave.getInstance().setOut( 0, value );
                            }
                            else
                            {
                                result = "ERROR - invalid index, available 0 and 2";
                            }
                            System.out.println( result );

                            break;
                        }
                                
                        case 'p':
                        {
                            int value;
                            // Same pattern as 'd' but aimed at Slave: 'p' or 'p0' reports once and
                            // pauses, and 'p3' calls resume(3).
                            if ( line.length() > 1 )
                            {
                                String s = line.substring( 1 );
                                value = Integer.parseInt( s );
                            }
                            else
                            {
                                value = 0;
                            }
                            if ( value == 0 )
                            {
                                Slave.getInstance().reportOnceAndPause();
                            }
                            else
                            {
                                Slave.getInstance().resume( value );
                            }
                            break;
                        }
						
                        case 'q':
                        {
                            System.out.println( "Quit JAVA application." );
                            // Clearing the flag ends the loop after this pass, and the port is
                            // then closed.
                            bRunning = false;
                            stopMidlet();
                            break;
                        }
						
						case 'w':
						{
							System.out.println( "Sending command to HW Watchdog to reset ..." );
							Slave.getInstance().forceHwReset();
							break;
						}

                        case 'x':
                        {
                            System.out.println( "Entering sleep mode ..." );
                            Slave.getInstance().sleep();
                            break;
                        }

                        default:
                        {
                            //--- print help
                            System.out.println("--- HELP ------------------------------------------------" );
                            System.out.println("a .. AT command, at+creg?" );
                            System.out.println("c .. print configuration" );
                            System.out.println("d .. print state, d1=start auto gpio info" );
                            // Pauses between blocks of help lines; an interrupt from stopRunning()
                            // ends the printout early through the general handler.
                            sleep( 100 );
                            System.out.println("f .. calibration write: f1,a,\"2015-12-14 15:13:00\",25.5,548");
                            System.out.println("                 erase: f1" );
                            System.out.println("                 read:  f" );
                            System.out.println("i .. system info" );
                            sleep( 100 );
                            System.out.println("l .. LED control: l1,0 = LED OUT on; l1,0 = LED OUT off; l1=OUT; l2=GSM" );
                            System.out.println("o .. swith output: o2,0   o2,1" );
                            System.out.println("p .. print press debug info, p1=start, p0=once and stop " );
                            System.out.println("q .. switch off Java autostart and restart" );
                            sleep( 100 );
                            System.out.println("w .. force HW watchdog to reset device" );
                            System.out.println("x .. enter sleep mode" );
                            System.out.println("# .. leave commmand mode" );
                            System.out.println("---------------------------------------------------------" );
                            break;
                        }
                    }
                }
            }
            catch( IOException ex )
            {
                // I/O errors, including end of stream from readln(), close the port so the next
                // pass opens it again.
                log( "[ EXCEPTION ] - '" + ex.toString() + "'", 2);
                closePort();
            }
            catch( Exception ex )
            {
                // Other failures, such as a bad number or a missing part, leave the port open, and
                // the loop goes on with the next line.
                log( "[ EXCEPTION ] - '" + ex.toString() + "'", 2);
                ex.printStackTrace();
            }
        }
        
        // Runs once the loop ends, after 'q' or stopRunning().
        closePort();
        log( "Thread finished", 0 );
    }
    
    private void openPort() throws IOException
    {
        // The third argument asks Connector.open to report timeouts as exceptions; only the input
        // stream is kept.
        commConn = (CommConnection) Connector.open(CONNECTION_STRING, Connector.READ_WRITE, true);
        ins = commConn.openInputStream();
    }
    
    private void closePort()
    {
        // Each resource is closed on its own with errors ignored, so a failed input close does not
        // prevent closing the connection.
        if (ins != null) {
            try {
                ins.close();
                ins = null;
            } catch (Exception ex) {
            }
        }
        if (commConn != null) {
            try {
                commConn.close();
                commConn = null;
            } catch (Exception ex) {
            }
        }
    }
    
    //---------------------------
    private String readln( InputStream is ) throws IOException
    {
        final int MAX_LINE_LENGTH = 256;
        int pos = 0;
        byte[] aLine  = new byte [ MAX_LINE_LENGTH ];
        int c;
        
        // The line ends at CR or LF; end of stream throws. Characters past 256 are read and then
        // dropped, so a long line is truncated rather than split. CRLF yields an extra empty
        // line.
        while( (c=is.read()) >= 0 && c!='\r' && c!='\n' ){
            if ( pos < MAX_LINE_LENGTH ){
                aLine[pos++] = (byte)c;
            }
        }
        if ( c < 0 ){
            throw new IOException( "End of stream" );
        }
        
        // Bytes become characters through the platform default encoding.
        return new String( aLine, 0, pos );
    }
    
    //---------------------------
    void setDeviceInfo( Vector src )
    {
        // The Vector is kept by reference, so later changes by the caller show up in the 'i'
        // output.
        vDeviceInfo = src;
    }
    
    //---------------------------
    private void forceCalibrationPathExists( String sPath )
    {
        FileConnection fconn = null;
        
        // One trailing '/' is removed, so the directory itself is opened.
        if ( sPath.charAt( sPath.length() -1 ) == '/'){
            sPath = sPath.substring( 0, sPath.length() -1 );
        }
        
        try
        {
            // A missing directory still opens, reports isDirectory() false and is then created;
            // errors are logged at level 2, and the caller carries on.
            fconn = (FileConnection)Connector.open( sPath, Connector.READ_WRITE );
            if( !fconn.isDirectory() )
            {
                fconn.mkdir();
            }
        }
        catch (IOException e)
        {
            log( "[EXCEPTION] - " + e.getMessage(), 2 );
        }
        finally
        {
            try
            {
                if ( null != fconn )
                {
                    fconn.close();
                }
            }
            catch (IOException e)
            {
                System.out.println( e.getMessage() );
            }
        }
    }
	
	private void stopMidlet()
	{
		// destroyApp runs on a new thread, so this console thread returns to its loop at once
		// instead of waiting for the shutdown to finish.
		Thread thread = new Thread()
		{
			public void run()
			{
				Main.getInstance().destroyApp( true );
			}
		};
		thread.start();
	}
}
