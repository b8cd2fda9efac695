/*
 * Resolves a textual MIB object name into an object identifier and orders names by that
 * identifier's arcs. Both constructors go through parseName, which walks descendants of a starting
 * MibNode one delimited part at a time and, once a part matches no node, collects the remaining
 * parts as numeric arcs appended to the last OID reached. compareTo, equals and hashCode depend
 * only on the resulting arcs. toRelativeName does the reverse, rendering a longer OID as a name
 * relative to this one.
 */
package com.valtarex.protocols.snmp;

class MibObjectName implements Comparable
{
    /**
     * The name exactly as passed in, before trimming.
     */
    private String name;
    private AsnObjectIdentifier oid;
    /**
     * Set only when parsing starts from a MibNode; stays null for the OID constructor, which makes
     * toRelativeName bracket the whole suffix.
     */
    private MibNode node;
    /**
     * True when the trimmed name ends with the suffix held in stringTable[2].
     */
    private boolean partial;
  
    
    /**
     * Node lookups start at node and numeric arcs are seeded from its OID; a null node throws
     * NullPointerException on getOid.
     */
    MibObjectName(MibNode node, String name) throws ExceptionUnknownMibName
    {
        parseName(node,  node.getOid(),name);
    }
    

    /**
     * With no MibNode every part must parse as an integer; arcs are appended to the given oid's
     * value.
     */
    MibObjectName(AsnObjectIdentifier oid, String name) throws ExceptionUnknownMibName    
    {
        parseName(null,  oid,name);    
    }

