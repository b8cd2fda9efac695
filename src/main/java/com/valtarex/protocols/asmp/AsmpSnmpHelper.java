package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * Helper methods that send SNMP get, get-next and set requests through a
 * ThreadAsmpSession and wrap the results in an AsmpSnmpResponse.
 */
public class AsmpSnmpHelper
{
    // string messages used in reporting
    private static final String[] messages;
    
    private AsmpSnmpHelper()
    {
    }

    /**
     * Sends a get request.
     *
     * @param varBinds the variables to get
     * @param thrAsmpSn the session to send through
     * @return the response
     */
    public static AsmpSnmpResponse get( VarBindList varBinds, ThreadAsmpSession thrAsmpSn )
    {
        return sendRequest( varBinds, thrAsmpSn, 160 );
    }

    /**
     * Sends a get request for a single variable.
     *
     * @param vb the variable to get
     * @param thrAsmpSn the session to send through
     * @return the response
     */
    public static AsmpSnmpResponse get( VarBind vb, ThreadAsmpSession thrAsmpSn )
    {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind( vb );
        return get( vbl, thrAsmpSn );
    }

    /**
     * Sends a get-next request.
     *
     * @param varBinds the variables to start from
     * @param thrAsmpSn the session to send through
     * @return the response
     */
    public static AsmpSnmpResponse getNext( VarBindList varBinds, ThreadAsmpSession thrAsmpSn )
    {
        return sendRequest( varBinds, thrAsmpSn, 161 );
    }

    /**
     * Sends a get-next request for a single variable.
     *
     * @param vb the variable to start from
     * @param thrAsmpSn the session to send through
     * @return the response
     */
    public static AsmpSnmpResponse getNext( VarBind vb, ThreadAsmpSession thrAsmpSn )
    {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind( vb );
        return getNext( vbl, thrAsmpSn );
    }

    /**
     * Sends a set request.
     *
     * @param varBinds the variables to set
     * @param thrAsmpSn the session to send through
     * @return the response
     */
    public static AsmpSnmpResponse set( VarBindList varBinds, ThreadAsmpSession thrAsmpSn )
    {
        return sendRequest( varBinds, thrAsmpSn, 163 );
    }

    /**
     * Sends a set request for a single variable.
     *
     * @param vb the variable to set
     * @param thrAsmpSn the session to send through
     * @return the response
     */
    public static AsmpSnmpResponse set( VarBind vb, ThreadAsmpSession thrAsmpSn )
    {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind( vb );
        return sendRequest( vbl, thrAsmpSn, 163 );
    }

    /**
     * Sends a request of the given PDU type (160 get, 161 get-next, 163 set).
     *
     * @param varBinds the variables of the request
     * @param thrAsmpSn the session to send through
     * @param requestType the SNMP PDU type
     * @return response
     */
    private static AsmpSnmpResponse sendRequest( VarBindList varBinds, ThreadAsmpSession thrAsmpSn, int requestType )
    {
        SnmpRequest rqst = null;
        int result = 0;
        VarBindList returnVarBindList = null;
        
        try
        {
            rqst = new SnmpRequest( varBinds, null, null, requestType,
                                    0, 0 );
            result = thrAsmpSn.snmpRequest( rqst );

            if ( rqst.isResponseAvailable() )
            {
                returnVarBindList = rqst.getVarBindList();
            }
        }
        catch ( ExceptionRequestFailed e )
        {
            // on send request failures
            result = AsmpErrorStatus.REQUEST_TIMEOUT;
            returnVarBindList = null;
            Trace.logError( messages[1], messages[0], e );
        }

        return new AsmpSnmpResponse( returnVarBindList, result, rqst.getErrorIndex() );
    }


    /** private character array/string initializer
    *
    * @param string The encoded string
    *
    * @return char[] The resulting string data
    */
    private static char [] stringToChars( String string )
    {
        char [] source = string.toCharArray();
        if( source.length == 1 )
        {
            source[0] = (char) ( source[0] ^ 0x0f );
        }
        return source;
    }

    private static String charsToString( char [] source )
    {
        String s = null;
        char [] buf = source;
        int key = 0;
        for ( int i=0, n=buf.length; i < n; i++)
        {
            char value = buf[i];
            switch ( i%5)
            {
                case 0: key = 0x58; break;
                case 1: key = 0x7f; break;
                case 2: key = 0x35; break;
                case 3: key = 0x23; break;
                default: key = 0x0f;
            }
            buf[i] = (char) ( value ^ key );
        }
        s = new String( buf );
        return s.intern();
    }


    static
    {
        messages = new String [] {
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),

        };
    }
}
