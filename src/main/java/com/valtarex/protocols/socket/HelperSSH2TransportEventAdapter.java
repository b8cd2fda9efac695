/*
 * Decides during SSH2 key exchange whether to accept the server's host key, accepting only RSA
 * keys, and keeps the key it read so callers can fetch it afterwards through getPublicKey. Its log
 * messages come from a static table that is built once at class load by running each literal
 * through toXorChars and then decrypt.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.jca.security.PublicKey;
import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter {
    /**
     * Stays null until kexAuthenticateHost runs; after that it holds whatever key the signature
     * returned, including a non-RSA key that was then rejected.
     */
    PublicKey publicKey;

    private static final String strings[] = {decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")), decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")) };

    /**
     * Returns false both when the key cannot be read from the signature and when it is not an RSA
     * key, so any exception here rejects the host instead of propagating.
     */
    public boolean kexAuthenticateHost(SSH2Transport t, SSH2Signature s) {
        Trace.logFine(strings[6], strings[1]);
        try {
            publicKey = s.getPublicKey();
        } catch (Exception ex) {
            Trace.logError(strings[6], strings[4], ex);
            return false;
        }
        if (publicKey instanceof RSAPublicKey) {
            Trace.logFine(strings[3], strings[0]);
            return true;
        } else {
            Trace.logFine(strings[2], strings[5]);
            return false;
        }
    }

    public PublicKey getPublicKey() {
        return this.publicKey;

    }
    /**
     * A one-character input has that character XORed with 0x5e here, and decrypt then XORs it
     * again with its own position key, so the character is changed twice.
     */
    private static char[] toXorChars(String enc) {
        char[] ca = enc.toCharArray();
        if (ca.length == 1)
            ca[0] = (char)(ca[0]^0x5e);
        return ca;
    }

    /**
     * Changes the passed array in place: character j is XORed with one of five keys chosen by j %
     * 5, so the keys repeat every five characters, and the result is interned.
     */
    private static String decrypt(char[] enc) {
        for (int j=0, l=enc.length; j<l; j++) {
            switch (j % 5) {
                case 0:
                    enc[j]=(char)(enc[j]^0x1d);
                    break;
                case 1:
                    enc[j]=(char)(enc[j]^0x4f);
                    break;
                case 2:
                    enc[j]=(char)(enc[j]^0x6c);
                    break;
                case 3:
                    enc[j]=(char)(enc[j]^0x24);
                    break;
                default:
                    enc[j]=(char)(enc[j]^0x5e);
                    break;
            }
        }
        return new String(enc).intern();
    }
}
