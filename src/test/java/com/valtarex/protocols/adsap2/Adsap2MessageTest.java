/*
 * Checks the exact bytes that toByteArray writes for a status reply and a field-less request, and
 * checks that readMessage refuses the written reply. It also checks that byte fields read back
 * unsigned and how a flags field selects token or access rights.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class Adsap2MessageTest
{
    // Frames are written without the (blank) magic and every frame read is rejected at the magic
    @Test
    void framesLackTheMagicAndAreRejected() throws Exception
    {
        byte[] frame = Adsap2StatusReply.createClearCertificatesReply(256).toByteArray();
        // The reply for command 130 (request 2 plus 128) carries status 256 as the two bytes 1, 0.
        // The request has no fields, so its length is 0.
        assertArrayEquals(new byte[] { 1, (byte) 130, 0, 0, 0, 6, 1, 0, 2, 1, 0, (byte) 0xFF, 0x0D }, frame);
        assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 0, 0x0D },
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest().toByteArray());
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2Message.readMessage(new DataInputStream(new ByteArrayInputStream(frame))));
    }

    // a byte field is unsigned: a preemption level of 200 reads back as 200
    @Test
    void byteFieldReadsUnsigned() throws Exception
    {
        // 200 is above 127, so a signed byte read would return -56.
        assertEquals(200, Adsap2PreauthorizeReply.createPreauthorizeReply(258, 200).getPreemptionLevel());
    }

    @Test
    void authorizeFlagsSelectAccessRightsAndToken() throws Exception
    {
        Vector<MessageField> fields = new Vector<MessageField>();
        // A single flags field, id 0x7F with value 2, must request the token and not the access
        // rights.
        fields.add(MessageField.createMessageFieldShort(0x7F, 2));
        Adsap2AuthorizeRequest request = new Adsap2AuthorizeRequest(fields);
        assertTrue(request.isAuthenticationTokenRequested());
        assertFalse(request.areAccessRightsRequested());
    }
}
