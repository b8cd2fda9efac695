/*
 * Models ADSAP2 status replies, which carry one short status value in field 1. The factories build
 * a reply for set-certificates (command id 129) or clear-certificates (command id 130), and they
 * accept only the status values 0, 256 and 260. getStatus reads field 1 for command ids 129 to 132
 * and throws for any other id. isReplyValid always returns false, since a status reply ends an
 * exchange and no reply to it is accepted.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * A message of type status reply used with the ADSAP2 protocol.
 * @see Adsap2Message
 */
public class Adsap2StatusReply extends Adsap2Message
{
    /**
     * Built at class load by toXoredChars then xorDecode; entry 1 is the first argument of every
     * Trace call here.
     */
    private static final String lookupStrings[] = { xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")),xorDecode(toXoredChars("")) };
    /**
     * Protected; other code outside the package uses the static factories, which choose the
     * command id.
     */
    protected Adsap2StatusReply(int commandId, Vector<MessageField> fields)
    {
        super(commandId, fields);
    }
    public int getStatus()
        throws ExceptionRequestFailed
    {
        // The -1 is never read, because the default branch throws before getFieldDataShort is
        // reached.
        int field = -1;
        switch (getCommandId())
        {
            // Each of the four known reply ids keeps its status in field 1.
            case 129:
            {
                field = 1;
                break;
            }
            case 130:
            {
                field = 1;
                break;
            }
            case 131:
            {
                field = 1;
                break;
            }
            case 132:
            {
                field = 1;
                break;
            }
            // An unknown command id is logged with its value and raises ExceptionRequestFailed.
            default:
            {
                Trace.logError(lookupStrings[1], lookupStrings[4] + getCommandId() + "");
                throw new ExceptionRequestFailed();
            }
        }
        return getFieldDataShort(field);
    }
    @Override
    public boolean isReplyValid(Adsap2Message reply)
    {
        // Both branches return false; only the logged message differs, and the second one includes
        // the command id of the reply it was given.
        if (reply == null)
        {
            Trace.logError(lookupStrings[1], lookupStrings[2]);
            return false;
        }
        else
        {
            Trace.logError(lookupStrings[1], lookupStrings[3] + reply.getCommandId() + "");
            return false;
        }
    }
    public static Adsap2StatusReply createSetCertificatesReply(int status)
        throws ExceptionRequestFailed
    {
        // For example, status 256 passes this check, while status 5 is logged and raises
        // ExceptionRequestFailed.
        if (status != 0 && status != 256 && status != 260)
        {
            Trace.logError(lookupStrings[1], lookupStrings[5] + status + "");
            throw new ExceptionRequestFailed();
        }
        else
        {
            Vector<MessageField> fields = new Vector<MessageField>();
            fields.add(MessageField.createMessageFieldShort(1, status));
            // Command id 129 is the one Adsap2SetCertificatesRequest.isReplyValid requires.
            return new Adsap2StatusReply(129, fields);
        }
    }
    public static Adsap2StatusReply createClearCertificatesReply(int status)
        throws ExceptionRequestFailed
    {
        // Accepts the same three status values as createSetCertificatesReply.
        if (status != 0 && status != 256 && status != 260)
        {
            Trace.logError(lookupStrings[1], lookupStrings[0] + status + "");
            throw new ExceptionRequestFailed();
        }
        else
        {
            Vector<MessageField> fields = new Vector<MessageField>();
            fields.add(MessageField.createMessageFieldShort(1, status));
            // 130 is among the ids getStatus accepts, so the status can be read back from field 1.
            return new Adsap2StatusReply(130, fields);
        }
    }
    
    
    /**
     * Only one-character input is XORed with 0x68; other lengths pass through unchanged.
     */
    private static char[] toXoredChars(String s) 
    {
	    char[] chars = s.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 0x68;
	    }
	    return chars;
	}


    /**
     * Same scheme as in the other message classes, but with this class's five key values, applied
     * in place by index modulo 5 before interning.
     */
    private static String xorDecode(char[] raw) 
    {
	    int len = raw.length;
	    char[] res = raw;
	    for (int n = 0; n < len; n++) {
	        switch (n % 5) {
	        case 0:
	            res[n] ^= 0x36;
	            break;
	        case 1:
	            res[n] ^= 0x4c;
	            break;
	        case 2:
	            res[n] ^= 0x49;
	            break;
	        case 3:
	            res[n] ^= 0x72;
	            break;
	        default:
	            res[n] ^= 0x68;
	            break;
	        }
	    }
	    return (new String(res)).intern();
	}
    
}
