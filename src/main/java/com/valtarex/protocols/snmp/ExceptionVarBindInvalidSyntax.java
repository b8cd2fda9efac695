/*
 * Checked exception that carries an invalid VarBindList syntax code as an int. getMessage appends
 * two strings from a static table, in index order, and then the code. The table is filled once, at
 * class initialization, by passing each literal through toChars and then decode.
 */
package com.valtarex.protocols.snmp;

/**
 * The controlled exception thrown when an invalid VarBindList syntax is detected.
 */
public class ExceptionVarBindInvalidSyntax extends Exception{

    /**
     * Syntax code from the constructor. It is appended unchanged, minus sign included, as the
     * message's final part.
     */
    private int m_nInvalidSyntax = 0;

    public ExceptionVarBindInvalidSyntax( int nSyntax) {
        super();
        m_nInvalidSyntax = nSyntax;
    }

    @Override
    public String getMessage() {
        StringBuffer sbMessage = new StringBuffer();
        sbMessage.append(decodedStrings[0]);
        sbMessage.append(decodedStrings[1]);
        sbMessage.append(m_nInvalidSyntax);
        return sbMessage.toString();
    }
    
    private static final  String [] decodedStrings = {
            decode(toChars("")),
            decode(toChars(""))
            };
    /**
     * Only a one-character input is altered: its character is XORed with 27. Longer inputs are
     * returned as they are.
     */
    private static char[] toChars(String string) {
            char[] chars = string.toCharArray();

            if(chars.length == 1) {
                    chars[0] = (char)(chars[0] ^ 27);
            }

            return chars;
    }
    private static String decode(char[] chars) {
            char[] key1 = new char[chars.length];
            for (int i = 0, length = key1.length; i < length; i++) {
           
			int key = 0;
                    
                    // Keys repeat every five characters: 30, 54, 80, 7, 27. For example, index 6
                    // gives 6 % 5 = 1, so key 54. Applying the same key twice restores a
                    // character.
                    switch(i % 5) {
                    
                    case 0:
                            key = 30;
                            break;
                    case 1:
                            key = 54;
                            break;
                    case 2:
                            key = 80;
                            break;
                    case 3:
                            key = 7;
                            break;
                    default:
                            key = 27;
                            break;
                    }
                    
                    key1[i] = (char)(chars[i] ^ key);
            }

            // intern makes equal decoded strings share one pooled object.
            return new String(key1).intern();
    }


}