    /**
     * Only a one-character input is changed, by a single XOR; longer input is returned as a plain
     * copy of its characters.
     */
    private static char[] toXorChars( String input )
    {

      char [] result = input.toCharArray();

      if ( result.length == 1 )
      {
        int i = 0;
        result[i] ^= 'h';
      }

      return result;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, so the argument
     * array is modified; the resulting string is interned.
     */
    private static String decodeString( char[] input )
    {
      int len = input.length;
      char [] result = input;

      for (int i=0; i < len; i++)
      {
        switch ( i % 5 )
        {
          case 0:
            result[i] ^= '%';
            break;
          case 1:
            result[i] ^= '7';
            break;
          case 2:
            result[i] ^= '\u001e';
            break;
          case 3:
            result[i] ^= 'r';
            break;
          default:
            result[i] ^= 'h';
        }
      }

      return new String( result ).intern();
    }

    private static final String[] stringTable = {
        decodeString(toXorChars( "" )), decodeString(toXorChars( "" )), decodeString(toXorChars( "" ))};

    public int compareTo(Object other)
    {
        int flag = AsnObject.controlFlag;
        int[] oidValue = this.oid.getOidValue();
        int[] otherOidValue = ((MibObjectName)other).getOid().getOidValue();
        for (int i = 0; i < oidValue.length && i < otherOidValue.length; i++)
        {
            int diff = oidValue[i] - otherOidValue[i];
            if (diff != 0)
            {
                return diff;
            }
            if (flag != 0)
                break;
        }
        return oidValue.length - otherOidValue.length;
    }

    public boolean equals(Object obj)
    {
        // Equal means equal arcs; name text and the partial flag are ignored, which keeps equals
        // consistent with hashCode.
        return(obj instanceof MibObjectName && compareTo(obj) == 0);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(this.oid.getOidValue());
    }

    private void parseName(MibNode mib_node, AsnObjectIdentifier oid, String name ) 
      throws ExceptionUnknownMibName
    {
        int flag = AsnObject.controlFlag;
        this.name = name;
        String str = name.trim();
        
        this.partial = str.endsWith(stringTable[2]);
        String fullName = str;

        // The node field is looked up from the text before any '[' so an index suffix does not
        // break the name lookup.
        if( mib_node != null)
        {
          // trim away the [x] or [x][y] part before looking up the node
          int open = str.indexOf('[');
          if(open != -1)
            str = str.substring(0, open);
          node = mib_node.findDescendent( str );
        }
        
        if( this.name.indexOf( '[' ) == -1 )
        	fullName += stringTable[1];
        // String.split treats stringTable[0] as a regular expression.
        String[] parts = fullName.split( stringTable[0] );

        MibNode found = null;

        int[] arcs = null;
        int j = 0;

        for( int i = 0; i < parts.length; i++ )
        {
          // While controlFlag is zero, empty parts from leading or doubled delimiters are skipped.
          if( parts[i].length() != 0 || flag!=0)
          {
              found = null;
              if( mib_node != null )
            	 found = mib_node.findDescendent( parts[i] );
            
              if( found == null )
              {
                String prefix = "";
                // The arc array is allocated once, at the first unmatched part, with room for the
                // current OID plus every remaining part; e.g. a 4-arc node OID with 3 parts
                // failing at i = 1 gives 4 + 3 - 1 = 6 slots, 4 copied, j = 4.
                if( arcs == null )
                {
                  int[] oidOfNode = (mib_node != null ? mib_node.getOid() : oid).getOidValue();

                  if( oidOfNode == null )
                    oidOfNode = new int[0];
                  arcs = new int[ oidOfNode.length + parts.length - i ];

                  System.arraycopy( oidOfNode, 0, arcs, 0, oidOfNode.length );
                  j = oidOfNode.length;
                }
                try
                {
                  // A part that is neither a child name nor an integer throws
                  // ExceptionUnknownMibName, prefixed with the node's full name or the OID string
                  // when one is available, but not for the root node.
                  arcs[j++] = Integer.parseInt( parts[i] );
                }
                catch( NumberFormatException ex )
                {
                    if(mib_node != null)
                    {
                	    if(mib_node == MibNode.getRoot())
                	        throw new ExceptionUnknownMibName( prefix + str);
                	    prefix = mib_node.getFullName() + "";
                		if(flag==0) throw new ExceptionUnknownMibName( prefix + str);
                    }
                    if(oid != null)
                        prefix = oid.getStringValue() + "";
                    throw new ExceptionUnknownMibName( prefix + str);
                    
                }
              }
              // After an unmatched part mib_node becomes null, so every later part can only be
              // numeric.
              mib_node = found;
          }
          if( flag != 0 )
              break;
        }

        // re-use the resolved node's oid object
        if( mib_node != null )
        {
            // When every part matched a node, the name uses that node's own OID object and no arcs
            // are built.
            this.oid = mib_node.getOid();
            if(flag==0) return;
        }

        // Shrinks the array when fewer slots were filled than allocated, as happens when empty
        // parts were skipped.
        if (j != arcs.length) {
            int[] trimmed = new int[j];
            System.arraycopy(arcs, 0, trimmed, 0, j);
            arcs = trimmed;
        }
        this.oid = new AsnObjectIdentifier( arcs );
    }
    
    String toRelativeName(AsnObjectIdentifier childOid)
    {
        int flag = AsnObject.controlFlag;
        int[] prefixArcs = this.oid.getOidValue();
        int[] childArcs = childOid.getOidValue();
        if (childArcs.length < prefixArcs.length)
        {
            return null;
        }
        for (int i = 0; i < prefixArcs.length; i++)
        {
        	if (prefixArcs[i] != childArcs[i])
            {
                return null;
            }
            if (flag != 0)
                break;
        }
        if (prefixArcs.length == childArcs.length)
        {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        MibNode parentNode = getNode();
        
        boolean partial = false;
        // Without a node the whole suffix is numeric and bracketed, e.g. "[2.5]".
        if (parentNode == null)
        {
            partial = true;
            buff.append('[');
        }
        
        for (int i = prefixArcs.length; i < childArcs.length; i++)
        {
            int id = childArcs[i];
            MibNode childNode = null;
            if (parentNode != null)
            {
                childNode = parentNode.getChild(id);
                if (childNode == null)
                {
                    partial = true;
                    // The bracket replaces the '.' appended after the previous name; at the first
                    // suffix arc there is no such dot.
                    if (i != prefixArcs.length)
                    {
                        buff.setLength(buff.length() - 1);
                    }
                    buff.append('[');
                }
            }
            if (childNode != null)
            {
                buff.append(childNode.getName());
                if (flag != 0)
                {
                    buff.append(id + "");
                }
            }
            else
            {
                buff.append(id + "");
            }
            if (i < childArcs.length - 1)
            {
                buff.append('.');
            }
            parentNode = childNode;
            if (flag != 0)
                break;
        }
        if (partial)
        {
            buff.append(']');
        }
        return buff.toString();
    }

    AsnObjectIdentifier getOid()
    {
        return oid;
    }

    boolean isPartial()
    {
        return partial;
    }

    MibNode getNode()
    {
        return node;
    }

    String getName()
    {
        return name;
    }
}
