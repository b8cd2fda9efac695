/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2Transport (MindTerm is
 * served by no registry). Written from its caller in this project
 * (socket/SSHHelper), not from MindTerm's source. The SSH version exchange and
 * key exchange are handed on to jsch (com.github.mwiede:jsch), run over the
 * socket the caller connected.
 */
package com.mindbright.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.mindbright.util.SecureRandomAndPad;

/**
 * The client side of an SSH2 transport over a connected socket, up to the end
 * of the key exchange. The server's host key goes to the event handler's
 * {@link SSH2TransportEventAdapter#kexAuthenticateHost}; a refusal aborts the
 * exchange.
 * <p>
 * jsch draws its random values from one process-wide generator that it makes
 * itself, so the given {@link SecureRandomAndPad} is kept but not handed on.
 * jsch runs with its default algorithms: the preferences name none (their
 * keys are blank).
 */
public class SSH2Transport
{
    private final Socket socket;
    private final SSH2Preferences preferences;
    private final SecureRandomAndPad random;
    private SSH2TransportEventAdapter eventHandler = new SSH2TransportEventAdapter();
    private Session session;
    private volatile boolean kexComplete;

    public SSH2Transport(Socket socket, SSH2Preferences preferences, SecureRandomAndPad random)
    {
        this.socket = socket;
        this.preferences = preferences;
        this.random = random;
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    /**
     * Runs the version exchange and the key exchange with the server. jsch
     * goes on to user authentication, which this transport does not offer; the
     * exchange counts as done once the host key was accepted.
     *
     * @throws IOException when the exchange fails or the host key is refused
     */
    public void boot() throws IOException
    {
        try
        {
            JSch jsch = new JSch();
            session = jsch.getSession(null, socket.getInetAddress().getHostAddress(), socket.getPort());
            session.setSocketFactory(new SocketFactory()
            {
                public Socket createSocket(String host, int port)
                {
                    return socket;
                }

                public InputStream getInputStream(Socket s) throws IOException
                {
                    return s.getInputStream();
                }

                public OutputStream getOutputStream(Socket s) throws IOException
                {
                    return s.getOutputStream();
                }
            });
            session.setHostKeyRepository(new HostHandlerRepository(jsch.getHostKeyRepository()));
            session.setConfig("StrictHostKeyChecking", "yes");
            session.connect();
        }
        catch (JSchException e)
        {
            if (!kexComplete)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * @return whether the key exchange has finished; <code>false</code> when it
     *         failed
     */
    public boolean waitForKEXComplete()
    {
        return kexComplete;
    }

    /**
     * Ends the connection and closes the socket. jsch sends no reason text, so
     * the description is not sent.
     */
    public void normalDisconnect(String description)
    {
        if (session != null)
        {
            session.disconnect();
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // the connection is ended either way
        }
    }

    /**
     * jsch's check of the server's host key, answered by the event handler.
     * The other members are jsch's own repository's.
     */
    private class HostHandlerRepository implements HostKeyRepository
    {
        private final HostKeyRepository known;

        HostHandlerRepository(HostKeyRepository known)
        {
            this.known = known;
        }

        public int check(String host, byte[] key)
        {
            if (!eventHandler.kexAuthenticateHost(SSH2Transport.this, new SSH2Signature(key)))
            {
                return NOT_INCLUDED;
            }
            kexComplete = true;
            return OK;
        }

        public void add(HostKey hostkey, UserInfo ui)
        {
            known.add(hostkey, ui);
        }

        public void remove(String host, String type)
        {
            known.remove(host, type);
        }

        public void remove(String host, String type, byte[] key)
        {
            known.remove(host, type, key);
        }

        public String getKnownHostsRepositoryID()
        {
            return known.getKnownHostsRepositoryID();
        }

        public HostKey[] getHostKey()
        {
            return known.getHostKey();
        }

        public HostKey[] getHostKey(String host, String type)
        {
            return known.getHostKey(host, type);
        }
    }
}
