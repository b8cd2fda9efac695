/*
 * Converts loosely typed values (byte arrays, char arrays, address objects, numbers and strings)
 * into strings, byte arrays, MAC and IP addresses, and numbers. asString is the base step:
 * asByteArray and asNumber fall back to it, and asLong builds on asNumber. Each converter returns
 * null where a value can't be converted, and only asLong throws.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import java.net.InetAddress;

/**
 * Lenient conversions between plain java values; null when a value cannot be converted.
 */
public class TypeConversion
{
    private TypeConversion()
    {
    }

    /**
     * A byte array is decoded with the platform default charset. A null value is the only input
     * that gives null here, unless an object's toString returns null.
     */
    public static String asString( Object value )
    {
        if( value instanceof byte[] )
            return new String( (byte[])value );
        if( value instanceof char[] )
            return new String( (char[])value );
        return value == null ? null : value.toString();
    }

    /**
     * The default replaces only a null result, which in practice means a null value.
     */
    public static String asString( Object value, String defaultValue )
    {
        String s = asString( value );
        return s == null ? defaultValue : s;
    }

    /**
     * A byte array is returned as the same array, not a copy, and address objects give their own
     * byte form. Anything else is encoded through its string form in the default charset, so
     * Integer 42 becomes the two bytes of "42".
     */
    public static byte[] asByteArray( Object value )
    {
        if( value instanceof byte[] )
            return (byte[])value;
        if( value instanceof IpAddress )
            return ( (IpAddress)value ).getBytes();
        if( value instanceof MacAddress )
            return ( (MacAddress)value ).getBytes();
        if( value instanceof InetAddress )
            return ( (InetAddress)value ).getAddress();
        String s = asString( value );
        return s == null ? null : s.getBytes();
    }

    /**
     * Only MacAddress objects and byte arrays are handled, so a textual MAC gives null. An array
     * the MacAddress constructor rejects also gives null.
     */
    public static MacAddress asMacAddress( Object value )
    {
        if( value instanceof MacAddress )
            return (MacAddress)value;
        try
        {
            return value instanceof byte[] ? new MacAddress( (byte[])value ) : null;
        }
        catch( ExceptionInvalidArgument e )
        {
            return null;
        }
    }

    /**
     * Unlike asMacAddress, strings are parsed here through IpAddress.getBytes. A rejected array,
     * InetAddress or string gives null, and so does any other type.
     */
    public static IpAddress asIpAddress( Object value )
    {
        if( value instanceof IpAddress )
            return (IpAddress)value;
        try
        {
            if( value instanceof byte[] )
                return new IpAddress( (byte[])value );
            if( value instanceof InetAddress )
                return new IpAddress( ( (InetAddress)value ).getAddress() );
            if( value instanceof String )
                return new IpAddress( IpAddress.getBytes( (String)value ) );
        }
        catch( ExceptionInvalidArgument e )
        {
        }
        return null;
    }

    /**
     * A dot picks the type: " 12 " trims to Long 12, and "1.5" gives Double 1.5. "1e3" has no dot,
     * so Long.valueOf fails and the result is null. A null value fails at trim with a
     * NullPointerException, which is caught as a RuntimeException and also gives null.
     */
    public static Number asNumber( Object value )
    {
        if( value instanceof Number )
            return (Number)value;
        try
        {
            String s = asString( value ).trim();
            return s.indexOf( '.' ) < 0 ? (Number)Long.valueOf( s ) : (Number)Double.valueOf( s );
        }
        catch( RuntimeException e )
        {
            return null;
        }
    }

    /**
     * @throws NumberFormatException if the value is not a number
     */
    public static long asLong( Object value )
    {
        // A Double 1.9 yields 1 through longValue. For a null value the exception message is null.
        Number n = asNumber( value );
        if( n == null )
            throw new NumberFormatException( asString( value ) );
        return n.longValue();
    }
}
