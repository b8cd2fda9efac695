/*
 * Maps numeric SNMP error-status codes to message strings taken from a table built when the class
 * initialises. Codes 0 to 6 follow the protocol's error-status numbering, while TIMEOUT and
 * NORESOURCE use 100 and 101, outside that numbering.
 */
package com.valtarex.protocols.snmp;

public class SnmpErrorStatus
{
    public static final int NOERROR = 0;
    public static final int TOOBIG = 1;
    public static final int NOSUCHNAME = 2;
    public static final int BADVALUE = 3;
    public static final int READONLY = 4;
    public static final int GENERR = 5;
    public static final int NOACCESS = 6;
    public static final int TIMEOUT = 100;
    public static final int NORESOURCE = 101;    

    /**
     * Each known constant returns its own table entry; any other value, negative ones included,
     * returns entry 2.
     */
    public static String getErrorStatusMessage(int status)
    {
        switch (status)
        {
            case NOERROR:
                return encodedStrings[7];
            case TOOBIG:
                return encodedStrings[3];
            case NOSUCHNAME:
                return encodedStrings[1];
            case BADVALUE:
                return encodedStrings[8];
            case READONLY:
                return encodedStrings[9];
            case GENERR:
                return encodedStrings[5];
            case NOACCESS:
                return encodedStrings[0];
            case NORESOURCE:
                return encodedStrings[4];
            case TIMEOUT:
                return encodedStrings[6];
            default :
                return encodedStrings[2];
        }
    }
    
    /**
     * Flips a one-character string with XOR 53, the key decodeString uses where i % 5 is 4; longer
     * strings are unchanged.
     */
    private static char[] encodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 53);
        }
        return chars;
    }

    /**
     * XORs each character in place, cycling keys 55, 7, 110, 26 and 53 by position modulo 5, then
     * interns the result.
     */
    private static String decodeString(char[] string) {
        for (int i = 0, n = string.length; i < n; i++) {
            char c = string[i];
            switch (i % 5) {
            case 0:
                c = (char) (c ^ 55);
                break;
            case 1:
                c = (char) (c ^ 7);
                break;
            case 2:
                c = (char) (c ^ 110);
                break;
            case 3:
                c = (char) (c ^ 26);
                break;
            default:
                c = (char) (c ^ 53);
                break;
            }
            string[i] = c;
        }
        return (new String(string)).intern();
    }

    /**
     * Declared after the methods but still a static initializer, so it is filled when the class
     * initialises, before getErrorStatusMessage can run.
     */
    private static final String[] encodedStrings = { decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")) };
}
