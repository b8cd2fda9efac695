package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One node of the global MIB tree. Type codes: 0 plain node, 1 INTEGER family, 2 REAL,
 * 3 OCTET STRING, 4 SEQUENCE (row), 5 SEQUENCE OF (table), 6 and 7 text conventions,
 * 8 IP address, 9 MAC address, 255 other. Status: 1 optional, 2 mandatory, 3 current,
 * 4 deprecated, 5 obsolete.
 */
public class MibNode
{
    private static final MibNode root = new MibNode( null, Integer.MIN_VALUE );

    private MibNode parent;
    private int id;
    private String name;
    private AsnObjectIdentifier oid;
    private TreeMap children = new TreeMap();
    private Map mibs = new HashMap();
    private int type;
    private String typeSymbol;
    private Map symbols = new LinkedHashMap();
    private boolean readable;
    private boolean writable;
    private int status;
    private String description;
    private String units;
    private List constraints = new ArrayList();
    private List indicies = new ArrayList();

    private MibNode( MibNode parent, int id )
    {
        this.parent = parent;
        this.id = id;
        this.name = String.valueOf( id );
        int[] parentOid = parent == null ? new int[0] : parent.oid.getOidValue();
        int[] value = new int[parent == null ? 0 : parentOid.length + 1];
        System.arraycopy( parentOid, 0, value, 0, parentOid.length );
        if( parent != null )
            value[parentOid.length] = id;
        this.oid = new AsnObjectIdentifier( value );
    }

    public static MibNode getRoot()
    {
        return root;
    }

    /**
     * Finds the node of the OID, creating the missing nodes along it.
     */
    public static synchronized MibNode getNode( AsnObjectIdentifier oid )
    {
        MibNode node = root;
        int[] arcs = oid.getOidValue();
        for( int i = 0; arcs != null && i < arcs.length; i++ )
        {
            MibNode child = node.getChild( arcs[i] );
            if( child == null )
            {
                child = new MibNode( node, arcs[i] );
                node.children.put( new Integer( arcs[i] ), child );
            }
            node = child;
        }
        return node;
    }

    public MibNode getChild( int childId )
    {
        return (MibNode)children.get( new Integer( childId ) );
    }

    public MibNode getChild( String childName )
    {
        for( Iterator it = children.values().iterator(); it.hasNext(); )
        {
            MibNode child = (MibNode)it.next();
            if( child.name.equals( childName ) )
                return child;
        }
        return null;
    }

    /**
     * Follows a path of child names separated by '.'.
     */
    public MibNode findChild( String path )
    {
        MibNode node = this;
        String[] names = path.split( "\\." );
        for( int i = 0; node != null && i < names.length; i++ )
            node = node.getChild( names[i] );
        return node;
    }

    /**
     * Searches the nodes below this one, depth first in arc order, for a name.
     */
    public MibNode findDescendent( String descendentName )
    {
        for( Iterator it = children.values().iterator(); it.hasNext(); )
        {
            MibNode child = (MibNode)it.next();
            MibNode found = child.name.equals( descendentName ) ? child : child.findDescendent( descendentName );
            if( found != null )
                return found;
        }
        return null;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the names from the top node down to this one, separated by '.'
     */
    public String getFullName()
    {
        if( parent == null )
            return "";
        return parent.parent == null ? name : parent.getFullName() + "." + name;
    }

    public AsnObjectIdentifier getOid()
    {
        return oid;
    }

    public MibNode getParent()
    {
        return parent;
    }

    /**
     * @return the child nodes in arc order
     */
    public Set getChildren()
    {
        return new LinkedHashSet( children.values() );
    }

    /**
     * @return MIB name to file of each MIB that defines this node
     */
    public Map getMibs()
    {
        return mibs;
    }

    public void addMib( String mib, String file )
    {
        mibs.put( mib, file );
    }

    /**
     * @return the number of nodes of this subtree, this one included
     */
    public int getSize()
    {
        int size = 1;
        for( Iterator it = children.values().iterator(); it.hasNext(); )
            size += ( (MibNode)it.next() ).getSize();
        return size;
    }

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public String getTypeSymbol()
    {
        return typeSymbol;
    }

    public void setTypeSymbol( String typeSymbol )
    {
        this.typeSymbol = typeSymbol;
    }

    /**
     * @return enumeration name to value (as a String)
     */
    public Map getSymbols()
    {
        return symbols;
    }

    public void addEnumValue( String symbol, String value )
    {
        symbols.put( symbol, value );
    }

    public boolean isReadable()
    {
        return readable;
    }

    public void setReadable( boolean readable )
    {
        this.readable = readable;
    }

    public boolean isWriteable()
    {
        return writable;
    }

    public void setWritable( boolean writable )
    {
        this.writable = writable;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setUnits( String units )
    {
        this.units = units;
    }

    /**
     * @return the IntMibConstraint, IntRangeMibConstraint, StringLengthMibConstraint and
     *         ByteArrayLengthMibConstraint objects of this node
     */
    public Collection getConstraints()
    {
        return constraints;
    }

    public void addConstraint( Object constraint )
    {
        constraints.add( constraint );
    }

    /**
     * @return the index nodes of this row
     */
    public Collection getIndicies()
    {
        return indicies;
    }

    public void addIndex( MibNode index )
    {
        indicies.add( index );
    }
}
