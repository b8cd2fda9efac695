package com.valtarex.protocols.asmp;

/** Class that hold ASMP related constants. */
public class Asmp
{
    //  Specifies the default ASMP port.
    public static final int ASMP_PORT = 3211;

    /**
     * Specifies the ASMP version.
     */
    public static final String ASMP_VERSION = decode(toChars(""));

    // Field length
    /** Start of header constant field length. */
    public static final int SOH_FIELD_LENGTH = 1;

    /** Signature field length. */
    public static final int SIGNATURE_FIELD_LENGTH = 4;

    /** Sequence number field length. */
    public static final int SEQUENCE_FIELD_LENGTH = 2;

    /** Command Id field length. */
    public static final int COMMAND_ID_FIELD_LENGTH = 1;

    /** Data length field length. */
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;

    /** Terminator constant field length. */
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    /** Start of Header field value (part of the header). */
    public static final int SOH = 1;

    /** Terminator field value (part of the header). */
    public static final int TERMINATOR = 13;

    /** Terminates the value of a field in a command. */
    public static final int FIELD_TERM = 255;

    /** Maximum size of an ASMP Packet. */
    public static final int MAX_SIZE = 256 * 1024;

    /** Maximum sequence value. */
    public static final int MAX_SEQUENCE = 0xFFFF;

    // Application Layer Section

    // Login Request/Reply
    /** Request: Login command. */
    public static final int LOGIN_REQUEST = 0x01;

    /** Reply: Login command. */
    public static final int LOGIN_REPLY = 0x81;

    /** Request: Username field. */
    public static final int LOGIN_REQUEST_FIELD_USERNAME = 1;

    /** Request: Password field. */
    public static final int LOGIN_REQUEST_FIELD_PASSWORD = 2;

    /** Reply: Status field. */
    public static final int LOGIN_REPLY_FIELD_STATUS = 1;

    // Logout Request/Reply
    /** Request: Logout command. */
    public static final int LOGOUT_REQUEST = 0x02;

    /** Reply: Logout command. */
    public static final int LOGOUT_REPLY = 0x82;

    /** Reply: Status field. */
    public static final int LOGOUT_REPLY_FIELD_STATUS = 1;

    // SNMP GET, GETNEXT, SET request/reply
    /** Request: SNMP Get command. */
    public static final int SNMP_GET_REQUEST = 0x10;

    /** Reply: SNMP Get command. */
    public static final int SNMP_GET_REPLY = 0x90;

    /** Request: SNMP GetNext command. */
    public static final int SNMP_GETNEXT_REQUEST = 0x11;

    /** Reply: SNMP GetNext command. */
    public static final int SNMP_GETNEXT_REPLY = 0x91;

    /** Request: SNMP Set command. */
    public static final int SNMP_SET_REQUEST = 0x12;

    /** Reply: SNMP Set command. */
    public static final int SNMP_SET_REPLY = 0x92;

    // fields for SNMP requests and replies
    /** Request: OID list field. */
    public static final int SNMP_REQUEST_FIELD_VARBIND = 1;

    /** Request: Community String field. */
    public static final int SNMP_REQUEST_FIELD_USERNAME = 2;

    /** Reply: ErrorStatus field. */
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;

    /** Reply: ErrorIndex field. */
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;

    /** Reply: Response list field. */
    public static final int SNMP_REPLY_FIELD_VARBIND = 3;

    /** Request: OpenWrite command. */
    public static final int OPEN_WRITE_REQUEST = 0x20;

    /** Reply: OpenWrite command. */
    public static final int OPEN_WRITE_REPLY = 0xA0;

    /** Request: Filename field. */
    public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME = 1;

    /** Request: FileSize field. */
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 2;

    /** Request: FileType field. */
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 3;

    /** Reply: Status field. */
    public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 1;

    /** Request: Write command. */
    public static final int WRITE_REQUEST = 0x21;

    /** Reply: Write command. */
    public static final int WRITE_REPLY = 0xA1;

    /** Request: BlockNumber field. */
    public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 1;

    /** Request: BlockData field. */
    public static final int WRITE_REQUEST_FIELD_BLOCK_DATA = 2;

    /** Reply: Status field. */
    public static final int WRITE_REPLY_FIELD_STATUS = 1;

    /** Reply: BlockNumber field. */
    public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 2;

