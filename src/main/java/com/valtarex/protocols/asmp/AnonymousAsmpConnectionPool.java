/*
 * A singleton keyed Commons Pool of ASMP sessions whose limits come from system properties, with
 * defaults. The two static blocks run in order. The first reads the pool limits. The second reads
 * the connect-retry settings and then builds the instance, so the constructor sees final values
 * and getInstance returns it after class load. Observers are attached to the shared factory.
 * borrowObject turns a pooled String into a session through that factory.
 */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Keyed pool that hands out anonymous ASMP sessions created by its factory.
 */
public class AnonymousAsmpConnectionPool extends GenericKeyedObjectPool
{
    /**
     * A malformed property value makes the parse throw NumberFormatException, which fails class
     * initialization.
     */
    private static final int maxActive;

    private static final int maxIdle;

    private static final int maxTotal;

    private static final long maxWait;

    private static final long timeBetweenEvictionRunsMillis;

    private static final long minEvictableIdleTimeMillis;

    /**
     * Assigned by the constructor; addObserver and deleteObserver depend on it.
     */
    private static SessionPoolFactory factory = null;

    /**
     * Defaults: 4 active, 1 idle, -1 total (no overall cap in Commons Pool), a 100 ms wait,
     * eviction runs every 10000 ms, and idle sessions become evictable after 600000 ms (10
     * minutes).
     */
    static
    {
        // Max Active
        maxActive = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(4)));
        // Max Idle
        maxIdle = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(1)));
        // Max Total
        maxTotal = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(-1)));
        // Max Wait
        maxWait = Long.parseLong(System.getProperty(decode(toChars("")), Long.toString(100)));
        // Time Between Eviction Runs
        timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(decode(toChars("")), Long.toString(10000)));
        // Min Evictable Idle Time
        minEvictableIdleTimeMillis = Long.parseLong(System.getProperty(decode(toChars("")), Long.toString(600000)));

    }

    /**
     * Set last in the second static block, so the construction must stay after the retry fields.
     */
    private static AnonymousAsmpConnectionPool instance;

    private AnonymousAsmpConnectionPool()
    {
        factory = new SessionPoolFactory();
        setFactory(factory);

        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWait);
        // All three tests route through the factory's validation.
        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);
        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        // When exhausted, a borrower blocks for up to maxWait (100 ms by default) before the pool
        // gives up.
        setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);

    }

    /**
     * Gets the singleton instance of this pool.
     *
     * @return The instance of the pool
     */
    public static AnonymousAsmpConnectionPool getInstance()
    {
        return instance;
    }

    /**
     * If the pool yields a String, the factory builds a session from it, and that session is what
     * the caller gets. On any failure, null is handed back for the same key before rethrowing, so
     * the failed borrow is returned.
     */
    public Object borrowObject(Object key) throws UnknownHostException, IOException, Exception
    {
        Object obj = super.borrowObject(key);

        if (obj instanceof String)
        {
            try
            {
                obj = factory.createSession((String) obj);
            }
            catch (UnknownHostException e)
            {
                returnObject(key, null);
                throw e;
            }
            catch (IOException e)
            {
                returnObject(key, null);
                throw e;
            }
            catch (RuntimeException e)
            {
                returnObject(key, null);
                throw e;
            }
            catch (Error e)
            {
                returnObject(key, null);
                throw e;
            }
        }

        return obj;
    }

    /**
     * Add an observer.
     *
     * @param obj
     *        The observer
     */
    public static void addObserver(Observer obj)
    {
        // Applies to every key, since all keys share one factory.
        factory.addObserver(obj);
    }

    /**
     * Delete an observer.
     *
     * @param obj
     *        The observer
     */
    public static void deleteObserver(Observer obj)
    {
        factory.deleteObserver(obj);
    }

    private static final int connectRetries;

    private static final int connectRetryDelay;

    static
    {
        // Defaults come from ThreadAsmpSession's TCP retry constants.
        connectRetries = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(ThreadAsmpSession.DEFAULT_TCP_CONNECTION_RETRIES)));
        connectRetryDelay = Integer.parseInt(System.getProperty(decode(toChars("")), Integer.toString(ThreadAsmpSession.DEFAULT_TCP_CONNECTION_RETRY_DELAY)));
        instance = new AnonymousAsmpConnectionPool();
    }

    static int getConnectRetries()
    {
        return connectRetries;
    }

    static int getConnectRetryDelay()
    {
        return connectRetryDelay;
    }

    /**
     * Only a one-character input is changed, by a fixed mask.
     */
    private static char[] toChars(String in)
    {
        char[] cs = in.toCharArray();
        if (cs.length == 1)
        {
            cs[0] = (char) (cs[0] ^ 65);
        }
        return cs;
    }

    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String decode(char[] in)
    {
        char[] cs = in;
        int l = cs.length;
        for (int i = 0; l > i; i++)
        {
            cs[i] = (char) (cs[i] ^ (
                    (i % 5 == 0) ? 22
                            : (i % 5 == 1) ? 120
                                    : (i % 5 == 2) ? 102
                                            : (i % 5 == 3) ? 37
                                                    : (i % 5 == 4) ? 65
                                                            : 65));
        }

        String s = new String(cs);
        return s.intern();
    }
}
