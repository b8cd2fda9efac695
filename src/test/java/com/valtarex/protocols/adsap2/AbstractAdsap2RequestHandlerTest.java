/*
 * Checks the default request handler through an anonymous subclass of
 * AbstractAdsap2RequestHandler. Five requests, covering commands 1 to 4, must each get back a
 * status reply with status 256 that the request itself accepts as valid. A message with any other
 * command must raise ExceptionNotSupported.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.security.PKIHelper;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class AbstractAdsap2RequestHandlerTest
{
    // The default handler answers every request 1-4 with a valid status-only reply 256,
    // the token form of authorize (fields as createAuthorizeRequest(long, ...) builds them) included
    @Test
    void answersEachRequestWithStatus256() throws Exception
    {
        // One self-signed certificate fills both certificate fields, and the encoded private key
        // goes into field 3.
        KeyPair pair = PKIHelper.getKeyPair();
        X509Certificate cert = PKIHelper.generateCertificate("CN=alice", pair);
        Vector<MessageField> fields = new Vector<MessageField>();
        fields.add(MessageField.createMessageFieldX509Cert(1, cert));
        fields.add(MessageField.createMessageFieldX509Cert(2, cert));
        fields.add(new MessageField(3, pair.getPrivate().getEncoded()));
        // These four raw fields go straight to the Adsap2AuthorizeRequest constructor, so this
        // request skips the factory.
        Vector<MessageField> token = new Vector<MessageField>();
        token.add(MessageField.createMessageFieldLong(6, 7L));
        token.add(new MessageField(5, "mode".getBytes()));
        token.add(MessageField.createMessageFieldShort(0x7F, 2));
        token.add(new MessageField(128, "1".getBytes()));
        Adsap2Message[] requests = { new Adsap2SetCertificatesRequest(fields),
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest(),
            Adsap2PreauthorizeRequest.createPreauthorizeRequest(cert),
            Adsap2AuthorizeRequest.createAuthorizeRequest(cert), new Adsap2AuthorizeRequest(token) };
        InterfaceAdsap2RequestHandler handler = new AbstractAdsap2RequestHandler() {};
        for (Adsap2Message request : requests)
        {
            Adsap2StatusReply reply = (Adsap2StatusReply) handler.handleRequest("127.0.0.1", request);
            // A reply's command id is the request's plus 128; for example, request 2 gets reply
            // 130.
            assertEquals(request.getCommandId() + 128, reply.getCommandId());
            assertEquals(256, reply.getStatus());
            assertTrue(request.isReplyValid(reply));
        }
        // The message has command 5 and no fields.
        assertThrows(ExceptionNotSupported.class, () -> handler.handleRequest("127.0.0.1", new Adsap2Message(5, null)));
    }
}
