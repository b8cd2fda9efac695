/*
 * Decides whether a peer chain is trusted by comparing its first certificate for equality against
 * a fixed list of CA certificates, and accepts every chain when no usable list was given. Client
 * checks use the server check unchanged. Failure messages come from a static table built at class
 * load.
 */
package com.valtarex.protocols.socket;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class CertificateTrustManager implements X509TrustManager
{
    private X509Certificate[] acceptedIssuers;
    /**
     * messages[0] is thrown for a non-empty chain whose first certificate matched nothing;
     * messages[1] is thrown for a null or empty chain.
     */
    private static final String[] messages = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    CertificateTrustManager(X509Certificate[] cas)
    {
        // A null array, an empty array or one holding a single null entry all leave
        // acceptedIssuers null, which makes checkServerTrusted accept everything; a longer array
        // is kept as given, even if some entries are null.
        if ((cas == null) || (cas.length == 0) || 
          (cas.length == 1 && cas[0] == null))
        {
            // null CA certs means we accept all, 
            // leave acceptedIssuers null so we can't forget to return null
            // when getAcceptedIssuers is called.
        }
        else
        {
            this.acceptedIssuers = cas;
        }
    }

    public void checkClientTrusted(X509Certificate[] certs, String authType)
            throws CertificateException
    {
        checkServerTrusted(certs, authType);
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException
    {
        // When SSLHelper.retryOnce is set, the loop below compares against the first accepted
        // issuer only and then stops.
        boolean m_socket2_explosion = SSLHelper.retryOnce;
        if (acceptedIssuers == null)
        {
            // we accept all so return.
            return;
        }
        if (certs != null && certs.length != 0)
        {
            for (int i = 0; i < acceptedIssuers.length; i++)
            {
                // Only the leaf certs[0] is checked, by equals against each stored certificate;
                // the rest of the chain is never examined.
                if (certs[0].equals(acceptedIssuers[i]))
                {
                    return;
                }
                if (m_socket2_explosion)
                {
                    break;
                }
            }
            // the certificate wasn't part of our store, it is not valid.
            throw new CertificateException(messages[0]);
        }
        // no certificates, not valid
        throw new CertificateException(messages[1]);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // Returns null in the accept-all case, because the constructor leaves the field unset.
        return acceptedIssuers;
    }

    private static char[] toXorChars(String in)
    {
        char[] xorBytes = (char[])in.toCharArray();
        // Only a one-character input gets this extra XOR with 7 before xorDecode runs.
        if(xorBytes.length == 1)
        {
            xorBytes[0] = (char)(xorBytes[0] ^ 7);
        }
        return xorBytes;
    }
    
    private static String xorDecode(char[] xorBytes)
    {
        for(int f = 0, len = xorBytes.length; f < len; f++)
        {
            int xorChar = 0;
            // Keys cycle 62, 21, 43, 49, 7 by position mod 5, so position 5 wraps back to 62.
            switch(f % 5)
            {
                case 0:
                    xorChar = 62;
                    break;
                case 1:
                    xorChar = 21;
                    break;
                case 2:
                    xorChar = 43;
                    break;
                case 3:
                    xorChar = 49;
                    break;
                default:
                    xorChar = 7;
            }
            xorBytes[f] = (char)(xorBytes[f] ^ xorChar);
        }
        return new String(xorBytes).intern();
    }

}
