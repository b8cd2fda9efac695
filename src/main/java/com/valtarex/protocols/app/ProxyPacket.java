/*
 * Holds one framed application message, a command byte plus a map of numbered binary fields,
 * either parsed step by step from a non-blocking SocketChannel or built in memory and encoded. The
 * no-arg constructor starts a two-stage parse. read() fills a fixed header buffer, parseHeader()
 * swaps in a body buffer sized from the header, and parseBody() splits that buffer into fields and
 * marks the packet complete. Any framing error also marks it complete, and errorCode records which
 * check failed. The field and command getters and toByteArray() refuse to run until the packet is
 * complete.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProxyPacket
{
    public static final int ERROR_NONE = 0;
    public static final int ERROR_BAD_HEADER = 1;
    public static final int ERROR_BODY_TOO_LONG = 2;
    public static final int ERROR_FIELD_TOO_LONG = 3;
    public static final int ERROR_FIELD_NOT_TERMINATED = 4;
    public static final int ERROR_BAD_TRAILER = 5;
    public static final int ERROR_EOS = 6;
    /**
     * Parse stages. State only moves forward, from READING_HEADER to READING_BODY to COMPLETE, and
     * a packet made with a command starts at COMPLETE.
     */
    private static final int READING_HEADER = 0;
    private static final int READING_BODY = 1;
    private static final int COMPLETE = 2;

    private int errorCode = ERROR_NONE;
    private int cmd;
    private HashMap fields = new HashMap();
    /**
     * Writes go through this view. For a parsed packet it is an unmodifiable wrapper, so addField
     * and removeField throw UnsupportedOperationException there, while parseBody fills the backing
     * map directly.
     */
    private Map fieldView = fields;
    private int state = COMPLETE;
    /**
     * Bytes of the current parse stage, with bufferOffset counting how many have arrived so far.
     */
    private byte[] buffer;
    private int bufferOffset = 0;

    public ProxyPacket()
    {
        // Starts with a buffer exactly one header long, so the first completed fill is always the
        // header.
        state = READING_HEADER;
        buffer = new byte[AppConstants.HEADER_LEN];
        bufferOffset = 0;
        fieldView = Collections.unmodifiableMap(fields);
    }

    public ProxyPacket(int cmd)
    {
        // Leaves state at COMPLETE and the fields mutable, so fields can be added straight away
        // and the packet encoded.
        this.cmd = cmd;
    }

    @Override
    public String toString()
    {
        String fieldStr = "";
        for (Object key : fields.keySet()) {
            byte[] value = (byte[]) fields.get(key);
            String valueStr = "";
            for (int i = 0; i < value.length; i++) {
                // Masking with 0xff gives the unsigned byte, and a single digit is padded, so byte
                // 5 prints as 05 and byte -1 as ff.
                String str = Integer.toHexString(value[i] & 0xff);
                if (str.length() == 1) {
                    valueStr += "0" + str;
                } else {
                    valueStr += str;
                }
            }
            fieldStr += key + strings[8] + valueStr + strings[4];
        }
        if (fieldStr.length() > 0) {
            // Drops the last two characters, the separator appended after the final field, but
            // only when at least one field was written.
            fieldStr = fieldStr.substring(0, fieldStr.length() - 2);
        }
        return strings[6] + cmd + strings[9] + errorCode + strings[7]
            + fieldStr + strings[5];
    }

    public boolean isValid()
    {
        return errorCode == ERROR_NONE;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getCmd()
    {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[3]);
        }
        return cmd;
    }

    public void addField(int id, byte[] value)
    {
        // Ids are boxed as Integer keys, and adding an existing id replaces its value.
        fieldView.put(new Integer(id), value);
    }

    public void removeField(int id)
    {
        fieldView.remove(new Integer(id));
    }

    public boolean containsField(int id)
    {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[2]);
        }
        return fieldView.containsKey(new Integer(id));
    }

    public byte[] getField(int id)
    {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[2]);
        }
        return (byte[]) fieldView.get(new Integer(id));
    }

    public Iterator getFieldIds()
    {
        if (!isComplete()) {
            throw new UnsupportedOperationException(strings[2]);
        }
        return fieldView.keySet().iterator();
    }

    public boolean isComplete()
    {
        return state == COMPLETE;
    }

    public void read(SocketChannel channel) throws IOException
    {
        // Only packets still being parsed can read; a complete one, including any built with a
        // command, is rejected.
        if (isComplete()) {
            Trace.logError(strings[13], strings[10]);
            throw new UnsupportedOperationException(strings[11]);
        }
        while (state != COMPLETE) {
            // The temporary buffer holds only the bytes still missing for the current stage, so
            // one read never consumes bytes of the next stage or the next packet.
            ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length
                - bufferOffset);
            int count = channel.read(byteBuffer);
            if (count > 0) {
                byteBuffer.flip();
                count = byteBuffer.remaining();
                byteBuffer.get(buffer, bufferOffset, count);
                bufferOffset += count;
                // A full buffer advances the stage. After the header, parseHeader replaces buffer
                // and resets bufferOffset, and the loop goes on reading the body in the same call.
                if (bufferOffset == buffer.length) {
                    switch (state) {
                    case READING_HEADER:
                        parseHeader();
                        break;
                    case READING_BODY:
                        parseBody();
                        break;
                    }
                }
                continue;
            } else if (count == -1) {
                Trace.logError(strings[13], strings[12]);
                errorCode = ERROR_EOS;
                state = COMPLETE;
            }
            // nothing more available for now
            break;
        }
    }

    private void parseHeader()
    {
        // Checks run in order: start byte, then signature, then length. The first failure sets the
        // error code and stops.
        if (buffer[AppConstants.SOH_OFFSET] != AppConstants.SOH) {
            errorCode = ERROR_BAD_HEADER;
            state = COMPLETE;
            return;
        }
        byte[] signature = strings[0].getBytes();
        // Signature bytes are compared with buffer positions 1 onward, directly after the start
        // byte.
        for (int i = 1; i <= signature.length; i++) {
            if (signature[i - 1] != buffer[i]) {
                errorCode = ERROR_BAD_HEADER;
                state = COMPLETE;
                return;
            }
        }
        cmd = buffer[AppConstants.CMD_OFFSET] & 0xff;
        int len = 0;
        // The length is read big-endian; with four length bytes 00 00 01 02 it comes out as 258.
        for (int i = 0; i < AppConstants.RECORD_LENGTH_FIELD_LENGTH; i++) {
            len <<= 8;
            len |= (buffer[AppConstants.RECORD_LEN_OFFSET + i] & 0xff);
        }
        // With a four-byte length whose top bit is set, len turns negative, and that case is
        // caught here along with anything above MAX_SIZE.
        if (len < 0 || len > AppConstants.MAX_SIZE) {
            errorCode = ERROR_BODY_TOO_LONG;
            state = COMPLETE;
            return;
        }
        // The body buffer also holds the trailer, so body and trailer arrive through the same read
        // loop.
        buffer = new byte[len + AppConstants.TRAILER_LEN];
        bufferOffset = 0;
        state = READING_BODY;
    }

    private void parseBody()
    {
        int offset = 0;
        int trailerPos = buffer.length - AppConstants.TRAILER_LEN;
        // The trailer is checked before any field, so a bad trailer leaves the map empty.
        if (buffer[trailerPos] != AppConstants.TRAILER) {
            errorCode = ERROR_BAD_TRAILER;
            state = COMPLETE;
            return;
        }
        // Each field is an id byte, a two-byte big-endian length, the value and a terminator byte;
        // for example 07 00 02 AA BB FF yields field 7 with value AA BB.
        while (offset < trailerPos) {
            int id = buffer[offset++] & 0xff;
            int len = (buffer[offset++] & 0xff) << 8;
            len |= buffer[offset++] & 0xff;
            // Rejects a field whose value and terminator would run into the trailer.
            if (offset + len + AppConstants.FIELD_TERM_LEN > trailerPos) {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = COMPLETE;
                return;
            }
            byte[] fieldValue = new byte[len];
            System.arraycopy(buffer, offset, fieldValue, 0, len);
            offset += len;
            // A repeated id overwrites the earlier value. The value is stored before its
            // terminator is checked, so a field that fails the next check stays in the map.
            fields.put(new Integer(id), fieldValue);
            if (buffer[offset++] != -1) {
                errorCode = ERROR_FIELD_NOT_TERMINATED;
                state = COMPLETE;
                return;
            }
        }
        state = COMPLETE;
        // The parse buffer is released only on success; error paths keep it.
        buffer = null;
    }

    public byte[] toByteArray()
    {
        // A parsed packet that ended with an error also counts as complete and encodes its command
        // and whatever fields it holds.
        if (this.state != COMPLETE) {
            throw new UnsupportedOperationException(strings[1]);
        }
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            // The body is built first because its length goes into the header, and fields come out
            // in map iteration order.
            for (Iterator it = getFieldIds(); it.hasNext();) {
                int id = ((Integer) it.next()).intValue();
                byte[] value = getField(id);
                // writeByte keeps only the low 8 bits of the id, and writeShort only the low 16
                // bits of the length.
                dataOut.writeByte(id);
                dataOut.writeShort(value.length);
                dataOut.write(value);
                dataOut.writeByte(AppConstants.FIELD_TERM);
            }
            dataOut.close();
            byte[] body = bytesOut.toByteArray();
            bytesOut.reset();
            dataOut = new DataOutputStream(bytesOut);
            dataOut.writeByte(AppConstants.SOH);
            // writeBytes emits the low byte of each character of the signature.
            dataOut.writeBytes(strings[0]);
            dataOut.writeByte(cmd);
            // The body length is written as a four-byte big-endian int.
            dataOut.writeInt(body.length);
            dataOut.write(body);
            dataOut.writeByte(AppConstants.TRAILER);
            dataOut.close();
            return bytesOut.toByteArray();
        } catch (IOException t) {
            // Wraps the checked IOException declared by DataOutputStream so callers need not
            // handle it.
            throw new RuntimeException(t);
        }
    }

    /**
     * XORs each character in place with one of five keys, picked by its index modulo 5, and
     * returns the interned result.
     */
    private static String decodeString(char p[]) {
         int i = 0;
         for (int n = (p = p).length; n > i; ++i) {
              switch (i % 5) {
                   case 0:  p[i] ^=  (char) 9;  break;
                   case 1:  p[i] ^=  (char) 25;  break;
                   case 2:  p[i] ^=  (char) 104;  break;
                   case 3:  p[i] ^=  (char) 34;  break;
                   default:  p[i] ^=  (char) 89;  break;
              }
         }
         return new String(p).intern();
    }

    private static char[] decodeChars(String s) {
        char sArr[] = s.toCharArray();
        // Only one-character inputs get this extra XOR before decodeString.
        if (sArr.length == 1) {
            sArr[0] ^= 0x59;
        }
        return sArr;
    }

    /**
     * Message and signature texts, built once at class initialization and referred to only by
     * index.
     */
    private static final String[] strings = new String[] {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
}
