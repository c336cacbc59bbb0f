/*
 * Exchanges request and reply frames with an attached board over a pair of byte streams, and keeps
 * the latest values it reported in public fields. A background thread started by startRunning()
 * reads bytes and collects the hex characters between a start byte and an end byte. It decodes
 * them into inPacket, checks them with Crc8 and wakes a waiting caller. Each command method builds
 * its request in outQuery through outData, then calls transact(). transact() writes the request,
 * waits on inPacket for up to inTimeout milliseconds, then loads the reply into inResponse so the
 * command method can parse it through inData. Without the reader thread running, every transact()
 * ends in TimeoutException.
 */
package com.dornelia.gbgs5;

import com.dornelia.io.A4DataOutputStream;
import com.dornelia.io.PrimitiveDataInputStream;
import com.dornelia.io.VorByteArrayInputStream;
import com.dornelia.io.VorByteArrayOutputStream;
import com.dornelia.log.Logger;
import com.dornelia.utils.Crc8;
import com.dornelia.utils.TimeoutException;
import com.dornelia.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;

public class A4Protocol extends Thread
{    
    /**
     * An instance constant, not static; the A/D fields below start at this value.
     */
    public final int UNKNOWN_AD_VALUE = Integer.MIN_VALUE;
    
    /**
     * The revision fields, out2resp, btnCnt and upTime keep their start values until an io() reply
     * with code RESPONSE|CMD_IO is parsed; adc() never touches them.
     */
    public  int         revisionH        = -1;
    public  int         revisionL        = -1;
    public  int         out2resp         = 0;
    /**
     * The A/D fields hold UNKNOWN_AD_VALUE until the first successful io() or adc() reply fills
     * them, so readers can tell "never measured" from a real reading.
     */
    public  int         adVIn            = UNKNOWN_AD_VALUE;
    public  int         adVBatt          = UNKNOWN_AD_VALUE;
    public  int         adVCharge        = UNKNOWN_AD_VALUE;
    /**
     * Only adc() sets the pressure reading; io() replies leave it at its last value.
     */
    public  int         adPressureAdc    = UNKNOWN_AD_VALUE;
    public  int         btnCnt           = -1;
    public  long        upTime           = -1;
    
    /**
     * Sizes every buffer here. The reader stores two hex characters per payload byte in a buffer
     * of this size, so a frame decodes to at most 130 bytes.
     */
    private static final int MAX_PACKET_LEN = 260;
 
    private static final int    CMD_IO              = 0x10;
    private static final int    CMD_ADC             = 0x14;
    private static final int    CMD_MODEM_RESTART   = 0x31;
    private static final int    CMD_MODEM_SLEEP     = 0x32;
    
    /**
     * A reply carries the request code with this bit set: CMD_IO 0x10 comes back as 0x90, and
     * CMD_ADC 0x14 as 0x94.
     */
    private static final int    RESPONSE       = 0x80;
    
    /**
     * Frame delimiters; every other byte seen between them is taken as a hex digit character.
     */
    private static final int  PROTO_STX           = 0xA4;
    private static final int  PROTO_ETX           = 0xA3;
    
    /**
     * The reader checks this once per byte read, so clearing it ends the loop only after the
     * current read() returns.
     */
    protected   boolean                     running      = false;
    public int                              iLogLevel = 5;
    
    protected InputStream    in;
    protected OutputStream   out;
    protected int            inTimeout;
    /**
     * Decoded payload of the latest frame that passed the CRC check, with inLen as its length; it
     * is also the monitor the reader and transact() share.
     */
    protected final byte[]   inPacket;
    protected int            inLen;
    
    /**
     * Set by the reader after a good frame and cleared by transact() before each write.
     */
    protected boolean        isPacketReceived;
    
    /**
     * Request buffer reused for every command; each command method locks it, so only one request
     * is built and answered at a time.
     */
    protected final VorByteArrayOutputStream    outQuery;
    protected final A4DataOutputStream          outData;
    
    /**
     * Backing array handed to inResponse; transact() loads each reply into inResponse with
     * copyFrom.
     */
    protected       byte[]                      response;
    protected final VorByteArrayInputStream     inResponse;
    protected final PrimitiveDataInputStream    inData;
    
    
    
