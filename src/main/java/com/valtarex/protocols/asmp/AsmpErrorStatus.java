package com.valtarex.protocols.asmp;

/**
 * <b>AsmpErrorStatus</b> defines constants for error status, along
 * with a convenience method that returns an error message string for each
 * constant value.
 */
public class AsmpErrorStatus
{

    // Standard SNMP error status codes
    /**
    * No error in request.
    */
    public final static int NOERROR = 0;
    /**
    * Not enough room for requested data.
    */
    public final static int TOOBIG = 1;
    /**
    * Variable not available.
    */
    public final static int NOSUCHNAME = 2;
    /**
    * Incorrect data type.
    */
    public final static int BADVALUE = 3;
    /**
    * Variable is read only.
    */
    public final static int READONLY = 4;
    /**
    * General error.
    */
    public final static int GENERR = 5;
    /**
    * message is denied access
    */
    public final static int NOACCESS = 6;


    // Application-specific error status codes
    /**
    * Invalid request
    */
    public final static int INVALID_REQUEST = 0x0100;
    /**
    * Error in server
    */
    public final static int APPLIANCE_ERROR = 0x0101;
    /**
    * Server is out of memory
    */
    public final static int OUT_OF_MEMORY = 0x0102;
    /**
    * Unknown username or password from security check
    */
    public final static int UNKNOWN_USER_PASSWORD = 0x0103;
    /**
    * Server has too many sessions open
    */
    public final static int MAX_SESSIONS_ACTIVE = 0x0104;
    /**
    * Server has no user logged in
    */
    public final static int NO_USER_LOGGED_IN = 0x0105;

    public final static int FILE_ALREADY_OPEN_FOR_WRITE = 0x0106;

    public final static int FILE_NOT_OPEN_FOR_WRITE = 0x0107;

    public final static int FILE_ALREADY_OPEN_FOR_READ = 0x0108;

    public final static int FILE_NOT_OPEN_FOR_READ = 0x0109;

    public final static int FILE_NOT_OPEN = 0x010a;

    public final static int FILE_NOT_FOUND = 0x010b;

    public final static int LOCKED_USER = 0x010c;

    public final static int USER_ACCESS_DENIED = 0x010d;

    public final static int AUTH_SERVER_ERROR = 0x010e;

    public final static int BAD_CA_CERT = 0x010f;

    public final static int REQUEST_TIMEOUT = 0x1000;
    /**
    * Reply was invalid or corrupt
    */
    public final static int BAD_REPLY = 0x1001;

    // end of constant definitions


    /**
     * The static message table used by getErrorStatusMessage
     */
    private final static String [] messages;

    
    /**
     * returns the error status message based on message number.
     * @param number the message number.
     * @return the error status message
     */
    public static String getErrorStatusMessage(int number)
    {
        switch (number)
        {
            case NOERROR:
                return messages[4];

            case TOOBIG:
                return messages[9];

            case NOSUCHNAME:
                return messages[16];

            case BADVALUE:
                return messages[22];

            case READONLY:
                return messages[23];

            case GENERR:
                return messages[13];

            case NOACCESS:
                return messages[24];

            case REQUEST_TIMEOUT:
                return messages[7];

            case BAD_REPLY:
                return messages[2];

            // application-specific error status codes
            case INVALID_REQUEST:
                return messages[17];

            case APPLIANCE_ERROR:
                return messages[6];

            case OUT_OF_MEMORY:
                return messages[21];

            case UNKNOWN_USER_PASSWORD:
                return messages[25];

            case MAX_SESSIONS_ACTIVE:
                return messages[19];

            case NO_USER_LOGGED_IN:
                return messages[10];

            case FILE_ALREADY_OPEN_FOR_WRITE:
                return messages[15];

            case FILE_NOT_OPEN_FOR_WRITE:
                return messages[12];

            case FILE_ALREADY_OPEN_FOR_READ:
                return messages[20];

            case FILE_NOT_OPEN_FOR_READ:
                return messages[0];

            case FILE_NOT_OPEN:
                return messages[18];

            case FILE_NOT_FOUND:
                return messages[3];

            case LOCKED_USER:
                return messages[8];

            case USER_ACCESS_DENIED:
                return messages[1];

            case AUTH_SERVER_ERROR:
                return messages[11];

            case BAD_CA_CERT:
                return messages[14];

            default:
                return messages[5];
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
            source[0] = (char) ( source[0] ^ 0x75 );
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
                case 0: key = 0x48; break;
                case 1: key = 0x13; break;
                case 2: key = 0x3c; break;
                case 3: key = 0x03; break;
                default: key = 0x75;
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
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),
            charsToString( stringToChars( "" ) ),

        };
    }
}
