package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2: MIB get and set run until the blank name separator (MibObjectName) stops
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
}
