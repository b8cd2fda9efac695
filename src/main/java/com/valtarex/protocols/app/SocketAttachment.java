/*
 * Wraps a non-blocking SocketChannel registered with a selector, with this object as the key's
 * attachment, and keeps its interest ops in step with its buffers. Incoming bytes collect in
 * readBuffer, which stays in read mode between calls. Outgoing bytes come from activeWriteBuffer,
 * which is either the default writeBuffer or the head of a queue of packets handed to write().
 * handle() runs on the selector thread, while write() may be called from other threads and holds
 * the shared lock around its interest change.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class SocketAttachment
{
    SocketChannel channel;
    SelectionKey key;
    private LinkedList pendingWrites = new LinkedList();
    private ByteBuffer readBuffer;
    private ByteBuffer writeBuffer;
    private ByteBuffer activeWriteBuffer;
    private Object lock;

    public SocketAttachment(SocketChannel channel, Selector selector,
        Object lock, ByteBuffer readBuffer, ByteBuffer writeBuffer)
        throws IOException
    {
        // A channel must be non-blocking before registration, or register throws
        // IllegalBlockingModeException.
        channel.configureBlocking(false);
        this.channel = channel;
        this.readBuffer = readBuffer;
        this.writeBuffer = writeBuffer;
        this.activeWriteBuffer = this.writeBuffer;
        this.lock = lock;
        register(selector);
    }

    void register(Selector selector) throws IOException
    {
        Trace.logInfo(strings[0], strings[2] + channel + " " +
            selector + " " + key);
        // Cancels any earlier key, so moving to a new selector, as the server's rebuild does,
        // leaves no second live key behind.
        if (key != null) {
            try {
                key.cancel();
            } catch (Exception t) {
            }
        }
        // Registers with no interest at first, then derives read and write interest from the
        // buffers.
        key = channel.register(selector, 0, this);
        Trace.logInfo(strings[0], strings[1] + channel + " " + key);
        updateReadInterest();
        updateWriteInterest();
    }

    public void close()
    {
        try {
            // Detaching first makes the selector loop cancel the key instead of calling back into
            // this object.
            key.attach(null);
        } catch (Exception t) {
        }
        readBuffer = null;
        writeBuffer = null;
        activeWriteBuffer = null;
        try {
            key.cancel();
        } catch (Exception t) {
        }
        try {
            channel.close();
        } catch (Exception t) {
        }
    }

    public void write(byte[] packet)
    {
        synchronized (pendingWrites) {
            // ByteBuffer.wrap shares the packet array, so the caller must not change it until it
            // has been sent.
            pendingWrites.addLast(ByteBuffer.wrap(packet));
            // Promotes the packet at once when it is the only one queued and the default buffer is
            // active; otherwise doWrite takes packets in order.
            if ((pendingWrites.size() == 1) &&
                (activeWriteBuffer == writeBuffer)) {
                activeWriteBuffer = (ByteBuffer) pendingWrites.removeFirst();
            }
        }
        synchronized (lock) {
            // The wakeup and the interest change happen under lock, so the selector thread waits
            // at its lock and then selects with the new interest.
            key.selector().wakeup();
            try {
                updateWriteInterest();
            } catch (CancelledKeyException e) {
                Trace.logError(strings[3], strings[4], e);
            }
        }
    }

    final void updateWriteInterest()
    {
        // OP_WRITE stays on only while the active buffer still has unsent bytes.
        if (activeWriteBuffer != null && activeWriteBuffer.hasRemaining()) {
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        } else {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        }
    }

    final void updateReadInterest()
    {
        // In read mode, a limit equal to capacity with position 0 means the buffer is full of
        // unconsumed data. With capacity 2048 and 2048 unread bytes, reading stops until the
        // consumer advances position.
        if ((readBuffer.limit() == readBuffer.capacity()) &&
            (readBuffer.position() == 0)) {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
        } else {
            key.interestOps(key.interestOps() | SelectionKey.OP_READ);
        }
    }

    ByteBuffer getReadBuffer()
    {
        return readBuffer;
    }

    ByteBuffer getWriteBuffer()
    {
        return writeBuffer;
    }

    void setReadBuffer(ByteBuffer readBuffer)
    {
        this.readBuffer = readBuffer;
    }

    void setWriteBuffer(ByteBuffer writeBuffer)
    {
        // If the old default buffer was active, the new one becomes active; a packet that is being
        // sent keeps its place.
        synchronized (pendingWrites) {
            ByteBuffer currentWriteBuffer = this.writeBuffer;
            this.writeBuffer = writeBuffer;
            if (currentWriteBuffer == activeWriteBuffer) {
                activeWriteBuffer = this.writeBuffer;
            }
        }
    }

    void doWrite() throws IOException
    {
        if ((key.readyOps() & SelectionKey.OP_WRITE) != 0) {
            int written = channel.write(activeWriteBuffer);
            // Keeps writing while each call sends more than 1024 bytes; a shorter write ends the
            // loop until the next ready event.
            while (written > 1024) {
                written = channel.write(activeWriteBuffer);
            }
            // A drained packet is replaced by the next queued one, or by writeBuffer when the
            // queue is empty; a drained writeBuffer stays active.
            if (!activeWriteBuffer.hasRemaining() &&
                activeWriteBuffer != writeBuffer) {
                synchronized (pendingWrites) {
                    if (pendingWrites.size() == 0) {
                        activeWriteBuffer = writeBuffer;
                    } else {
                        activeWriteBuffer = (ByteBuffer) pendingWrites
                            .removeFirst();
                    }
                }
            }
            updateWriteInterest();
        }
    }

    void doRead() throws IOException
    {
        if ((key.readyOps() & SelectionKey.OP_READ) != 0) {
            // compact moves unread bytes to the front and switches the buffer to write mode for
            // the channel read.
            readBuffer.compact();
            int read = channel.read(readBuffer);
            // End of stream is reported as an IOException for the caller to handle.
            if (read == -1) {
                Trace.logError(strings[6], strings[7]);
                throw new IOException(strings[5]);
            }
            while (read > 1024) {
                read = channel.read(readBuffer);
            }
            // flip returns the buffer to read mode, with position 0 and limit at the end of the
            // data.
            readBuffer.flip();
            updateReadInterest();
        }
    }

    void handle() throws IOException
    {
        // On each ready event, pending output is sent before new input is read.
        doWrite();
        doRead();
    }

    /**
     * XORs each character in place with one of five keys, picked by index modulo 5, and returns
     * the interned result.
     */
    private static String decodeString(char p[]) {
         int i = 0;
         for (int n = (p = p).length; n > i; ++i) {
              switch (i % 5) {
                   case 0:  p[i] ^=  (char) 7;  break;
                   case 1:  p[i] ^=  (char) 85;  break;
                   case 2:  p[i] ^=  (char) 77;  break;
                   case 3:  p[i] ^=  (char) 104;  break;
                   default:  p[i] ^=  (char) 108;  break;
              }
         }
         return new String(p).intern();
    }

    private static char[] decodeChars(String s) {
        char sArr[] = s.toCharArray();
        if (sArr.length == 1) {
            sArr[0] ^= 0x6c;
        }
        return sArr;
    }

    /**
     * Log texts, built at class load and used by index.
     */
    private static final String[] strings = new String[] {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")) };
}
