package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2PreauthorizeRequest extends Adsap2Message
{
    private static final String[] texts = new String[] { xorDecode(toXoredChars("")),
                                                         xorDecode(toXoredChars("")),
                                                         xorDecode(toXoredChars("")),
                                                         xorDecode(toXoredChars("")),
                                                         xorDecode(toXoredChars("")),
                                                         xorDecode(toXoredChars(""))
                                                        };

    /**
     * Create an instance of Adsap2PreauthorizeRequest as a AS command request by
     * specify the optional list of fields.
     * 
     * @param fields List of MessageField fields optionally specified when
     *            creating the command.
     * 
     */
    protected Adsap2PreauthorizeRequest(Vector fields)
    {
        // command id 3: pre-authorize request
        super(3, fields);
    }

    /**
     * Obtain the digital certificate added as part of this command.
     * @return X.509 certificate carried in field 1 of this command
     * 
     * @exception ExceptionRequestFailed if the certificate cannot be obtained
     */
    public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
    {
        return this.getFieldDataX509Cert(1);
    }

    /**
     * Determine if this request is valid or not using the necessary
     * validation rules.
     * @return true if message is valid, false if message is not valid
     */
    @Override
    public boolean isValid()
    {
        boolean status = true;

        if (!isFieldAvailable(1))
        {
            Trace.logError(texts[1], texts[5]);
            status = false;
        }

        return status;
    }

    /**
     * Determine if the specified reply is correct according to the request
     * specified to this command, and valid in relationship with that request.
     * @param reply Message object which contains the data for this reply
     * @return boolean true if the specified reply is valid.
     */
    @Override
    public boolean isReplyValid(Adsap2Message reply)
    {
        boolean status = false;

        Trace.logInfo(texts[1], texts[3]);
        if (reply == null)
        {
            Trace.logError(texts[1], texts[2]);
        }
        else if (reply.getCommandId() != 131)
        {
            // the reply must carry command id 131
            Trace.logError(texts[1], texts[4] + reply.getCommandId() + "");
        }
        else
        {  
            status = reply.isValid();
        }
        return status;
    }

    /**
     * Create an instance of Adsap2PreauthorizeRequest request to be used by a
     * AS or device to identify itself to the server.
     * @param requestCert required X509 certificate to identify itself
     * @return Adsap2PreauthorizeRequest object with request message
     * 
     * @exception ExceptionRequestFailed if problem preparing request
     */
    public static Adsap2PreauthorizeRequest createPreauthorizeRequest(X509Certificate requestCert)
        throws ExceptionRequestFailed
    {
        if (requestCert == null)
        {
            Trace.logError(texts[1], texts[0]);
            throw new ExceptionRequestFailed();
        }
        Vector messageFields = new Vector();
        messageFields.add(MessageField.createMessageFieldX509Cert(1,
                                                                  requestCert));
        return new Adsap2PreauthorizeRequest(messageFields);
    }

    private static char[] toXoredChars(String str)
    {
        char[] charArray = str.toCharArray();
        if(charArray.length == 1) charArray[0] ^= 80;
        return charArray;
    }

    private static String xorDecode(char[] str)
    {
        for(int i = 0, n = str.length; n > i; i++)
        {
            int val = 0;
            switch(i % 5)
            {
                case 0:
                    val = 106;
                    break;
                case 1:
                    val = 84;
                    break;
                case 2:
                    val = 120;
                    break;
                case 3:
                    val = 50;
                    break;
                default:
                    val = 80;
            }
            str[i] ^= val;
        }
        return new String(str).intern();
    }
}
