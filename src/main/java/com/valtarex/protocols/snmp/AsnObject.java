package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class of the ASN.1 objects, encoded and decoded by the basic encoding rules (BER):
 * one tag octet, a definite length, then the value octets.
 */
public abstract class AsnObject
{
    static int counter;
    static int controlFlag;
    static int flowFlag;

    private int syntax;

    /**
     * Constructor that sets the tag octet.
     */
    protected AsnObject( int syntax )
    {
        this.syntax = syntax & 0xFF;
    }

    public int getSyntax()
    {
        return syntax;
    }

    /**
     * Writes the value octets only.
     */
    public abstract void encodeValue( DataOutputStream stream ) throws ExceptionSnmpInvalidMessage;

    /**
     * @return the number of value octets
     */
    public abstract int getSizeOfValueField();

    /**
     * Reads exactly <i>length</i> value octets.
     */
    public abstract void decodeValue( DataInputStream stream, int length ) throws ExceptionSnmpInvalidMessage;

    public String getStringValue()
    {
        return super.toString();
    }

    public String toString()
    {
        return getStringValue();
    }

    public void encodeTag( DataOutputStream stream ) throws ExceptionSnmpInvalidMessage
    {
        writeBytes( stream, new byte[] { (byte)syntax } );
    }

    /**
     * Writes a definite length: one octet below 128, else 0x80 + count and the count octets.
     */
    public static void encodeLength( DataOutputStream stream, int length ) throws ExceptionSnmpInvalidMessage
    {
        int count = getSizeOfLength( length ) - 1;
        writeBytes( stream, new byte[] { (byte)( count == 0 ? length : 0x80 | count ) } );
        writeBytes( stream, toBigEndian( length, count ) );
    }

    /**
     * The low <code>size</code> octets of <code>value</code>, most significant first.
     */
    static byte[] toBigEndian( long value, int size )
    {
        byte[] bytes = new byte[size];
        for( int i = 0; i < size; i++ )
            bytes[i] = (byte)( value >> ( 8 * ( size - 1 - i ) ) );
        return bytes;
    }

    public int getSizeOfTagField()
    {
        return 1;
    }

    public int getSizeOfLengthField( int length )
    {
        return getSizeOfLength( length );
    }

    private static int getSizeOfLength( int length )
    {
        int size = 1;
        if( length >= 128 || length < 0 )
            for( int rest = length; rest != 0; rest >>>= 8 )
                size++;
        return size;
    }

    /**
     * @return the tag octet (0..255), or -1 at the end of the stream
     */
    public static int decodeTag( DataInputStream stream ) throws IOException
    {
        return stream.read();
    }

    public static int decodeLength( DataInputStream stream ) throws IOException, ExceptionSnmpInvalidMessage
    {
        int length = stream.readUnsignedByte();
        if( length < 128 )
            return length;
        int count = length & 0x7F;
        if( count == 0 || count > 4 )
            throw new ExceptionSnmpInvalidMessage();
        for( length = 0; count > 0; count-- )
            length = ( length << 8 ) | stream.readUnsignedByte();
        if( length < 0 )
            throw new ExceptionSnmpInvalidMessage();
        return length;
    }

    static byte[] readBytes( DataInputStream stream, int length ) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            byte[] bytes = new byte[length];
            stream.readFully( bytes );
            return bytes;
        }
        catch( IOException e )
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        catch( NegativeArraySizeException e )
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    static void writeBytes( DataOutputStream stream, byte[] bytes ) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            stream.write( bytes );
        }
        catch( IOException e )
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
