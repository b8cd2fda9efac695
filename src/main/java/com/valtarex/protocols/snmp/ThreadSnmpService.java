package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Holds the one SNMP transport of the process and its UDP socket.
 */
public class ThreadSnmpService
{
    private static SnmpTransport transport;
    private static DatagramSocket socket;

    private ThreadSnmpService()
    {
    }

    /**
     * Creates and starts the transport (socket, sender, receiver and dispatch threads) once.
     */
    public static synchronized void startup() throws SocketException
    {
        if( transport == null )
            transport = new SnmpTransport();
    }

    static DatagramSocket getSocket()
    {
        return socket;
    }

    static void setSocket( DatagramSocket s )
    {
        socket = s;
    }

    /**
     * Runs a request through the transport, starting it first if needed.
     *
     * @return true if the response is available; otherwise the request's error status is
     *         100 (time-out) or 101 (no transport)
     */
    static boolean request( SnmpRequest request )
    {
        try
        {
            startup();
        }
        catch( SocketException e )
        {
            request.setErrorStatus( SnmpErrorStatus.NORESOURCE );
            return false;
        }
        return transport.request( request );
    }
}
