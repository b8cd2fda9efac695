package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

class AsnSequence
    extends AsnObject
{

    private Vector elements;

    /**
     * Constructor that sets the syntax to Sequence.
     */
    AsnSequence()
    {
        super( 48 );
        this.elements = new Vector();
    }

    /**
     * Constructor that sets the given syntax.
     */
    AsnSequence( int syntax )
    {
        super( syntax );
        this.elements = new Vector();
    }

    /**
     * Accessor method. Adds an element into this object
     * 
     * @param newObject,
     *            the new object to be added into this object
     */
    public void add( AsnObject newObject ) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            elements.addElement( newObject );
        }
        catch( Exception e )
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    /**
     * Accessor method. Returns the number of elements contained by this object
     */
    public int size()
    {
        return elements.size();
    }

    /**
     * Accessor method. Retrieves the element located at the given index
     * 
     * @param int,
     *            which represents the index of the desired element
     * @param int,
     *            the desired syntax, or 0 for any
     * @return the desired element of this object
     */
    public synchronized final AsnObject asnobjectAt( int index, int syntax )
        throws NoSuchElementException, ExceptionSnmpInvalidMessage
    {
        try
        {
            AsnObject asnobject = (AsnObject)elements.elementAt( index );
            if( syntax != 0 && asnobject.getSyntax() != syntax )
                throw new ExceptionSnmpInvalidMessage();
            return asnobject;
        }
        catch( NoSuchElementException e )
        {
            throw e;
        }
    }

    /**
     * The implementation of this method in the parent abstract class iterates over the list of
     * elements contained by this object and forces them to encode.
     */
    public void encodeValue( DataOutputStream stream )
        throws ExceptionSnmpInvalidMessage
    {
        int flag = controlFlag;
        for( int i = 0; i < elements.size(); i++ )
        {
            AsnObject asnobject = (AsnObject)elements.elementAt( i );
            asnobject.encodeTag( stream );
            encodeLength( stream, asnobject.getSizeOfValueField() );
            asnobject.encodeValue( stream );
            if( flag != 0 )
                break;
        }
    }

    /**
     * This method iterates over the list of elements contained by this object to calculate the
     * number of bytes required to express its value.
     * 
     * @return the number of bytes necessary to express the value of this object
     */
    public int getSizeOfValueField()
    {
        int flag = controlFlag;
        int sizeofValueField = 0;
        for( int i = 0; i < elements.size(); i++ )
        {
            AsnObject asnobject = (AsnObject)elements.elementAt( i );
            int size = asnobject.getSizeOfValueField();
            sizeofValueField += asnobject.getSizeOfTagField() + getSizeOfLengthField( size ) + size;
            if( flag != 0 )
                break;
        }
        return sizeofValueField;
    }

    /**
     * @inheritDoc
     */
    public void decodeValue( DataInputStream stream, int length )
        throws ExceptionSnmpInvalidMessage
    {
        int flag = controlFlag;
        try
        {
            int tag;
            if( length < 0 || length > stream.available() )
                throw new ExceptionSnmpInvalidMessage();
            byte bytes[] = new byte[length];
            stream.readFully( bytes );
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( bytes );
            DataInputStream datainputstream = new DataInputStream( bytearrayinputstream );
            do
            {
                tag = decodeTag( datainputstream );
                if( tag == -1 && flag == 0 )
                    return;
                int elementLength = decodeLength( datainputstream );
                AsnObject asnobject = null;
                switch( tag )
                {
                    case 2:
                        asnobject = new AsnInteger32();
                        break;
                    case 4:
                        asnobject = new AsnOctetString();
                        break;
                    case 6:
                        asnobject = new AsnObjectIdentifier();
                        break;
                    case 5:
                        asnobject = new AsnNull();
                        break;
                    case 48:
                    case 162:
                        asnobject = new AsnSequence( tag );
                        break;
                    case 64:
                        asnobject = new AsnIpAddress();
                        break;
                    case 65:
                        asnobject = new AsnCounter32();
                        break;
                    case 66:
                        asnobject = new AsnGauge32();
                        break;
                    case 67:
                        asnobject = new AsnTimeTicks();
                        break;
                    default:
                        Trace.logError( stringTable[0], stringTable[1] + Integer.toHexString( tag ) );
                        throw new ExceptionSnmpInvalidMessage();
                }
                add( asnobject );
                asnobject.decodeValue( datainputstream, elementLength );
                if( flag != 0 )
                    return;
            }
            while( true );
        }
        catch( IOException ioexception )
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        catch( ExceptionSnmpInvalidMessage asninvalidmessage )
        {
            throw asninvalidmessage;
        }
    }

    private static char[] toXorChars( String input )
    {

      char [] result = input.toCharArray();

      if ( result.length == 1 )
      {
        int i = 0;
        result[i] ^= 'U';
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
            result[i] ^= '\34';
            break;
          case 1:
            result[i] ^= '{';
            break;
          case 2:
            result[i] ^= '~';
            break;
          case 3:
            result[i] ^= 'p';
            break;
          default:
            result[i] ^= 'U';
        }
      }

      return new String( result ).intern();
    }

    private static final String[] stringTable = {
        decodeString(toXorChars( "" )), decodeString(toXorChars( "" ))};
}
