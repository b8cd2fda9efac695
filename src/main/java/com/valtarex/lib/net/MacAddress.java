/*
 * Holds a 6-byte Ethernet MAC address and copies the array both on the way in and on the way out,
 * so callers never share the stored bytes.
 */
package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
 * A 6-byte Ethernet MAC address.
 */
public class MacAddress
{
    private final byte[] address;

    public MacAddress( byte[] address ) throws ExceptionInvalidArgument
    {
        if ( address == null || address.length != 6 )
        {
            throw new ExceptionInvalidArgument( "a MAC address has 6 bytes" );
        }
        this.address = address.clone();
    }

    public byte[] getBytes()
    {
        return address.clone();
    }
}
