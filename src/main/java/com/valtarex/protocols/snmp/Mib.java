package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * OID (Object IDentifier) utility.
 */
public class Mib 
{

	public static final String MANAGEMENT_PREFIX = decode(toChars(""));
	public static final String ENTERPRISE_PREFIX = decode(toChars(""));


	/**
	 * Translates an OID (object identifier) from string form into an object identifier.
	 * Names that do not start with a digit are prefixed with the management or enterprise prefix.
	 * Each component is looked up in the MIB tree; once a component is not found, it and all
	 * following components must be numeric.
	*/
	public static AsnObjectIdentifier NameToOid( String oid ) throws ExceptionUnknownMibName
	{

		if ( !Character.isDigit( oid.charAt(0) ) )
		{
			if ( oid.startsWith( decodedStrings[9] ) )
				oid = MANAGEMENT_PREFIX + oid;
			else if ( !oid.startsWith( decodedStrings[10] ) )
				oid = ENTERPRISE_PREFIX + oid;
		}

		String[] texts = oid.split( decodedStrings[11] );
		int[] numbers = new int[texts.length];
		MibNode parent = MibNode.getRoot();
		for ( int i = 0; i < texts.length; ++i )
		{
			MibNode node = parent.getChild( texts[i] );
			if ( node == null )
			{
				for ( int j = i; j < texts.length; ++j )
				{
					try {
						numbers[j] = Integer.parseInt( texts[j] );
					}
					catch ( NumberFormatException e ) {
						throw new ExceptionUnknownMibName( oid );
					}
				}
				break;
			}
			numbers[i] = node.getId();
			parent = node;
		}
		return new AsnObjectIdentifier( numbers );

	}


	/**
	 * Performs a lookup on an OID and maps it to corresponding MIB name(s).
	 * If no match occurs then a list of numbers is used to provide the object name while matching
	 * the MIB lookup as much as possible.  To detect whether all components of the returned name were
	 * actually resolved, look for digit characters (such digits are clear indicators of missing
	 * MIB entries).
	*/
	public static String OidToName( AsnObjectIdentifier oid )
	{

		int[] components = oid.getOidValue();
		MibNode node = MibNode.getRoot();
		for ( int i = 0; i < components.length; ++i )
		{
			MibNode child = node.getChild( components[i] );
			if ( child == null )
			{
				String extensions = "";
				for ( int j = i; j < components.length; ++j )
					extensions += "" + components[j];

				return node.getFullName() + extensions;
			}
			node = child;
		}
		return node.getFullName();

	}


	/**
	 * Performs a lookup on an OID and maps it to a corresponding MIB name with the management
	 * or enterprise prefix removed.  If the name starts with neither prefix, then the full name
	 * will be returned.
	*/
	public static String OidToRelativeName( AsnObjectIdentifier oid )
	{

		String name = OidToName( oid );
		if ( name.startsWith( MANAGEMENT_PREFIX ) )
			name = name.substring( MANAGEMENT_PREFIX.length() );
		else if ( name.startsWith( ENTERPRISE_PREFIX ) )
			name = name.substring( ENTERPRISE_PREFIX.length() );
		return name;

	}


	/**
	 * Compares two OIDs (object identifiers), returning the first index at which they differ.
	 * Return values:
	 * @li -1 when they match exactly (or both are null)
	 * @li 0  when only one of them is null
	 * @li otherwise the index of the first differing component, or the shorter length
	*/
	public static int OidCompare( AsnObjectIdentifier oid1, AsnObjectIdentifier oid2 )
	{
		int[] components1 = null;
		int[] components2 = null;
		if ( oid1 != null )
			components1 = oid1.getOidValue();
		if ( oid2 != null )
			components2 = oid2.getOidValue();
		if ( components1 == null || components2 == null )
			return ( ( components1 == components2 ) ? -1 : 0 );

		int minLength = ( components1.length < components2.length ) ? components1.length : components2.length;
		for ( int i = 0; i < minLength; ++i )
			if ( components1[i] != components2[i] )
				return i;

		if ( components1.length == components2.length )
			return -1;

		return minLength;
	}