    /** Request: CloseWrite command. */
    public static final int CLOSE_WRITE_REQUEST = 0x22;

    /** Reply: CloseWrite command. */
    public static final int CLOSE_WRITE_REPLY = 0xA2;

    /** Reply: Status field. */
    public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 1;

    /** Request: OpenRead command. */
    public static final int OPEN_READ_REQUEST = 0x23;

    /** Reply: OpenRead command. */
    public static final int OPEN_READ_REPLY = 0xA3;

    /** Request: Filename field. */
    public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 1;

    /** Reply: Status field. */
    public static final int OPEN_READ_REPLY_FIELD_STATUS = 1;

    /** Reply: FileSize field. */
    public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE = 2;

    /** Request: Read command. */
    public static final int READ_REQUEST = 0x24;

    /** Reply: Read command. */
    public static final int READ_REPLY = 0xA4;

    /** Request: BlockNumber field. */
    public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 1;

    /** Reply: Status field. */
    public static final int READ_REPLY_FIELD_STATUS = 1;

    /** Reply: BlockNumber field. */
    public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 2;

    /** Reply: BlockData field. */
    public static final int READ_REPLY_FIELD_BLOCK_DATA = 3;

    /** Request: CloseRead command. */
    public static final int CLOSE_READ_REQUEST = 0x25;

    /** Reply: CloseRead command. */
    public static final int CLOSE_READ_REPLY = 0xA5;

    /** Reply: Status field. */
    public static final int CLOSE_READ_REPLY_FIELD_STATUS = 1;

    /** Request: KeepAlive command. */
    public static final int KEEP_ALIVE_REQUEST = 0x26;

    /** Reply: KeepAlive command. */
    public static final int KEEP_ALIVE_REPLY = 0xA6;

    /** Request: Interval field. */
    public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 1;

    /** Request: Timeout field. */
    public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT = 2;

    /** Reply: Status field. */
    public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 1;

    // Session Setup Request/Reply
    /** Request: Session Setup command. */
    public static final int SESSION_SETUP_REQUEST = 0x30;

    /** Reply: Session Setup command. */
    public static final int SESSION_SETUP_REPLY = 0xB0;

    /** Request: Connection Type field. */
    public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 1;

    /** Reply: Status field. */
    public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 1;

    /** Session Setup Connection Type: SSL connection. */
    public static final int SESSION_SETUP_SSL_CONNECTION = 1;

    /** Session Setup Connection Type: TCP connection. */
    public static final int SESSION_SETUP_TCP_CONNECTION = 2;

    // Version Request/Reply
    /** Request: Version command. */
    public static final int VERSION_REQUEST = 0x31;

    /** Reply: Version command. */
    public static final int VERSION_REPLY = 0xB1;

    /** Request: Client Version field. */
    public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 1;

    /** Reply: Status field. */
    public static final int VERSION_REPLY_FIELD_STATUS = 1;

    /** Reply: MA Version field. */
    public static final int VERSION_REPLY_FIELD_MA_VERSION = 2;

    /** Broadcast message. */
    public static final int BROADCAST = 0xFF;

    /** Broadcast Field: Type field. */
    public static final int BROADCAST_FIELD_TYPE = 1;

    /** Broadcast Field: Message field. */
    public static final int BROADCAST_FIELD_MESSAGE = 2;

    /** Broadcast Field: Message Code field. */
    public static final int BROADCAST_FIELD_MESSAGE_CODE = 3;

    /** Broadcast Type: Connection has been terminated.
     * @see #BROADCAST_FIELD_MESSAGE_CODE */
    public static final int BROADCAST_TYPE_CONN_TERMINATED = 1;

    private static char[] toChars(String in)
    {
        char[] cs = in.toCharArray();
        if (cs.length == 1)
        {
            cs[0] = (char) (cs[0] ^ 127);
        }
        return cs;
    }

    private static String decode(char[] in)
    {
        char[] cs = in;
        int l = cs.length;
        for (int i = 0; l > i; i++)
        {
            cs[i] = (char) (cs[i] ^ (
                    (i % 5 == 0) ? 122
                            : (i % 5 == 1) ? 69
                                    : (i % 5 == 2) ? 9
                                            : (i % 5 == 3) ? 113
                                                    : (i % 5 == 4) ? 127
                                                            : 127));
        }

        String s = new String(cs);
        return s.intern();
    }
}
