/*
 * Hands a TLS engine one fixed private key and certificate chain whatever alias it asks for. Every
 * alias method returns the same static alias, and the key and chain lookups ignore their argument,
 * so the engine always gets the pair given to the constructor.
 */
package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class CertificateKeyManager implements X509KeyManager {
    private X509Certificate[] certificateChain;

    private PrivateKey privateKey;

    /**
     * Built once when the class loads and shared by every alias method below.
     */
    private static final String alias = xorDecode(toXorChars(""));

    CertificateKeyManager(PrivateKey privateKey,
            X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        // should not need the alias in our cases
        if (this.certificateChain == null) {
            // A null chain gives an empty array rather than null, so callers can read its length
            // safely; otherwise the stored array itself is returned.
            return new X509Certificate[0];
        }
        return this.certificateChain;
    }

    public PrivateKey getPrivateKey(String alias) {
        return privateKey;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        // no aliases used
        return alias;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        // no aliases used
        return alias;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { alias };
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] { alias };
    }

    private static char[] toXorChars(String in) {
        char[] xorBytes = (char[]) in.toCharArray();
        // Only a one-character input gets this extra XOR with 84 before xorDecode applies its own
        // key.
        if (xorBytes.length == 1) {
            xorBytes[0] = (char) (xorBytes[0] ^ 84);
        }
        return xorBytes;
    }

    private static String xorDecode(char[] xorBytes) {
        for (int f = 0, len = xorBytes.length; f < len; f++) {
            int xorChar = 0;
            // The key repeats every five positions: position 7 uses 7 % 5 = 2 and is XORed with
            // 64. The array is changed in place.
            switch (f % 5) {
                case 0:
                    xorChar = 85;
                    break;
                case 1:
                    xorChar = 51;
                    break;
                case 2:
                    xorChar = 64;
                    break;
                case 3:
                    xorChar = 68;
                    break;
                default:
                    xorChar = 84;
            }
            xorBytes[f] = (char) (xorBytes[f] ^ xorChar);
        }
        return new String(xorBytes).intern();
    }

}
