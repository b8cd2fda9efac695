/*
 * Tests AidpSession over UDP on loopback against a responder bound to port 3211. The responder
 * runs on its own thread, records every datagram and answers it with a reply built from the
 * request's id and command. The tests check the exact bytes of the discover, IP configuration and
 * SNMP get requests and how often each is sent. They also check that no reply is accepted:
 * discover finds nothing, the configuration calls return 4096 and snmpGet returns false. One test
 * builds and decodes an IPv6 discover packet directly, and the last one times the class's main
 * method.
 */
package com.valtarex.protocols.aidp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.AsnNull;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.VarBind;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class AidpSessionTest
{
    private static final byte[] MAC = { 2, 0, 0, 0, 0, 1 };

    // a well-formed reply with status 0 whose four signature bytes can never equal the blank signature
    private static byte[] reply(byte[] request, int requestIdOffset)
    {
        // The two request-id bytes start at requestIdOffset and the command follows them. The
        // reply copies the id and sets the command's high bit, so command 2 is answered as 0x82.
        int cmd = request[requestIdOffset + 2] & 0xFF;
        return new byte[] { 1, 0x11, 0x22, 0x33, 0x44, request[requestIdOffset], request[requestIdOffset + 1],
            (byte) (cmd | 0x80), 0, 0, 0, 6, 1, 0, 2, 0, 0, (byte) 0xFF, 0x0D };
    }

    // stand-in appliance on 127.0.0.1:3211: records each request and answers it
    private static List<byte[]> runAppliance(DatagramSocket appliance)
    {
        // The responder thread adds entries while the test thread reads them, so the list must be
        // thread-safe.
        List<byte[]> requests = new CopyOnWriteArrayList<byte[]>();
        new Thread(() -> {
            try
            {
                // The loop ends only when receive throws, which happens when the test closes the
                // socket at the end of its try block.
                while (true)
                {
                    DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
                    appliance.receive(p);
                    // The datagram is trimmed to its received length, so assertions compare exact
                    // request bytes.
                    byte[] request = Arrays.copyOf(p.getData(), p.getLength());
                    requests.add(request);
                    byte[] answer = reply(request, 1);
                    appliance.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            }
            catch (Exception e)
            {
                // closed by the test
            }
        }).start();
        return requests;
    }

    private static DatagramSocket appliance() throws Exception
    {
        // A fixed port means these tests fail if 3211 is already in use, and they can't run in
        // parallel.
        return new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3211));
    }

    // The request goes out; every answer is rejected at the blank signature, so the list is empty
    @Test
    void discoverSendsRequestAndFindsNothing() throws Exception
    {
        try (DatagramSocket appliance = appliance())
        {
            List<byte[]> requests = runAppliance(appliance);
            AidpSession session = new AidpSession(0x7F000001L, 0xFFFFFFFFL);
            // The read timeout of 4000 ms bounds how long discover waits for answers.
            session.setReadTimeout(4000);
            assertEquals(0, session.discover().length);
            // Exactly one discover datagram is sent, with no retry.
            assertEquals(1, requests.size());
            byte[] r = requests.get(0);
            // The session chooses the request id, so the expected bytes copy it from the captured
            // request. Command 1 has length 1.
            assertArrayEquals(new byte[] { 1, r[1], r[2], 1, 0, 0, 0, 1, (byte) 0xFF, 0x0D }, r);
        }
    }

    // The configuration TLVs are sent three times with one request id, then 4096
    @Test
    void ipConfigurationIsTriedThreeTimesThen4096() throws Exception
    {
        AidpDiscoverInfo info = new AidpDiscoverInfo(1, new MacAddress(MAC), new IpAddress(new byte[] { 127, 0, 0, 5 }),
            new IpAddress(new byte[] { (byte) 255, 0, 0, 0 }), new IpAddress(new byte[] { 127, 0, 0, 1 }));
        try (DatagramSocket appliance = appliance())
        {
            List<byte[]> requests = runAppliance(appliance);
            AidpSession session = new AidpSession(InetAddress.getLoopbackAddress());
            // Each call sends three datagrams, test with command 2 and set with command 3, so six
            // in all.
            assertEquals(4096, session.testIpConfiguration(info));
            assertEquals(4096, session.setIpConfiguration(info));
            assertEquals(6, requests.size());
            byte[] r = requests.get(0);
            // The length 31 counts one field of 3+6 bytes and three of 3+4 bytes, which is 30,
            // plus the closing 0xFF.
            assertArrayEquals(new byte[] { 1, r[1], r[2], 2, 0, 0, 0, 31, 1, 0, 6, 2, 0, 0, 0, 0, 1, 2, 0, 4, 127, 0, 0, 5,
                3, 0, 4, (byte) 255, 0, 0, 0, 4, 0, 4, 127, 0, 0, 1, (byte) 0xFF, 0x0D }, r);
            // A retry resends identical bytes, including the same request id.
            assertArrayEquals(r, requests.get(2));
            assertEquals(3, requests.get(3)[3]);
            assertArrayEquals(requests.get(3), requests.get(5));
        }
    }

    // The varbind goes out in the ASMP/AIDP codec; no reply is accepted, so the get fails
    @Test
    void snmpGetSendsVarbindAndFails() throws Exception
    {
        VarBind vb = new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 }), new AsnNull());
        // The expected frame is built around the codec's own output, so this test does not depend
        // on how the varbind is encoded.
        byte[] field = ThreadAsmpSession.encodeAsmpAidpVarBindField(vb);
        try (DatagramSocket appliance = appliance())
        {
            List<byte[]> requests = runAppliance(appliance);
            assertFalse(new AidpSession(InetAddress.getLoopbackAddress()).snmpGet(vb));
            assertEquals(3, requests.size());
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            byte[] r = requests.get(0);
            // The length adds 4 to the field: its id, its two length bytes and the closing 0xFF.
            // The one-byte casts only hold while that total stays below 256.
            expected.write(new byte[] { 1, r[1], r[2], 0x10, 0, 0, 0, (byte) (field.length + 4), 1, 0, (byte) field.length });
            expected.write(field);
            expected.write(new byte[] { (byte) 0xFF, 0x0D });
            assertArrayEquals(expected.toByteArray(), r);
        }
    }

    // The IPv6 discover request carries the address and prefix; a reply is rejected at the signature
    @Test
    void ipv6DiscoverPacketAndRejectedReply() throws Exception
    {
        // A literal address is parsed without any name lookup.
        InetAddress v6 = InetAddress.getByName("::1");
        AidpSession session = new AidpSession(v6);
        DatagramPacket p = session.createDiscoverPacket(7, true, v6, 64);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Request id 7 appears as the bytes 0, 7. The length 29 is the fields (3+2, 3+16, 3+1
        // bytes), 28 in total, plus 0xFF.
        expected.write(new byte[] { 1, 0, 7, 1, 0, 0, 0, 29, 1, 0, 2, 1, 8, 2, 0, 16 });
        expected.write(v6.getAddress());
        expected.write(new byte[] { 3, 0, 1, 64, (byte) 0xFF, 0x0D });
        assertArrayEquals(expected.toByteArray(), Arrays.copyOf(p.getData(), p.getLength()));
        assertEquals(new InetSocketAddress(v6, 3211), p.getSocketAddress());
        byte[] answer = reply(p.getData(), 1);
        // The reply echoes id 7, which is passed in as the expected id, yet decodeDiscoverPacket
        // must still return null.
        assertNull(session.decodeDiscoverPacket(new DatagramPacket(answer, answer.length), 7));
    }

    // The smoke test runs on loopback through both 5 s IPv6 discover waits
    @Test
    void mainRunsToItsEndOnLoopback()
    {
        long start = System.currentTimeMillis();
        AidpSession.main(new String[0]);
        // The call must take at least 9.5 s, which makes this test slow.
        assertTrue(System.currentTimeMillis() - start >= 9500);
    }
}
