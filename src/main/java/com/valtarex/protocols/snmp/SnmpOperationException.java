/*
 * Wraps a failed SNMP operation in a checked exception. Its message is assembled once, in the
 * constructor call, from the caller's text, the cause's class and message, and, when a response is
 * given, the response's error status, its error index and the OID of the variable binding that
 * index points to. The response itself stays available through getSnmpResponse.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

public class SnmpOperationException extends Exception
{
    /**
     * Null when the exception is built with the message-and-cause constructor.
     */
    private SnmpResponse m_response;
    public static boolean enabled = false;
    
    public SnmpOperationException(String message, Throwable cause)
    { 
        super(buildMessage(message, null, cause), cause); 
    }
    
    public SnmpOperationException(String message, SnmpResponse response, Throwable cause)
    {
        super(buildMessage(message, response, cause), cause);
        m_response = response;
    }
    
    public SnmpOperationException(String message, SnmpResponse response)
    {
        super(buildMessage(message, response, null));
        m_response = response;
    }
    
    public SnmpResponse getSnmpResponse()
    {
        return m_response;
    }
    
    /**
     * Joins table entry 9, the message and table entry 0, then the cause part and the response
     * part; each part stays empty when its argument is null.
     */
    private static String buildMessage(String message, 
                                       SnmpResponse response,
                                       Throwable cause)
    {
        String causeMessage = "";
        if (cause != null)
        {
            causeMessage += encodedStrings[10] + cause.getClass().getName() + encodedStrings[3] + cause.getMessage();
        }
        String responseMessage = "";
        if (response != null)
        { 
            String cause_pdu_oid = encodedStrings[4];
            // The error index counts bindings from 1, so it is reduced by one before the lookup;
            // an error index of 2 reads the binding at position 1.
            int errorIndex = response.getErrorIndex();
            VarBindList vbList = response.getVarBindList();
            // With no binding list, or an index the list rejects, a fixed table entry is used
            // instead of the binding description.
            if (vbList == null)
            {
                cause_pdu_oid = encodedStrings[1];
            }
            else
            {
                VarBind vb = null;
                try
                {
                    vb = vbList.varbindAt(errorIndex-1);
                } catch (ExceptionInvalidIndex ee) { }
                if (vb == null)
                {
                    cause_pdu_oid = encodedStrings[5];
                }
                else
                {
                    // The binding's name is followed by its OID string; if the binding has no OID
                    // value, a table entry is appended instead.
                    cause_pdu_oid = vb.getName();
                    try
                    {
                        AsnObjectIdentifier oid = vb.getOidName();
                        cause_pdu_oid += "" + oid.getStringValue() + "";
                    }
                    catch (ExceptionNoValue ee)
                    {
                        cause_pdu_oid += encodedStrings[6];
                    }
                }
            }
            // The response part always lists the error status and index, even when no binding
            // could be found.
            responseMessage += encodedStrings[7] + response.getErrorStatus() +
                               encodedStrings[2] + errorIndex +
                               encodedStrings[8] + cause_pdu_oid;
        }
        return encodedStrings[9] + message +
                             encodedStrings[0] + causeMessage +
                             responseMessage;
    }
    
    /**
     * Flips a one-character string with XOR 50; longer strings are unchanged.
     */
    private static char[] encodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 50);
        }
        return chars;
    }

    /**
     * XORs each character in place with keys 21, 73, 80, 108 and 50 chosen by position modulo 5,
     * then interns the result.
     */
    private static String decodeString(char[] string) {
        for (int i = 0, n = string.length; i < n; i++) {
            char c = string[i];
            switch (i % 5) {
            case 0:
                c = (char) (c ^ 21);
                break;
            case 1:
                c = (char) (c ^ 73);
                break;
            case 2:
                c = (char) (c ^ 80);
                break;
            case 3:
                c = (char) (c ^ 108);
                break;
            default:
                c = (char) (c ^ 50);
                break;
            }
            string[i] = c;
        }
        return (new String(string)).intern();
    }

    /**
     * Filled when the class initialises; buildMessage reads entries 0 to 10.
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
            decodeString(encodeChars("")),
            decodeString(encodeChars("")) };
}
