package com.valtarex.protocols.asmp;

/**
 * AsmpMessageCode defines constants for connection message codes, along
 * with a convenience method to return a message for each constant value.
 */
public class AsmpMessageCode
{

    /**
     * Message code for a rejected connection: {@value}.
     */
    public static final int CONNECTION_REJECT = 0x0001;

    /**
     * Message code for a reboot: {@value}.
     */
    public static final int CONNECTION_REBOOT = 0x0002;

    private final static String [] messages;

    /**
     * Returns the message based on message number.
     *
     * @param number The message number
     * @return the message
     */
    public static String getErrorStatusMessage(int number)
    {
        switch (number)
        {
            case CONNECTION_REJECT:
                return messages[0];

            case CONNECTION_REBOOT:
                return messages[2];

            default:
                return messages[1];
        }
    }

    /** private character array/string initializer
    *
    * @param string The encoded string
    *
    * @return char[] The resulting string data
    */
    private static char [] stringToChars( String string )
    {
        char [] source = string.toCharArray();
        if( source.length == 1 )
        {
            source[0] = (char) ( source[0] ^ 0x44 );
        }
        return source;
    }

    private static String charsToString( char [] source )
    {
        String s = null;
        char [] buf = source;
        int key = 0;
        for ( int i=0, n=buf.length; i < n; i++)
        {
            char value = buf[i];
            switch ( i%5)
            {
                case 0: key = 0x65; break;
                case 1: key = 0x46; break;
                case 2: key = 0x1a; break;
                case 3: key = 0x42; break;
                default: key = 0x44;
            }
            buf[i] = (char) ( value ^ key );
        }
        s = new String( buf );
        return s.intern();
    }

    static
    {
        messages = new String [] {
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
        };
    }
}
