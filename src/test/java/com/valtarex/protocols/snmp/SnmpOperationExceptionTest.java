package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The error text names the OID the agent's error index points at.
 */
class SnmpOperationExceptionTest
{
    @Test
    void messageNamesTheFailingVarBind()
    {
        VarBindList vbl = new VarBindList();
        vbl.addVarBind( new VarBind( new AsnObjectIdentifier( new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 } ), new AsnNull() ) );
        String text = new SnmpOperationException( "", new SnmpResponse( vbl, 4, 1 ) ).getMessage();
        assertTrue( text.contains( "1.3.6.1.2.1.1.5.0" ) );
        // an index outside the list still gives a message
        assertFalse( new SnmpOperationException( "", new SnmpResponse( vbl, 4, 2 ) ).getMessage().contains( "1.3.6" ) );
    }
}
