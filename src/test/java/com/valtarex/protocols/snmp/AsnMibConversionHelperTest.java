/*
 * Checks that AsnMibConversionHelper converts Java values to ASN.1 objects and back by the MIB
 * node's type, and by numeric size when no node is given.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.valtarex.lib.net.IpAddress;

import org.junit.jupiter.api.Test;

/**
 * Java to ASN.1 values and back, by MIB node type.
 */
class AsnMibConversionHelperTest
{
    @Test
    void convertsByNodeType()
    {
        MibNode status = MibNode.getNode( new AsnObjectIdentifier( new int[] { 1, 3, 6, 1, 4, 1, 99999, 10, 1 } ) );
        // Type 1 together with the enum entry maps the string "up" to INTEGER 1, and maps it back
        // to "up".
        status.setType( 1 );
        status.addEnumValue( "up", "1" );
        AsnObject asn = AsnMibConversionHelper.convertFromJavaToAsn( "up", status );
        assertEquals( 1, ( (AsnInteger32)asn ).getIntegerValue() );
        assertEquals( "up", AsnMibConversionHelper.convertFromAsnToJava( asn, status ) );

        MibNode address = MibNode.getNode( new AsnObjectIdentifier( new int[] { 1, 3, 6, 1, 4, 1, 99999, 10, 2 } ) );
        // Type 8 turns the dotted string into four IpAddress bytes and returns an IpAddress on the
        // way back.
        address.setType( 8 );
        asn = AsnMibConversionHelper.convertFromJavaToAsn( "10.1.2.3", address );
        assertArrayEquals( new byte[] { 10, 1, 2, 3 }, ( (AsnIpAddress)asn ).getIpAddressValue() );
        Object back = AsnMibConversionHelper.convertFromAsnToJava( asn, address );
        assertArrayEquals( new byte[] { 10, 1, 2, 3 }, ( (IpAddress)back ).getBytes() );

        // every int-sized number stays an INTEGER, larger ones become Counter32
        assertInstanceOf( AsnInteger32.class, AsnMibConversionHelper.convertFromJavaToAsn( 2147483647L, null ) );
        // 2147483648 is Integer.MAX_VALUE + 1, the first value an int cannot hold, so it becomes
        // syntax 65 and comes back as the same long.
        asn = AsnMibConversionHelper.convertFromJavaToAsn( 2147483648L, null );
        assertEquals( 65, asn.getSyntax() );
        assertEquals( 2147483648L, AsnMibConversionHelper.convertFromAsnToJava( asn, null ) );
    }
}
