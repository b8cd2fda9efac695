/*
 * Runs as a continuous worker that takes queued SNMP requests and sends each one as a single UDP
 * datagram. Callers pass requests to addRequest, which only logs and enqueues them. Each
 * performTask call, repeated by the ThreadContinuous base, takes one request, builds the message
 * as nested ASN.1 sequences, BER-encodes it and sends it through the socket shared via
 * ThreadSnmpService. Exceptions are caught inside performTask, so a bad request ends only that
 * pass. Log texts come from a static table that two XOR helpers build at class load.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class SnmpRequestSender extends ThreadContinuous
{
    /**
     * Log text table, filled once at class load; each entry passes through xorChars and then
     * xorDecode, and index 4 is the log category in every call in this class.
     */
    private static final String[] strings = { xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ), xorDecode( xorChars( "" ) ) };

    /**
     * Hand-off queue between callers of addRequest and this thread's performTask; it holds
     * SnmpRequest objects, which performTask casts back when it removes them.
     */
    BlockingQueue requests = new BlockingQueue();

    SnmpRequestSender()
    {
        super( 0L );
        Trace.logInfo( strings[4], strings[9] );
    }

    /**
     * Synchronized on this sender, so concurrent callers log and enqueue one at a time; it returns
     * without waiting for the send.
     */
    public synchronized void addRequest( SnmpRequest request )
    {
        Trace.logInfo( strings[4], strings[12] + request.getRequestId() + strings[11] );
        requests.add( request );
    }

    protected void performTask()
    {
        try
        {
            Assert.isNotEventDispatchThread();

            // Waits for the next request with a 1000L timeout; an ExceptionNoValue is caught below
            // without logging, which ends this pass quietly.
            SnmpRequest r = (SnmpRequest) requests.remove( 1000L );

            Trace.logInfo( strings[4], strings[8] + r.getRequestId() + strings[2] );

            // Outer SEQUENCE holds version 0 (SNMPv1), the community string, and the PDU, whose
            // tag is the request type.
            AsnSequence message = new AsnSequence();
            message.add( new AsnInteger32( 0 ) );
            message.add( new AsnOctetString( r.getCommunity() ) );
            AsnSequence pdu = new AsnSequence( r.getRequestType() );
            pdu.add( new AsnInteger32( r.getRequestId() ) );
            // Error-status and error-index are always 0 in an outgoing request.
            pdu.add( new AsnInteger32( 0 ) );
            pdu.add( new AsnInteger32( 0 ) );
            message.add( pdu );

            // Varbind list: one SEQUENCE per VarBind, holding its OID and then its value, in list
            // order.
            AsnSequence vblist = new AsnSequence();
            pdu.add( vblist );

            VarBindList vbs = r.getVarBindList();
            for ( int i = 0; i < vbs.size(); i++ )
            {
                AsnSequence varbind = new AsnSequence();
                vblist.add( varbind );
                VarBind vb = vbs.varbindAt( i );
                varbind.add( vb.getOidName() );
                varbind.add( vb.getAsnObject() );
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );
            // Writes the outer TLV by hand: the tag, then the length of the value field, then the
            // nested contents.
            message.encodeTag( dos );
            AsnSequence.encodeLength( dos, message.getSizeOfValueField() );
            message.encodeValue( dos );
            byte[] messageBuffer = baos.toByteArray();

            // 0xA1 is 161, the standard SNMP agent port.
            DatagramPacket packet = new DatagramPacket( messageBuffer, messageBuffer.length, r.getAddress(), 0xA1 );

            Trace.logInfo( strings[4], strings[6] + r.getRequestId() );
            ThreadSnmpService.getSocket().send( packet );
            return;
        }
        catch ( ExceptionNoValue e )
        {
            // carry on
        }
        catch ( IOException e )
        {
            // Exceptions from building or sending are logged by type and dropped; the request is
            // not put back on the queue.
            Trace.logError( strings[4], strings[3] + e.getMessage() );
        }
        catch ( ExceptionSnmpInvalidMessage sie )
        {
            Trace.logError( strings[4], strings[7] + sie.getMessage() );
        }
        catch ( ExceptionInvalidIndex iie )
        {
            Trace.logError( strings[4], strings[1] + iie.getMessage() );
        }
        catch ( ExceptionInvalidArgument e )
        {
            Trace.logError( strings[4], strings[5] + e.getMessage() );
        }
        catch ( Exception e )
        {
            Trace.logError( strings[4], strings[0] + e.getMessage() );
        }
    }

    protected void cleanup()
    {
        try
        {
            Trace.logInfo( strings[4], strings[10] );
        }
        catch ( Exception e )
        {
            // ignore
        }
    }

    /**
     * Pre-step for the table: a one-character string has that character XORed with 57, while empty
     * and longer strings pass through unchanged; xorDecode then changes the returned array in
     * place.
     */
    private static char[] xorChars( String s )
    {
        char[] chars = s.toCharArray();
        if ( chars.length == 1 )
        {
            chars[0] = (char) ( chars[0] ^ 57 );
        }
        return chars;
    }

    // XOR each character with a repeating five-value key
    private static String xorDecode( char[] chars )
    {
        for ( int i = 0, len = chars.length; i < len; i++ )
        {
            int key;
            // The key depends on position mod 5: positions 0 to 4 use 51, 8, 121, 53 and 57, then
            // the cycle repeats; e.g. position 7 gives 7 % 5 = 2, so the key is 121. A
            // one-character input is XORed with 57 in xorChars and then with 51 here.
            switch ( i % 5 )
            {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) ( chars[i] ^ key );
        }
        // Interning makes equal results share one String instance.
        return new String( chars ).intern();
    }
}
