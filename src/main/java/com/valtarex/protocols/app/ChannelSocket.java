package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * An open tunnel handed to the caller as a plain socket: its streams read and
 * write the tunnel's connected channel.
 */
class ChannelSocket extends Socket
{
    private final SocketChannel channel;

    ChannelSocket(SocketChannel channel)
    {
        this.channel = channel;
    }

    @Override
    public InputStream getInputStream()
    {
        return Channels.newInputStream(channel);
    }

    @Override
    public OutputStream getOutputStream()
    {
        return Channels.newOutputStream(channel);
    }

    @Override
    public synchronized void close() throws IOException
    {
        channel.close();
        super.close();
    }
}
