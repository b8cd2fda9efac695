/*
 * Writes queued ASMP requests to an output stream on a continuous thread, framing each one in the
 * same field order ThreadAsmpRx reads. enqueue adds requests while the writer is open; each pass
 * of performTask takes one request, builds its frame in memory, then writes and flushes it. An
 * IOException closes the writer permanently: later enqueue calls throw and the thread stops.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ThreadAsmpTx extends ThreadContinuous
{
    private BlockingQueue requestQueue = new BlockingQueue();
    /**
     * This is volatile so that a close made on the writer thread is seen by threads calling
     * enqueue.
     */
    private volatile boolean open = true;
    private OutputStream output = null;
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
	};

    ThreadAsmpTx(String name, OutputStream output)
    {
        super(5L);
        Trace.logFine(obfuscatedStrings[7], obfuscatedStrings[8]);
        setName(obfuscatedStrings[6] + name + ""); //$NON-NLS-1$
        this.output = output;
    }

    /**
     * Throws IOException once a write failure has closed the writer; no request is queued after
     * that point.
     */
    void enqueue(AsmpRequest request) throws java.io.IOException
    {
        if (this.open)
        {
            this.requestQueue.add(request);
        }
        else
        {
            throw new java.io.IOException();
        }
    }

    protected void performTask()
    {
        try
        {
            try
            {
                // If remove raises ExceptionNoValue, the pass ends with nothing sent and the next
                // pass waits again.
                AsmpRequest request = (AsmpRequest)requestQueue.remove(1000L);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                // The frame is SOH, signature, two-byte sequence, one-byte command, four-byte
                // length, payload, TERMINATOR; for example, a 10-byte payload gives 19 bytes plus
                // the signature.
                dout.writeByte(Asmp.SOH);

                // writeBytes keeps only the low byte of each character.
                dout.writeBytes(obfuscatedStrings[3]);

                dout.writeShort(request.getSequence());

                dout.writeByte(request.getCommandID());

                byte[] data = request.getData();

                dout.writeInt(data.length);

                dout.write(data);

                dout.writeByte(Asmp.TERMINATOR);

                // The whole frame is built first, so it reaches the stream in one write followed
                // by flush.
                byte out[] = bout.toByteArray();
                AsnOctetString octetStrDebug = new AsnOctetString(data);
                Trace.logFine(obfuscatedStrings[4], obfuscatedStrings[2] + octetStrDebug.getStringValue());
                output.write(out);
                output.flush();
            }
            catch (ExceptionInvalidArgument e)
            {
                Trace.logError(obfuscatedStrings[4], e.getMessage());
            }
            catch (ExceptionNoValue e)
            {
            }
        }
        catch (java.io.IOException e)
        {
            // After a failed write, the request in hand is dropped, requests still queued are
            // never sent, and open turns false so enqueue rejects new ones.
            Trace.logError(obfuscatedStrings[4], obfuscatedStrings[5] + e.getMessage());
            output = null;
            open = false;
            stopThread();
        }
    }

    /**
     * Logs the shutdown and swallows any exception, so cleanup never throws.
     */
    protected void cleanup()
    {
        try
        {
            Trace.logFine(obfuscatedStrings[1], obfuscatedStrings[0]);
        }
        catch (Exception ex)
        {
        }
        ;
    }

	/**
	 * A one-character string has its character XORed with a fixed constant; strings of any other
	 * length pass through unchanged.
	 */
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '\017';
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five values chosen by index modulo 5, then interns
	 * the result.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] ^= i % 5 == 0 ? 125
					: (i % 5 == 1 ? 15 : (i % 5 == 2 ? 95 : (i % 5 == 3
							? 34
							: 15)));
		}
		return new String(chars).intern();
	}
}
