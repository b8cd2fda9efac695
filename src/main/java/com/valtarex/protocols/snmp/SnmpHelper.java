/*
 * Builds an SnmpRequest for get (160), get-next (161) or set (163) from a peer's settings, hands
 * it to ThreadSnmpService and wraps the outcome in an SnmpResponse.
 */
package com.valtarex.protocols.snmp;

/**
 * Sends SNMPv1 get, get-next and set requests to a peer through the SNMP transport.
 */
public class SnmpHelper
{
    private SnmpHelper()
    {
    }

    public static SnmpResponse get( VarBindList varBinds, SnmpPeer peer )
    {
        return sendRequest( varBinds, peer, 160 );
    }

    public static SnmpResponse getNext( VarBindList varBinds, SnmpPeer peer )
    {
        return sendRequest( varBinds, peer, 161 );
    }

    public static SnmpResponse set( VarBindList varBinds, SnmpPeer peer )
    {
        return sendRequest( varBinds, peer, 163 );
    }

    private static SnmpResponse sendRequest( VarBindList varBinds, SnmpPeer peer, int requestType )
    {
        // Only a set uses the write community; both read requests use the read community.
        SnmpRequest request = new SnmpRequest( varBinds, peer.getAddress(),
                requestType == 163 ? peer.getWriteCommunity() : peer.getReadCommunity(), requestType,
                peer.getTimeout(), peer.getRetries() );
        boolean answered = ThreadSnmpService.request( request );
        // When the service reports no answer, the varbinds are null, but the error status and
        // index are still copied from the request.
        return new SnmpResponse( answered ? request.getVarBindList() : null, request.getErrorStatus(),
                request.getErrorIndex() );
    }
}
