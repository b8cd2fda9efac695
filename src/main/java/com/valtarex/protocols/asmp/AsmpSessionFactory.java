/*
 * Pool factory for ASMP sessions under Apache Commons Pool's keyed interface. makeObject hands
 * back the key itself, so the pool can hold AsmpKey placeholders as well as real ThreadAsmpSession
 * objects, and every lifecycle callback checks which of the two it was given. Real sessions are
 * built by createSession, which connects, logs in when needed and records the session-to-key
 * pairing in AsmpConnectionPool's shared map. destroyObject and validateObject consult that map
 * and the invalid-sessions map under the session-keys map's monitor. Observers are told about
 * sessions found non-operational during validation.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

class AsmpSessionFactory extends Observable implements KeyedPoolableObjectFactory {
    /**
     * Message texts looked up by index in log calls and exception messages; each entry goes
     * through toXorChars and decodeString once, during class initialization.
     */
    private static final String[] strings =
        {
            decodeString(toXorChars("")), //0
            decodeString(toXorChars("")), //1
            decodeString(toXorChars("")), //2
            decodeString(toXorChars("")), //3
            decodeString(toXorChars("")), //4
            decodeString(toXorChars("")), //5
            decodeString(toXorChars("")), //6
            decodeString(toXorChars("")), //7
            decodeString(toXorChars("")), //8
            decodeString(toXorChars("")), //9
            decodeString(toXorChars("")), //10
            decodeString(toXorChars("")), //11
            decodeString(toXorChars("")), //12
            decodeString(toXorChars("")) //13
        };

    /**
     * Returns the key unchanged as the pooled object, so no connection is opened here; the other
     * callbacks recognise such key objects and leave them alone.
     */
    public Object makeObject(Object key) {
        return key;
    }

    /**
     * A null key fails before any connection work. Host resolution may throw UnknownHostException
     * before a session exists, so nothing needs closing in that case.
     */
    public ThreadAsmpSession createSession(AsmpKey key) throws UnknownHostException, IOException {
        if (key == null) {
            throw new IOException(strings[2]);
        } else {
            Trace.logInfo(strings[4], strings[3] + key.getAddress() + "");
        }

        ThreadAsmpSession session;
        final InetAddress hostAddress = InetAddress.getByName(key.getAddress());

        // Certificate-based keys pass the private key and certificates and skip the password login
        // later; other keys use the basic constructor with only the SSL timeout and the pool's
        // retry settings.
        if (key.isCertificateBased()) {
            //create certificate based session
            session =
                new ThreadAsmpSession(hostAddress, true, true, ThreadAsmpSession.DEFAULT_TCP_CONNECTION_TIMEOUT,
                    ThreadAsmpSession.DEFAULT_SESSION_SETUP_TIMEOUT, ThreadAsmpSession.DEFAULT_SSL_CONNECTION_TIMEOUT, key.getPrivateKey(),
                    key.getClientCertificate(), key.getTrustedCertificate(), AsmpConnectionPool.getConnectRetries(),
                    AsmpConnectionPool.getConnectRetryDelay(), false);
        } else {
            //create basic asmp session
            session =
                new ThreadAsmpSession(hostAddress, true, ThreadAsmpSession.DEFAULT_SSL_CONNECTION_TIMEOUT, AsmpConnectionPool
                    .getConnectRetries(), AsmpConnectionPool.getConnectRetryDelay());
        }

        // Any IOException below, whether from a failed start, a failed login request or a
        // non-NOERROR status, closes the half-built session before it is rethrown.
        try {
            //if there is an error logging in then the session startup must not be considered success
            if (!session.startSession()) {
                throw new IOException(strings[8]);
            }
            if (!key.isCertificateBased()) {
                //username/password are only needed in non certificate based connections
                int loginStatus;
                try {
                    loginStatus = session.login(key.getUsername(), key.getPassword());
                } catch (ExceptionRequestFailed e) {
                    Trace.logInfo(strings[4], strings[1]);
                    // The request failure is turned into an IOException so that the outer catch
                    // closes the session.
                    throw new IOException(strings[7]);
                }
                Trace.logInfo(strings[4], strings[6] + loginStatus);
                if (loginStatus != AsmpErrorStatus.NOERROR) {
                    throw new IOException(strings[0] + loginStatus + "");
                }
            }
        } catch (IOException e) {
            //Don't leave unhealthy sessions open if we're going to be throwing an exception up the stack
            closeSession(session);
            throw e;
        }

        Trace.logInfo(strings[4], strings[5]);

        // Only sessions that passed start-up and, where needed, login are registered; the lock is
        // the same map monitor that destroyObject and validateObject use.
        synchronized (AsmpConnectionPool.getSessionKeys()) {
            AsmpConnectionPool.getSessionKeys().put(session, key);
        }

        return session;
    }

    /**
     * Placeholder keys and null have nothing to release. Both map entries are dropped under the
     * lock, but logout and the thread stop run outside it, so a slow logout does not block other
     * users of the map.
     */
    public void destroyObject(Object key, Object obj) {
        if (obj == null || obj instanceof AsmpKey) {
            return;
        }
        ThreadAsmpSession asmpSession = (ThreadAsmpSession) obj;
        AsmpKey asmpKey = (AsmpKey) key;
        Trace.logInfo(strings[4], strings[13] + asmpKey.getAddress() + "");
        synchronized (AsmpConnectionPool.getSessionKeys()) {
            AsmpConnectionPool.getSessionKeys().remove(asmpSession);
            AsmpConnectionPool.getInvalidSessions().remove(asmpSession);
        }
        closeSession(asmpSession);
    }

    /**
     * Returns true for a non-null key placeholder and false for null. For a session it returns
     * false if the key is null, if the status is not SESSION_OPERATIONAL (observers are then
     * notified with the session), or if the invalid-sessions map has an entry for it.
     */
    public boolean validateObject(Object key, Object obj) {
        if (obj != null && !(obj instanceof AsmpKey)) {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession) obj;
            if (asmpSession == null || key == null) {
                Trace.logInfo(strings[4], strings[12]);
                return false;
            }

            if (asmpSession.getSessionStatus() != ThreadAsmpSession.SESSION_OPERATIONAL) {
                Trace.logInfo(strings[4], strings[11] + asmpSession.getTargetAddress().getHostAddress() + "");
                notifyObservers(asmpSession);
                return false;
            } else {
                synchronized (AsmpConnectionPool.getSessionKeys()) {
                    if (AsmpConnectionPool.getInvalidSessions().get(asmpSession) != null) {
                        Trace.logInfo(strings[4], strings[10] + asmpSession.getTargetAddress().getHostAddress() + "");
                        return false;
                    }
                }
            }
        } else {
            return obj != null;
        }
        return true;
    }

    public void activateObject(Object key, Object obj) {
        //nothing to do
    }

    /**
     * Clears the username on a session returned to the pool; placeholders and null are skipped.
     */
    public void passivateObject(Object key, Object obj) {
        if (obj == null || obj instanceof AsmpKey) {
            return;
        }
        ThreadAsmpSession asmpSession = (ThreadAsmpSession) obj;
        asmpSession.setUsername(null);
    }

    /**
     * Marks the observable as changed first, since Observable delivers nothing unless hasChanged
     * is set.
     */
    @Override
    public void notifyObservers(final Object observed) {
        this.setChanged();
        super.notifyObservers(observed);
    }

    /**
     * stopThread sits in finally so the session thread is stopped even when logout throws; a null
     * session is ignored.
     */
    private static void closeSession(final ThreadAsmpSession asmpSession) {
        if (asmpSession != null) {
            try {
                asmpSession.logout();
            } catch (ExceptionRequestFailed e) {
                // logout failures are only logged
                Trace.logInfo(strings[4], strings[9]);
            } finally {
                asmpSession.stopThread();
            }
        }
    }

    AsmpSessionFactory() {
    }

    /**
     * Only a one-character string is altered, by XOR with 0x23; empty or longer input comes back
     * as its plain characters.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            final char original = chars[0];
            final char replacement = (char) ((int) original ^ 0x23);
            chars[0] = replacement;
        }
        return chars;
    }

    /**
     * XORs each character with one of five values picked by its index modulo 5, so index 7 uses
     * the third value; the result is interned.
     */
    private static String decodeString(char[] chars) {
        int xorValue = 0;
        for (int i = 0, charslen = chars.length; i < charslen; i++) {
            switch (i % 5) {
                case 0:
                    xorValue = 't';
                    break;
                case 1:
                    xorValue = 20;
                    break;
                case 2:
                    xorValue = '^';
                    break;
                case 3:
                    xorValue = '}';
                    break;
                default:
                    xorValue = '#';
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ xorValue);
        }
        return new String(chars).intern();
    }
}
