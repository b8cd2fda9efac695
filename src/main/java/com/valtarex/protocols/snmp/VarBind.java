/*
 * Holds one SNMP variable binding: an OID name and an ASN value, which starts as AsnNull. Each
 * typed setter replaces the value with a new ASN object rather than changing the current one. Each
 * typed getter casts the value to the matching ASN class, so reading the wrong type throws
 * ClassCastException. The name can be set or read as a MIB name through Mib.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.net.IpAddress;

/**
 * A variable binding: an OID name and its value.
 */
public class VarBind
{
    private AsnObjectIdentifier oidName;
    private AsnObject value;

    public VarBind()
    {
        // With no OID set, getOidName throws and getName returns null until setName or the other
        // constructor supplies one.
        this( null, new AsnNull() );
    }

    public VarBind( AsnObjectIdentifier oidName, AsnObject value )
    {
        this.oidName = oidName;
        this.value = value;
    }

    public AsnObjectIdentifier getOidName() throws ExceptionNoValue
    {
        if( oidName == null )
            throw new ExceptionNoValue();
        return oidName;
    }

    public AsnObject getAsnObject()
    {
        return value;
    }

    /**
     * @return the MIB name of the OID, or null when the OID is not set
     */
    public String getName()
    {
        return oidName == null ? null : Mib.OidToName( oidName );
    }

    /**
     * Sets the OID from a MIB name or a numeric OID.
     */
    public void setName( String name ) throws ExceptionUnknownMibName, ExceptionInvalidArgument
    {
        // A null or empty name is refused here, before the MIB lookup runs.
        if( name == null || name.length() == 0 )
            throw new ExceptionInvalidArgument( name );
        oidName = Mib.NameToOid( name );
    }

    public String getStringValue()
    {
        return value.getStringValue();
    }

    public int getSyntax()
    {
        return value.getSyntax();
    }

    public int getIntegerValue()
    {
        return ( (AsnInteger32)value ).getIntegerValue();
    }

    public void setIntegerValue( int v )
    {
        value = new AsnInteger32( v );
    }

    public long getUnsignedValue()
    {
        return ( (AsnUnsigned32)value ).getUnsignedValue();
    }

    /**
     * The syntax is stored in the value together with the number, so getSyntax reports the syntax
     * given here.
     */
    public void setUnsignedValue( long v, int syntax )
    {
        value = new AsnUnsigned32( syntax, v );
    }

    public byte[] getOctetStringValue()
    {
        return ( (AsnOctetString)value ).getOctetStringValue();
    }

    public void setOctetStringValue( byte[] v )
    {
        value = new AsnOctetString( v );
    }

    public IpAddress getIpAddressValue() throws ExceptionInvalidArgument
    {
        // A new IpAddress is built on each call, and it throws ExceptionInvalidArgument if the
        // stored bytes are not accepted.
        return new IpAddress( ( (AsnIpAddress)value ).getIpAddressValue() );
    }

    public void setIpAddressValue( IpAddress v )
    {
        value = new AsnIpAddress( v.getBytes() );
    }

    public int[] getOidValue()
    {
        return ( (AsnObjectIdentifier)value ).getOidValue();
    }

    public void setOidValue( int[] v )
    {
        value = new AsnObjectIdentifier( v );
    }

    public void setNullValue()
    {
        value = new AsnNull();
    }

    /**
     * Only references are copied, so both bindings share the OID and the value object. Setters
     * replace the value rather than changing it, so a later set on either binding leaves the other
     * unchanged.
     */
    public void copyFrom( VarBind vb )
    {
        oidName = vb.oidName;
        value = vb.value;
    }
}
