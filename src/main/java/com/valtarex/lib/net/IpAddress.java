package com.valtarex.lib.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
 * A raw IPv4 (4 bytes) or IPv6 (16 bytes) address.
 */
public class IpAddress
{
    private final byte[] address;

    public IpAddress( byte[] address ) throws ExceptionInvalidArgument
    {
        if ( address == null || ( address.length != 4 && address.length != 16 ) )
        {
            throw new ExceptionInvalidArgument( "an IP address has 4 or 16 bytes" );
        }
        this.address = address.clone();
    }

    public byte[] getBytes()
    {
        return address.clone();
    }

    public boolean isZeroAddress()
    {
        for ( byte b : address )
        {
            if ( b != 0 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Dotted decimal text of the low 32 bits of <code>addr</code>, high byte first.
     */
    public static String getString( long addr )
    {
        return ( ( addr >> 24 ) & 0xFF ) + "." + ( ( addr >> 16 ) & 0xFF ) + "." + ( ( addr >> 8 ) & 0xFF ) + "."
            + ( addr & 0xFF );
    }

    /**
     * The bytes of a numeric IPv4 or IPv6 address; a host name is refused.
     */
    public static byte[] getBytes( String host ) throws ExceptionInvalidArgument
    {
        String literal = ( host == null ) ? "" : host.trim();
        if ( literal.matches( "\\d{1,3}(\\.\\d{1,3}){3}" ) || literal.indexOf( ':' ) >= 0 )
        {
            try
            {
                // a literal is parsed without a name look-up
                return InetAddress.getByName( literal ).getAddress();
            }
            catch ( UnknownHostException e )
            {
                // not a valid literal after all
            }
        }
        throw new ExceptionInvalidArgument( "not a numeric IP address: " + host );
    }
}
