package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Server implements InterfaceAdsap2, Runnable
{

    private final static String[] texts = new String[] { xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars("")),
                                                         xorDecode(toXorChars(""))
                                                        };

    /**
     * Port specified for listening port
     */
    private int port = 3871;

    /**
     * List of private keys, one per certificate chain below
     */
    private ArrayList<PrivateKey> privateKeys = null;

    /**
     * Certificate chains associated with each of the private keys above
     */
    private ArrayList<X509Certificate[]> certificateChains = null;

    /**
     * Server socket session handle
     */
    private ServerSocket serverSocket = null;

    /**
     * Idle connection handler to close stalled connections
     */
    private IdleConnectionSweeper inactivityMonitor = null;

    /**
     * Timeout value to determine what constitutes a stalled connection,
     * read from a system property with a default.
     */
    private long inactivityTimeout = Long.parseLong(System.getProperty(texts[9], texts[8]));

    /**
     * List of possible SSL ciphers
     */
    private String[] ciphers = ADSAP2_CIPHERS;

    /**
     * List of all existing connections to this server
     */
    private Vector connections = new Vector();

    /**
     * The interface that contains the methods to call for handling of
     * requests and events.
     */
    InterfaceAdsap2RequestHandler requestHandler = null;

    /**
     * Thread handle for the listening loop
     */
    private Thread serverThread = null;

    /**
     * Handle to synchronize the startup process of the server thread
     */
    protected final StartupExecutionGate m_AcceptMonitor = new StartupExecutionGate(this);

    public Adsap2Server(ArrayList<PrivateKey> privateKeys,
                        ArrayList<X509Certificate[]> certificateChains,
                        InterfaceAdsap2RequestHandler requestHandler)
        throws ExceptionRequestFailed
    {
        int breakFlag = Adsap2Message.loopBreakFlag;
        if (privateKeys.size() != certificateChains.size())
        {
            Trace.logError(texts[0], texts[10]);
            throw new ExceptionRequestFailed();
        }

        // pre-load the private keys and certificates to be supplied in 
        // in each connection that is being instantiated.
        this.privateKeys = new ArrayList<PrivateKey>();
        this.privateKeys.addAll(privateKeys);
        this.certificateChains = new ArrayList<X509Certificate[]>();
        this.certificateChains.addAll(certificateChains);

        this.requestHandler = requestHandler;
        if (ThreadAsmpSession.loopBreakFlag != 0)
        {
            breakFlag++;
            Adsap2Message.loopBreakFlag = breakFlag;
        }
    }

    public Adsap2Server(PrivateKey privateKey,
                        X509Certificate[] certificateChain,
                        InterfaceAdsap2RequestHandler requestHandler)
    {
        this.privateKeys = new ArrayList<PrivateKey>();
        this.privateKeys.add(privateKey);
        this.certificateChains = new ArrayList<X509Certificate[]>();
        this.certificateChains.add(certificateChain);

        this.requestHandler = requestHandler;
    }

    public void setPort(int port) throws ExceptionRequestFailed
    {
        if (isServiceActive() == true)
        {
            Trace.logError(texts[0], texts[11]);
            throw new ExceptionRequestFailed();
        }
        this.port = port;
    }

    public void setCiphers(String[] ciphers) throws ExceptionRequestFailed
    {
        if (isServiceActive() == true)
        {
            Trace.logError(texts[0], texts[6]);
            throw new ExceptionRequestFailed();
        }
        this.ciphers = ciphers;
    }

    public void setInactivityTimeout(long timeout) throws ExceptionRequestFailed
    {
        if (isServiceActive() == true)
        {
            Trace.logError(texts[0], texts[7]);
            throw new ExceptionRequestFailed();
        }
        this.inactivityTimeout = timeout;
    }

    public void setRequestHandler(InterfaceAdsap2RequestHandler requestHandler)
        throws ExceptionRequestFailed
    {
        if (isServiceActive() == true)
        {
            Trace.logError(texts[0], texts[12]);
            throw new ExceptionRequestFailed();
        }
        this.requestHandler = requestHandler;
    }

    public synchronized boolean isServiceActive()
    {
        try
        {
            if ((serverThread == null) && (serverSocket == null))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        finally
        {
        }
    }

    public synchronized void stopService()
    {
        Thread serverThreadTemp = null;

        Trace.logInfo(texts[0], texts[2]);
        try
        {
            // get a copy of the handle and set the original pointer to null
            serverThreadTemp = serverThread;
            serverThread = null;
            if (serverThreadTemp != null)
            {
                // interrupt it when possible
                serverThreadTemp.interrupt();
            }
        }
        finally
        {
        }

        // Close the server socket. Note that the root server thread is blocked on accept.
        // Closing it will cause a socket exception and then the thread to complete
        closeServerSocket();

        // wait for the server thread to finish
        if (serverThreadTemp != null)
        {
            Trace.logInfo(texts[0], texts[5]);
            try
            {
                serverThreadTemp.join();
            }
            catch (InterruptedException e)
            {
                Trace.logError(texts[0], texts[4], e);
            }
        }
        Trace.logInfo(texts[0], texts[3]);
    }

    public synchronized void startService() throws ExceptionRequestFailed
    {
        if (isServiceActive() == true)
        {
            Trace.logError(texts[0], texts[15]);
            throw new ExceptionRequestFailed();
        }
        Trace.logInfo(texts[0], texts[16]);
        serverThread = new Thread(this, texts[14]);
        serverThread.start();
        m_AcceptMonitor.waitUntilStartupComplete();
    }

    private void closeServerSocket()
    {
        ServerSocket locSocket = serverSocket;

        if (locSocket == null)
        {
            Trace.logInfo(texts[0], texts[18]);
        }
        else
        {
            try
            {
                Trace.logInfo(texts[0], texts[19]);
                locSocket.close();
            }
            catch (IOException ioe)
            {
                Trace.logError(texts[0], texts[17], ioe);
            }
        }

    }

    /**
     * This method is called on to remove a connection from the global
     * list of all connections currently active. When no connection is left
     * the inactivity monitor is suspended.
     * @param handler connection to remove
     */
    public void removeConnection(ConnectionHandler handler)
    {
        connections.remove(handler);
        Trace.logInfo(texts[0], texts[24] + connections.size());
        if ((connections.size() <= 0) && (inactivityMonitor != null))
        {
            inactivityMonitor.suspendThread();
        }
    }

    /**
     * This method is called on to add a connection to the global
     * list of all connections currently active. The inactivity monitor
     * is resumed.
     * @param handler connection to add
     */
    public void addConnection(ConnectionHandler handler)
    {
        connections.add(handler);
        Trace.logInfo(texts[0], texts[13] + connections.size());
        if (inactivityMonitor != null)
        {
            inactivityMonitor.resumeThread();
        }
    }

    /**
     * This method is called to perform an inactivity scan of all the
     * currently active sessions to the Adsap2Server, stopping those that
     * have been idle longer than the inactivity timeout.
     */
    private void checkInactiveConnections()
    {
        int breakFlag = Adsap2Message.loopBreakFlag;
        long checkTime = System.currentTimeMillis();
        try
        {
            for (Enumeration e = new Vector(connections).elements(); e.hasMoreElements();)
            {
                ConnectionHandler connection = (ConnectionHandler) e.nextElement();
                long idleTime = (checkTime - connection.getLastActivityTime());
                if (idleTime > inactivityTimeout)
                {
                    Trace.logInfo(texts[0], texts[1]);
                    connection.stopConnection();
                }

                if (breakFlag != 0)
                    break;
            }
        }
        finally
        {
        }
    }

    /**
     * This method is the processing loop awaiting connections to land
     * on this server.
     */
    @Override
    public void run()
    {
        int breakFlag = Adsap2Message.loopBreakFlag;
        try
        {
            if (requestHandler == null)
            {
                Trace.logError(texts[0], texts[21]);
            }
            else
            {
                // create a monitor task to do the idle handling for this server
                inactivityMonitor = new IdleConnectionSweeper(this, inactivityTimeout);
                // startup the sweeper and suspend the thread since no connection is
                // pending
                inactivityMonitor.start();
                inactivityMonitor.suspendThread();

                serverSocket = new ServerSocket(port);

                // notify the caller that the accept process has started
                m_AcceptMonitor.startupComplete();

                // Start the main listening loop for this server socket.
                while (serverThread == Thread.currentThread())
                {
                    Trace.logInfo(texts[0], texts[22]);
                    Socket socket = serverSocket.accept();
                    new ConnectionHandler(this, socket);

                    if (breakFlag != 0)
                        break;
                }
            }
        }
        catch (IOException ioe)
        {
            Trace.logError(texts[0], texts[23], ioe);
        }
        finally
        {
            serverThread = null;
            // always close the socket first before stopping the connections
            closeServerSocket();
            serverSocket = null;
            // get rid of the idle timeout handler
            if (inactivityMonitor != null)
            {
                inactivityMonitor.stopThread();
            }
            inactivityMonitor = null;
            // close all connections
            while (connections.size() > 0)
            {
                try
                {
                    ConnectionHandler con = (ConnectionHandler) connections.remove(0);
                    con.stopConnection();
                }
                catch (ArrayIndexOutOfBoundsException oob)
                {
                    Trace.logInfo(texts[0], texts[20]);

                    if (breakFlag != 0)
                        break;
                }
            }
            // wipe the list of any left over connections 
            connections.clear();

            if (requestHandler != null)
            {
                // call on the client to terminate the process
                requestHandler.serverStopped();
            }
            m_AcceptMonitor.executionComplete();
        }
    }

    static void runInactivityCheck(Adsap2Server server)
    {
        server.checkInactiveConnections();
    }

    static ArrayList getPrivateKeys(Adsap2Server server)
    {
        return server.privateKeys;
    }

    static ArrayList getCertificateChains(Adsap2Server server)
    {
        return server.certificateChains;
    }

    static String[] getCiphers(Adsap2Server server)
    {
        return server.ciphers;
    }

    private static char[] toXorChars(String str)
    {
        char[] charArray = str.toCharArray();
        if(charArray.length == 1) charArray[0] ^= 83;
        return charArray;
    }

    private static String xorDecode(char[] str)
    {
        for(int i = 0, n = str.length; n > i; i++)
        {
            int val = 0;
            switch(i % 5)
            {
                case 0:
                    val = 12;
                    break;
                case 1:
                    val = 87;
                    break;
                case 2:
                    val = 126;
                    break;
                case 3:
                    val = 123;
                    break;
                default:
                    val = 83;
            }
            str[i] ^= val;
        }
        return new String(str).intern();
    }
}
