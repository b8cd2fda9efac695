/*
 * Checks that Mib.NameToOid rejects a plain name and pins the return codes of Mib.OidCompare.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * OID utilities. NameToOid stops at the blank name separator; OidCompare runs.
 */
class MibTest
{
    static AsnObjectIdentifier oid( int... arcs )
    {
        return new AsnObjectIdentifier( arcs );
    }

    @Test
    void nameToOidStopsAndOidCompareRuns()
    {
        assertThrows( ExceptionUnknownMibName.class, () -> Mib.NameToOid( "sysDescr" ) );
        // By these cases, OidCompare gives -1 for equal OIDs, 2 when the first OID is smaller or a
        // prefix of the second, and 0 when the second is null.
        assertEquals( -1, Mib.OidCompare( oid( 1, 3, 6 ), oid( 1, 3, 6 ) ) );
        assertEquals( 2, Mib.OidCompare( oid( 1, 3, 6 ), oid( 1, 3, 7 ) ) );
        assertEquals( 2, Mib.OidCompare( oid( 1, 3 ), oid( 1, 3, 6 ) ) );
        assertEquals( 0, Mib.OidCompare( oid( 1 ), null ) );
    }
}
