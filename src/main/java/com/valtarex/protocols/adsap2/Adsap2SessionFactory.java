/*
 * Builds and retires pooled Adsap2 client sessions for a keyed commons-pool pool, and keeps the
 * shared client-to-key maps held by Adsap2ConnectionPool up to date. makeObject hands the key back
 * unchanged, so real clients come only from createSession, and the other callbacks pass over
 * objects that are still Adsap2Key instances. createSession resolves the key's address, opens a
 * session and records the client under its key. validateObject rejects clients whose session is
 * inactive or that appear in the cleared-keys map, and it tells observers about inactive ones.
 * destroyObject removes the client from both maps and then stops its session.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * The Adsap2 Session Factory
 *
 */
class Adsap2SessionFactory extends Observable implements
        KeyedPoolableObjectFactory {

    /**
     * Filled once at class load by passing each entry through toMaskedChars and then decodeMasked;
     * index 1 is used as the log category everywhere, and the other indexes supply message text.
     */
    private static final String[] messages = {
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars("")),
        decodeMasked(toMaskedChars(""))
    };

    Adsap2SessionFactory() {
    }

    /**
     * The pool's stored object is the key itself, which is why validateObject and destroyObject
     * test for Adsap2Key before casting to Adsap2Client.
     */
    public Object makeObject(Object pIn) {
        return pIn;
    }

    /**
     * createSession create a Adsap2 client
     */
    public Adsap2Client createSession(Adsap2Key pAdsap2Key)
            throws UnknownHostException, IOException, ExceptionRequestFailed {
        Adsap2Client client = null;
        // A null key is rejected before any name lookup or network work is attempted.
        if (pAdsap2Key == null) {
            throw new IOException(messages[3]);
        }

        Trace.logInfo(
            messages[1],
            messages[5] + pAdsap2Key.getAddress() + "");
        // Resolves the key's address, which may need a name lookup and throws UnknownHostException
        // when the address cannot be resolved.
        InetAddress hostAddr = InetAddress.getByName(pAdsap2Key.getAddress());
        client =
            new Adsap2Client(
                hostAddr,
                pAdsap2Key.getPrivateKey(),
                pAdsap2Key.getClientCertificateChain(),
                pAdsap2Key.getTrustedCertificateChain());
        // If establishing the session throws, the client is never put in the client-keys map, so
        // that map holds only clients whose session was started.
        client.establishSession();
        Trace.logInfo(messages[1], messages[4]);
        // remember the key each client was created for
        synchronized (Adsap2ConnectionPool.getClientKeys()) {
            Adsap2ConnectionPool.getClientKeys().put(client, pAdsap2Key);
        }
        return client;
    }

    /**
     * Stops the client's session and removes it from the pool's key maps.
     */
    public void destroyObject(Object pKey, Object pObject) {
        // Key placeholders made by makeObject, and nulls, have no session to stop.
        if (pObject == null || pObject instanceof Adsap2Key) {
            return;
        }
        Adsap2Client client = (Adsap2Client) pObject;
        Adsap2Key key = (Adsap2Key) pKey;
        Trace.logInfo(
            messages[1],
            messages[0] + key.getAddress() + "");
        // Entries are removed from both maps before stopping, so a failing stopSession still
        // leaves the maps without this client.
        synchronized (Adsap2ConnectionPool.getClientKeys()) {
            Adsap2ConnectionPool.getClientKeys().remove(client);
            Adsap2ConnectionPool.getClearedKeys().remove(client);
        }
        if (client != null) {
            try {
                client.stopSession();
            } catch (ExceptionRequestFailed ex) {
                Trace.logError(messages[1], messages[2], ex);
            } catch (IOException ex) {
                Trace.logError(messages[1], messages[2], ex);
            }
        }
    }

    /**
     * A client is valid while its session is active and it has not been cleared.
     */
    public boolean validateObject(Object pKey, Object pObject) {
        // A key placeholder counts as valid, and a null object counts as invalid.
        if (pObject == null || pObject instanceof Adsap2Key) {
            return (pObject != null);
        }
        Adsap2Client client = (Adsap2Client) pObject;
        Adsap2Key key = (Adsap2Key) pKey;
        if (client == null || key == null) {
            Trace.logInfo(messages[1], messages[6]);
            return (false);
        } else if (!client.isSessionActive()) {
            Trace.logInfo(
                messages[1],
                messages[8] + key.getAddress()
                    + "");
            // Observers receive the dead client itself before the pool is told to discard it.
            notifyObservers(client);
            return (false);
        }
        synchronized (Adsap2ConnectionPool.getClientKeys()) {
            // An entry in the cleared-keys map marks a client for retirement even when its session
            // is still active.
            Object clearedKey =
                Adsap2ConnectionPool.getClearedKeys().get(client);
            if (clearedKey != null) {
                Trace.logInfo(
                    messages[1],
                    messages[7]
                        + key.getAddress() + "");
                return (false);
            }
        }
        return (true);

    }

    public void activateObject(Object pKey, Object pObject) {
        // no action
    }

    public void passivateObject(Object pKey, Object pObject) {
        // no action
    }

    @Override
    public void notifyObservers(Object pData) {
        // Observable.notifyObservers does nothing unless the changed flag is set, so setting it
        // here makes every call reach the observers.
        setChanged();
        super.notifyObservers(pData);
    }

    private static char[] toMaskedChars(String s) {
        // Only a one-character input has its character XORed with 0x6D; empty or longer inputs
        // come back unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6D;
        }
        return chars;
    }

    private static String decodeMasked(char[] chars) {
        char c;
        // XORs each character with a five-value key chosen by position modulo 5; for example index
        // 7 gives 7 % 5 = 2 and uses 0x2.
        for (int i = 0, n = chars.length; n > i; i++) {
            switch (i % 5) {
                case 0:
                    c = 0x27;
                    break;
                case 1:
                    c = 0x14;
                    break;
                case 2:
                    c = 0x2;
                    break;
                case 3:
                    c = 0x46;
                    break;
                default:
                    c = 0x6D;
                    break;
            }
            chars[i] = (char)(chars[i] ^ c);
        }

        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
