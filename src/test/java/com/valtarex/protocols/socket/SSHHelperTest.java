/*
 * Tests SSHHelper.getSshServerPubKeyCertificate against an in-process sshd that holds a freshly
 * generated host key. A handler on the package logger collects every logged throwable.
 * calledFromSSHHelper then reads the single one to find the method SSHHelper called when it
 * failed. A session listener counts finished key exchanges. Each test must call startServer,
 * because stop() stops the server field after every test.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;

/**
 * SSHHelper against an SSH server on 127.0.0.1 (Apache MINA sshd, in-process).
 * The errors SSHHelper logs through Trace show where the connection stopped.
 */
class SSHHelperTest
{
    /**
     * Records from the loggers below "com.valtarex" reach this handler by passing up to parent
     * handlers.
     */
    private final Logger log = Logger.getLogger("com.valtarex");
    /**
     * This is a thread-safe list, because records are published on whatever thread logs them.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /**
     * The counter is incremented on sshd's threads and read on the test thread.
     */
    private final AtomicInteger keysEstablished = new AtomicInteger();
    private final Handler handler = new Handler()
    {
        public void publish(LogRecord record)
        {
            // Only records that carry a throwable are kept, so errors.size() counts logged
            // exceptions and ignores plain messages.
            if (record.getThrown() != null)
            {
                errors.add(record.getThrown());
            }
        }

        public void flush()
        {
        }

        public void close()
        {
        }
    };
    private SshServer server;

    @BeforeEach
    void captureErrors()
    {
        log.addHandler(handler);
    }

    @AfterEach
    void stop() throws Exception
    {
        log.removeHandler(handler);
        server.stop(true);
    }

    private int startServer(String keyAlgorithm, KeyPair[] hostKey) throws Exception
    {
        // The one-element array hands the generated key pair back to the caller, so the key the
        // client receives can be compared with it. The algorithm ("RSA" or "EC") sets the host key
        // type.
        hostKey[0] = KeyPairGenerator.getInstance(keyAlgorithm).generateKeyPair();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and getPort() returns it once the server has
        // started.
        server.setPort(0);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey[0]));
        // Every password is refused, since these tests only need the key exchange and never a
        // logged-in session.
        server.setPasswordAuthenticator((user, password, session) -> false);
        server.addSessionListener(new SessionListener()
        {
            public void sessionEvent(Session session, Event event)
            {
                // KeyEstablished marks a finished key exchange, so a count of 0 means the exchange
                // never completed.
                if (event == Event.KeyEstablished)
                {
                    keysEstablished.incrementAndGet();
                }
            }
        });
        server.start();
        return server.getPort();
    }

    /** The frame SSHHelper called when the one logged error was thrown. */
    private StackTraceElement calledFromSSHHelper()
    {
        assertEquals(1, errors.size());
        StackTraceElement[] frames = errors.get(0).getStackTrace();
        // The search starts at the second frame and returns the frame just above the first
        // SSHHelper frame, which is the method SSHHelper called. For a trace of [JDK internals...,
        // KeyFactory.getInstance, SSHHelper.x, ...] the result is KeyFactory.getInstance.
        int i = 1;
        while (!frames[i].getClassName().equals(SSHHelper.class.getName()))
        {
            i++;
        }
        return frames[i - 1];
    }

    @Test
    void serverHostKeyReachesAdapterThenBlankKeyFactoryStopsTheJob() throws Exception
    {
        KeyPair[] hostKey = new KeyPair[1];
        int port = startServer("RSA", hostKey);

        // One key exchange completed, yet no certificate came back.
        assertNull(SSHHelper.getSshServerPubKeyCertificate("127.0.0.1", "127.0.0.1", port));
        assertEquals(1, keysEstablished.get());
        // past the adapter's RSA key (88-91), stopped by the blank name at 93
        assertInstanceOf(NoSuchAlgorithmException.class, errors.get(0));
        assertEquals(KeyFactory.class.getName(), calledFromSSHHelper().getClassName());

        // the key the exchange hands to the adapter, joined as SSHHelper:70-88 joins it
        HelperSSH2TransportEventAdapter evts = new HelperSSH2TransportEventAdapter();
        // This second connection drives the transport directly with the helper's event adapter. It
        // checks that the key the adapter captured is the server's own host key.
        SSH2Transport t = new SSH2Transport(new Socket("127.0.0.1", port),
                new SSH2Preferences(new Properties()), SSHHelper.m_secureRandom);
        t.setEventHandler(evts);
        t.boot();
        assertTrue(t.waitForKEXComplete());
        t.normalDisconnect("");
        // The adapter's key type and the JDK's key type are different interfaces, so they are
        // compared by modulus and exponent, not with equals.
        RSAPublicKey key = (RSAPublicKey)evts.getPublicKey();
        java.security.interfaces.RSAPublicKey expected = (java.security.interfaces.RSAPublicKey)hostKey[0].getPublic();
        assertEquals(expected.getModulus(), key.getModulus());
        assertEquals(expected.getPublicExponent(), key.getPublicExponent());
    }

    @Test
    void nonRsaHostKeyIsRefusedInTheKeyExchange() throws Exception
    {
        // An EC host key gives the client a host key that is not RSA.
        int port = startServer("EC", new KeyPair[1]);

        assertNull(SSHHelper.getSshServerPubKeyCertificate("127.0.0.1", "127.0.0.1", port));
        // No key exchange finished. The failing call was the transport's boot, which runs that
        // exchange.
        assertEquals(0, keysEstablished.get());
        StackTraceElement failed = calledFromSSHHelper();
        assertEquals(SSH2Transport.class.getName(), failed.getClassName());
        assertEquals("boot", failed.getMethodName());
    }
}