    /**
     * Allocates all packet buffers once, up front, and sets a 1000 ms reply timeout; nothing is
     * read until startRunning().
     */
    public A4Protocol( InputStream isInput, OutputStream osOutput )
    {
        in  = null;
        out = null;
        
        inPacket = new byte[ MAX_PACKET_LEN ];
        
        outQuery = new VorByteArrayOutputStream( MAX_PACKET_LEN );
        outData  = new A4DataOutputStream( outQuery );
        
        response = new byte[ MAX_PACKET_LEN ];
        inResponse = new VorByteArrayInputStream( response );
        inData     = new PrimitiveDataInputStream( inResponse );
        
        in  = isInput;
        out = osOutput;
        
        inTimeout = 1000;
    }
    
    
    public void startRunning()
    {
        // The flag is set before start() so the new thread's first loop check does not see false
        // and exit at once.
        running = true;
        start();
    }
    
    public void stopRunning()
    {
        // The reader sees this only between bytes, so a thread blocked in read() keeps waiting
        // until a byte or end of stream arrives.
        running = false;
    }
    
    
    //--------------------------
    //      LOGGING
    //--------------------------
    private void log( String sLine )
    {
        // Level 4 is within the default iLogLevel of 5, so these lines print unless the level is
        // lowered.
        log( sLine, 4 );
    }
    
    private void log( String sLine, int iLevel )
    {
        if ( iLogLevel >= iLevel )
        {
            Logger.log("@A4", sLine );
        }
    }    
    
    //--------------------------
    //      GETTER SETTER
    //--------------------------
    
    public void setInTimeout(int iInTimeOut)
    {
        // Milliseconds handed to Object.wait() in transact(); it applies from the next exchange
        // on, and 0 waits with no time limit.
        this.inTimeout = iInTimeOut;
    }
    
    
    //--------------------------
    public void run()
    {
        // Frame state lives in locals owned by this thread: inTemp collects the raw characters,
        // pos counts them, and insideOfPacket records whether a start byte has been seen.
        int    i, b, bh, bl;
        int    j;
        byte   inTemp[] = new byte [ MAX_PACKET_LEN ];
        int    pos = 0;
        int    crc = 0xFF;
        boolean insideOfPacket = false;
        
        while( running )
        {
            try
            {
                // End of stream ends the thread; every later transact() then times out.
                b = in.read();
                if( b == -1 ){
                   break;
                }
                else if( b >= 0 ){
                    // ---- OK ---
                }else{
                    // overflow detect
                    b += 0x100;
                }
                // A start byte always restarts collection and discards any partly received frame.
                if( b == PROTO_STX )
                {
                    insideOfPacket = true;
                    pos = 0; /*clear receive idx*/
                }
                else if( insideOfPacket && b == PROTO_ETX )
                {
                    // The frame is decoded, checked and flagged under the monitor that transact()
                    // waits and copies under, so a copy never mixes two frames and a reply arriving
                    // just after wait() starts is not lost.
                    synchronized ( inPacket )
                    {
                        //--- decode pairs of hex characters into bytes
                        j = 0;
                        // Each pair of characters becomes one byte: digits and uppercase A–F map
                        // to 0–15, so '3','F' gives 0x3F. An odd count drops the last character,
                        // because pos / 2 rounds down.
                        for( i=inLen=0; i < pos / 2; i++ )
                        {
                            bh = inTemp[ j++ ]; bh -= (bh<='9' ? '0' : 'A'-10 );
                            bl = inTemp[ j++ ]; bl -= (bl<='9' ? '0' : 'A'-10 );
                            b = (bh<<4) | bl;
                            inPacket[ i ] = (byte)b;
                            inLen++;
                        }
                			
                        //--- check CRC
                        crc = Crc8.countCrc8( inPacket, 0,inLen );
                        // countCrc8 runs over the whole decoded buffer, and any nonzero result
                        // rejects the frame; continue skips the notify, so the waiting caller
                        // times out.
                        if ( crc != 0 )
                        {
                            log( "[ERROR] - Received packet with invalid CRC - raw: " +  Utils.pckt2str( inTemp, 0, pos ), 2 );
                            log( "[ERROR] - Received packet with invalid CRC - decoded: " +  Utils.pckt2str( inPacket, 0, inLen ), 2 );
                            continue;
                        }
                    
                        //--- notify possible thread which locked ---
                        isPacketReceived = true;
                        inPacket.notify();
                    }
                }
                else /*data - store and check buffer overflow*/
                {
                    // Bytes outside a frame, including a lone end byte, are ignored.
                    if ( insideOfPacket )
                    {
                        inTemp[ pos++] = (byte)b;
                        // At 260 stored characters the frame is abandoned, and later bytes are
                        // dropped until the next start byte.
                        if( pos >= inTemp.length )
                        {
                           insideOfPacket = false;
                        }
                    }
                }
            }
            catch (Exception ex){
                // Read errors do not end the thread; it pauses 100 ms with Thread.sleep(long) and
                // reads again.
                try { sleep(100); }
                catch ( InterruptedException ex1 ){ 
                }
            }
        }
        log("Thread finished.");
    }
    
