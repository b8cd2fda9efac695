/*
 * Builds and checks the ADSAP2 set-certificates request, command id 1, which carries a system
 * certificate, an appliance certificate and the appliance private key.
 * createSetCertificatesRequest is the public way in: it rejects any null argument and puts the
 * three values into fields 1, 2 and 3. The getters read those same field ids back, and isValid
 * needs all three fields to be present. isReplyValid accepts only a reply whose command id is 129,
 * which is the id that Adsap2StatusReply.createSetCertificatesReply gives its reply.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The message used for a set certificates request.
 * @see Adsap2Message
 */
public class Adsap2SetCertificatesRequest extends Adsap2Message
{
    /**
     * Built at class load by toXoredChars then xorDecode; entry 1 is the first argument of every
     * Trace call in this class, and the other entries are the messages.
     */
    private static final String lookupStrings[] = { xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")) };
    /**
     * Protected, so other code outside the package builds a request through
     * createSetCertificatesRequest; the 1 passed up is the command id.
     */
    protected Adsap2SetCertificatesRequest(Vector<MessageField> fields)
    {
        super(1, fields);
    }
    public X509Certificate getDSViewSystemCertificate()
        throws ExceptionRequestFailed
    {
        // Field ids 1, 2 and 3 match the order in which the factory adds the fields.
        return getFieldDataX509Cert(1);
    }
    public X509Certificate getApplianceCertificate()
        throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(2);
    }
    public PrivateKey getAppliancePrivateKey()
        throws ExceptionRequestFailed
    {
        return getFieldDataPrivateKey(3);
    }
    @Override
    public boolean isValid()
    {
        // All three fields must be present; if any is missing, the error is logged and false is
        // returned.
        if (isFieldAvailable(1) && isFieldAvailable(2) && isFieldAvailable(3))
        {
            return true;
        }
        else
        {
            Trace.logError(lookupStrings[1], lookupStrings[5]);
            return false;
        }
    }
    @Override
    public boolean isReplyValid(Adsap2Message reply)
    {
        Trace.logInfo(lookupStrings[1], lookupStrings[3]);
        if (reply == null)
        {
            Trace.logError(lookupStrings[1], lookupStrings[4]);
            return false;
        }
        else
        {
            // 129 is the command id of the reply made by
            // Adsap2StatusReply.createSetCertificatesReply; any other id is logged along with the
            // value received.
            if (reply.getCommandId() != 129)
            {
                Trace.logError(lookupStrings[1], lookupStrings[2] + reply.getCommandId() + "");
                return false;
            }
            else
            {
                // Once the id matches, the decision passes to the reply's own isValid.
                return reply.isValid();
            }
        }
    }
    public static Adsap2SetCertificatesRequest createSetCertificatesRequest(X509Certificate dsViewSystemCertificate, X509Certificate applianceCertificate, PrivateKey appliancePrivateKey) throws ExceptionRequestFailed
    {
        // Any null argument is logged and raises ExceptionRequestFailed before any field is built.
        if (dsViewSystemCertificate == null || applianceCertificate == null || appliancePrivateKey == null)
        {
            Trace.logError(lookupStrings[1], lookupStrings[0]);
            throw new ExceptionRequestFailed();
        }
        else
        {
            Vector<MessageField> fields = new Vector<MessageField>();
            fields.add(MessageField.createMessageFieldX509Cert(1, dsViewSystemCertificate));
            fields.add(MessageField.createMessageFieldX509Cert(2, applianceCertificate));
            fields.add(MessageField.createMessageFieldPrivateKey(3, appliancePrivateKey));
            return new Adsap2SetCertificatesRequest(fields);
        }
    }
    
    
    /**
     * Only one-character input is XORed with 0x6d here; other lengths come back unchanged.
     */
    private static char[] toXoredChars(String s) 
    {
	    char[] chars = s.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 0x6d;
	    }
	    return chars;
	}


    /**
     * XORs each character in place with a five-value key chosen by its index modulo 5, then
     * interns the result.
     */
    private static String xorDecode(char[] raw) 
    {
	    int len = raw.length;
	    char[] res = raw;
	    for (int n = 0; n < len; n++) {
	        switch (n % 5) {
	        case 0:
	            res[n] ^= 0x73;
	            break;
	        case 1:
	            res[n] ^= 0x4f;
	            break;
	        case 2:
	            res[n] ^= 0x72;
	            break;
	        case 3:
	            res[n] ^= 0x44;
	            break;
	        default:
	            res[n] ^= 0x6d;
	            break;
	        }
	    }
	    return (new String(res)).intern();
	}
    
}
