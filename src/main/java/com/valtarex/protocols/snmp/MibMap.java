/*
 * Stores MIB values in insertion order under normalized string keys. get, remove and put cast the
 * key to String and test whether it ends with a suffix. A key without the suffix is normalized by
 * formatRelativeKey and passed straight to LinkedHashMap. A key with the suffix addresses a group.
 * For get and remove, every entry is scanned with matchKeyPrefix, and the matches go into a new
 * MibMap keyed by what follows the prefix; remove also deletes them. For put, the value must be a
 * Map, and each of its entries is stored under the key joined to the entry's own key.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @brief A Map specifically designed to store MIBs.
 * 
 * Keys are normalized before they are stored or looked up.  A key ending with a particular
 * suffix addresses a whole group of entries: get and remove return the matching entries as
 * a MibMap keyed relative to the given key, and put inserts all entries of the given map
 * below the given key.
*/

public class MibMap extends LinkedHashMap
	{

	@Override
	public Object get( Object key )
	{
			// A key that is not a String throws ClassCastException here instead of returning null.
			String oid= (String)key;
			if (!endsWithSuffix(oid))
				{
					return super.get(formatRelativeKey(oid,0));
				}
	
			//split the oid
			String nodes[] = oid.split(decodedStrings[1]);
			
			MibMap result = new MibMap();
			Iterator<Map.Entry>it = entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = it.next();
				String str = matchKeyPrefix( (String)entry.getKey(), nodes );
				if (str != null)
					{
						// The result is filled through MibMap.put, so each relative key is
						// normalized once more.
						result.put(str, entry.getValue());					
					}
			}	
			return result;
	}

	@Override
	public Object remove( Object key )
	{
			String oid= (String)key;
			if (!endsWithSuffix(oid))
				{
					return super.remove(formatRelativeKey(oid,0));
				}
	
			//split the oid
			String nodes[] = oid.split(decodedStrings[1]);
			
			MibMap result = new MibMap();
			Iterator<Map.Entry>it = entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = it.next();
				String str = matchKeyPrefix( (String)entry.getKey(), nodes );
				if (str != null)
					{
						result.put(str, entry.getValue());
						// Entries are deleted through the iterator, because removing them from the
						// map inside this loop would throw ConcurrentModificationException.
						it.remove();						
					}
			}
			
			return result;
	}

	@Override
	public Object put( Object key, Object value )
	{
			String oid= (String)key;
			if (!endsWithSuffix(oid))
				{
					return super.put(formatRelativeKey(oid,0), value);
				}
				
			String nodes[] = oid.split(decodedStrings[1]);
		
			MibMap result = new MibMap();
			// A value that is not a Map throws ClassCastException.
			Iterator<Map.Entry>it = ((Map) value).entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = it.next();
				String str = formatRelativeKey( oid + (String)entry.getKey() , 0 );
				// The nested put call stores the entry and returns the value it replaced. As a
				// result, this map pairs each new key with the value it overwrote, or with null.
				result.put (str, this.put(str,entry.getValue()));
			}	
			return result;
	}

	/**
	 * Walks both component arrays together, skipping empty components on either side, and returns
	 * null at the first mismatch. A match also requires that nodes is used up while the key still
	 * has components left, so an exact match returns null. For example, key a.b.c against nodes a,
	 * b stops at k = 2, and only c is formatted.
	 */
	private String matchKeyPrefix(String key, String nodes[])
		{
			String keyNodes[] = key.split(decodedStrings[1]);
		
			int k = 0, n = 0;
			while (k < keyNodes.length && n < nodes.length)
			{
				if( keyNodes[k].length() == 0 ) { k++; continue; }
				if( nodes[n].length() == 0 ) { n++; continue; }
				if ( !keyNodes[k].equals( nodes[n] ) )
				{
					return null;
				}
				k++; n++;
			}
			
			/*
				just because we exhausted matching of the given node,
				doesn't mean there isn't more to go
			*/
			
			if (k != keyNodes.length && n == nodes.length)
				{
				}
			else
				return null;
			
			return formatRelativeKey(key,k);
			
		}
	
	private boolean endsWithSuffix ( String node )
		{
			return node.endsWith(decodedStrings[0]);
		}
	
	private String formatRelativeKey( String node, int nOffset)
		{
						String split[] = node.split(decodedStrings[1]);
						
						StringBuffer sb = new StringBuffer();
						
						int min = split.length, k = nOffset;
		
				
						// min moves down past each trailing component that matches the pattern,
						// but never below nOffset. Every component from min onward goes inside
						// brackets.
						while ( min > k && split[min-1].matches(decodedStrings[2]))
						{
							--min;
						}
						
						for ( ;k < split.length; k++)
						{						
							if ( split[k].length() == 0 ) { continue; }
							
							// Trace: if the last two of the components p, q, r match, min is 1.
							// The loop writes p, then [ instead of a dot, then q.r, and the
							// closing bracket gives p[q.r].
							if ( min == k )
							sb.append('[');
							else if (k > nOffset && sb.length() > 0)
							sb.append('.');
							sb.append(split[k]);
						}
						
						if ( min < split.length )
							sb.append(']');
						// The other suffix string is added only when no trailing component
						// matched.
						if ( min == split.length )
							sb.append(decodedStrings[3]);
							
						return sb.toString();	
		
		}
		
		 private static final  String [] decodedStrings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
            };
    private static char[] toChars(String string) {
            char[] chars = string.toCharArray();

            if(chars.length == 1) {
                    // Only a one-character input changes: it is XORed with 108.
                    chars[0] = (char)(chars[0] ^ 108);
            }

            return chars;
    }
    private static String decode(char[] chars) {
            char[] key1 = new char[chars.length];
            for (int i = 0, length = key1.length; i < length; i++) {
           
			int key = 0;
                    
                    // The key cycles through 52, 116, 22, 5 and 108 by index mod 5. For example,
                    // index 8 uses key 5.
                    switch(i % 5) {
                    
                    case 0:
                            key = 52;
                            break;
                    case 1:
                            key = 116;
                            break;
                    case 2:
                            key = 22;
                            break;
                    case 3:
                            key = 5;
                            break;
                    default:
                            key = 108;
                            break;
                    }
                    
                    key1[i] = (char)(chars[i] ^ key);
            }

            return new String(key1).intern();
    }

	}
