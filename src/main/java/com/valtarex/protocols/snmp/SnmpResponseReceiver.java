/*
 * Runs as a continuous worker that receives SNMP response datagrams, decodes them into GetResponse
 * objects and queues them for consumers. Each performTask call blocks on the socket shared through
 * ThreadSnmpService, checks the outer tag and decodes the message. It then pulls out the request
 * id, error status, error index and varbinds. Consumers drain the results through remove.
 * Malformed datagrams are logged and dropped, and exceptions are caught inside performTask. Log
 * texts come from a static table that two XOR helpers build at class load.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

class SnmpResponseReceiver extends ThreadContinuous
{
    /**
     * Log text table, filled once at class load; index 0 is the category of every log call in this
     * class.
     */
    private static final String[] strings = { xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ) };

    /**
     * Decoded GetResponse objects waiting for remove; only performTask adds to it.
     */
    BlockingQueue responses = new BlockingQueue();

    SnmpResponseReceiver()
    {
        super( 0L );
        Trace.logInfo( strings[0], strings[10] );
    }

    /**
     * Takes the next response with a 1000L timeout. An ExceptionInvalidArgument from the queue is
     * logged and rethrown as ExceptionNoValue, so callers handle only ExceptionNoValue or
     * InterruptedException.
     */
    public GetResponse remove() throws InterruptedException, ExceptionNoValue
    {
        try
        {
            return (GetResponse) responses.remove( 1000L );
        }
        catch ( ExceptionInvalidArgument e )
        {
            Trace.logError( strings[0], strings[11] + e.getMessage() );
            throw new ExceptionNoValue();
        }
    }

    protected void performTask()
    {
        try
        {
            Assert.isNotEventDispatchThread();

            // An 8192-byte buffer caps the datagram size; receive truncates any longer datagram to
            // fit the buffer.
            byte[] buffer = new byte[8192];
            DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
            ThreadSnmpService.getSocket().receive( packet );

            Trace.logInfo( strings[0], strings[2] );
            // getData returns the whole buffer, not one trimmed to the received length, so parsing
            // relies on the encoded length read below.
            byte[] data = packet.getData();
            ByteArrayInputStream bais = new ByteArrayInputStream( data );
            DataInputStream dis = new DataInputStream( bais );
            int tag = AsnObject.decodeTag( dis );
            // 0x30 is the BER SEQUENCE tag; any other first tag ends this pass with a log entry.
            if ( tag != 0x30 )
            {
                Trace.logError( strings[0], strings[7] );
                return;
            }
            int messageLength = AsnObject.decodeLength( dis );
            AsnSequence message = new AsnSequence();
            message.decodeValue( dis, messageLength );
            // The second argument of asnobjectAt is a BER tag: 0x02 INTEGER, 0x04 OCTET STRING,
            // 0xa2 GetResponse-PDU.
            AsnInteger32 version = (AsnInteger32) message.asnobjectAt( 0, 0x02 );
            AsnOctetString community = (AsnOctetString) message.asnobjectAt( 1, 0x04 );
            AsnSequence pdu = (AsnSequence) message.asnobjectAt( 2, 0xa2 );

            // PDU fields come in a fixed order: request id, error status, error index, then the
            // varbind SEQUENCE at index 3.
            AsnInteger32 requestId = (AsnInteger32) pdu.asnobjectAt( 0, 0x02 );
            AsnInteger32 errorStatus = (AsnInteger32) pdu.asnobjectAt( 1, 0x02 );
            AsnInteger32 errorIndex = (AsnInteger32) pdu.asnobjectAt( 2, 0x02 );

            AsnSequence varbinds = (AsnSequence) pdu.asnobjectAt( 3, 0x30 );

            VarBindList vblist = new VarBindList();
            for ( int i = 0; i < varbinds.size(); i++ )
            {
                // Each varbind is read as a SEQUENCE with an OID (0x06) first; its value is
                // fetched with tag 0 rather than a fixed type.
                AsnSequence varbind = (AsnSequence) varbinds.asnobjectAt( i, 0x30 );
                AsnObjectIdentifier oid = (AsnObjectIdentifier) varbind.asnobjectAt( 0, 0x06 );
                AsnObject o = varbind.asnobjectAt( 1, 0 );
                vblist.addVarBind( new VarBind( oid, o ) );
            }

            // The three numbers are copied out as ints; the response is queued even when the error
            // status is nonzero.
            GetResponse response = new GetResponse( vblist, requestId.getIntegerValue(), errorStatus.getIntegerValue(),
                    errorIndex.getIntegerValue() );

            Trace.logInfo( strings[0], strings[8] + response.getRequestId() + strings[4] );

            responses.add( response );
        }

        catch ( ExceptionSnmpInvalidMessage sim )
        {
            // Decode, I/O and other exceptions are logged by type; the datagram is dropped and the
            // next pass receives a new one.
            Trace.logError( strings[0], strings[9] + sim.getMessage() );
        }

        catch ( NoSuchElementException e )
        {
            Trace.logError( strings[0], strings[6] + e.getMessage() );
        }
        catch ( IOException e )
        {
            Trace.logError( strings[0], strings[5] + e.getMessage() );
        }
        catch ( Exception e )
        {
            Trace.logError( strings[0], strings[3] + e.getMessage() );
        }
    }

    protected void cleanup()
    {
        try
        {
            Trace.logInfo( strings[0], strings[1] );
        }
        catch ( Exception e )
        {
            // ignore
        }
    }

    /**
     * Pre-step for the table: a one-character string has that character XORed with 21, while empty
     * and longer strings pass through unchanged; xorDecode then changes the returned array in
     * place.
     */
    private static char[] xorChars( String s )
    {
        char[] chars = s.toCharArray();
        if ( chars.length == 1 )
        {
            chars[0] = (char) ( chars[0] ^ 21 );
        }
        return chars;
    }

    // XOR each character with a repeating five-value key
    private static String xorDecode( char[] chars )
    {
        for ( int i = 0, len = chars.length; i < len; i++ )
        {
            int key;
            // The key depends on position mod 5: positions 0 to 4 use 87, 76, 49, 81 and 21, then
            // the cycle repeats; e.g. position 6 gives 6 % 5 = 1, so the key is 76. A
            // one-character input is XORed with 21 in xorChars and then with 87 here.
            switch ( i % 5 )
            {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) ( chars[i] ^ key );
        }
        // Interning makes equal results share one String instance.
        return new String( chars ).intern();
    }
}
