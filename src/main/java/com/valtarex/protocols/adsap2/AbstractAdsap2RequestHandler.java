/*
 * Checks an incoming ADSAP2 message and routes it by command id to one of four protected handlers,
 * whose defaults reply with status 256 only. Subclasses override those handlers and
 * getCertificates, while handleRequest stays the single entry point. Null or invalid messages
 * raise ExceptionRequestFailed and unknown ids raise ExceptionNotSupported. Log texts come from
 * the _s table, which is filled when the class loads.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

public abstract class AbstractAdsap2RequestHandler implements InterfaceAdsap2RequestHandler
{

    /**
     * The default supplies no certificates and returns null for every sMasId; a subclass that
     * holds certificates overrides this.
     */
    public X509Certificate[] getCertificates(String sMasId)
    {
        return null;
    }

    public Adsap2Message handleRequest(String sMasId, Adsap2Message message) throws ExceptionRequestFailed, ExceptionNotSupported
    {
        // Rejecting null and invalid messages before the switch means the casts below only run on
        // a message that passed its own isValid check.
        if (message == null)
        {
            Trace.logError(_s[2], _s[1]);
            throw new ExceptionRequestFailed();
        }
        if (!message.isValid())
        {
            Trace.logError(_s[2], _s[3]);
            throw new ExceptionRequestFailed();
        }
        // Ids 1 to 4 select the set-certificates, clear-certificates, pre-authorize and authorize
        // handlers, and each cast expects the message's class to match its id.
        switch(message.getCommandId())
        {
        case 1:
            return handleSetCertificatesRequest(sMasId, (Adsap2SetCertificatesRequest) message);
        case 2:
            return handleClearCertificatesRequest(sMasId, (Adsap2ClearCertificatesRequest) message);
        case 3:
            return handlePreAuthorizeRequest(sMasId, (Adsap2PreauthorizeRequest) message);
        case 4:
            return handleAuthorizeRequest(sMasId, (Adsap2AuthorizeRequest) message);
        default:
            // The unmatched id is appended to the log text before the caller is told the command
            // is not supported.
            Trace.logError(_s[2], _s[0] + message.getCommandId() + "");
            throw new ExceptionNotSupported();
        }
    }

    /**
     * Like the other three defaults, this one answers with the status-only reply built from 256.
     */
    protected Adsap2StatusReply handleSetCertificatesRequest(String sMasId, Adsap2SetCertificatesRequest request) throws ExceptionRequestFailed
    {
        return Adsap2StatusReply.createSetCertificatesReply(256);
    }

    protected Adsap2StatusReply handleClearCertificatesRequest(String sMasId, Adsap2ClearCertificatesRequest request) throws ExceptionRequestFailed
    {
        return Adsap2StatusReply.createClearCertificatesReply(256);
    }

    protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String sMasId, Adsap2PreauthorizeRequest request) throws ExceptionRequestFailed
    {
        return Adsap2PreauthorizeReply.createPreauthorizeReply(256);
    }

    protected Adsap2AuthorizeReply handleAuthorizeRequest(String sMasId, Adsap2AuthorizeRequest request) throws ExceptionRequestFailed
    {
        return Adsap2AuthorizeReply.createAuthorizeReply(256);
    }

    /**
     * The default only writes an info trace entry; subclasses that hold resources can override it.
     */
    public void serverStopped()
    {
        Trace.logInfo(_s[2], _s[4]);
    }

    // Encoded resource strings
    private static final String AbstractAdsap2RequestHandler_0 = decodeString(prepareChars(""));
    private static final String AbstractAdsap2RequestHandler_1 = decodeString(prepareChars(""));
    private static final String AbstractAdsap2RequestHandler_2 = decodeString(prepareChars(""));
    private static final String AbstractAdsap2RequestHandler_3 = decodeString(prepareChars(""));
    private static final String AbstractAdsap2RequestHandler_4 = decodeString(prepareChars(""));

    private static final String[] _s =
    {
        AbstractAdsap2RequestHandler_0,
        AbstractAdsap2RequestHandler_1,
        AbstractAdsap2RequestHandler_2,
        AbstractAdsap2RequestHandler_3,
        AbstractAdsap2RequestHandler_4
    };

    /**
     * Input of length one has its char XORed with 24 here, and decodeString then XORs it with 47,
     * so that char ends up XORed with 55 in total.
     */
    private static char[] prepareChars(String encoded)
    {
        char[] c = encoded.toCharArray();
        if (c.length == 1)
        {
            c[0] ^= 24;
        }
        return(c);
    }

    /**
     * Each char is XORed in place with a key picked by its index mod 5, cycling 47, 57, 106, 62,
     * 24; for example, index 7 gives 7 % 5 = 2 and key 106.
     */
    private static String decodeString(char[] c)
    {
        int key = 0;
        int len = c.length;
        for(int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
            case 0:
                key = 47;
                break;
            case 1:
                key = 57;
                break;
            case 2:
                key = 106;
                break;
            case 3:
                key = 62;
                break;
            default:
                key = 24;
                break;
            }
            c[i] ^= key;
        }
        // Interning makes every decoded constant share the pooled String instance.
        return(new String(c).intern());
    }

}
