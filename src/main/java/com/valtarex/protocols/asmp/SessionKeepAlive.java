/*
 * Sends a keep-alive request through a session on each pass of a continuous thread, and tells the
 * session's observers the connection is lost whenever the exchange fails. performTask encodes two
 * TLV fields (interval and timeout) plus a terminator, passes the request to
 * ThreadAsmpSession.sendRequest, then scans the reply TLVs for a status field. A send failure, a
 * missing reply, an unreadable reply or a status other than 0 or 256 each ends in
 * notifyObserverConnectionLost with the same bundle message.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SessionKeepAlive extends ThreadContinuous
{
    /**
     * The session the request goes through and whose observers hear of failures; it is set once in
     * the constructor.
     */
    final ThreadAsmpSession session;
    private static final String[] obfuscatedStrings = new String[] {
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")),};

    SessionKeepAlive(ThreadAsmpSession theSession)
    {
        // 60000L goes to the superclass, in the same place where ThreadAsmpRx passes its
        // MSGLOOP_SLEEP_TIME.
        super(60000L);
        this.session = theSession;
    }

    protected void performTask()
    {
        // This stays 0 throughout, so each test on it below reduces to its other operand.
        int debugMe = 0;
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // Each field is a type byte, a two-byte length and a two-byte value: interval 60, then
            // timeout 120, then FIELD_TERM, giving 11 bytes in all.
            dout.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_INTERVAL);

            dout.writeShort(2);
            dout.writeShort(60);
            dout.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_TIMEOUT);
            dout.writeShort(2);
            dout.writeShort(120);
            dout.writeByte(Asmp.FIELD_TERM);
            byte[] requestData = bout.toByteArray();
            AsmpRequest keepAlive = new AsmpRequest(requestData, Asmp.KEEP_ALIVE_REQUEST, ThreadAsmpSession.nextRequestId(this.session));

            Trace.logFine(obfuscatedStrings[8], obfuscatedStrings[1]);

            // Any nonzero result from sendRequest is treated as a failed exchange.
            int result = ThreadAsmpSession.sendRequest(this.session, keepAlive, this.session.getIntProperty(obfuscatedStrings[7], obfuscatedStrings[11]));
            if (result != 0)
            {
                Trace.logError(obfuscatedStrings[8], obfuscatedStrings[9]);
                this.session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(obfuscatedStrings[10]));
                return;
            }

            // The reply payload is read back from the same request object that was sent; null
            // counts as a lost connection.
            byte[] data = keepAlive.getData();
            if (data == null)
            {
                Trace.logError(obfuscatedStrings[8], obfuscatedStrings[3]);
                this.session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(obfuscatedStrings[10]));
                return;
            }

            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            // This stays BAD_REPLY unless a type-1 field is found, so a reply with no status field
            // ends as a lost connection.
            int errorCode = AsmpErrorStatus.BAD_REPLY;

            // Walks the reply TLVs until a type byte of 255; if the bytes run out first,
            // EOFException is thrown and handled by the IOException branch.
            do
            {
                int tlvType = din.readUnsignedByte();
                if ((tlvType == 255) && (debugMe == 0))
                {
                    break;
                }

                // A type-1 field is read as length then value, and only the second short is kept;
                // for example, bytes 01 00 02 00 00 FF give errorCode 0 and then stop at 255.
                if ((tlvType == 1) || (debugMe != 0))
                {
                    errorCode = din.readUnsignedShort();
                    errorCode = din.readUnsignedShort();
                    if (debugMe == 0)
                    {
                        continue;
                    }
                }
                // Any other type is skipped by reading its two-byte length and discarding that
                // many bytes.
                int tlvSize = din.readUnsignedShort();
                byte[] tlvData = new byte[tlvSize];
                din.readFully(tlvData);

            }
            while (debugMe == 0);

            Trace.logFine(obfuscatedStrings[8], obfuscatedStrings[2] + errorCode);

            // Status 0 and status 256 both count as a live session; any other value falls through
            // to the connection-lost report.
            if ((errorCode == 0) || (debugMe != 0))
            {
                Trace.logFine(obfuscatedStrings[8], obfuscatedStrings[4]);
                return;
            }

            if ((errorCode == 256) || (debugMe != 0))
            {
                Trace.logFine(obfuscatedStrings[8], obfuscatedStrings[5]);
                return;
            }

            Trace.logError(obfuscatedStrings[8], obfuscatedStrings[9]);
            this.session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(obfuscatedStrings[10]));

        }
        catch (IOException ex)
        {
            Trace.logError(obfuscatedStrings[8], obfuscatedStrings[6]);

            this.session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(obfuscatedStrings[10]));
        }
        catch (ExceptionRequestFailed ex)
        {
            Trace.logError(obfuscatedStrings[8], obfuscatedStrings[0] + ex.getMessage());

            this.session.notifyObserverConnectionLost(ThreadAsmpSession.resourceBundle.getString(obfuscatedStrings[10]));
        }
    }

	/**
	 * A one-character string has its character XORed with a fixed constant; strings of any other
	 * length pass through unchanged.
	 */
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 'r';
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five values chosen by index modulo 5, then interns
	 * the result.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] ^= i % 5 == 0 ? 54 : (i % 5 == 1 ? 125 : (i % 5 == 2
					? 91
					: (i % 5 == 3 ? 52 : 114)));
		}
		return new String(chars).intern();
	}
}