	/**
	 * Left-pads a value to be the specified length.
	*/
	public static String padString( String text, int length )
	{
		if ( text.length() >= length )
			return text;
		while ( text.length() < length )
			text = decodedStrings[0] + text;
		return text.substring( text.length() - length );
	}



	/**
	 * Explicitly loads a MIB class by name.
	 * Typically, client code should simply reference a MIB class directly, causing it to load
	 * automatically.  However adding the fully qualified name on this call explicitly loads the MIB
	 * in situations where no other user code is able to trigger an implicit MIB load.
	 * @param MibClassName fully qualified name of the MIB class to load
	*/
	public static void register( String MibClassName ) throws ClassNotFoundException, ClassCastException
	{
		Trace.logInfo( decodedStrings[2], decodedStrings[1] + MibClassName );
		Class.forName( MibClassName );
	}


	/**
	 * Returns the MIB entries of all nodes of the tree merged into one map.
	*/
	public static Map getAllMibs()
	{
		HashMap mibs = new HashMap();
		collectMibs( mibs, MibNode.getRoot() );
		return mibs;
	}

	private static void collectMibs( HashMap mibs, MibNode node )
	{
		mibs.putAll( node.getMibs() );
		for ( MibNode child : (Set<MibNode>) node.getChildren() )
			collectMibs( mibs, child );
	}

	public static void dumpLoadedMibs( boolean bVerbose )
	{
		MibNode root = MibNode.getRoot();
		Map<String,Integer> mapCounts = new HashMap<String,Integer>();
		Trace.logInfo( decodedStrings[8], decodedStrings[15] + root.getSize() );
		countMibs( mapCounts, root );
		for ( Map.Entry<String,Integer> entry : mapCounts.entrySet() )
			Trace.logInfo( decodedStrings[8], decodedStrings[13] + entry.getKey() + decodedStrings[5] + decodedStrings[12] + entry.getValue() );
		if ( bVerbose )
		{
			Trace.logInfo( decodedStrings[8], decodedStrings[16] );
			dumpNode( MibNode.getRoot() );
			Trace.logInfo( decodedStrings[8], decodedStrings[14] );
		}
	}

	private static void dumpNode( MibNode node )
	{
		if ( node.getId() != Integer.MIN_VALUE )
			Trace.logInfo( decodedStrings[8], decodedStrings[6] + node.getMibs() + " " + decodedStrings[3] + node.getFullName() + decodedStrings[5] + decodedStrings[4] + node.getOid().getStringValue() + decodedStrings[5] + decodedStrings[7] + node.getParent().getOid().getStringValue() + decodedStrings[5] );
		for ( MibNode child : (Set<MibNode>) node.getChildren() )
			dumpNode( child );
	}

	private static void countMibs( Map<String,Integer> mapCounts, MibNode node )
	{
		for ( Map.Entry entry : (Set<Map.Entry>) node.getMibs().entrySet() )
		{
			String idInfo = (String) entry.getKey();
			String details = (String) entry.getValue();
			if ( details.length() > 0 )
				idInfo += "" + details + "";
			Integer count = mapCounts.get( idInfo );
			if ( count == null )
				count = new Integer( 1 );
			else
				count = new Integer( count.intValue() + 1 );
			mapCounts.put( idInfo, count );
		}
		for ( MibNode child : (Set<MibNode>) node.getChildren() )
			countMibs( mapCounts, child );
	}

    private static final  String [] decodedStrings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
            
            };
    private static char[] toChars(String string) {
            char[] chars = string.toCharArray();

            if(chars.length == 1) {
                    chars[0] = (char)(chars[0] ^ 112);
            }

            return chars;
    }
    private static String decode(char[] chars) {
            char[] key1 = new char[chars.length];
            for (int i = 0, length = key1.length; i < length; i++) {
           
			int key = 0;
                    
                    switch(i % 5) {
                    
                    case 0:
                            key = 52;
                            break;
                    case 1:
                            key = 11;
                            break;
                    case 2:
                            key = 99;
                            break;
                    case 3:
                            key = 4;
                            break;
                    default:
                            key = 112;
                            break;
                    }
                    
                    key1[i] = (char)(chars[i] ^ key);
            }

            return new String(key1).intern();
    }
}
