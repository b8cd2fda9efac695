/*
 * Converts an OID between its arc array and BER value octets. subIdentifiers folds the first two
 * arcs into one number. encodeValue and getSizeOfValueField walk the same sub-identifiers in 7-bit
 * groups, so they must agree on the length. decodeValue splits the first sub-identifier back into
 * two arcs.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class representing an ASN OBJECT IDENTIFIER. The arcs are unsigned 32 bit values; BER joins
 * the first two as 40 * first + second and writes each arc base 128, high groups first.
 */
public class AsnObjectIdentifier extends AsnObject
{
    private int[] value;

    public AsnObjectIdentifier()
    {
        this( new int[0] );
    }

    public AsnObjectIdentifier( int[] value )
    {
        super( 6 );
        this.value = value;
    }

    public int[] getOidValue()
    {
        return value;
    }

    /**
     * @return the arcs in dotted decimal
     */
    public String getStringValue()
    {
        StringBuffer text = new StringBuffer();
        for( int i = 0; value != null && i < value.length; i++ )
            text.append( i == 0 ? "" : "." ).append( value[i] & 0xFFFFFFFFL );
        return text.toString();
    }

    // the sub-identifiers BER writes: the first two arcs joined
    private long[] subIdentifiers()
    {
        if( value == null || value.length == 0 )
            return new long[0];
        long[] ids = new long[Math.max( 1, value.length - 1 )];
        ids[0] = 40L * ( value[0] & 0xFFFFFFFFL ) + ( value.length > 1 ? value[1] & 0xFFFFFFFFL : 0 );
        for( int i = 2; i < value.length; i++ )
            ids[i - 1] = value[i] & 0xFFFFFFFFL;
        return ids;
    }

    public void encodeValue( DataOutputStream stream ) throws ExceptionSnmpInvalidMessage
    {
        byte[] bytes = new byte[getSizeOfValueField()];
        int pos = 0;
        long[] ids = subIdentifiers();
        for( int i = 0; i < ids.length; i++ )
        {
            int groups = sizeOf( ids[i] );
            for( int g = groups - 1; g >= 0; g-- )
                bytes[pos++] = (byte)( ( ids[i] >> ( 7 * g ) ) & 0x7F | ( g > 0 ? 0x80 : 0 ) );
        }
        writeBytes( stream, bytes );
    }

    private static int sizeOf( long id )
    {
        int size = 1;
        while( ( id >>= 7 ) != 0 )
            size++;
        return size;
    }

    public int getSizeOfValueField()
    {
        int size = 0;
        long[] ids = subIdentifiers();
        for( int i = 0; i < ids.length; i++ )
            size += sizeOf( ids[i] );
        return size;
    }

    public void decodeValue( DataInputStream stream, int length ) throws ExceptionSnmpInvalidMessage
    {
        byte[] bytes = readBytes( stream, length );
        // There is one more slot than octets because the first sub-identifier yields two arcs.
        int[] arcs = new int[length + 1];
        int count = 0;
        long id = 0;
        for( int i = 0; i < length; i++ )
        {
            id = ( id << 7 ) | ( bytes[i] & 0x7F );
            // The first sub-identifier may exceed 2^32-1 by up to 80, because it holds 80 plus the
            // second arc when the first arc is 2.
            if( id > 0xFFFFFFFFL + 80 )
                throw new ExceptionSnmpInvalidMessage();
            if( ( bytes[i] & 0x80 ) != 0 )
                continue;
            if( count == 0 )
            {
                // The first arc is capped at 2 and the remainder goes to the second arc: 43 gives
                // 1 and 3, and 120 gives 2 and 40.
                arcs[count++] = (int)Math.min( id / 40, 2 );
                id -= 40L * arcs[0];
            }
            arcs[count++] = (int)id;
            id = 0;
        }
        // A last octet with its continuation bit set means the encoding stops in the middle of an
        // arc.
        if( length > 0 && ( bytes[length - 1] & 0x80 ) != 0 )
            throw new ExceptionSnmpInvalidMessage();
        value = new int[count];
        System.arraycopy( arcs, 0, value, 0, count );
    }
}