    //--------------------------
    public synchronized void transact( final VorByteArrayOutputStream os, final VorByteArrayInputStream is )
        throws java.io.IOException, java.lang.InterruptedException
    {
            /*write*/
            isPacketReceived = false;

            // transact() is synchronized on this object, so only one request is on the wire at a
            // time; isPacketReceived was cleared just above so that a frame from earlier cannot
            // pass as this request's reply.
            out.write( os.getByteArray(), 0, os.getCount() );

            //--- wait
            synchronized ( inPacket ){
                // A single wait with no loop, skipped when the reply came before it: a notify from
                // any earlier frame, or an early wake-up, ends the wait just the same. A missing
                // reply is seen as isPacketReceived still being false.
                if( isPacketReceived == false ){
                    inPacket.wait( inTimeout );
                }

                // Still false after the wait means no frame passed the CRC check within inTimeout
                // milliseconds.
                if( isPacketReceived == false ){
                     throw new TimeoutException("Timeout");
                }
                inResponse.copyFrom( inPacket, 0, inLen );
            }
    }
    
    //--------------------------
    void io( int out2, int led_out2, int led_gs, int rs485baud, int rs485set ) throws Exception
    {
        // begin(CMD_IO) and end() bracket the five argument bytes, written in argument order.
        // Holding outQuery across building, transact() and parsing stops another command from
        // resetting the shared buffers mid-exchange.
        synchronized ( outQuery )
        {
            outQuery.reset();
            outData.begin(CMD_IO);
            outData.writeU8(out2);
            outData.writeU8(led_out2);
            outData.writeU8(led_gs);
            outData.writeU8( rs485baud );
            outData.writeU8( rs485set );
            outData.end();

            transact( outQuery,inResponse );

            int cmd = inData.readU8();

            // Only a reply coded 0x90 is parsed: two revision bytes, out2resp, three 16-bit A/D
            // values, the button count and a 32-bit uptime, 15 bytes in all with the code. Any
            // other code leaves every field unchanged.
            if( cmd == (RESPONSE|CMD_IO) )
            {
               revisionH = inData.readU8();
               revisionL = inData.readU8();

               out2resp = inData.readU8();

               adVIn  = inData.readU16();
               adVBatt = inData.readU16();
               adVCharge = inData.readU16();
               btnCnt = inData.readU8();

               upTime = inData.readU32();
            }
        }
    }
    
    //--------------------------
    void adc()
        throws java.io.IOException, java.lang.InterruptedException
    {
        synchronized ( outQuery )
        {
            outQuery.reset();
            outData.begin(CMD_ADC);
            outData.writeU8(0);
            outData.writeU8(8);
            outData.end();

            transact( outQuery, inResponse );

            int cmd = inData.readU8();

            // A reply coded 0x94 carries four 16-bit readings, 9 bytes with the code, and updates
            // the three supply values as well as the pressure value.
            if( cmd == (RESPONSE|CMD_ADC) )
            {
                adVIn  = inData.readU16();
                adVBatt = inData.readU16();
                adVCharge = inData.readU16();
                adPressureAdc = inData.readU16();
            }
        }
    }

    //--------------------------
    void restart()
        throws java.io.IOException, java.lang.InterruptedException
    {
        final int RESTART_WHOLE_MODULE = 0x01;
                
        synchronized ( outQuery )
        {
            outQuery.reset();
            outData.begin( CMD_MODEM_RESTART );
            outData.writeU8( RESTART_WHOLE_MODULE );
            outData.end();

            transact( outQuery,inResponse );

            // The reply code is read and discarded, so any reply counts as success; only a missing
            // or failed frame raises TimeoutException.
            inData.readU8();
        }
    }
    
    //--------------------------
    void sleep()
        throws java.io.IOException, java.lang.InterruptedException
    {
        // This no-argument sleep() sends a command and does not pause the caller; the sleep(100)
        // in run() is the static Thread.sleep(long).
        final int MODEM_ENTER_SLEEP = 0x01;
        
        synchronized ( outQuery )
        {
            outQuery.reset();  
            outData.begin( CMD_MODEM_SLEEP );
            outData.writeU8( MODEM_ENTER_SLEEP );
            outData.end();
                
            transact( outQuery, inResponse );
            
            // As in restart(), the reply code is discarded.
            inData.readU8();
        }
    }
}
