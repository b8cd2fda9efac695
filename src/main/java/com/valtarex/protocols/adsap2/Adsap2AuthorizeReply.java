/*
 * Models the reply to an authorize request as a list of numbered fields: 1 holds the status as a
 * short, 2 the preemption level as a byte, 3 the appliance role, 4 and 5 rights strings, and 6 a
 * long token. Three createAuthorizeReply factories check the status, then build the field list,
 * adding fields 2 and up only for status 0. The getters read fields back by the same numbers, and
 * isValid checks that a status-0 reply carries fields 2 and 3. Role names are matched against
 * entries of the _s table, which is decoded when the class loads.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2AuthorizeReply extends Adsap2StatusReply
{

    /**
     * The constructor is protected, so outside code gets instances from the factories, which
     * always put the status in field 1; the value 132 goes to Adsap2StatusReply together with the
     * fields.
     */
    protected Adsap2AuthorizeReply(Vector vFields)
    {
        super(132, vFields);
    }

    /**
     * Fields 2 to 6 exist only in status-0 replies built by the factories, so on other replies
     * these getters are reading fields that were never added.
     */
    public int getPreemptionLevel() throws ExceptionRequestFailed
    {
        return getFieldDataByte(2);
    }

    public String getApplianceRole() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(3);
    }

    public String getApplianceRights() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(4);
    }

    public String getTargetRights() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(5);
    }

    public long getAuthenticationToken() throws ExceptionRequestFailed
    {
        return getFieldDataLong(6);
    }

    /**
     * A reply whose status cannot be read is invalid; a status-0 reply also needs fields 2 and 3,
     * while any other status needs nothing else, so a status-259 reply with only field 1 returns
     * true.
     */
    public boolean isValid()
    {
        Trace.logInfo(_s[1], _s[6]);
        int status;

        try
        {
            status = getStatus();
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(_s[1], _s[5]);
            return(false);
        }
        // this code uses short-circuiting behavior
        if ( (status == 0) &&
             ( (!isFieldAvailable(2)) || (!isFieldAvailable(3)) ) )
        {
            Trace.logError(_s[1], _s[4]);
            return(false);
        }
        return(true);
    }

    /**
     * Null is rejected first, so equals is never called on null; otherwise the role must equal one
     * of three table entries exactly, case included.
     */
    public static boolean isValidApplianceRole(String sApplianceRole)
    {
        if (sApplianceRole == null)
        {
            Trace.logInfo(_s[1], _s[9]);
            return(false);
        }
        if  ( (sApplianceRole.equals(_s[11])) || (sApplianceRole.equals(_s[10])) ||
              (sApplianceRole.equals(_s[8])) )
        {
            Trace.logInfo(_s[1], _s[12] + sApplianceRole + "");
            return(true);
        }
        Trace.logInfo(_s[1], _s[7] + sApplianceRole + "");
        return(false);
    }

    /**
     * This status-only form accepts just 256 or 259; status 0 is refused here because a status-0
     * reply needs a role, so nStatus = 0 throws.
     */
    public static Adsap2AuthorizeReply createAuthorizeReply(int nStatus) throws ExceptionRequestFailed
    {
        if ( (nStatus != 256) && (nStatus != 259) )
        {
            Trace.logError(_s[1], _s[3] + nStatus + "");
            throw new ExceptionRequestFailed();
        }
        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        return(new Adsap2AuthorizeReply(vFields));
    }

    /**
     * Status 0 is also allowed here, but only with a role that isValidApplianceRole accepts; for
     * 256 or 259, nPreemptionLevel and sApplianceRole are ignored.
     */
    public static Adsap2AuthorizeReply createAuthorizeReply(int nStatus, int nPreemptionLevel,String sApplianceRole) throws ExceptionRequestFailed
    {
        if ( (nStatus != 0) && (nStatus != 256) && (nStatus != 259) )
        {
            Trace.logError(_s[1], _s[2] + nStatus + "");
            throw new ExceptionRequestFailed();
        }
        if ( (nStatus == 0) && (!isValidApplianceRole(sApplianceRole)) )
        {
            Trace.logError(_s[1], _s[0] + sApplianceRole + "");
            throw new ExceptionRequestFailed();
        }
        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        if (nStatus == 0)
        {
            vFields.add(MessageField.createMessageFieldByte(2, nPreemptionLevel));
            vFields.add(MessageField.createMessageFieldUTF(3, sApplianceRole));
        }
        return(new Adsap2AuthorizeReply(vFields));
    }

    /**
     * The checks match the three-argument form, and fields 4, 5 and 6 are added only when status
     * is 0 and the matching argument is non-null; lToken is a boxed Long so that null can mean no
     * token.
     */
    public static Adsap2AuthorizeReply createAuthorizeReply(int nStatus, int nPreemptionLevel,String sApplianceRole, String sApplianceRights, String sTargetRights, Long lToken) throws ExceptionRequestFailed
    {
        if ( (nStatus != 0) && (nStatus != 256) && (nStatus != 259) )
        {
            Trace.logError(_s[1], _s[2] + nStatus + "");
            throw new ExceptionRequestFailed();
        }
        if ( (nStatus == 0) && (!isValidApplianceRole(sApplianceRole)) )
        {
            Trace.logError(_s[1], _s[0] + sApplianceRole + "");
            throw new ExceptionRequestFailed();
        }
        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        if (nStatus == 0)
        {
            vFields.add(MessageField.createMessageFieldByte(2, nPreemptionLevel));
            vFields.add(MessageField.createMessageFieldUTF(3, sApplianceRole));
            if (sApplianceRights != null)
            {
                vFields.add(MessageField.createMessageFieldUTF(4, sApplianceRights));
            }
            if (sTargetRights != null)
            {
                vFields.add(MessageField.createMessageFieldUTF(5, sTargetRights));
            }
            if (lToken != null)
            {
                vFields.add(MessageField.createMessageFieldLong(6, lToken.longValue()));
            }
        }
        return(new Adsap2AuthorizeReply(vFields));
    }

    // Encoded resource strings
    private static final String Adsap2AuthorizeReply_0 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_1 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_2 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_3 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_4 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_5 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_6 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_7 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_8 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_9 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_10 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_11 = xorDecode(toXoredChars(""));
    private static final String Adsap2AuthorizeReply_12 = xorDecode(toXoredChars(""));

    private static final String[] _s =
    {
        Adsap2AuthorizeReply_0, Adsap2AuthorizeReply_1, Adsap2AuthorizeReply_2, Adsap2AuthorizeReply_3,
        Adsap2AuthorizeReply_4, Adsap2AuthorizeReply_5, Adsap2AuthorizeReply_6, Adsap2AuthorizeReply_7,
        Adsap2AuthorizeReply_8, Adsap2AuthorizeReply_9, Adsap2AuthorizeReply_10, Adsap2AuthorizeReply_11,
        Adsap2AuthorizeReply_12
    };

    /**
     * Input of length one is XORed with 37 here, and xorDecode then applies key 44 at index 0,
     * giving a net XOR of 9 for that char.
     */
    private static char[] toXoredChars(String xoredString)
    {
        char[] c = xoredString.toCharArray();
        if (c.length == 1)
            c[0] ^= 37;
        return(c);
    }

    /**
     * Each char is XORed in place with a key cycling 44, 107, 115, 32, 37 by index mod 5; for
     * example, index 6 gives 6 % 5 = 1 and key 107, and the result is interned.
     */
    private static String xorDecode(char[] c)
    {
        int len = c.length;
        for(int i = 0; i < len; i++)
        {
            char key;
            switch (i % 5)
            {
            case 0:
                key = 44;
                break;
            case 1:
                key = 107;
                break;
            case 2:
                key = 115;
                break;
            case 3:
                key = 32;
                break;
            default:
                key = 37;
                break;
            }
            c[i] ^= key;
        }
        return(new String(c).intern());
    }

}
