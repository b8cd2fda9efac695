/*
 * Holds the constants for the AIDP protocol: its UDP port, three multicast group strings, framing
 * bytes, fixed field lengths, command codes and the field numbers inside each command. Each reply
 * code is its request code with bit 0x80 set, for example 0x01 and 0x81. The group strings are
 * built at class load by toXorChars and then xorDecode.
 */
package com.valtarex.protocols.aidp;

/**
 * A common class with all the AIDP constants
 * 
 */
public class Aidp
{
    public static final int AIDP_PORT = 3211;
    
    /**
     * Each group string is produced when the class loads, so the two helpers must not depend on
     * any later-initialised static field.
     */
    public static final String AIDP_MULTICAST_GROUP_LL = xorDecode(toXorChars(""));
    public static final String AIDP_MULTICAST_GROUP_OL = xorDecode(toXorChars(""));
    public static final String AIDP_MULTICAST_GROUP_GL = xorDecode(toXorChars(""));
    
    // How long the client gives the server to reply
    public static final int READ_TIMEOUT = 10000;  // ten seconds
    
    /**
     * SOH starts a message, TERMINATOR is a carriage return (13), and FIELD_TERM is 0xFF.
     */
    public static final int SOH = 0x01;
    public static final int TERMINATOR = '\r';
    public static final int FIELD_TERM = '\u00FF';
    
    public static final int MAX_SIZE = 8*1024;
    /**
     * 65535 is the largest value a two-byte sequence field can hold.
     */
    public static final int MAX_SEQUENCE = 65535;
    /**
     * Together the six fixed field lengths add up to 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes.
     */
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;
    
    public static final int DISCOVER_REQUEST = 0x01;
    /**
     * Field numbers start at 1 within each command and repeat across commands, so a field number
     * only has meaning together with its command code.
     */
    public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 1;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 2;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 3;
    
    public static final int DISCOVER_REPLY = 0x81;
    public static final int DISCOVER_REPLY_FIELD_MODEL = 1;
    public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 2;
    public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS  = 3;
    public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 4;
    public static final int DISCOVER_REPLY_FIELD_GATEWAY = 5;
    public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 6;
    public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 7;

    public static final int TEST_IP_REQUEST = 0x02;
    public static final int TEST_IP_REPLY = 0x82;
    public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS  = 2;
    public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 5;
    public static final int TEST_IP_REPLY_FIELD_STATUS = 1;
    
    public static final int SET_IP_REQUEST = 0x03;
    public static final int SET_IP_REPLY = 0x83;
    public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS  = 2;
    public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int SET_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 5;
    public static final int SET_IP_REPLY_FIELD_STATUS = 1;
    public static final int SET_IP_REPLY_FIELD_IPADDRESS = 2;
    public static final int SET_IP_REPLY_FIELD_HOSTNAME = 2;
    
    /**
     * The SNMP get and get-next commands follow the same request-plus-0x80 rule: 0x10 pairs with
     * 0x90 and 0x11 with 0x91.
     */
    public static final int SNMP_GET_REQUEST = 0x10;
    public static final int SNMP_GET_REPLY = 0x90;
    public static final int SNMP_GETNEXT_REQUEST = 0x11;
    public static final int SNMP_GETNEXT_REPLY = 0x91;
    public static final int SNMP_REQUEST_FIELD_VARBIND  = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
    public static final int SNMP_REPLY_FIELD_VARBIND = 3;
    
    private static char[] toXorChars(String s){
        // Only a one-character input has its character XORed with 0x74; any other length is
        // returned unchanged.
        char[] chars = s.toCharArray();
        if(chars.length == 1){
            chars[0] ^= 0x74;
        }
        return(chars);
    }
    
    private static String xorDecode(char[] chars){
        char c;
        // The XOR key cycles through five values by position, so index 5 uses 0x41 again.
        for(int i = 0, n = chars.length; i < n ; i++){
            switch(i%5){
                case 0: c = 0x41; break;
                case 1: c = 0x78; break;
                case 2: c = 0x40; break;
                case 3: c = 0x49; break;
                default: c = 0x74; break;
            }
            chars[i] = (char)(chars[i] ^ c);
        }

        return(new String(chars).intern());
    }
}
