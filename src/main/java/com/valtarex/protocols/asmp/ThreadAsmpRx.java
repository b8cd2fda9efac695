/*
 * Reads ASMP frames from a session's input stream on a continuous thread and queues each complete
 * frame as an AsmpRequest for nextRequest to hand out. Each pass reads one frame: start byte,
 * signature, sequence, command, four-byte length, payload and terminator, checking the start byte,
 * signature, size and terminator. A frame that fails a check is dropped and reading resumes on the
 * next pass; a read exception reports the connection lost and usually stops the thread. connected
 * and input are cleared only on that stop path, which isConnected reflects.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

public class ThreadAsmpRx extends ThreadContinuous
{
    public static final long MSGLOOP_SLEEP_TIME = 5L;
    private int sequence = 0;
    /**
     * Frames enter this queue from performTask and leave through nextRequest.
     */
    private BlockingQueue requestQueue = new BlockingQueue();
    private DataInputStream input = null;
    private boolean connected = false;
    private ThreadAsmpSession session = null;
    /**
     * Loaded once in the static block; it supplies the text sent with connection-lost notices.
     */
    static ResourceBundle messages;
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
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")),};

    static
    {
        messages = ResourceBundle.getBundle(xorDecode(xorChars("")));
    }

    ThreadAsmpRx(ThreadAsmpSession session, DataInputStream input)
    {
        // MSGLOOP_SLEEP_TIME goes to the superclass, and the thread is named after the session's
        // target address.
        super(MSGLOOP_SLEEP_TIME);
        Trace.logFine(obfuscatedStrings[26], obfuscatedStrings[27]);
        setName(obfuscatedStrings[25] + session.getTargetAddress().toString() + ""); //$NON-NLS-1$
        this.input = input;
        this.session = session;
        this.connected = true;
    }

    /**
     * Waits on the queue with a 1000 argument; ExceptionNoValue from the queue reaches the caller
     * unchanged, and ExceptionInvalidArgument is logged and turned into ExceptionNoValue so
     * callers handle one exception type.
     */
    AsmpRequest nextRequest() throws ExceptionNoValue
    {
        try
        {
            return (AsmpRequest)this.requestQueue.remove(1000L);
        }
        catch (ExceptionInvalidArgument ex)
        {
            Trace.logError(obfuscatedStrings[24], ex.getMessage(), ex);
            throw new ExceptionNoValue();
        }
    }

    protected void performTask()
    {
        try
        {
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[0]);
            byte startByte = this.input.readByte();
            // A wrong start byte is consumed and dropped; the next pass tries the following byte,
            // so the reader moves forward one byte at a time until it finds SOH.
            if (startByte != Asmp.SOH)
            {
                return;
            }
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[9]);
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[21]);
            byte[] stringBytes = new byte[Asmp.SIGNATURE_FIELD_LENGTH];
            this.input.readFully(stringBytes, 0, Asmp.SIGNATURE_FIELD_LENGTH);
            String magicNumber = new String(stringBytes);
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[1] + magicNumber);
            // The signature is compared ignoring case; on a mismatch its bytes are already
            // consumed, so the next pass starts reading partway into that frame.
            if (!magicNumber.equalsIgnoreCase(obfuscatedStrings[4]))
            {
                Trace.logError(obfuscatedStrings[20], obfuscatedStrings[8]);
                return;
            }
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[3]);
            int sequence = this.input.readUnsignedShort();
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[5] + sequence);

            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[10]);
            int cmd = this.input.readUnsignedByte();
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[2] + cmd);

            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[18]);
            // The length is a signed four-byte value; anything above Asmp.MAX_SIZE drops the frame
            // before a buffer is allocated, leaving its payload unread in the stream.
            int dataLen = this.input.readInt();
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[15] + dataLen);
            if (dataLen > Asmp.MAX_SIZE)
            {
                Trace.logError(obfuscatedStrings[20], obfuscatedStrings[11]);
                return;
            }
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[19]);
            byte[] data = new byte[dataLen];
            this.input.readFully(data, 0, dataLen);

            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[16]);
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[14]);
            byte endByte = this.input.readByte();
            // Only a frame ending in TERMINATOR is queued; otherwise the whole frame is discarded.
            if (endByte != Asmp.TERMINATOR)
            {
                Trace.logError(obfuscatedStrings[20], obfuscatedStrings[12] + endByte);
                return;
            }
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[17]);
            // The queued request carries the frame's payload, command and sequence number.
            AsmpRequest request = new AsmpRequest(data, cmd, sequence);
            AsnOctetString octetStrDebug = new AsnOctetString(data);
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[6] + octetStrDebug.getStringValue());
            this.requestQueue.add(request);
        }
        catch (Exception ex)
        {
            Trace.logFine(obfuscatedStrings[20], obfuscatedStrings[7] + ex.getMessage());
            this.session.notifyObserverConnectionLost(messages.getString(obfuscatedStrings[13]));
            // The thread keeps running only for an SSL, backward-compatible session whose setup is
            // not yet complete; in every other case input and connected are cleared and the thread
            // stops, after the connection-lost notice above.
            if (!(this.session.isSslConnection()) || !(this.session.isBackwardCompatible()) || (this.session.isSessionSetupComplete()))
            {
                this.input = null;
                this.connected = false;
                stopThread();
            }
        }
    }

    /**
     * Logs the shutdown and swallows any exception, so cleanup never throws.
     */
    protected void cleanup()
    {
        try
        {
            Trace.logFine(obfuscatedStrings[22], obfuscatedStrings[23]);
        }
        catch (Exception ex)
        {
        }
    }

    public boolean isConnected()
    {
        return this.connected;
    }

	/**
	 * A one-character string has its character XORed with a fixed constant; strings of any other
	 * length pass through unchanged.
	 */
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '0';
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five values chosen by index modulo 5, then interns
	 * the result.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] ^= i % 5 == 0 ? 2 : (i % 5 == 1 ? 54 : (i % 5 == 2 ? 28
					: (i % 5 == 3 ? 121 : 48)));
		}
		return new String(chars).intern();
	}
}
