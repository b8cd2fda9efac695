/*
 * Keeps one shared keyed session pool whose limits come from system properties, falling back to
 * built-in defaults. When the base pool hands back an Adsap2Key rather than a session,
 * borrowObject has the shared session factory build a live session from it. Observers are passed
 * straight to that factory. clearByAddress copies every client/key pair whose key matches an
 * address from clientKeys into clearedKeys, and package-level accessors expose both maps.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * A pool allowing to obtain available sessions to target server
 * depending on keys.
 */
public class Adsap2ConnectionPool extends GenericKeyedObjectPool
{

    /**
     * If the property holds a value that is not a number, Integer.parseInt throws
     * NumberFormatException and class initialisation fails. The same applies to each limit below.
     */
    private final static int maxActive = Integer.parseInt(System.getProperty(
            decode(toKeyChars("")), Integer
                    .toString(4)));
    private final static int maxIdle = Integer.parseInt(System.getProperty(
            decode(toKeyChars("")), Integer
                    .toString(1)));
    /**
     * In Commons Pool a negative total, such as the default of -1, places no cap on the number of
     * objects summed across all keys.
     */
    private final static int maxTotal = Integer.parseInt(System.getProperty(
            decode(toKeyChars("")), Integer
                    .toString(-1)));
    /**
     * With WHEN_EXHAUSTED_BLOCK, a borrow on a full key waits up to this many milliseconds (100 by
     * default) and then fails with NoSuchElementException.
     */
    private final static long maxWaitMillis = Long.parseLong(System.getProperty(
            decode(toKeyChars("")), Long
                    .toString(100L)));
    private final static long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(
                    decode(toKeyChars("")),
                    Long.toString(10000L)));    
    private final static long minEvictableIdleTimeMillis = Long.parseLong(System
                    .getProperty(decode(toKeyChars("")),
                            Long.toString(600000L)));    

    private final static int numTestsPerEvictionRun = Integer.parseInt(System.getProperty(
                        decode(toKeyChars("")),
                        Integer.toString(0)));    
    private final static int initialSize = Integer.parseInt(System.getProperty(
                        decode(toKeyChars("")),
                        Integer.toString(500)));    
              

    /**
     * Set by the private constructor, and then used by borrowObject and by the static observer
     * methods.
     */
    private static Adsap2SessionFactory sessionFactory = null;

    /**
     * Holds Adsap2Client to Adsap2Key pairs, as the casts in clearByAddress show. That method
     * locks on this map while it reads it.
     */
    private static HashMap clientKeys = new HashMap();

    private static HashMap clearedKeys = new HashMap();

    /**
     * Declared after the maps and after sessionFactory's null initialiser, so those fields are
     * ready when the constructor runs, and the constructor's factory assignment is not
     * overwritten.
     */
    private static Adsap2ConnectionPool instance = new Adsap2ConnectionPool();

    private Adsap2ConnectionPool()
    {
        sessionFactory = new Adsap2SessionFactory();
        setFactory(sessionFactory);
        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWaitMillis);
        // All three test settings make the pool ask the factory to validate objects on borrow, on
        // return and while idle.
        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);
        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
       
    }

    public static Adsap2ConnectionPool getInstance()
    {
        return instance;
    }

    @Override
    public Object borrowObject(Object object) throws UnknownHostException,
    	IOException, ExceptionRequestFailed, Exception
    {
        Object out = super.borrowObject(object);    	
       
        if(out instanceof Adsap2Key)
        {
            try 
            {
                out = sessionFactory.createSession((Adsap2Key) out);
            } 
            catch (Exception e)
            {
                // Returning null under the key frees the slot this borrow took, before the
                // Exception or Error is rethrown.
                returnObject(object, null);
                throw e;
            } 
            catch (Error e)
            {
            	returnObject(object, null);
            	throw e;
            }            
        }
        return out;
        
    }

    
    static public void  addObserver(Observer observer)
    {
        sessionFactory.addObserver(observer);
    }

    static public void  deleteObserver(Observer observer)
    {   
        sessionFactory.deleteObserver(observer);
        
    }
    
    public static void clearByAddress(String address)
    {
        int breakOut = Adsap2Message.loopBreakFlag;
        synchronized (clientKeys)
        {
            Iterator itr = clientKeys.entrySet().iterator();
            Adsap2Client client;
            Adsap2Key key;
            while (itr.hasNext())
            {
                Map.Entry entry = (Map.Entry) itr.next();
                client = (Adsap2Client) entry.getKey();
                key = (Adsap2Key) entry.getValue();
                if (key.getAddress().equals(address))
                {
                    // Entries are copied, not removed from clientKeys. A client already present in
                    // clearedKeys has its key replaced.
                    clearedKeys.put(client, key);
                }
                if (breakOut != 0) break;
            }
        }
    }
    
    static HashMap getClientKeys()
    {
        // Returns the live map, not a copy, so callers that read it should lock on it as
        // clearByAddress does.
        return clientKeys;
    }
    
    static HashMap getClearedKeys()
    {
        return clearedKeys;
    }

    // Turns an encoded string into its characters, adjusting single-character strings.
    private static char[] toKeyChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0xa;
        }
        return chars;
    }

    // Decodes the characters with a repeating five-value XOR key.
    private static String decode(char[] chars)
    {
        int length = chars.length;
        // Each character is XORed with a key chosen by its index mod 5. For example, index 7 gives
        // 7 % 5 = 2 and uses 126. The result is interned.
        for (int i = 0; length > i; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
 
}
