package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Class AsmpConnectionPool maintains a keyed pool of ASMP sessions.
 * <br>
 * AsmpConnectionPool is a singleton and can be accessed through the static
 * getInstance() method. Pool limits and eviction timings are read from
 * system properties, with built-in defaults.
 */
public class AsmpConnectionPool extends GenericKeyedObjectPool
{
    private static final int maxActive; // max number of active sessions per key
    private static final int maxIdle; // max number of idle sessions in cache
    private static final int maxTotal; // max total number of sessions
    private static final long maxWaitMillis; // max time waitIfExhausted (millisec)
    private static final long minEvictableIdleTimeMillis; // time before evict sess from cache (millisec)
    private static final long timeBetweenEvictionRunsMillis; // background cleaner wake period (millisec)
    private static final int connectRetries;
    private static final int connectRetryDelay;

    private static final String[] messages;

    private static AsmpSessionFactory sessionFactory; // creates the pooled sessions
    private static HashMap sessionKeys; // sessions and their keys
    private static HashMap invalidSessions; // sessions marked by clearByAddress
    private static AsmpConnectionPool instance; // singleton


    /**
     * The singleton instance constructor.  Creates the Factory for the pool and
     * initializes our AsmpConnection parameters from default or external
     * definitions.  Also sets the blocking policy on pool exhaustion
     * and initializes time-based eviction of the pool objects, using the
     * timeBetweenEvictionRunsMillis and minEvictableIdleTimeMillis values.
     */
    private AsmpConnectionPool()
    {
        super();
        sessionFactory = new AsmpSessionFactory();
        setFactory( sessionFactory );

        setMaxActive( maxActive );
        setMaxIdle( maxIdle );
        setMaxTotal( maxTotal );
        setMaxWait( maxWaitMillis );

        // lets see them in the log...
        Trace.logInfo( messages[1], messages[4] + maxActive );
        Trace.logInfo( messages[1], messages[3] + maxIdle );
        Trace.logInfo( messages[1], messages[6] + maxTotal );
        Trace.logInfo( messages[1], messages[0] + maxWaitMillis );
        Trace.logInfo( messages[1], messages[2] + timeBetweenEvictionRunsMillis );
        Trace.logInfo( messages[1], messages[5] + minEvictableIdleTimeMillis );

        setTestOnBorrow( true );
        setTestOnReturn( true );
        setTestWhileIdle( true );

        setTimeBetweenEvictionRunsMillis( timeBetweenEvictionRunsMillis );
        setMinEvictableIdleTimeMillis( minEvictableIdleTimeMillis );
        setWhenExhaustedAction( WHEN_EXHAUSTED_BLOCK );
    }


    /**
     * Returns the singleton instance.
     *
     * @return the singleton instance
     */
    public static AsmpConnectionPool getInstance()
    {
        return instance;
    }


    /**
     * Delegating borrowObject method also creates our session on an AsmpKey request.
     * <br>
     * If session creation fails, the key is returned to the pool and the
     * exception is rethrown.
     *
     * @param key  the key used to borrow pooled objects
     * @return     the borrowed pooled object
     * @exception UnknownHostException  passes through the UnknownHostException
     *                                  thrown by session creation
     * @exception IOException           passes through the IOException thrown by
     *                                  session creation
     * @exception Exception             passes through any borrowObject exception
     */
    @Override
    public Object borrowObject( Object key ) throws
        UnknownHostException,
        IOException,
        Exception
    {
        Object pooledObj = super.borrowObject( key );

        // an AsmpKey from the pool means the session still has to be created
        if ( pooledObj instanceof AsmpKey )
        {
            AsmpKey borrowedObject = (AsmpKey) pooledObj;

            try
            {
                pooledObj = sessionFactory.createSession( borrowedObject );
            }
            catch ( UnknownHostException e )
            {
                returnObject( key, null );
                throw e;
            }
            catch ( IOException e )
            {
                returnObject( key, null );
                throw e;
            }
            catch ( RuntimeException e )
            {
                returnObject( key, null );
                throw e;
            }
            catch ( Error e )
            {
                returnObject( key, null );
                throw e;
            }
        }

        return pooledObj;
    }


