/*
 * Holds device-wide settings as static fields and lets other objects subscribe to change notices.
 * init() makes sure the configuration directory exists, sets a placeholder IMEI and creates the
 * listener list. It must run before addListener(), removeListener() or changed(), which otherwise
 * hit a null Vector. detectSerialNumber() reads the serial number file, falls back to the default
 * when no usable line is found, and derives variant and PRODUCT_NAME from the serial's first three
 * characters. changed() then lets each registered CfgListener react.
 */
package com.dornelia.gbgs5;

import com.dornelia.log.Logger;
import com.dornelia.utils.FileUtils;
import com.dornelia.utils.LineReader;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class Cfg
{
    public static String modemImei;
    
    
    public static final String DEFAULT_SERIAL_NUMBER = "GF516001";
    /**
     * Replaced by detectSerialNumber(); until then it holds the default.
     */
    public static       String SERIAL_NUMBER  = DEFAULT_SERIAL_NUMBER;
    
    /**
     * Overwritten by detectSerialNumber() together with variant.
     */
    public static String PRODUCT_NAME = "GSM-R5";
    public static final int VARIANT_UNK             = -1;
    public static final int VARIANT_GSM_R5_ZAS      = 1;
    public static final int VARIANT_GSM_R5_ZAS_2A   = 2;
    public static final int VARIANT_GSM_R5_ZAS_2IN  = 3;
    public static final int VARIANT_GSM_R5_ZAS_5IN  = 4;
    public static final int VARIANT_GSM_R5_ZAS_3OUT = 5;
    public static final int VARIANT_GSM_R5_RING     = 6;
    public static final int VARIANT_GSM_R5_OHRADNIK = 7;
    public static final int VARIANT_GSM_R5_T        = 8;
    public static final int VARIANT_GSM_SP11B       = 9;
    public static final int VARIANT_GSM_MODBUS      = 10;
    public static final int VARIANT_GSM_BGS5        = 11;
    
    
    /**
     * Stays VARIANT_UNK until detectSerialNumber() runs; after that it is always a known variant,
     * since the final branch catches every unmatched serial.
     */
    public static int variant = VARIANT_UNK;
    //----------------------------------------------------------------------------------------------------------------------------
    public static int                       iLogLevel               = 4;
    
    //--------------------------------------------------------------------------------------------------------------------------------
    private static Vector        listeners;
    
    //--------------------------------------------------------------------------------------------------------------------------------
    private static final String FILENAME_SERIAL_NUMBER  = "file:///A:/sn.txt";
    private static final String FILENAME_CFG_ROOT       = "file:///A:/cfg";
    
    //--------------------------------------------------------------------------------------------------------------------------------
    static void init()
    {
        System.out.println("@Cfg.static init");
        
        // Failures here are logged and do not stop the rest of init().
        checkAndCreateCfgRoot();
        
        modemImei = "?????????????????????????";
        
        // The list is created only here, so every listener call needs init() first; calling init()
        // again drops all registered listeners.
        listeners = new Vector();
    }
    
    private static void log( String sLine )
    {
        // Level 4 matches the default iLogLevel, so these lines print until the level is lowered
        // below 4.
        log( sLine, 4 );
    }    
    
    private static void log( String sLine, int iLevel )
    {
        if ( iLogLevel >= iLevel )
        {
            Logger.log("@Cfg", sLine );
        }
    }
    
    public static void printConfiguration()
    {
        log("Current configuration:");
    }
    
    public static void addListener( CfgListener item )
    {
        // Duplicates are not checked; an object added twice is notified twice on each changed()
        // call.
        listeners.addElement( item );
    }
    
    public static void removeListener( CfgListener item )
    {
        // Vector.removeElement drops only the first matching entry and does nothing if the item
        // was never added.
        listeners.removeElement( item );
    }
    
    public static void changed()
    {
        // Listeners run synchronously on the caller's thread, in the order they were added; an
        // exception from one stops the rest.
        for( int i=0; i < listeners.size(); i++ )
        {
            ((CfgListener)listeners.elementAt(i)).cfgChanged();
        }
    }
    
    public static void factory() throws IOException
    {
    }
      
    
    //-------------------------------------------------------------------------------
    private static void checkAndCreateCfgRoot()
    {
        FileConnection fconn = null;
        
        try
        {
            // Opening a FileConnection does not need the target to exist; a missing path reports
            // isDirectory() false, which triggers mkdir().
            fconn = (FileConnection)Connector.open( FILENAME_CFG_ROOT );
            if( !fconn.isDirectory() ){
                fconn.mkdir();
            }
        }
        catch (IOException e)
        {
            // Errors are logged at level 2 and swallowed, so the caller cannot tell whether the
            // directory now exists.
            log( "[EXCEPTION] - " + e.getMessage(), 2 );
        }
        finally
        {
            try
            {
                if ( null != fconn ){
                    fconn.close();
                }
            }
            catch (IOException e)
            {
                System.out.println( e.getMessage() );
            }
        }
    }
    
    //-------------------------------------------------------------------------------
    public static void detectSerialNumber()
    {
        String  sResult = "";
        String  s;

        String  sText = FileUtils.readTextFile(FILENAME_SERIAL_NUMBER);

        LineReader lReader = new LineReader(sText);

        s = lReader.getLine();

        //--- first line of at least 3 characters starting with 'G' is the serial number
        if ( s!= null && s.length() >= 3 && s.charAt(0) == 'G'){
            // The 'G' and length checks run before trim(), so a line with leading spaces is
            // rejected, while trailing spaces are removed.
            sResult = s.trim();
        }
        
        // An empty result, from no line or a rejected one, selects the default serial.
        if ( sResult.length() == 0 ){
            sResult = DEFAULT_SERIAL_NUMBER;
        }
        SERIAL_NUMBER = sResult;
        
        // Each prefix has three distinct characters, so at most one branch matches and their order
        // does not matter; for example 'GF312345' picks VARIANT_GSM_R5_ZAS_5IN. A serial matching
        // none of them, the default included, gets VARIANT_GSM_R5_ZAS.
        if ( SERIAL_NUMBER.startsWith("GF0")){
            variant = VARIANT_GSM_R5_ZAS_3OUT;
            PRODUCT_NAME = "GSM-R5-ZAS-3OUT";
        }
        else if ( SERIAL_NUMBER.startsWith("GF1")){
            variant = VARIANT_GSM_R5_ZAS_2A;
            PRODUCT_NAME = "GSM-R5-ZAS-2A";
        }
        else if ( SERIAL_NUMBER.startsWith("GF2")){
            variant = VARIANT_GSM_R5_ZAS_2IN;
            PRODUCT_NAME = "GSM-R5-ZAS-2IN";
        }
        else if ( SERIAL_NUMBER.startsWith("GF3")){
            variant = VARIANT_GSM_R5_ZAS_5IN;
            PRODUCT_NAME = "GSM-R5-ZAS-5IN";
        }        
        else if ( SERIAL_NUMBER.startsWith("GF4")){
            variant = VARIANT_GSM_R5_T;
            PRODUCT_NAME = "GSM-R5-T";
        }
        else if ( SERIAL_NUMBER.startsWith("GD3")){
            variant = VARIANT_GSM_R5_RING;
            PRODUCT_NAME = "GSM-RING";
        }
        else if ( SERIAL_NUMBER.startsWith("GE4")){
            variant = VARIANT_GSM_R5_OHRADNIK;
            PRODUCT_NAME = "GSM-OHRADNIK";
        }
        else if ( SERIAL_NUMBER.startsWith("GF6")){
            variant = VARIANT_GSM_SP11B;
            PRODUCT_NAME = "GSM-SP11B";
        }
        else if ( SERIAL_NUMBER.startsWith("GF8")){
            variant = VARIANT_GSM_MODBUS;
            PRODUCT_NAME = "GSM-MODBUS";
        }
        else if ( SERIAL_NUMBER.startsWith("GD5")){
            variant = VARIANT_GSM_BGS5;
            PRODUCT_NAME = "GSM-BGS5";
        }
        else{
            variant = VARIANT_GSM_R5_ZAS;
            PRODUCT_NAME = "GSM-R5-ZAS";
        }
    }
}
