/*
 * Connects the shared MIB access logic to one SNMP peer: each get, getNext and set request is
 * forwarded to SnmpHelper together with that peer. Loading the class starts ThreadSnmpService
 * once.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

public class SnmpMibAccess extends AbstractMibAccess {
    static {
        // A SocketException at startup is logged and not rethrown, so the class still loads even
        // if the service failed to start.
        try {
            ThreadSnmpService.startup();
        }
        catch (SocketException e) {
            Trace.logError(decrypt(prepare("")),
                    decrypt(prepare("")), e);
        }
    }

    /**
     * Target of every request made through this instance; set once in the constructor.
     */
    private SnmpPeer peer;

    public SnmpMibAccess(SnmpPeer p_peer) {
        peer = p_peer;
    }

    @Override
    protected SnmpResponse get(VarBindList list) {
        return SnmpHelper.get(list, peer);
    }

    @Override
    protected SnmpResponse getNext(VarBindList list) {
        return SnmpHelper.getNext(list, peer);
    }

    @Override
    protected SnmpResponse set(VarBindList list) {
        return SnmpHelper.set(list, peer);
    }

    /**
     * Flips a one-character string with XOR 49; longer strings are unchanged.
     */
    private static char[] prepare(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 49);
        }
        return chars;
    }

    /**
     * XORs each character in place with keys 100, 35, 5, 63 and 49 chosen by position modulo 5,
     * then interns the result.
     */
    private static String decrypt(char[] string) {
        for (int i = 0, n = string.length; i < n; i++) {
            char c = string[i];
            switch (i % 5) {
            case 0:
                c = (char) (c ^ 100);
                break;
            case 1:
                c = (char) (c ^ 35);
                break;
            case 2:
                c = (char) (c ^ 5);
                break;
            case 3:
                c = (char) (c ^ 63);
                break;
            default:
                c = (char) (c ^ 49);
                break;
            }
            string[i] = c;
        }
        return (new String(string)).intern();
    }
}
