package com.valtarex.protocols.app;

public class AppConstants {

    /** The TCP port of the app protocol service. */
    public static final int APP_PORT = 1078;

    // field types
    /** Start-of-Header significance identifier */
    public static final int SOH = 0x01;

    /** The byte length of a command request header, not including a variable-length data field. */
    public static final int HEADER_LEN = 10;

    /** Starting byte position of the SOH byte within the command request header. */
    public static final int SOH_OFFSET = 0;

    /** The signature bytes that follow the SOH byte in the command request header. */
    public static final String SIGNATURE = decode(prepare(""));

    /** Starting byte position of the signature bytes within the command request header. */
    public static final int SIGNATURE_OFFSET = 1;

    /** Starting byte position of the command identifier byte within the command request header. */
    public static final int CMD_OFFSET = 5;

    /** Starting byte position of the record-length field within the command request header. */
    public static final int RECORD_LEN_OFFSET = 6;

    /** The end-of-packet carriage-return terminator character. */
    public static final int TRAILER = 0x0D;

    /** The number of bytes occupied by the carriage-return terminator trailer field. */
    public static final int TRAILER_LEN = 1;

    /** The value of the field termination sub-packet identifier in the protocol */
    public static final int FIELD_TERM = 0xFF;

    /** The length of the field termination sub-packet */
    public static final int FIELD_TERM_LEN = 1;

    /** The highest valid record length of a command field portion. */
    public static final int MAX_SIZE = 0xFFFF;

    //
    // Fields in request
    //

    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    //
    // Commands
    //

    public static final int OPEN_TUNNEL_REQUEST = 0x01;
    public static final int OPEN_TUNNEL_REPLY = 0x81;

    //
    // Fields for OPEN_TUNNEL_REQUEST
    //

    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 0x01;

    //
    // Fields for OPEN_TUNNEL_REPLY
    //

    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS = 0x01;

    private static char[] prepare(String str) {
        char[] s02 = str.toCharArray();
        if (s02.length == 1) {
            s02[0] ^= 0x36;
        }

        return s02;
    }

    // undoes the XOR obfuscation of the string constants
    private static String decode(char[] s03) {
        for (int i = 0, k = s03.length; i < k; ++i) {
            switch (i % 5) {
            case 0:
                s03[i] ^= 0x67;
                break;
            case 1:
                s03[i] ^= 0x2F;
                break;
            case 2:
                s03[i] ^= 0x15;
                break;
            case 3:
                s03[i] ^= 0x68;
                break;
            default:
                s03[i] ^= 0x36;
            }
        }
        return new String(s03).intern();
    }

}
