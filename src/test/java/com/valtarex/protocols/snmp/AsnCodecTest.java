/*
 * Checks the BER codec of AsnSequence and the Asn value classes against one hand-built byte
 * vector. A SEQUENCE holding every supported value type is encoded and compared byte for byte,
 * then the same bytes are decoded and each element is read back by index and tag. A second test
 * feeds malformed messages that must each raise ExceptionSnmpInvalidMessage.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * The BER codec of AsnSequence and the Asn classes against known byte vectors.
 */
class AsnCodecTest
{
    /**
     * TEXT is 300 zero bytes, more than the 127 a one-byte length can announce, so it exercises
     * the long-form length path. Its bytes follow HEAD in the expected vector.
     */
    static final byte[] TEXT = new byte[300];
    /**
     * HEAD holds every byte before TEXT. The outer length of 358 is the 58 bytes of HEAD after its
     * 4-byte header plus the 300 TEXT bytes.
     */
    static final String HEAD = "30820166" // SEQUENCE, long-form length 358
            + "0201ff" + "0202ff7f" + "020480000000" // -1, -129, MIN_VALUE
            + "410500ffffffff" + "42020080" + "430100" // Counter32 2^32-1, Gauge32 128, TimeTicks 0
            + "060a2b06010401947881007f" // 1.3.6.1.4.1.2680.128.127
            + "40047f000001" + "0500" // IpAddress, NULL
            + "a2050603883703" // [2] { OID 2.999.3 }
            + "0482012c"; // OCTET STRING, long-form length 300

    /**
     * Writes tag, then length, then value. The length comes from getSizeOfValueField before any
     * value byte is written, because BER puts the length first.
     */
    static byte[] encode( AsnObject o ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        o.encodeTag( out );
        AsnObject.encodeLength( out, o.getSizeOfValueField() );
        o.encodeValue( out );
        return bytes.toByteArray();
    }

    /**
     * Reads the outer tag, which must be 0x30, and then decodes a sequence body of the announced
     * length. A further decodeTag must return -1, which the test takes as no bytes left, so
     * trailing bytes fail the check.
     */
    static AsnSequence decode( byte[] bytes ) throws Exception
    {
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) );
        assertEquals( 0x30, AsnObject.decodeTag( in ) );
        AsnSequence seq = new AsnSequence();
        seq.decodeValue( in, AsnObject.decodeLength( in ) );
        assertEquals( -1, AsnObject.decodeTag( in ) );
        return seq;
    }

    @Test
    void encodesAndDecodesKnownVectors() throws Exception
    {
        // Context tag 0xA2 wraps one OID, so decoding must handle a constructed element nested
        // inside the outer SEQUENCE.
        AsnSequence pdu = new AsnSequence( 0xA2 );
        pdu.add( new AsnObjectIdentifier( new int[] { 2, 999, 3 } ) );
        AsnSequence seq = new AsnSequence();
        seq.add( new AsnInteger32( -1 ) );
        seq.add( new AsnInteger32( -129 ) );
        seq.add( new AsnInteger32( Integer.MIN_VALUE ) );
        seq.add( new AsnUnsigned32( 0x41, 0xFFFFFFFFL ) );
        seq.add( new AsnUnsigned32( 0x42, 128 ) );
        seq.add( new AsnUnsigned32( 0x43, 0 ) );
        seq.add( new AsnObjectIdentifier( new int[] { 1, 3, 6, 1, 4, 1, 2680, 128, 127 } ) );
        seq.add( new AsnIpAddress( new byte[] { 127, 0, 0, 1 } ) );
        seq.add( new AsnNull() );
        seq.add( pdu );
        seq.add( new AsnOctetString( TEXT ) );
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write( HexFormat.of().parseHex( HEAD ) );
        expected.write( TEXT );
        // A byte-for-byte match covers tags, minimal integer lengths and both long-form lengths at
        // once.
        assertArrayEquals( expected.toByteArray(), encode( seq ) );

        AsnSequence back = decode( expected.toByteArray() );
        assertEquals( 11, back.size() );
        // asnobjectAt takes the expected tag along with the index. The decoded class follows the
        // tag, so 0x41 comes back as AsnCounter32 even though it was encoded from an
        // AsnUnsigned32; index 8, the NULL, is not read back.
        assertEquals( -1, ( (AsnInteger32)back.asnobjectAt( 0, 2 ) ).getIntegerValue() );
        assertEquals( -129, ( (AsnInteger32)back.asnobjectAt( 1, 2 ) ).getIntegerValue() );
        assertEquals( Integer.MIN_VALUE, ( (AsnInteger32)back.asnobjectAt( 2, 2 ) ).getIntegerValue() );
        assertEquals( 0xFFFFFFFFL, ( (AsnCounter32)back.asnobjectAt( 3, 0x41 ) ).getUnsignedValue() );
        assertEquals( 128L, ( (AsnGauge32)back.asnobjectAt( 4, 0x42 ) ).getUnsignedValue() );
        assertEquals( 0L, ( (AsnTimeTicks)back.asnobjectAt( 5, 0x43 ) ).getUnsignedValue() );
        assertEquals( "1.3.6.1.4.1.2680.128.127", back.asnobjectAt( 6, 6 ).getStringValue() );
        assertArrayEquals( new byte[] { 127, 0, 0, 1 }, ( (AsnIpAddress)back.asnobjectAt( 7, 0x40 ) ).getIpAddressValue() );
        // Index 9 is the nested [2] sequence; its single OID must decode as 2.999.3.
        AsnSequence inner = (AsnSequence)back.asnobjectAt( 9, 0xA2 );
        assertArrayEquals( new int[] { 2, 999, 3 }, ( (AsnObjectIdentifier)inner.asnobjectAt( 0, 6 ) ).getOidValue() );
        assertArrayEquals( TEXT, ( (AsnOctetString)back.asnobjectAt( 10, 4 ) ).getOctetStringValue() );
    }

    /**
     * In the last case the outer length of 5 exceeds the 3 bytes that follow it; in the OID case
     * the byte 0x81 has its continuation bit set with nothing after it.
     */
    @Test
    void rejectsUnknownTagsAndShortData()
    {
        // Opaque (0x44) is not decoded; an INTEGER of five octets; an OID that ends mid-arc; a cut message
        for( String hex : new String[] { "3003440100", "30070205ff00000000", "3003060181", "3005020100" } )
            assertThrows( ExceptionSnmpInvalidMessage.class, () -> decode( HexFormat.of().parseHex( hex ) ) );
    }
}
