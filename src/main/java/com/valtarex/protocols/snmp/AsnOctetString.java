/*
 * Holds raw OCTET STRING bytes, writes and reads them unchanged, and shows them as text or hex for
 * display.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class representing an ASN OCTET STRING.
 */
public class AsnOctetString extends AsnObject
{
    private byte[] value;

    public AsnOctetString()
    {
        this( new byte[0] );
    }

    public AsnOctetString( byte[] value )
    {
        super( 4 );
        this.value = value;
    }

    public AsnOctetString( String value )
    {
        // The text becomes bytes in the platform default charset.
        this( value.getBytes() );
    }

    public byte[] getOctetStringValue()
    {
        return value;
    }

    /**
     * @return the text when every octet is printable, else the octets in hex
     */
    public String getStringValue()
    {
        StringBuffer hex = new StringBuffer();
        boolean printable = true;
        for( int i = 0; i < value.length; i++ )
        {
            // Bytes are signed, so any octet from 0x80 up counts as unprintable, and then the
            // whole value shows as hex.
            printable &= ( value[i] >= 32 && value[i] < 127 ) || value[i] == '\t' || value[i] == '\r' || value[i] == '\n';
            // OR-ing in 0x100 gives three hex digits, and dropping the first keeps a leading zero,
            // so 0x0A prints as 0a.
            hex.append( i == 0 ? "" : " " ).append( Integer.toHexString( 0x100 | value[i] & 0xFF ).substring( 1 ) );
        }
        // An empty value counts as printable and gives an empty string.
        return printable ? new String( value ) : hex.toString();
    }

    public void encodeValue( DataOutputStream stream ) throws ExceptionSnmpInvalidMessage
    {
        writeBytes( stream, value );
    }

    public int getSizeOfValueField()
    {
        return value.length;
    }

    public void decodeValue( DataInputStream stream, int length ) throws ExceptionSnmpInvalidMessage
    {
        value = readBytes( stream, length );
    }
}
