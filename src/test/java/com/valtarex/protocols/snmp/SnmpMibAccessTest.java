package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * MIB get and set run until the blank name separator (MibObjectName) stops
 * every name of more than one character.
 */
class SnmpMibAccessTest
{
    @Test
    void getAndSetStopAtTheNameLookUp() throws Exception
    {
        SnmpMibAccess access = new SnmpMibAccess(
                new SnmpPeer( InetAddress.getByName( "127.0.0.1" ), "public", "private", 500, 0 ) );
        SnmpOperationException get = assertThrows( SnmpOperationException.class, () -> access.get( "sysDescr" ) );
        assertInstanceOf( ExceptionUnknownMibName.class, get.getCause() );
        SnmpOperationException set = assertThrows( SnmpOperationException.class, () -> access.set( "sysName", "x" ) );
        assertInstanceOf( ExceptionUnknownMibName.class, set.getCause() );
    }

    /**
     * One-digit names outside the tree: a walk answered tooBig goes on in halves, and a nested
     * map under such a name is set under its OID. The agent (127.0.0.1:161) answers tooBig to
     * more than one get-next and otherwise with an OID past both subtrees, which ends the walk.
     */
    @Test
    @Timeout( 10 )
    void tooBigWalkIsSplitAndNestedMapIsSet() throws Exception
    {
        List<List<OID>> requests = new ArrayList<>();
        Snmp agent = new Snmp( new DefaultUdpTransportMapping( new UdpAddress( "127.0.0.1/161" ) ) );
        agent.addCommandResponder( new CommandResponder()
        {
            public <A extends Address> void processPdu( CommandResponderEvent<A> e )
            {
                PDU response = new PDU( e.getPDU() );
                requests.add( response.getVariableBindings().stream().map( VariableBinding::getOid ).toList() );
                response.setType( PDU.RESPONSE );
                if( e.getPDU().getType() == PDU.GETNEXT && response.size() > 1 )
                    response.setErrorStatus( PDU.tooBig );
                else if( e.getPDU().getType() == PDU.GETNEXT )
                    response.get( 0 ).setOid( new OID( "1.3.6.1.2.1.1.1.0" ) );
                SnmpHelperTest.respond( e, response );
            }
        } );
        agent.listen();
        try
        {
            SnmpMibAccess access = new SnmpMibAccess(
                    new SnmpPeer( InetAddress.getByName( "127.0.0.1" ), "public", "private", 2000, 0 ) );
            assertEquals( 0, access.get( Set.of( "0", "8" ) ).size() );
            access.set( Map.of( "0", Map.of( "5", "x" ) ) );
        }
        finally
        {
            agent.close();
        }
        assertEquals( List.of( 2, 1, 1 ), requests.subList( 0, 3 ).stream().map( List::size ).toList() );
        assertEquals( List.of( new OID( "0.5" ) ), requests.get( 3 ) );
    }
}
