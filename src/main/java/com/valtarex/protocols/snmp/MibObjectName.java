package com.valtarex.protocols.snmp;

class MibObjectName implements Comparable
{
    private String name;
    private AsnObjectIdentifier oid;
    private MibNode node;
    private boolean partial;
  
    
    MibObjectName(MibNode node, String name) throws ExceptionUnknownMibName
    {
        parseName(node,  node.getOid(),name);
    }
    

    MibObjectName(AsnObjectIdentifier oid, String name) throws ExceptionUnknownMibName    
    {
        parseName(null,  oid,name);    
    }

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

    public int compareTo(Object to)
    {
        int flag = AsnObject.controlFlag;
        int[] oidValue = this.oid.getOidValue();
        int[] comp_Value = ((MibObjectName)to).getOid().getOidValue();
        for (int i = 0; i < oidValue.length && i < comp_Value.length; i++)
        {
            int cmp_Val = oidValue[i] - comp_Value[i];
            if (cmp_Val != 0)
            {
                return cmp_Val;
            }
            if (flag != 0)
                break;
        }
        return oidValue.length - comp_Value.length;
    }

    public boolean equals(Object arg0)
    {
        return(arg0 instanceof MibObjectName && compareTo(arg0) == 0);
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
        String[] as = fullName.split( stringTable[0] );

        MibNode mibnode1 = null;

        int[] names = null;
        int j = 0;

        for( int i = 0; i < as.length; i++ )
        {
          if( as[i].length() != 0 || flag!=0)
          {
              mibnode1 = null;
              if( mib_node != null )
            	 mibnode1 = mib_node.findDescendent( as[i] );
            
              if( mibnode1 == null )
              {
                String s2 = "";
                if( names == null )
                {
                  int[] oidOfNode = (mib_node != null ? mib_node.getOid() : oid).getOidValue();

                  if( oidOfNode == null )
                    oidOfNode = new int[0];
                  names = new int[ oidOfNode.length + as.length - i ];

                  System.arraycopy( oidOfNode, 0, names, 0, oidOfNode.length );
                  j = oidOfNode.length;
                }
                try
                {
                  names[j++] = Integer.parseInt( as[i] );
                }
                catch( NumberFormatException ex )
                {
                    if(mib_node != null)
                    {
                	    if(mib_node == MibNode.getRoot())
                	        throw new ExceptionUnknownMibName( s2 + str);
                	    s2 = mib_node.getFullName() + "";
                		if(flag==0) throw new ExceptionUnknownMibName( s2 + str);
                    }
                    if(oid != null)
                        s2 = oid.getStringValue() + "";
                    throw new ExceptionUnknownMibName( s2 + str);
                    
                }
              }
              mib_node = mibnode1;
          }
          if( flag != 0 )
              break;
        }

        // re-use the resolved node's oid object
        if( mib_node != null )
        {
            this.oid = mib_node.getOid();
            if(flag==0) return;
        }

        if (j != names.length) {
            int[] is_ = new int[j];
            System.arraycopy(names, 0, is_, 0, j);
            names = is_;
        }
        this.oid = new AsnObjectIdentifier( names );
    }
    
    String toRelativeName(AsnObjectIdentifier parent_Oid)
    {
        int flag = AsnObject.controlFlag;
        int[] top_parent = this.oid.getOidValue();
        int[] bottom_parent = parent_Oid.getOidValue();
        if (bottom_parent.length < top_parent.length)
        {
            return null;
        }
        for (int i = 0; i < top_parent.length; i++)
        {
        	if (top_parent[i] != bottom_parent[i])
            {
                return null;
            }
            if (flag != 0)
                break;
        }
        if (top_parent.length == bottom_parent.length)
        {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        MibNode ctrl_node = getNode();
        
        boolean partial = false;
        if (ctrl_node == null)
        {
            partial = true;
            buff.append('[');
        }
        
        for (int i = top_parent.length; i < bottom_parent.length; i++)
        {
            int id = bottom_parent[i];
            MibNode current_node = null;
            if (ctrl_node != null)
            {
                current_node = ctrl_node.getChild(id);
                if (current_node == null)
                {
                    partial = true;
                    if (i != top_parent.length)
                    {
                        buff.setLength(buff.length() - 1);
                    }
                    buff.append('[');
                }
            }
            if (current_node != null)
            {
                buff.append(current_node.getName());
                if (flag != 0)
                {
                    buff.append(id + "");
                }
            }
            else
            {
                buff.append(id + "");
            }
            if (i < bottom_parent.length - 1)
            {
                buff.append('.');
            }
            ctrl_node = current_node;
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
