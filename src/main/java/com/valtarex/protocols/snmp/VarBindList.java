/*
 * An ordered list of VarBind objects backed by a Vector, whose methods are synchronized, with
 * index access and removal checked against the current size.
 */
package com.valtarex.protocols.snmp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of variable bindings.
 */
public class VarBindList
{
    private Vector varbinds = new Vector();

    public void addVarBind( VarBind vb )
    {
        varbinds.addElement( vb );
    }

    public int size()
    {
        return varbinds.size();
    }

    public VarBind varbindAt( int index ) throws ExceptionInvalidIndex
    {
        // An out-of-range index raises ExceptionInvalidIndex, not the Vector's own index
        // exception.
        if( index < 0 || index >= varbinds.size() )
            throw new ExceptionInvalidIndex( index );
        return (VarBind)varbinds.elementAt( index );
    }

    public void removeVarBindAt( int index ) throws ExceptionInvalidIndex
    {
        if( index < 0 || index >= varbinds.size() )
            throw new ExceptionInvalidIndex( index );
        varbinds.removeElementAt( index );
    }

    public Enumeration varbinds()
    {
        return varbinds.elements();
    }
}
