package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The blank group suffix makes every key a group key, so a scalar put fails.
 */
class MibMapTest
{
    @Test
    void putOfAScalarStops()
    {
        assertThrows( ClassCastException.class, () -> new MibMap().put( "sysName", "x" ) );
    }
}
