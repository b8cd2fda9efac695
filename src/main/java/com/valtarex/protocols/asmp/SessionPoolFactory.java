/*
 * Serves as the commons-pool keyed factory for ASMP sessions keyed by host name, and also builds
 * those sessions on request. makeObject returns the key itself, so the lifecycle callbacks must
 * accept either a String placeholder or a ThreadAsmpSession; createSession does the actual
 * connect. validateObject rejects sessions that are not operational and passes each such session
 * to observers, while destroyObject and failed starts both go through closeSession.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

class SessionPoolFactory extends Observable
        implements KeyedPoolableObjectFactory
{


    /**
     * The pooled object is the key itself; a live session comes only from createSession.
     */
    public Object makeObject(Object key)
    {

        return key;

    }

    /**
     * Resolves the key as a host, then starts a session; a false start is turned into IOException
     * so that a single handler closes the half-built session before rethrowing.
     */
    public ThreadAsmpSession createSession(String key) throws UnknownHostException, IOException
    {
        Trace.logInfo(obfuscatedStrings[0], obfuscatedStrings[1] + key + ""); //$NON-NLS-1$

        InetAddress targetAddress = InetAddress.getByName(key);

        ThreadAsmpSession session = new ThreadAsmpSession(targetAddress, false, ThreadAsmpSession.DEFAULT_SSL_CONNECTION_TIMEOUT, AnonymousAsmpConnectionPool.getConnectRetries(), AnonymousAsmpConnectionPool.getConnectRetryDelay());

        try
        {
            if (!session.startSession())
            {
                throw new IOException(obfuscatedStrings[2]);
            }
        }
        catch (IOException ex)
        {

            closeSession(session);
            throw ex;
        }
        return session;

    }

    /**
     * Placeholders and null need no teardown; only sessions are logged out and stopped.
     */
    public void destroyObject(Object key, Object obj)
    {
        if ((obj == null) || (obj instanceof String))
        {
            return;
        }

        ThreadAsmpSession session = (ThreadAsmpSession) obj;
        Trace.logInfo(obfuscatedStrings[0], obfuscatedStrings[6] + (String) key + ""); //$NON-NLS-1$

        closeSession(session);
    }

    /**
     * A String placeholder is valid and null is not; a session is valid only while its status is
     * SESSION_OPERATIONAL, and a failing session is first sent to observers.
     */
    public boolean validateObject(Object key, Object obj)
    {
        if ((obj == null) || (obj instanceof String))
        {
            return obj != null;
        }

        ThreadAsmpSession connection = (ThreadAsmpSession) obj;

        if ((connection == null) || (key == null))
        {
            Trace.logInfo(obfuscatedStrings[0], obfuscatedStrings[4]);
            return false;
        }

        if (connection.getSessionStatus() != ThreadAsmpSession.SESSION_OPERATIONAL)
        {
            Trace.logInfo(obfuscatedStrings[0], obfuscatedStrings[3] + connection.getTargetAddress().getHostAddress() + ""); //$NON-NLS-1$
            notifyObservers(connection);
            return false;
        }

        return true;
    }

    public void activateObject(Object key, Object obj)
    {
    }

    /**
     * Clears the user name when the session returns to the pool, so the name set by a previous
     * borrower is not kept.
     */
    public void passivateObject(Object key, Object obj)
    {
        if ((obj == null) || (obj instanceof String))
        {
            return;
        }

        ThreadAsmpSession connection = (ThreadAsmpSession) obj;

        connection.setUsername(null);
    }

    /**
     * Observable delivers to observers only after setChanged, so this override sets the flag on
     * every call.
     */
    @Override
    public void notifyObservers(Object obj)
    {
        setChanged();
        super.notifyObservers(obj);
    }

    /**
     * A logout failure is logged and swallowed; stopThread runs in finally, so the session thread
     * stops whether or not logout succeeds.
     */
    private static void closeSession(ThreadAsmpSession session)
    {
        if (session == null)
        {
            return;
        }

        try
        {
            session.logout();
        }
        catch (ExceptionRequestFailed ex)
        {
            Trace.logInfo(obfuscatedStrings[0], obfuscatedStrings[5]);
        }
        finally
        {
            session.stopThread();
        }

    }

    private static final String[] obfuscatedStrings = new String[] {
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
	};

	/**
	 * A one-character string has its character XORed with a fixed constant; strings of any other
	 * length pass through unchanged.
	 */
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '(';
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five values chosen by index modulo 5, then interns
	 * the result.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] ^= i % 5 == 0 ? 43 : (i % 5 == 1 ? 81 : (i % 5 == 2
					? 22
					: (i % 5 == 3 ? 36 : 40)));
		}
		return new String(chars).intern();
	}
}