    /**
     * Add an Observer to the session factory.
     *
     * @param observer The observer
     */
    public static void addObserver( Observer observer )
    {
        sessionFactory.addObserver( observer );
    }


    /**
     * Delete an Observer.
     *
     * @param observer The observer
     */
    public static void deleteObserver( Observer observer )
    {
        sessionFactory.deleteObserver( observer );
    }


    /**
     * Clear by address. Copies every known session whose key matches the given
     * host address into the invalid sessions map.
     *
     * @param address The host address of interest
     */
    public static void clearByAddress( String address )
    {
        Iterator i;

        // block others from updating sessionKeys until we complete...
        synchronized( sessionKeys )
        {
            for ( i = sessionKeys.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry sessionKeyEntry = (Map.Entry) i.next();
                ThreadAsmpSession session = (ThreadAsmpSession) sessionKeyEntry.getKey();
                AsmpKey key = (AsmpKey) sessionKeyEntry.getValue();

                if ( key.getAddress().equals( address ) )
                {
                    invalidSessions.put( session, key );
                }
            }
        }
    }


    /**
     * Getter for connectRetries.
     *
     * @return the int value for connectRetries
     */
    static int getConnectRetries()
    {
        return connectRetries;
    }

    /**
     * Getter for connectRetryDelay.
     *
     * @return the int value for connectRetryDelay
     */
    static int getConnectRetryDelay()
    {
        return connectRetryDelay;
    }

    /**
     * Getter for sessionKeys.
     *
     * @return the HashMap of sessionKeys
     */
    static HashMap getSessionKeys()
    {
        return sessionKeys;
    }


    /**
     * Getter for invalidSessions.
     *
     * @return the HashMap of invalidSessions
     */
    static HashMap getInvalidSessions()
    {
        return invalidSessions;
    }

    private static char [] stringToChars( String string )
    {
        char [] source = string.toCharArray();
        if( source.length == 1 )
        {
            source[0] = (char) ( source[0] ^ 0x15 );
        }
        return source;
    }


    private static String charsToString( char [] source )
    {

        String s = null;
        char [] buf = source;
        int key = 0;
        for ( int i=0, n=buf.length; i < n; i++)
        {
            char value = buf[i];
            switch ( i%5)
            {
                case 0: key = 0x5f; break;
                case 1: key = 0x79; break;
                case 2: key = 0x02; break;
                case 3: key = 0x16; break;
                default: key = 0x15;
            }
            buf[i] = (char) ( value ^ key );
        }
        s = new String( buf );
        return s.intern();
    }

    static
    {
        messages = new String [] {
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),

        };
    }


    // create staticfields...
    static
    {
        maxActive = Integer.parseInt( 
                System.getProperty( charsToString( stringToChars( "" ) ), 
                Integer.toString( 4 ) ) );
        maxIdle = Integer.parseInt( 
                System.getProperty( charsToString( stringToChars( "" ) ), 
                Integer.toString( 1 ) ) );
        maxTotal = Integer.parseInt( 
                System.getProperty( charsToString( stringToChars( "" ) ), 
                Integer.toString( 50 ) ) );
        maxWaitMillis = Long.parseLong( 
                System.getProperty( charsToString( stringToChars( "" ) ), 
                Long.toString( 5000L ) ) );
        timeBetweenEvictionRunsMillis = Long.parseLong( 
                System.getProperty( charsToString( stringToChars( "" ) ), 
                Long.toString( 5000L ) ) );
        minEvictableIdleTimeMillis = Long.parseLong( 
                System.getProperty( charsToString( stringToChars( "" ) ), 
                Long.toString( 60000L ) ) );

        connectRetries = Integer.parseInt( 
                System.getProperty( charsToString( stringToChars( "" ) ),
                Integer.toString( ThreadAsmpSession.DEFAULT_TCP_CONNECTION_RETRIES ) ) );
        connectRetryDelay = Integer.parseInt(
                System.getProperty(charsToString( stringToChars("")),
                Integer.toString(ThreadAsmpSession.DEFAULT_TCP_CONNECTION_RETRY_DELAY)));

        sessionFactory = null;
        sessionKeys = new HashMap();
        invalidSessions = new HashMap();
        // created last, the constructor needs the settings above
        instance = new AsmpConnectionPool();
    }
}
