/*
 * Checks ThreadAsmpSession's static var-bind codec by encoding a value of each syntax, checking
 * the syntax byte in the encoded bytes, and decoding it again to compare the name, syntax and
 * value. Further tests pin three things: how a multi-digit name arc decodes, that the session
 * constructor and both connection pools fail with IllegalArgumentException, and that two status
 * texts come back as empty strings.
 */
package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.protocols.snmp.AsnInteger32;
import com.valtarex.protocols.snmp.AsnIpAddress;
import com.valtarex.protocols.snmp.AsnNull;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnOctetString;
import com.valtarex.protocols.snmp.AsnUnsigned32;
import com.valtarex.protocols.snmp.VarBind;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class ThreadAsmpSessionTest
{
    /**
     * Nine arcs, so the syntax byte the tests check sits at index 3 + 4 * 9 = 39, and any change
     * to this array moves that offset.
     */
    private static final int[] NAME = { 1, 3, 6, 1, 2, 1, 1, 5, 0 };

    /**
     * Encodes a VarBind named NAME and checks that the byte after 3 leading bytes and 4 bytes per
     * arc holds the expected syntax. It then decodes the bytes, checks that the name and syntax
     * survive, and returns the decoded VarBind so the caller can check the value.
     */
    private static VarBind roundTrip(AsnObject value, int expectedSyntax) throws Exception
    {
        byte[] encoded = ThreadAsmpSession.encodeAsmpAidpVarBindField(new VarBind(new AsnObjectIdentifier(NAME), value));
        // Masking with 0xFF reads the signed byte as 0 to 255, so it compares as an unsigned
        // syntax number.
        assertEquals(expectedSyntax, encoded[3 + 4 * NAME.length] & 0xFF);
        VarBind decoded = ThreadAsmpSession.decodeAsmpAidpVarBindField(encoded);
        assertArrayEquals(NAME, decoded.getOidName().getOidValue());
        assertEquals(expectedSyntax, decoded.getSyntax());
        return decoded;
    }

    @Test
    void varBindCodecRoundTripsEverySyntax() throws Exception
    {
        assertEquals(-5, roundTrip(new AsnInteger32(-5), 2).getIntegerValue());
        // Syntaxes 65, 66 and 67 each carry 4000000000, which is above Integer.MAX_VALUE, so the
        // round trip must keep the full unsigned 32-bit value.
        for (int syntax = 65; syntax <= 67; syntax++)
        {
            assertEquals(4000000000L, roundTrip(new AsnUnsigned32(syntax, 4000000000L), syntax).getUnsignedValue());
        }
        assertArrayEquals(new byte[] { 1, 2, 3 }, roundTrip(new AsnOctetString(new byte[] { 1, 2, 3 }), 4).getOctetStringValue());
        assertArrayEquals(new byte[] { 127, 0, 0, 1 },
            roundTrip(new AsnIpAddress(new byte[] { 127, 0, 0, 1 }), 64).getIpAddressValue().getBytes());
        int[] oid = { 1, 3, 6, 1, 4, 1, 2021 };
        assertArrayEquals(oid, roundTrip(new AsnObjectIdentifier(oid), 6).getOidValue());
        roundTrip(new AsnNull(), 5);

        // the 4-byte counter value is announced with length 4
        byte[] counter = ThreadAsmpSession.encodeAsmpAidpVarBindField(
            new VarBind(new AsnObjectIdentifier(NAME), new AsnUnsigned32(65, 7)));
        // For NAME the counter encoding is 46 bytes: 39 bytes before the syntax byte, the syntax
        // byte and 2 more bytes, then the 4 value bytes at indices 42 to 45.
        assertEquals(3 + 4 * NAME.length + 3 + 4, counter.length);
        // Index 46 - 5 = 41 is the byte just before the four value bytes.
        assertEquals(4, counter[counter.length - 5]);
    }

    // The name's arcs are joined with a blank separator
    @Test
    void decodedNameLosesMultiDigitArcs() throws Exception
    {
        // The seven arcs come back as ten: the single-digit arcs keep their values, while 2021
        // returns as the four arcs 2, 0, 2, 1.
        byte[] encoded = ThreadAsmpSession.encodeAsmpAidpVarBindField(
            new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 2021 }), new AsnNull()));
        assertArrayEquals(new int[] { 1, 3, 6, 1, 4, 1, 2, 0, 2, 1 },
            ThreadAsmpSession.decodeAsmpAidpVarBindField(encoded).getOidName().getOidValue());
    }

    // Every constructor stops, and so do the pools' initialisers (blank property keys)
    @Test
    void blankPropertyKeysStopSessionsAndPools()
    {
        assertThrows(IllegalArgumentException.class, () -> new ThreadAsmpSession(InetAddress.getLoopbackAddress()));
        // getInstance fails inside the class's static initialiser, so JUnit sees
        // ExceptionInInitializerError with the IllegalArgumentException as its cause. By JVM
        // rules, any later use of that class in the same run fails with NoClassDefFoundError.
        assertInstanceOf(IllegalArgumentException.class,
            assertThrows(ExceptionInInitializerError.class, AsmpConnectionPool::getInstance).getCause());
        assertInstanceOf(IllegalArgumentException.class,
            assertThrows(ExceptionInInitializerError.class, AnonymousAsmpConnectionPool::getInstance).getCause());
    }

    @Test
    void statusAndMessageTextsAreBlank()
    {
        assertEquals("", AsmpErrorStatus.getErrorStatusMessage(AsmpErrorStatus.FILE_NOT_FOUND));
        assertEquals("", AsmpMessageCode.getErrorStatusMessage(AsmpMessageCode.CONNECTION_REBOOT));
    }
}
