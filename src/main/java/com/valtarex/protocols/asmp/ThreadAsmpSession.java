package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ObserverHint;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.GetResponse;
import com.valtarex.protocols.snmp.SnmpErrorStatus;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;
import com.valtarex.protocols.socket.IPv6Socket;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

//**********************************************************************************
//**********************************************************************************
/**
 * <p>
 * A class that implements a connection and session with an ASMP device.
 * </p>
 * <p>
 * After creating an instance of this class with the desired parameters, start
 * the session by calling startSession(). When done, remember to call
 * logout().
 * </p>
 * <p>
 * This thread class actually responds to internal events and responds when an
 * error occurs. That is, this class is not a thread in the conventional sense
 * of waking up, doing some work, sleeping for a fixed period, and then
 * repeating. The purpose of using this class as a thread is to provide a means
 * to monitor and recover when problems occur.
 * </p>
 *
 * @see ThreadAsmpTx
 * @see ThreadAsmpRx
 * @see SessionKeepAlive
 */
public class ThreadAsmpSession extends ThreadContinuous {

    //--------------------------------------------------------------------------------
    /** The maximum number of milliseconds to wait for a connection. */
    public static final int DEFAULT_TCP_CONNECTION_TIMEOUT = 5000;

    //--------------------------------------------------------------------------------
    /** The default timeout for waiting for session setup to complete */
    public static final int DEFAULT_SESSION_SETUP_TIMEOUT = 5000;

    //--------------------------------------------------------------------------------
    /** SSL connection timeout. */
    public static final int DEFAULT_SSL_CONNECTION_TIMEOUT = 30000;

    //--------------------------------------------------------------------------------
    /** TCP connection retries. */
    public static final int DEFAULT_TCP_CONNECTION_RETRIES = 0;

    //--------------------------------------------------------------------------------
    /** TCP connection retry delay. */
    public static final int DEFAULT_TCP_CONNECTION_RETRY_DELAY = 500;

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a
     * 'login' response. The property value is integer number of milliseconds.
     */
    public static final String LOGIN_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a
     * 'logout' response. The property value is integer number of milliseconds.
     */
    public static final String LOGOUT_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a
     * 'snmp' response. The property value is integer number of milliseconds.
     */
    public static final String SNMP_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a
     * 'version' response. The property value is integer number of milliseconds.
     */
    public static final String VERSION_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a
     * 'open file write' response. The property value is integer number of
     * milliseconds.
     */
    public static final String OPEN_WRITE_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a 'file
     * write' response. The property value is integer number of milliseconds.
     */
    public static final String WRITE_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a
     * 'close file write' response. The property value is integer number of
     * milliseconds.
     */
    public static final String CLOSE_WRITE_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for an
     * 'open file read' response. The property value is integer number of
     * milliseconds.
     */
    public static final String OPEN_READ_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a 'file
     * read' response. The property value is integer number of milliseconds.
     */
    public static final String READ_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing the amount of time to wait for a
     * 'close file read' response. The property value is integer number of
     * milliseconds.
     */
    public static final String CLOSE_READ_TIMEOUT = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /**
     * The name of the property describing whether to send KeepAlive commands
     * during gaps in other activity.
     */
    public static final String KEEP_ALIVE = xorDecode(toXorChars(""));

    //--------------------------------------------------------------------------------
    /** The IP address of the host. */
    InetAddress targetAddress;

    //--------------------------------------------------------------------------------
    /** The Socket connection to the ASMP port. */
    private Socket controlSocket = null;

    //--------------------------------------------------------------------------------
    /** The Socket connection used by MIB and file access. */
    private Socket activeSocket = null;

    //--------------------------------------------------------------------------------
    /** The amount of time to wait for a connection. */
    private int connectTimeout;

    //--------------------------------------------------------------------------------
    /** The number of connection retries. */
    private int connectRetries;

    //--------------------------------------------------------------------------------
    /** The delay between connection retries. */
    private int connectRetryDelay;

    //--------------------------------------------------------------------------------
    /** The amount of time to wait for session setup. */
    private int sessionSetupTimeout;

    //--------------------------------------------------------------------------------
    /** Host as claimed by the InetAddress. */
    private String host;

    //--------------------------------------------------------------------------------
    /** The SSL connection timeout. */
    private int sslTimeout;

    //--------------------------------------------------------------------------------
    /** KeyStore file for SSL connections. */
    private String keyStoreFile;

    //--------------------------------------------------------------------------------
    /** KeyStore password for SSL connections. */
    private String keyStorePassword;

    //--------------------------------------------------------------------------------
    /** KeyStore key alias for SSL connections. */
    private String keyAlias;

    //--------------------------------------------------------------------------------
    /** Private key for SSL connections. */
    private PrivateKey privateKey = null;

    //--------------------------------------------------------------------------------
    /** Public certificate for SSL connections. */
    private X509Certificate certificate = null;

    //--------------------------------------------------------------------------------
    /** CA public certificate for SSL connections. */
    private X509Certificate caCertificate = null;

    //--------------------------------------------------------------------------------
    /** SSL key data. */
    private byte[] keyData = null;

    //--------------------------------------------------------------------------------
    /** SSL key file. */
    private String keyFile = null;

    //--------------------------------------------------------------------------------
    /** The thread used to send data on the ASMP connection. */
    private ThreadAsmpTx txThread;

    //--------------------------------------------------------------------------------
    /** The thread used to receive data from the ASMP connection. */
    private ThreadAsmpRx rxThread;

    //--------------------------------------------------------------------------------
    /** The thread used to send keep alives. */
    private SessionKeepAlive keepAliveThread;

    //--------------------------------------------------------------------------------
    /**
     * The pending requests that have not yet received responses, or have timed
     * out.
     */
    private BlockingQueue pendingRequests = new BlockingQueue();

    //--------------------------------------------------------------------------------
    /**
     * The last sequence ID sent to the device. This counter is incremented each
     * time a new command is sent.
     */
    private int requestSequence = 0;

    //--------------------------------------------------------------------------------
    /** The flag so we know if we've been started. */
    private boolean started = false;

    //--------------------------------------------------------------------------------
    /**
     * The flag so we know if we've notified the observer that a connection has
     * been lost. This flag is used so we can tell if there were multiple socket
     * errors.
     */
    private boolean observerNotified = false;

    //--------------------------------------------------------------------------------
    /** The flag so we know if we've been told to logout. */
    private boolean logoutRequested = false;

    //--------------------------------------------------------------------------------
    /** The flag so we know if the session setup has completed. */
    private boolean setupComplete = false;

    //--------------------------------------------------------------------------------
    /** The flag so we know if we should use old backward compatible proto. */
    private boolean backwardCompatible = false;

    //--------------------------------------------------------------------------------
    /** SSL connection flag. */
    private boolean sslConnection = false;

    //--------------------------------------------------------------------------------
    /** The observers that watch this thread for status changes. */
    private SessionObservable observable = new SessionObservable(this);

    //--------------------------------------------------------------------------------
    /** The resource bundle used to lookup error text. */
    static ResourceBundle resourceBundle;

    //--------------------------------------------------------------------------------
    /** A flag that indicates that this session's setup has been canceled. */
    private boolean setupCanceled = false;

    //--------------------------------------------------------------------------------
    /**
     * A flag set during SSL connection handling that determines whether a
     * certificate should be verified.
     */
    private boolean verifyCertificate = false;

    //--------------------------------------------------------------------------------
    /** The username (if any) the user was logged in with. */
    private String username = null;

    //--------------------------------------------------------------------------------
    /** The version (if any) presented by the device. */
    private String version = null;

    //--------------------------------------------------------------------------------
    /** The major version (if any) presented by the device. */
    private int majorVersion = -1;

    //--------------------------------------------------------------------------------
    /** The minor version (if any) presented by the device. */
    private int minorVersion = -1;

    //--------------------------------------------------------------------------------
    /* The session status. */
    public static final int SESSION_NOT_ESTABLISHED = 0;

    public static final int SESSION_CREATION_INPROGRESS = 1;

    public static final int SESSION_OPERATIONAL = 2;

    public static final int SESSION_FAILED = 3;

    public static final int SESSION_CANCELED = 4;

    public static final int SESSION_CONNECTION_LOST = 5;

    public static final int SESSION_CLOSED = 6;

    private int sessionStatus = SESSION_NOT_ESTABLISHED;

    //--------------------------------------------------------------------------------
    /** The session specific properties. */
    private Properties properties = new Properties();

    //--------------------------------------------------------------------------------
    /** A map associated with this session. */
    private Map sessionMap = new HashMap();

    //--------------------------------------------------------------------------------
    /** Whether connections are made over IPv6 sockets. */
    boolean useIPv6 = false;

    //--------------------------------------------------------------------------------
    public static int instanceCount;

    public static int loopBreakFlag;

    //--------------------------------------------------------------------------------
    // Public instance methods.
    //--------------------------------------------------------------------------------
    /**
     * Constructs a Session bound to the ASMP device's IP address.
     *
     * @param address
     *            The TCP/IP address to the ASMP port for this device.
     */
    public ThreadAsmpSession(InetAddress address) {
        this(address, false, DEFAULT_SSL_CONNECTION_TIMEOUT);
    }

    //--------------------------------------------------------------------------------
    /**
     * Constructs a Session bound to the ASMP device's IP address.
     *
     * @param address
     *            The TCP/IP address to the ASMP port for this device.
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            int sslTimeout) {

        this(address, sslConnection, true, DEFAULT_TCP_CONNECTION_TIMEOUT,
                DEFAULT_SESSION_SETUP_TIMEOUT, sslTimeout, (String) null,
                (String) null, (String) null, DEFAULT_TCP_CONNECTION_RETRIES,
                DEFAULT_TCP_CONNECTION_RETRY_DELAY, true);
    }

    //--------------------------------------------------------------------------------
    /**
     * Constructs a Session bound to the ASMP device's IP address.
     *
     * @param address
     *            The TCP/IP address to the ASMP port for this device.
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            int sslTimeout, int connectRetries, int connectRetryDelay) {

        this(address, sslConnection, true, DEFAULT_TCP_CONNECTION_TIMEOUT,
                DEFAULT_SESSION_SETUP_TIMEOUT, sslTimeout, (String) null,
                (String) null, (String) null, connectRetries, connectRetryDelay,
                true);
    }

    //--------------------------------------------------------------------------------
    /**
     * Create a thread that maintains a connection, scheduler, and reads and
     * writes data across that connection. This thread is not particularly
     * strong, as it will exit if any exceptions are thrown. As such, it is
     * important to properly configure and instantiate it, and monitor the
     * observable for failures.
     *
     * @param backward
     *            true if backward compatibility should be supported
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            boolean backward, int connectTimeout, int sessionSetupTimeout,
            int sslTimeout) {

        this(address, sslConnection, backward, connectTimeout,
                sessionSetupTimeout, sslTimeout, (String) null, (String) null,
                (String) null);
    }

    //--------------------------------------------------------------------------------
    /**
     * Create a thread that maintains a connection, scheduler, and reads and
     * writes data across that connection. This thread is not particularly
     * strong, as it will exit if any exceptions are thrown. As such, it is
     * important to properly configure and instantiate it, and monitor the
     * observable for failures.
     *
     * @param backward
     *            true if backward compatibility should be supported
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            boolean backward, int connectTimeout, int sessionSetupTimeout,
            int sslTimeout, String keyStoreFile, String keyStorePassword,
            String keyAlias) {

        this(address, sslConnection, backward, connectTimeout,
                sessionSetupTimeout, sslTimeout, keyStoreFile, keyStorePassword,
                keyAlias, DEFAULT_TCP_CONNECTION_RETRIES,
                DEFAULT_TCP_CONNECTION_RETRY_DELAY, true);
    }

    //--------------------------------------------------------------------------------
    /**
     * Create a thread that maintains a connection, scheduler, and reads and
     * writes data across that connection. This thread is not particularly
     * strong, as it will exit if any exceptions are thrown. As such, it is
     * important to properly configure and instantiate it, and monitor the
     * observable for failures.
     *
     * @param backward
     *            true if backward compatibility should be supported
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            boolean backward, int connectTimeout, int sessionSetupTimeout,
            int sslTimeout, String keyStoreFile, String keyStorePassword,
            String keyAlias, int connectRetries, int connectRetryDelay) {

        this(address, sslConnection, backward, connectTimeout,
                sessionSetupTimeout, sslTimeout, keyStoreFile, keyStorePassword,
                keyAlias, connectRetries, connectRetryDelay, true);
    }

    //--------------------------------------------------------------------------------
    /**
     * Create a thread that maintains a connection, scheduler, and reads and
     * writes data across that connection. This thread is not particularly
     * strong, as it will exit if any exceptions are thrown. As such, it is
     * important to properly configure and instantiate it, and monitor the
     * observable for failures.
     *
     * @param backward
     *            true if backward compatibility should be supported
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            boolean backward, int connectTimeout, int sessionSetupTimeout,
            int sslTimeout, String keyStoreFile, String keyStorePassword,
            String keyAlias, int connectRetries, int connectRetryDelay,
            boolean verifyCertificate) {

        super(5L);

        Trace.logFine(
                strings[63],
                strings[83]
                        + address
                        + strings[88]
                        + sslConnection
                        + strings[95]
                        + backward
                        + strings[92]
                        + connectTimeout
                        + strings[82]
                        + sessionSetupTimeout
                        + strings[89]
                        + sslTimeout
                        + strings[148]
                        + keyStoreFile
                        + strings[150]
                        + (keyStorePassword == null ? null : "********")
                        + strings[149]
                        + keyAlias
                        + strings[87]
                        + connectRetries
                        + strings[91]
                        + connectRetryDelay
                        + strings[94]
                        + verifyCertificate);

        // Sanity checks.
        if (keyStoreFile != null && keyStoreFile.trim().length() == 0) {

            keyStoreFile = null;
        }

        if (keyStorePassword != null && keyStorePassword.trim().length() == 0) {

            keyStorePassword = null;
        }

        if (keyAlias != null && keyAlias.trim().length() == 0) {

            keyAlias = null;
        }

        // Determine if we should use IPv6 or IPv4.
        useIPv6 = (System.getProperty(strings[90]).toLowerCase()
                .indexOf(strings[86]) != -1)
                ? true : false;

        // Set the member variables.
        this.targetAddress = address;
        this.setupComplete = false;
        this.sslConnection = sslConnection;
        this.backwardCompatible = backward;
        this.connectTimeout = connectTimeout;
        this.connectRetries = connectRetries;
        this.connectRetryDelay = connectRetryDelay;
        this.sessionSetupTimeout = sessionSetupTimeout;
        this.host = address.getHostAddress();
        this.sslTimeout = sslTimeout;
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyAlias;
        this.verifyCertificate = verifyCertificate;

        // Set the thread name for MIB access, driver id and harness debugging.
        this.setName(strings[93] + this.host.toString() + "");
    }

    //--------------------------------------------------------------------------------
    /**
     * Create a thread that maintains a connection, scheduler, and reads and
     * writes data across that connection. This thread is not particularly
     * strong, as it will exit if any exceptions are thrown. As such, it is
     * important to properly configure and instantiate it, and monitor the
     * observable for failures.
     *
     * @param backward
     *            true if backward compatibility should be supported
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            boolean backward, int connectTimeout, int sessionSetupTimeout,
            int sslTimeout, PrivateKey privateKey,
            X509Certificate certificate, X509Certificate caCertificate,
            int connectRetries, int connectRetryDelay, boolean verifyCertificate) {

        super(5L);

        Trace.logFine(
                strings[63],
                strings[83]
                        + address
                        + strings[88]
                        + sslConnection
                        + strings[95]
                        + backward
                        + strings[92]
                        + connectTimeout
                        + strings[82]
                        + sessionSetupTimeout
                        + strings[89]
                        + sslTimeout
                        + strings[96]
                        + (privateKey == null ? null : "********")
                        + strings[85]
                        + certificate
                        + strings[84]
                        + caCertificate
                        + strings[87]
                        + connectRetries
                        + strings[91]
                        + connectRetryDelay
                        + strings[94]
                        + verifyCertificate);

        // Set the member variables.
        this.targetAddress = address;
        this.setupComplete = false;
        this.sslConnection = sslConnection;
        this.backwardCompatible = backward;
        this.connectTimeout = connectTimeout;
        this.connectRetries = connectRetries;
        this.connectRetryDelay = connectRetryDelay;
        this.sessionSetupTimeout = sessionSetupTimeout;
        this.host = address.getHostAddress();
        this.sslTimeout = sslTimeout;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.caCertificate = caCertificate;
        this.verifyCertificate = verifyCertificate;

        // Determine if we should use IPv6 or IPv4.
        useIPv6 = (System.getProperty(strings[90]).toLowerCase()
                .indexOf(strings[86]) != -1)
                ? true : false;

        // Set the thread name for MIB access, driver id and harness debugging.
        this.setName(strings[93] + this.host.toString() + "");
    }

    //--------------------------------------------------------------------------------
    /**
     * Create a thread that maintains a connection, scheduler, and reads and
     * writes data across that connection. This thread is not particularly
     * strong, as it will exit if any exceptions are thrown. As such, it is
     * important to properly configure and instantiate it, and monitor the
     * observable for failures.
     *
     * @param backward
     *            true if backward compatibility should be supported
     */
    public ThreadAsmpSession(InetAddress address, boolean sslConnection,
            boolean backward, int connectTimeout, int sessionSetupTimeout,
            int sslTimeout, String keyFile, byte[] keyData,
            X509Certificate caCertificate, int connectRetries,
            int connectRetryDelay, boolean verifyCertificate) {

        super(5L);

        Trace.logFine(
                strings[63],
                strings[83]
                        + address
                        + strings[88]
                        + sslConnection
                        + strings[95]
                        + backward
                        + strings[92]
                        + connectTimeout
                        + strings[82]
                        + sessionSetupTimeout
                        + strings[89]
                        + sslTimeout
                        + strings[109]
                        + keyFile
                        + strings[108]
                        + keyData
                        + strings[84]
                        + caCertificate
                        + strings[87]
                        + connectRetries
                        + strings[91]
                        + connectRetryDelay
                        + strings[94]
                        + verifyCertificate);

        // Set the member variables.
        this.targetAddress = address;
        this.setupComplete = false;
        this.sslConnection = sslConnection;
        this.backwardCompatible = backward;
        this.connectTimeout = connectTimeout;
        this.connectRetries = connectRetries;
        this.connectRetryDelay = connectRetryDelay;
        this.sessionSetupTimeout = sessionSetupTimeout;
        this.host = address.getHostAddress();
        this.sslTimeout = sslTimeout;
        this.keyFile = keyFile;
        this.keyData = keyData;
        this.caCertificate = caCertificate;
        this.verifyCertificate = verifyCertificate;

        // Determine if we should use IPv6 or IPv4.
        useIPv6 = (System.getProperty(strings[90]).toLowerCase()
                .indexOf(strings[86]) != -1)
                ? true : false;

        // Set the thread name for MIB access, driver id and harness debugging.
        this.setName(strings[93] + this.host.toString() + "");
    }

    //--------------------------------------------------------------------------------
    /**
     * Create the TCP connection, the Rx thread, the Tx thread and the keep
     * alive thread to maintain a connection with the ASMP device, and log into
     * the device when required.
     *
     * @return true if the session was set up; false if the setup was canceled.
     * @throws IOException
     *             thrown if failure to socket connection to server.
     */
    public boolean startSession() throws IOException {

        int retVal;

        // Session setup is now in progress.
        setSessionStatus(SESSION_CREATION_INPROGRESS);

        try {
            // Create a connection and open a session to the ASMP port.
            Trace.logFine(strings[15],
                    strings[32] + host + strings[23]
                            + Asmp.ASMP_PORT + strings[35] + connectTimeout);
            if (!useIPv6) {
                controlSocket = connect(
                        new InetSocketAddress(targetAddress, Asmp.ASMP_PORT), connectTimeout,
                        connectRetries, connectRetryDelay);
            } else {

                controlSocket = connectV6(
                        new InetSocketAddress(targetAddress, Asmp.ASMP_PORT), connectTimeout,
                        connectRetries, connectRetryDelay);
            }

            // We've created the socket; create the threads to communicate
            // with the device.
            Trace.logFine(strings[15], strings[21]);
            OutputStream os = controlSocket.getOutputStream();
            InputStream is = controlSocket.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            Trace.logFine(strings[15], strings[20]);
            txThread = new ThreadAsmpTx(host, os);
            txThread.start();

            // We're ready to receive.
            Trace.logFine(strings[15], strings[17]);
            rxThread = new ThreadAsmpRx(this, dis);
            rxThread.start();

            // Initially make the rx thread sleep longer during session setup.
            rxThread.setSleepTime(200L);

            // Start this thread so received responses are dispatched.
            this.start();

            // Perform the session setup, announcing the connection type.
            int connectionType = sslConnection ? Asmp.SESSION_SETUP_SSL_CONNECTION : Asmp.SESSION_SETUP_TCP_CONNECTION;
            retVal = sendSessionSetup(controlSocket, connectionType,
                    sessionSetupTimeout);
            setupComplete = true;

            if (sslConnection) {

                // We're now a SSL connection so we want to shut down the
                // threads.
                try {
                    Trace.logFine(strings[15], strings[16]);
                    rxThread.stopThreadAndWait(8000L);

                    Trace.logFine(strings[15], strings[33]);
                    txThread.stopThreadAndWait(8000L);
                } catch (ExceptionInvalidArgument eia) {

                    Trace.logError(strings[15], strings[30]);
                }

            } else {
                // Set the sleep time of the rx thread to be short now that
                // the threads are communicating.
                rxThread.setSleepTime(5L);
            }

            // If the session setup failed, we failed unless an SSL session
            // with backward compatibility is in use.
            if (retVal != 0) {
                Trace.logError(strings[15], strings[28] + retVal);

                boolean backwardSupported = true;
                if (!sslConnection || !backwardCompatible) {
                    backwardSupported = false;
                } else {
                    Trace.logFine(strings[15], strings[19]);
                }

                if (!backwardSupported) {
                    // Change to Session Status Failed

                    setSessionStatus(SESSION_FAILED);
                    stopThread();
                    throw new IOException();
                }
            }

            // Without SSL we can check the version and log in right away.
            if (!sslConnection) {

                // We can check what version it is now.
                readVersion();

                // Now we can log in.
                int loginStatus = login("", "");
                if (loginStatus != 0) {

                    Trace.logFine(strings[15], strings[29] + loginStatus);

                    // Change to Session Status Failed
                    setSessionStatus(SESSION_FAILED);
                    stopThread();
                    throw new IOException();
                }
            }
        } catch (SocketTimeoutException ste) {

            Trace.logError(strings[15], strings[34], ste);

            setSessionStatus(SESSION_FAILED);

            throw new IOException();
        } catch (ExceptionRequestFailed erf) {
            Trace.logError(strings[15], strings[18]);

            setSessionStatus(SESSION_FAILED);
            stopThread();

            throw new IOException();
        } catch (IOException ioe) {

            if (setupCanceled) {
                // Change to Session Status Canceled

                setSessionStatus(SESSION_CANCELED);

                return false;

            } else {
                // Change to Session Status Failed

                setSessionStatus(SESSION_FAILED);

                throw new IOException();
            }
        }

        // Let's check if the session setup was canceled. We will not
        // establish a connection after this check if it was canceled.
        if (setupCanceled) {
            // Change to Session Status Canceled
            setSessionStatus(SESSION_CANCELED);
            stopThread();

            return false;
        }

        // For an SSL session, switch to the SSL socket now.
        if (sslConnection) {

            try {
                Trace.logFine(strings[15], strings[14]);
                if ((keyFile != null) || (keyData != null)) {

                    // We have contents of our keystore - create our
                    // SSL socket using the keystore contents.
                    activeSocket = SSLHelper.createSSLSocket(
                            controlSocket, host, Asmp.ASMP_PORT, sslTimeout,
                            keyFile, keyData, caCertificate, verifyCertificate);

                } else if ((privateKey != null) || (caCertificate != null)
                        || (certificate != null)) {

                    // We have private key objects - create our
                    // SSL socket using the key objects.
                    activeSocket = SSLHelper.createSSLSocket(
                            controlSocket, host, Asmp.ASMP_PORT, sslTimeout,
                            privateKey, certificate, caCertificate,
                            verifyCertificate);

                } else {

                    // We have references to key stores - create our
                    // SSL socket using the key stores.
                    activeSocket = SSLHelper.createSSLSocket(
                            controlSocket, host, Asmp.ASMP_PORT, sslTimeout,
                            keyStoreFile, keyStorePassword, keyAlias,
                            verifyCertificate);
                }

                // Connected to the SSL port. We have created the socket;
                // create the threads to communicate with the device.
                OutputStream os = activeSocket.getOutputStream();
                InputStream is = activeSocket.getInputStream();
                DataInputStream dis = new DataInputStream(is);

                Trace.logFine(strings[15], strings[26]);
                txThread = new ThreadAsmpTx(host, os);
                txThread.start();

                // We're ready to receive.
                Trace.logFine(strings[15], strings[31]);
                rxThread = new ThreadAsmpRx(this, dis);
                rxThread.start();

                // We're now ready to determine the version from the device.
                readVersion();

                // If we have key store or key information, log in.
                if ((keyStoreFile != null) || (certificate != null)
                        || (keyData != null)) {

                    // Now we can log in.
                    int loginStatus = login("", "");
                    if (loginStatus != 0) {
                        Trace.logFine(strings[15], strings[29] + loginStatus);

                        // Change to Session Status Failed

                        setSessionStatus(SESSION_FAILED);
                        throw new IOException();
                    }
                }

            } catch (IOException ssle) {
                // The SSL socket, its streams or the SSL handshake failed -
                // could be due to an SSL certificate error.
                Trace.logError(strings[15], strings[27], ssle);

                // Change to Session Status Failed
                setSessionStatus(SESSION_FAILED);
                stopThread();

                throw new IOException();
            } catch (ExceptionRequestFailed erf) {
                // Our login failed.
                Trace.logError(strings[15], strings[27], erf);

                setSessionStatus(SESSION_FAILED);
                stopThread();
                throw new IOException();

            }

            Trace.logFine(strings[15], strings[24]);

        } else {

            if (!useIPv6) {
                activeSocket = controlSocket;
            } else {
                activeSocket = (IPv6Socket) controlSocket;
            }
        }

        // Create and start the keep alive thread.
        Trace.logFine(strings[15], strings[22]);
        keepAliveThread = new SessionKeepAlive(this);
        keepAliveThread.setName(strings[25]
                + host.toString() + "");
        keepAliveThread.start();

        // Change to Session Status Operational
        setSessionStatus(SESSION_OPERATIONAL);

        return setupComplete;
    }

    //--------------------------------------------------------------------------------
    /**
     * Reads the connected ASMP device's version.
     *
     * @throws ExceptionRequestFailed
     *             thrown if the request was unable to be performed.
     */
    private void readVersion() throws ExceptionRequestFailed {

        // We will now do a version request to see what version they are using.
        StringBuffer versionBuffer = new StringBuffer();
        int ret = versionRequest(versionBuffer);
        if (ret == 0) {

            Trace.logFine(strings[36], strings[41]);
            version = versionBuffer.toString();
        } else {

            Trace.logFine(strings[36], strings[37] + ret + "");
            version = strings[39];
        }

        Trace.logFine(strings[36], strings[38] + version);

        // Use the StringTokenizer to decide which fields are
        // relevant.
        StringTokenizer st = new StringTokenizer(version, "");
        try {
            // If we have tokens, just assume the first is the major version
            // Set the minor version to 0.
            if (st.hasMoreElements()) {
                majorVersion = Integer.parseInt(st.nextToken());
                minorVersion = 0;
            } else {
                majorVersion = -1;
                minorVersion = -1;
            }

            // If we now have tokens, assume the second is the minor version
            if (st.hasMoreElements()) {
                minorVersion = Integer.parseInt(st.nextToken());
            }

        } catch (NumberFormatException nfe) {

            Trace.logError(strings[36], strings[40], nfe);
            majorVersion = -1;
            minorVersion = -1;

        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Cancel Session Setup.
     */
    public void cancelSessionSetup() {
        synchronized (this) {
            setupCanceled = true;
        }
    }

    protected boolean hasSetupBeenCanceled() {
        synchronized (this) {
            return setupCanceled;
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Set session status. Once a terminal status is reached, another terminal
     * status does not replace it.
     */
    protected void setSessionStatus(int value) {
        synchronized (this) {
            int current = getSessionStatus();
            if ((value == SESSION_FAILED || value == SESSION_CANCELED
                    || value == SESSION_CONNECTION_LOST || value == SESSION_CLOSED)
                    && (current == SESSION_FAILED
                            || current == SESSION_CANCELED
                            || current == SESSION_CONNECTION_LOST
                            || current == SESSION_CLOSED)) {

                return;
            }
            sessionStatus = value;
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Get session status
     */
    public int getSessionStatus() {
        synchronized (this) {
            return sessionStatus;
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Establish an IPv6 connection to a given remote address.
     *
     * @param port
     *            The TCP/IP address to which this device should connect.
     * @param connectTimeout
     *            The connection timeout in milliseconds.
     * @param retries
     *            The number of times to attempt to connect.
     * @param retryDelay
     *            The delay between connection attempts on error.
     * @return The connected socket.
     * @throws IOException
     *             Thrown on an error connecting to server in the max number of
     *             retries configured.
     */
    protected IPv6Socket connectV6(SocketAddress port, int connectTimeout, int retries, int retryDelay)
            throws IOException {

        Socket controlSocketV6 = null;
        int tries = 0;

        Trace.logFine(strings[46], strings[45]);

        while (tries <= retries && !hasSetupBeenCanceled()) {
            tries++;

            try {
                controlSocketV6 = new IPv6Socket(
                        ((InetSocketAddress) port).getAddress(),
                        ((InetSocketAddress) port).getPort(), connectTimeout);

                Trace.logFine(strings[46], strings[42]);
                return (IPv6Socket) controlSocketV6;
            } catch (Exception ioe) {
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ie) {
                    Trace.logError(strings[46], strings[44], ie);
                    throw new IOException();
                }

                Trace.logError(strings[46], strings[43], ioe);

                // If this is not the last time, sleep and try again.
                if (tries > retries || hasSetupBeenCanceled() == true) {

                    throw new IOException();

                } else {
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ie) {
                        Trace.logError(strings[46], strings[44], ie);

                        throw new IOException();
                    }
                }
            }
        }

        // We weren't successful in connecting, we have no socket to return.
        throw new IOException();
    }

    //--------------------------------------------------------------------------------
    /**
     * Establish a connection with the ASMP device by connecting to the provided
     * port.
     *
     * @param port
     *            The TCP/IP address to which this device should connect.
     * @param connectTimeout
     *            The connection timeout in milliseconds.
     * @param retries
     *            The number of times to attempt to connect.
     * @param retryDelay
     *            The delay between connection attempts on error.
     * @return The connected socket.
     * @throws IOException
     *             Thrown on an error connecting to server in the max number of
     *             retries configured.
     */
    protected Socket connect(SocketAddress port, int connectTimeout,
            int retries, int retryDelay) throws IOException {

        Socket controlSocket = null;
        int tries = 0;

        Trace.logFine(strings[46], strings[181]);
        // We will continue trying to connect until either the setup canceled or
        // all connection retries have been exhausted
        while (((tries <= retries) && !hasSetupBeenCanceled()) == true) {

            tries++;

            controlSocket = new Socket();

            try {

                Trace.logFine(strings[46], strings[183]);

                controlSocket.connect(port, connectTimeout);

                Trace.logFine(strings[46], strings[182]);
                return controlSocket;

            } catch (IOException ioe) {

                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ie) {

                    Trace.logError(strings[46], strings[44], ie);

                    throw new IOException();
                }

                Trace.logError(strings[46], strings[43], ioe);
            }

            // If this is not the last time, sleep and try again.
            if ((tries > retries) || hasSetupBeenCanceled()) {

                throw new IOException();
            } else {
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ie) {

                    Trace.logError(strings[46], strings[44], ie);

                    throw new IOException();
                }
            }
        }

        // We weren't successful in connecting, we have no socket to return.
        throw new IOException();
    }

    //--------------------------------------------------------------------------------
    /**
     * Process the session setup command.
     *
     * @param so
     *            An open Socket, ready to receive network traffic.
     * @param connectType
     *            Type of connection.
     * @param setupTimeout
     *            The amount of time to wait for the response.
     * @throws ExceptionRequestFailed
     *             Thrown if the command fails. This is a low-level error that
     *             should be handled gracefully by any users of this class.
     */
    protected int sendSessionSetup(Socket so, int connectType, int setupTimeout)
            throws ExceptionRequestFailed {

        try {

            Trace.logFine(strings[125], strings[127] + connectType);

            // Put together the command data in bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE);
            dos.writeShort(2);
            dos.writeShort(connectType);

            dos.writeByte(Asmp.FIELD_TERM);

            byte[] outData = baos.toByteArray();

            // Create an ASMP request object for this data.
            AsmpRequest request = new AsmpRequest(outData,
                    Asmp.SESSION_SETUP_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and return the result to the caller.
            Trace.logFine(strings[125], strings[126]);
            responseCode = sendRequest(request, setupTimeout);

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();
            if (respData == null) {
                // We received no data.
                Trace.logFine(strings[125], strings[4]);
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);
            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();
                if (field == Asmp.FIELD_TERM) {
                    done = true;
                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.SESSION_SETUP_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (done != true);

            Trace.logFine(strings[125], strings[128] + status);

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Starts the thread. If it is already started, this method has no effect.
     */
    @Override
    public void start() {

        if (!isAlive()) {

            super.start();
        }
    }

    //--------------------------------------------------------------------------------
    // Protected instance methods.
    //--------------------------------------------------------------------------------
    /**
     * Called from the scheduler to perform a task. Dispatches the next received
     * request to the waiting request or to the notification handler.
     */
    protected void performTask() {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            // Get the next received request.
            AsmpRequest request = rxThread.nextRequest();

            Trace.logFine(strings[58], strings[61]);

            // If it's an unsolicited message, send the single notification to
            // the observers and terminate.
            if (request.getCommandID() == Asmp.BROADCAST) {
                handleNotification(request);

                // We don't wait for responses. We're done here.
                return;
            }

            // If we can't find a matching request, discard this data.
            synchronized (pendingRequests) {

                Trace.logFine(strings[58], strings[53]);

                Trace.logFine(strings[58], strings[54] + pendingRequests.size());

                int maxRequest = pendingRequests.size();
                int index = 0;

                while (index < maxRequest) {

                    AsmpRequest notifyRequest = (AsmpRequest) pendingRequests
                            .elementAt(index);

                    Trace.logFine(strings[58],
                            strings[57] + notifyRequest.getSequence() + ""
                                    + strings[56] + request.getSequence() + "");

                    if (notifyRequest.getSequence() == request.getSequence()) {

                        // We found the listening object. Notify it.
                        Trace.logFine(strings[58], strings[59]);

                        synchronized (notifyRequest) {
                            Trace.logFine(strings[58], strings[60]);

                            notifyRequest.setResponse(request);

                            Trace.logFine(strings[58], strings[55]);

                            // If we're still waiting, notify that the response
                            // has been set.
                            notifyRequest.notify();
                        }
                        break;
                    }
                    index++;
                }
            }
        } catch (ExceptionNoValue e) {

            // No request available; nothing to do.
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Called before the task's thread is terminated. This implementation stops
     * the helper threads and closes the socket, so it should be called at the
     * end of overridden methods.
     */
    protected void cleanup() {
        // Change to Session Status Closed
        setSessionStatus(SESSION_CLOSED);
        try {

            Trace.logFine(strings[52], strings[51]);

            Trace.logFine(strings[52], strings[47]);

            if (keepAliveThread != null) {
                keepAliveThread.stopThreadAndWait(8000L);
            }

            Trace.logFine(strings[52], strings[33]);

            if (txThread != null) {
                txThread.stopThreadAndWait(8000L);
            }

            if (activeSocket != null) {

                Trace.logFine(strings[52], strings[50]);
                activeSocket.close();

                Trace.logFine(strings[52], strings[48]);
            } else {
                Trace.logFine(strings[52], strings[49]);
            }
            activeSocket = null;

            if (controlSocket != null) {
                controlSocket.close();
            }

            Trace.logFine(strings[52], strings[16]);
            if (rxThread != null) {

                rxThread.stopThreadAndWait(8000L);
            }
        } catch (Exception ioe) {

            // Ah well. Do the best we can
        }

    }

    //--------------------------------------------------------------------------------
    // Private instance methods.
    //--------------------------------------------------------------------------------
    /**
     * Increments the sequence number of the request and returns the next
     * sequence value to use for this request. This allows the tx/rx threads to
     * monitor and handle which request the data they receive corresponds to.
     *
     * @return The sequence number that should be used for the current request.
     */
    private synchronized int nextRequestId() {

        // Wrap around so the sequence number stays within 16 bits.
        if (requestSequence == Asmp.MAX_SEQUENCE) {

            requestSequence = 0;
        }

        return ++requestSequence;
    }

    //--------------------------------------------------------------------------------
    /**
     * Sends a request object and waits for a response to that request. If a
     * response is not received in the designated amount of time, then abort.
     * This implementation is synchronous and provide the most basic
     * functionality.
     *
     * @param request
     *            The request to be sent to the ASMP device.
     * @param timeoutMillis
     *            The amount of time to wait in milliseconds.
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request cannot be performed due to resources not
     *             being available.
     */
    private int sendRequest(AsmpRequest request, int timeoutMillis)
            throws ExceptionRequestFailed {

        // Verify that we are not processing on the Swing event thread!
        Assert.isNotEventDispatchThread();

        if (request == null) {
            // We were passed nothing to send. Return an internal error.
            return AsmpErrorStatus.INVALID_REQUEST;
        }

        if (timeoutMillis <= 0) {
            // The timeout is not usable. Return an internal error.
            return AsmpErrorStatus.INVALID_REQUEST;
        }

        if (txThread == null) {
            // We haven't yet established a connection.
            throw new ExceptionRequestFailed();
        }

        try {
            synchronized (request) {
                // Add the object to the pending requests queue. We need this so we
                // can tell who needs to know about the response when it comes in.
                pendingRequests.add(request);

                Trace.logFine(strings[8], strings[9] + pendingRequests.size());

                // Now that we ready to wait, send the request.
                txThread.enqueue(request);

                // Wait for the response (or timeout) here.
                request.wait(timeoutMillis);
                if (request.getState() == 2) {
                    // The request completed successfully.
                    return 0;
                } else {
                    return AsmpErrorStatus.REQUEST_TIMEOUT;
                }
            }
        } catch (InterruptedException ie) {

            // Change to Session Status Failed
            setSessionStatus(SESSION_FAILED);
            throw new ExceptionRequestFailed();
        } catch (IOException ioe) {
            // Change to Session Status Failed
            setSessionStatus(SESSION_FAILED);

            throw new ExceptionRequestFailed();
        } finally {

            Trace.logFine(strings[8], strings[10]);

            synchronized (pendingRequests) {
                pendingRequests.removeElement(request);
            }
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Log into the ASMP device.
     *
     * @param username
     *            The username to use for this session.
     * @param password
     *            The password to use for this session.
     * @return The status code of this session.
     * @throws ExceptionRequestFailed
     *             thrown if the request failed for some reason other than the
     *             returned response code.
     */
    public int login(String username, String password)
            throws ExceptionRequestFailed {

        // Verify that we are not processing on the Swing event thread!
        Assert.isNotEventDispatchThread();

        try {

            Trace.logFine(strings[133], strings[137] + username);

            // Create a login request.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] data;
            AsmpRequest request;

            // Create login request fields.
            data = username.getBytes(strings[135]);
            dos.writeByte(Asmp.LOGIN_REQUEST_FIELD_USERNAME);
            dos.writeShort(data.length);
            dos.write(data);

            data = password.getBytes(strings[135]);
            dos.writeByte(Asmp.LOGIN_REQUEST_FIELD_PASSWORD);
            dos.writeShort(data.length);
            dos.write(data);

            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            request = new AsmpRequest(outData, Asmp.LOGIN_REQUEST,
                    nextRequestId());

            int responseCode;

            // Send it, get the result, and process it.
            Trace.logFine(strings[133], strings[136]);
            responseCode = sendRequest(request,
                    getIntProperty(LOGIN_TIMEOUT, strings[1]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();

            if (respData == null) {

                // We received no data.
                Trace.logError(strings[133], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);

            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();

                if (field == Asmp.FIELD_TERM) {

                    done = true;

                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.LOGIN_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (!done);

            Trace.logFine(strings[133], strings[134] + status);

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Signs out from the ASMP device.
     *
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request failed for some reason other than the
     *             returned response code, or could not be sent.
     */
    public int logout() throws ExceptionRequestFailed {

        // Verify that we are not processing on the Swing event thread!
        Assert.isNotEventDispatchThread();

        // We're kicking off logout. Save that information so we don't notify
        // anyone that the connection has been lost, if and when it actually is.
        logoutRequested = true;

        try {

            Trace.logFine(strings[99], strings[103]);

            // Create a logout request.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            AsmpRequest request;

            // Logout doesn't have any fields, it's just the packet end command.
            dos.writeByte(Asmp.FIELD_TERM);
            byte[] outData = baos.toByteArray();
            request = new AsmpRequest(outData, Asmp.LOGOUT_REQUEST,
                    nextRequestId());

            int responseCode;

            // Send it, get the result, and process it.
            Trace.logFine(strings[99], strings[101]);

            responseCode = sendRequest(request, getIntProperty(LOGOUT_TIMEOUT,
                    strings[102]));

            if (responseCode != 0) {
                Trace.logFine(strings[99], strings[98]);

                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();

            if (respData == null) {
                // We received no data.
                Trace.logError(strings[99], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);

            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();

                if (field == Asmp.FIELD_TERM) {

                    done = true;

                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.LOGOUT_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (!done);

            Trace.logFine(strings[99], strings[97] + status);

            return status;
        } catch (IOException ioe) {
            Trace.logError(strings[99], strings[100], ioe);

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Generic SNMP communication handler. Deals with raw ASMP/AIDP field data,
     * leaving data organization up to outside parties.
     *
     * @param sr
     *            The SnmpRequest to send to the target and receive data with.
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request failed for some reason other than the
     *             returned response code, or could not be sent.
     */
    public int snmpRequest(SnmpRequest sr) throws ExceptionRequestFailed {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            // Create an ASMP execute request.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] data;
            AsmpRequest request;
            VarBindList vbl = sr.getVarBindList();

            // Output the VarBinds so we know they were saved.
            if (Trace.isTraceEnabled()) {
                Trace.logFine(strings[117],
                        strings[110] + sr.getRequestType() + strings[114]);

                for (int i = 0; i < vbl.size(); i++) {
                    VarBind vb;
                    try {
                        vb = vbl.varbindAt(i);
                        Trace.logFine(strings[117],
                                strings[116] + i + strings[113] + vb.getName()
                                        + strings[118] + vb.getStringValue() + "");
                    } catch (Exception e) {
                        Trace.logError(strings[117], strings[124] + i + "", e);
                    }

                }
            }

            // Create ExecuteSNMP fields out of all the VarBinds.
            for (int item = 0; item < vbl.size(); item++) {
                data = encodeAsmpAidpVarBindField(vbl.varbindAt(item));

                dos.writeByte(Asmp.SNMP_REQUEST_FIELD_VARBIND);
                dos.writeShort(data.length);
                dos.write(data);

            }

            // For a set request to a device of major version 3 or later, add
            // the username field.
            if (sr.getRequestType() == 163
                    && this.getMajorVersion() >= 3) {
                String user = sr.getUsername();
                if (user == null || user.length() <= 0) {
                    user = getUsername();
                }
                if (user == null) {
                    user = "";
                }
                data = user.getBytes();
                dos.writeByte(Asmp.SNMP_REQUEST_FIELD_USERNAME);
                dos.writeShort(data.length);
                dos.write(data);
            }

            // Add the end packet byte.
            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            if (sr.getRequestType() == 160) {
                Trace.logFine(strings[117], strings[122]);

                request = new AsmpRequest(outData,
                        Asmp.SNMP_GET_REQUEST,
                        nextRequestId());
            } else if (sr.getRequestType() == 161) {
                Trace.logFine(strings[117], strings[115]);
                request = new AsmpRequest(outData,
                        Asmp.SNMP_GETNEXT_REQUEST,
                        nextRequestId());
            } else if (sr.getRequestType() == 163) {
                Trace.logFine(strings[117], strings[111]);

                request = new AsmpRequest(outData,
                        Asmp.SNMP_SET_REQUEST,
                        nextRequestId());
            } else {
                Trace.logError(strings[117], strings[123]);
                sr.setErrorStatus(SnmpErrorStatus.GENERR);
                return AsmpErrorStatus.INVALID_REQUEST;
            }

            // Send it, get the result, and process it.
            Trace.logFine(strings[117], strings[120]);
            int responseCode = sendRequest(request,
                    getIntProperty(SNMP_TIMEOUT, strings[76]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();

            if (respData == null) {

                // We received no data.
                Trace.logError(strings[117], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);

            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;
            int errorIndex = 0;
            VarBindList responseVbl = new VarBindList();

            do {

                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();

                if (field == Asmp.FIELD_TERM) {

                    done = true;

                    continue;
                }

                // Process the field.
                if (field == Asmp.SNMP_REPLY_FIELD_ERROR_STATUS) {

                    // Read the length.
                    dis.readUnsignedShort();
                    status = dis.readUnsignedShort();
                } else if (field == Asmp.SNMP_REPLY_FIELD_ERROR_INDEX) {

                    // Read the length.
                    dis.readUnsignedShort();
                    errorIndex = dis.readUnsignedShort();
                } else if (field == Asmp.SNMP_REPLY_FIELD_VARBIND) {

                    // Read the VarBind and add it to the VBL.
                    byte[] respVbArr = new byte[dis.readUnsignedShort()];

                    dis.readFully(respVbArr);

                    try {
                        responseVbl.addVarBind(
                                decodeAsmpAidpVarBindField(respVbArr));
                    } catch (Exception e) {

                        // If we can't decode it, we've failed.
                        sr.setErrorStatus(SnmpErrorStatus.GENERR);
                        return AsmpErrorStatus.GENERR;
                    }
                } else {
                    // We don't recognize this field. Throw the data away.
                    byte[] trash = new byte[dis.readUnsignedShort()];
                    dis.readFully(trash);
                }

            } while (!done);

            // Output the VarBinds so we know they were saved.
            if (Trace.isTraceEnabled()) {
                Trace.logFine(strings[117],
                        strings[121] + status + strings[114]
                                + strings[119] + errorIndex + "");

                for (int i = 0; i < responseVbl.size(); i++) {
                    VarBind vb;
                    try {
                        vb = responseVbl.varbindAt(i);
                        Trace.logFine(strings[117],
                                strings[116] + i + strings[113] + vb.getName()
                                        + strings[118] + vb.getStringValue() + "");
                    } catch (Exception e) {
                        Trace.logFine(strings[117], strings[124] + i + "");
                    }

                }
            }

            // Set the GetResponse return.
            sr.setResponse(new GetResponse(responseVbl, sr.getRequestId(),
                    status, errorIndex));

            Trace.logFine(strings[117], strings[112] + status);

            if (status != 0) {

                if (status < 256) {
                    sr.setErrorStatus(status);
                    return status;
                } else {
                    // The device returned a status outside the SNMP range;
                    // mark the request as failed and return the status.
                    sr.setErrorStatus(SnmpErrorStatus.GENERR);
                }
            }

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        } catch (ExceptionInvalidIndex eii) {

            Trace.logError(strings[117], strings[123], eii);
            sr.setErrorStatus(SnmpErrorStatus.GENERR);
            return AsmpErrorStatus.REQUEST_TIMEOUT;
        } catch (ExceptionNoValue env) {

            Trace.logError(strings[117], strings[123], env);
            sr.setErrorStatus(SnmpErrorStatus.GENERR);
            return AsmpErrorStatus.REQUEST_TIMEOUT;
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Generic version request/response handler. Places the raw version string
     * found in the response into the given buffer.
     *
     * @param version
     *            A StringBuffer that receives the version string on success.
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request failed for some reason other than the
     *             returned response code, or could not be sent.
     */
    public int versionRequest(StringBuffer version)
            throws ExceptionRequestFailed {

        if (version == null) {

            // We've been passed a null object. We can't populate it, so we
            // can't use it to return data. Log this and throw an exception.
            Trace.logError(strings[69], strings[72]);

            throw new ExceptionRequestFailed();
        }

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            // Create a Version Request.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            AsmpRequest request;
            byte[] data;

            data = strings[75].getBytes();

            // Create ASMP Version Request fields.
            dos.writeByte(Asmp.VERSION_REQUEST_FIELD_CLIENT_VERSION);
            dos.writeShort(data.length);
            dos.write(data);

            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();

            Trace.logFine(strings[69], strings[70]);

            request = new AsmpRequest(outData,
                    Asmp.VERSION_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and process it.
            Trace.logFine(strings[69], strings[68]);
            responseCode = sendRequest(request,
                    getIntProperty(VERSION_TIMEOUT, strings[76]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();

            if (respData == null) {

                // We received no data.
                Trace.logError(strings[69], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);

            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;
            String versionString = null;

            do {

                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();

                if (field == Asmp.FIELD_TERM) {

                    done = true;

                    continue;
                }

                // Process the field.
                if (field == Asmp.VERSION_REPLY_FIELD_STATUS) {

                    // Read the length.
                    dis.readUnsignedShort();
                    status = dis.readUnsignedShort();
                } else if (field == Asmp.VERSION_REPLY_FIELD_MA_VERSION) {

                    // Read the version string.
                    byte[] versionBytes = new byte[dis.readUnsignedShort()];

                    dis.readFully(versionBytes);
                    versionString = new String(versionBytes);
                } else {
                    // We don't recognize this field. Throw the data away.
                    byte[] trash = new byte[dis.readUnsignedShort()];
                    dis.readFully(trash);
                }
            } while (!done);

            if (status == 0) {
                if (versionString == null) {
                    // We received no version given the status code returned.
                    Trace.logError(strings[69], strings[73]);

                    status = AsmpErrorStatus.BAD_REPLY;
                } else {
                    // We found valid version to report.
                    Trace.logFine(strings[69], strings[71] + versionString + "");

                    // Replace what's in the buffer with the version string.
                    version.replace(0, version.length(), versionString);
                }
            }

            // Finally, report the status.
            Trace.logFine(strings[69], strings[74] + status);

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Encodes a VarBind into a byte array following the ASMP/AIDP encoding.
     *
     * @param vb
     *            The VarBind to be encoded.
     * @return A byte array of the VarBind, organized in ASMP/AIDP format so it
     *         can be sent to an ASMP device. Note that the VarBindList's
     *         prefix information is not included in this encoding.
     * @throws ExceptionNoValue
     *             No value for the varbind for some reason.
     */
    public static byte[] encodeAsmpAidpVarBindField(VarBind vb)
            throws ExceptionNoValue {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(baos);

            // Write the VarBind's Oid Name.
            int[] oidArray = vb.getOidName().getOidValue();

            // All Varbind Oids have the same type and format.
            dos.writeByte(6);

            // Now write the length, and the bytes that make up the OID.
            // Four bytes per OID element.
            dos.writeShort(oidArray.length * 4);

            for (int i = 0; i < oidArray.length; i++) {

                dos.writeInt(oidArray[i]);
            }

            // Now the value, encoded according to its syntax.
            switch (vb.getSyntax()) {

                case 2: {
                    dos.writeByte(vb.getSyntax());
                    dos.writeShort(4);
                    dos.writeInt(vb.getIntegerValue());
                    break;
                }
                case 65:
                case 66:
                case 67: {
                    // Write the long as a 4 byte int.
                    dos.writeByte(vb.getSyntax());
                    dos.writeShort(4);
                    dos.writeInt((int) vb.getUnsignedValue());
                    break;
                }
                case 4: {
                    byte[] rawData = vb.getOctetStringValue();

                    // A null value was returned. Use a length code of 0 and
                    // no data.
                    if (rawData == null) {
                        dos.writeByte(vb.getSyntax());
                        dos.writeShort(0);
                    } else {
                        dos.writeByte(vb.getSyntax());
                        dos.writeShort(rawData.length);
                        dos.write(rawData);
                    }
                    break;
                }
                case 64: {
                    byte[] ipData = vb.getIpAddressValue().getBytes();

                    dos.writeByte(vb.getSyntax());
                    dos.writeShort(ipData.length);
                    dos.write(ipData);
                    break;
                }
                case 6: {

                    int[] oidValue = vb.getOidValue();

                    dos.writeByte(vb.getSyntax());
                    dos.writeShort(oidValue.length * 4);

                    for (int i = 0; i < oidValue.length; i++) {
                        dos.writeInt(oidValue[i]);
                    }
                    break;
                }

                default: {
                    // Other syntaxes are written without a value.
                    dos.writeByte(vb.getSyntax());
                    dos.writeShort(0);
                    break;
                }
            }

            // Return the byte array.
            return baos.toByteArray();
        }

        catch (Exception e) {
            Trace.logError(strings[7], strings[6] + e);

            throw new ExceptionNoValue();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Decodes a VarBind from a byte array following the ASMP/AIDP encoding.
     *
     * @param b
     *            The byte array to parse.
     * @return VarBind A valid new VarBind that was parsed from the byte array.
     * @throws ExceptionRequestFailed
     *             thrown if there was an error parsing the array.
     */
    public static VarBind decodeAsmpAidpVarBindField(byte[] b)
            throws ExceptionRequestFailed {
        try {
            // Create a new VarBind, wrap the byte array, and wrap our wrapper
            // so we can use the DIS's methods.
            VarBind vb = new VarBind();
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            int[] oid;

            // Get the VarBind OID name. If this isn't an OID, we
            // have failed.
            int type = dis.readUnsignedByte();
            int dataLen = 0;

            if (type != 6) {
                Trace.logError(strings[180], strings[177]);

                throw new ExceptionRequestFailed();
            }
            // Get the OID name length in bytes. Find out how many sub-OIDs that
            // is equivalent to (divide by four bytes per OID, and round down)
            dataLen = dis.readUnsignedShort();

            // Create our OID array based on how big it should be, and parse out
            // the sub-OIDs.
            oid = new int[(dataLen / 4)];

            String oidString = "";
            int indexer;

            for (indexer = 0; indexer < oid.length; indexer++) {

                oid[indexer] = dis.readInt();

                if (oidString.length() > 0) {
                    oidString += "";
                }

                oidString += oid[indexer];
            }

            // The object identifier name value is the string form of the OID.
            vb.setName(oidString);

            // Now that we have the OID name, obtain the data type and length.
            type = dis.readUnsignedByte();
            dataLen = dis.readUnsignedShort();

            // Save the value into the new VarBind according to its type.
            switch (type) {
                case 2: {

                    vb.setIntegerValue(dis.readInt());
                    break;
                }
                case 65: {

                    vb.setUnsignedValue(dis.readInt(), 65);
                    break;
                }
                case 66: {

                    vb.setUnsignedValue(dis.readInt(), 66);
                    break;
                }
                case 67: {

                    vb.setUnsignedValue(dis.readInt(), 67);
                    break;
                }
                case 64: {

                    if (dataLen != 4) {
                        Trace.logError(strings[180], strings[179]);

                        throw new ExceptionRequestFailed();
                    }

                    byte[] address = new byte[dataLen];

                    dis.readFully(address);
                    vb.setIpAddressValue(new IpAddress(address));
                    break;
                }
                case 4: {
                    byte[] octetString = new byte[dataLen];

                    dis.readFully(octetString);
                    vb.setOctetStringValue(octetString);
                    break;
                }
                case 6: {
                    int[] oidBytes = new int[dataLen / 4];

                    for (int i = 0; i < oidBytes.length; i++) {
                        oidBytes[i] = dis.readInt();
                    }
                    vb.setOidValue(oidBytes);
                    break;
                }

                default: {
                    vb.setNullValue();
                    break;
                }
            }

            // Finally return the result.
            return vb;
        } catch (Exception e) {
            Trace.logError(strings[180], strings[178] + e, e);
            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Sends the command used to indicate to the ASMP device that we will be
     * sending a file.
     *
     * @param fileInfo
     *            An AsmpFileInfo object populated with information about the
     *            file to be written.
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request cannot be performed due to resources not
     *             being available.
     */
    public int openWrite(AsmpFileInfo fileInfo) throws ExceptionRequestFailed {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            // Get some information from the AsmpFileInfo object.
            String filename = fileInfo.getFilename();
            long fileSize = fileInfo.getFileSize();
            int fileType = fileInfo.getFileType();

            Trace.logFine(strings[143], strings[146] + filename);
            Trace.logFine(strings[143], strings[147] + fileSize);
            Trace.logFine(strings[143], strings[142] + fileType);

            // Create the data to write.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write the fields.
            // Filename
            dos.writeByte(Asmp.OPEN_WRITE_REQUEST_FIELD_FILENAME);
            dos.writeShort(filename.length());
            dos.writeBytes(filename);

            // File size
            dos.writeByte(Asmp.OPEN_WRITE_REQUEST_FIELD_FILE_SIZE);
            dos.writeShort(4); // Native integer length.
            dos.writeInt((int) (fileSize)); // Native integer size.

            // File type
            dos.writeByte(Asmp.OPEN_WRITE_REQUEST_FIELD_FILE_TYPE);
            dos.writeShort(2); // Native short length.
            dos.writeShort(fileType); // Native short size.

            // Write the end packet code.
            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(outData,
                    Asmp.OPEN_WRITE_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and return the result to the caller.
            Trace.logFine(strings[143], strings[144]);
            responseCode = sendRequest(request, getIntProperty(OPEN_WRITE_TIMEOUT,
                    strings[1]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();
            if (respData == null) {
                // We received no data.
                Trace.logFine(strings[143], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);
            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();
                if (field == Asmp.FIELD_TERM) {
                    done = true;
                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.OPEN_WRITE_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (done != true);

            Trace.logFine(strings[143], strings[145] + status);

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Writes a block of a file to the ASMP device.
     *
     * @param fileData
     *            An AsmpFileData object populated with the file data block and
     *            block number to send.
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request cannot be performed due to resources not
     *             being available.
     */
    public int write(AsmpFileData fileData) throws ExceptionRequestFailed {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            Trace.logFine(strings[0], strings[5] + fileData.getBlockNumber());

            // Create the data to write.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write the fields.
            // Block number
            dos.writeByte(Asmp.WRITE_REQUEST_FIELD_BLOCK_NUMBER);
            dos.writeShort(2); // Native short size.
            dos.writeShort(fileData.getBlockNumber());

            // Data block
            byte[] dataBlock = fileData.getData();
            dos.writeByte(Asmp.WRITE_REQUEST_FIELD_BLOCK_DATA);
            dos.writeShort(dataBlock.length);
            dos.write(dataBlock);

            // Write the end packet code.
            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(outData,
                    Asmp.WRITE_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and return the result to the caller.
            Trace.logFine(strings[0], strings[3]);
            responseCode = sendRequest(request, getIntProperty(WRITE_TIMEOUT,
                    strings[1]));

            if (responseCode != 0) {

                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();
            if (respData == null) {
                // We received no data.
                Trace.logFine(strings[0], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);
            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();
                if (field == Asmp.FIELD_TERM) {
                    done = true;
                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.WRITE_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (done != true);

            Trace.logFine(strings[0], strings[2] + status);

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Closes the current write connection.
     *
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request cannot be performed due to resources not
     *             being available.
     */
    public int closeWrite() throws ExceptionRequestFailed {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            Trace.logFine(strings[65], strings[67]);

            // Create the data to write.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write the end packet code.
            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(outData,
                    Asmp.CLOSE_WRITE_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and return the result to the caller.
            Trace.logFine(strings[65], strings[66]);

            responseCode = sendRequest(request, getIntProperty(CLOSE_WRITE_TIMEOUT,
                    strings[1]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();
            if (respData == null) {
                // We received no data.
                Trace.logFine(strings[65], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);
            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();
                if (field == Asmp.FIELD_TERM) {
                    done = true;
                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.CLOSE_WRITE_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (done != true);

            Trace.logFine(strings[65], strings[64] + status);

            return status;
        } catch (IOException ioe) {
            Trace.logError(strings[63], strings[62], ioe);

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Opens a file for reading out of the ASMP device.
     *
     * @param fileInfo
     *            An AsmpFileInfo initialized with the filename to open. If a
     *            success code is returned, this object's data is populated with
     *            the file's size.
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request cannot be performed due to resources not
     *             being available.
     */
    public int openRead(AsmpFileInfo fileInfo) throws ExceptionRequestFailed {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            // Get some information from the AsmpFileInfo object.
            String filename = fileInfo.getFilename();

            Trace.logFine(strings[77], strings[78] + filename);

            // Create the data to write.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write the fields.
            // Filename
            dos.writeByte(Asmp.OPEN_READ_REQUEST_FIELD_FILENAME);
            dos.writeShort(filename.length());
            dos.writeBytes(filename);

            // Write the end packet code.
            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(outData,
                    Asmp.OPEN_READ_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and return the result to the caller.
            Trace.logFine(strings[77], strings[79]);
            responseCode = sendRequest(request, getIntProperty(OPEN_READ_TIMEOUT,
                    strings[1]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();
            if (respData == null) {
                // We received no data.
                Trace.logError(strings[77], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);
            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();
                if (field == Asmp.FIELD_TERM) {
                    done = true;
                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.OPEN_READ_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    case Asmp.OPEN_READ_REPLY_FIELD_FILE_SIZE: {

                        // The size of the opened file.
                        fileInfo.setFileSize(dis.readInt());
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (done != true);

            Trace.logFine(strings[77], strings[81] + status);

            return status;
        } catch (IOException ioe) {
            Trace.logError(strings[77], strings[80], ioe);

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Reads a block of a file from the ASMP device. The file must have been
     * first opened for file read using the openRead call.
     *
     * @param fileData
     *            An AsmpFileData object populated with the desired block number
     *            to be read. If a success code is returned, this object will
     *            contain the data read from the file.
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request cannot be performed due to resources not
     *             being available.
     */
    public int read(AsmpFileData fileData) throws ExceptionRequestFailed {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            Trace.logFine(strings[106], strings[107] + fileData.getBlockNumber());

            // Create the data to write.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write the fields.
            // Block number
            dos.writeByte(Asmp.READ_REQUEST_FIELD_BLOCK_NUMBER);
            dos.writeShort(2); // Native short size.
            dos.writeShort(fileData.getBlockNumber());

            // Write the end packet code.
            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(outData,
                    Asmp.READ_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and return the result to the caller.
            Trace.logFine(strings[106], strings[104]);
            responseCode = sendRequest(request,
                    getIntProperty(READ_TIMEOUT, strings[1]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();
            if (respData == null) {
                // We received no data.
                Trace.logError(strings[106], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);
            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();
                if (field == Asmp.FIELD_TERM) {
                    done = true;
                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.READ_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    case Asmp.READ_REPLY_FIELD_BLOCK_NUMBER: {
                        fileData.setBlockNumber(dis.readUnsignedShort());
                        break;
                    }
                    case Asmp.READ_REPLY_FIELD_BLOCK_DATA: {
                        byte[] data = new byte[length];

                        dis.readFully(data);
                        fileData.setData(data);
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (done != true);

            Trace.logFine(strings[106], strings[105] + status);

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Closes the current read connection.
     *
     * @return The status code/failure result, if any.
     * @throws ExceptionRequestFailed
     *             thrown if the request cannot be performed due to resources not
     *             being available.
     */
    public int closeRead() throws ExceptionRequestFailed {

        try {
            // Verify that we are not processing on the Swing event thread!
            Assert.isNotEventDispatchThread();

            Trace.logFine(strings[138], strings[139]);

            // Create the data to write.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write the end packet code.
            dos.writeByte(Asmp.FIELD_TERM);

            // Create an ASMP request object for this data.
            byte[] outData = baos.toByteArray();
            AsmpRequest request = new AsmpRequest(outData,
                    Asmp.CLOSE_READ_REQUEST, nextRequestId());

            int responseCode;

            // Send it, get the result, and return the result to the caller.
            Trace.logFine(strings[138], strings[141]);

            responseCode = sendRequest(request, getIntProperty(CLOSE_READ_TIMEOUT,
                    strings[1]));

            if (responseCode != 0) {
                // No usable response was received; pass the error back.
                return responseCode;
            }

            // The ASMP device responded. Parse the returned data.
            byte[] respData = request.getData();
            if (respData == null) {
                // We received no data.
                Trace.logError(strings[138], strings[4]);

                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(respData);
            DataInputStream dis = new DataInputStream(bais);
            boolean done = false;
            int status = AsmpErrorStatus.BAD_REPLY;

            do {
                // We know we're done when the packet end.

                int field = dis.readUnsignedByte();
                if (field == Asmp.FIELD_TERM) {
                    done = true;
                    continue;
                }

                // Read the length.
                int length = dis.readUnsignedShort();

                // Process the field.
                switch (field) {
                    case Asmp.CLOSE_READ_REPLY_FIELD_STATUS: {
                        status = dis.readUnsignedShort();
                        break;
                    }
                    default: {
                        // We don't recognize this field. Throw the data away.
                        byte[] trash = new byte[length];
                        dis.readFully(trash);
                        break;
                    }
                }
            } while (done != true);

            Trace.logFine(strings[138], strings[140] + status);

            return status;
        } catch (IOException ioe) {

            throw new ExceptionRequestFailed();
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Adds an observer to be notified of session events.
     *
     * @param o
     *            The observer to add to the list.
     */
    public void addObserver(Observer o) {

        Trace.logFine(strings[11], strings[13]);

        // Add the observer.
        observable.addObserver(o);

        Trace.logFine(strings[11], strings[12]
                + observable.countObservers());
    }

    //--------------------------------------------------------------------------------
    /**
     * Removes an observer from being notified of session events.
     *
     * @param o
     *            The observer to remove from the list.
     */
    public void removeObserver(Observer o) {

        Trace.logFine(strings[11], strings[176]);
        // Remove the observer.
        observable.deleteObserver(o);

        Trace.logFine(strings[11], strings[175]
                + observable.countObservers());
    }

    //--------------------------------------------------------------------------------
    /**
     * Handles an unsolicited message from the device and notifies the
     * observers about it.
     *
     * @param request
     *            The request that has come in.
     */
    private void handleNotification(AsmpRequest request) {
        synchronized (observable) {
            try {
                // Verify that we are not processing on the Swing event thread!
                Assert.isNotEventDispatchThread();

                Trace.logFine(strings[11], strings[166]);

                byte[] respData = request.getData();
                if (respData == null) {
                    // We have no data.
                    Trace.logError(strings[11], strings[159]);
                    return;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(respData);
                DataInputStream dis = new DataInputStream(bais);
                boolean done = false;

                Trace.logFine(strings[11], strings[160]);

                int messageType = 0;
                String messageString = "";
                int rebootRequiredBit = 0;

                do {
                    // We know we're done when the packet end.

                    int field = dis.readUnsignedByte();

                    if (field == Asmp.FIELD_TERM) {
                        done = true;
                        continue;
                    }

                    if (field == Asmp.BROADCAST_FIELD_TYPE) {
                        Trace.logFine(strings[11], strings[165]);

                        int length = dis.readUnsignedShort();

                        messageType = dis.readUnsignedShort();

                        Trace.logFine(strings[11], strings[161] + length);

                        Trace.logFine(strings[11], strings[151] + messageType);

                        continue;
                    }

                    if (field == Asmp.BROADCAST_FIELD_MESSAGE) {
                        Trace.logFine(strings[11], strings[164]);

                        int length = dis.readUnsignedShort();

                        byte[] messageBytes = new byte[length];

                        dis.readFully(messageBytes);

                        messageString = new String(messageBytes,
                                strings[135]);

                        Trace.logFine(strings[11], strings[161] + length);

                        Trace.logFine(strings[11], strings[157] + messageString);

                        continue;
                    }

                    if (field == Asmp.BROADCAST_FIELD_MESSAGE_CODE) {
                        Trace.logFine(strings[11], strings[152]);

                        int length = dis.readUnsignedShort();

                        rebootRequiredBit = dis.readUnsignedShort();

                        Trace.logFine(strings[11], strings[161] + length);

                        Trace.logFine(strings[11], strings[153] + rebootRequiredBit);

                        continue;
                    }

                    Trace.logFine(strings[11], strings[158] + field);

                    // Read the length and discard this field.
                    byte[] trash = new byte[dis.readUnsignedShort()];

                    dis.readFully(trash);
                } while (!done);

                // Let's check the message type and notify the observers.
                if ((messageType == Asmp.BROADCAST_TYPE_CONN_TERMINATED)
                        && (rebootRequiredBit > 0)) {

                    Trace.logFine(strings[11], strings[156]);

                    ObserverHint observerHint = new ObserverHint(1,
                                    new Integer(rebootRequiredBit));

                    // Let the observers know something has changed.
                    observable.notifyObservers(observerHint);

                    Trace.logFine(strings[11],
                            observable.countObservers()
                                    + strings[163]);

                    observerNotified = true;
                } else if ((messageType == Asmp.BROADCAST_TYPE_CONN_TERMINATED)
                        && (messageString.length() > 0)) {

                    Trace.logFine(strings[11], strings[162]);

                    ObserverHint observerHint = new ObserverHint(1,
                                    messageString);

                    // Let the observers know something has changed.
                    observable.notifyObservers(observerHint);

                    Trace.logFine(strings[11],
                            observable.countObservers()
                                    + strings[163]);

                    observerNotified = true;
                }
                // If it's none of the above, it was a different (unknown)
                // message type. We don't care - toss it.
                else {
                    Trace.logError(strings[11], strings[155]);
                }
            } catch (Exception e) {
                Trace.logError(strings[11], strings[154], e);
            }
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * We have lost connection to the device. Notify the observers so they can
     * handle the disconnection gracefully.
     */
    public void notifyObserverConnectionLost(String errorString) {

        synchronized (observable) {
            // Let's try to reestablish the connection if this is a SSL session.
            if (sslConnection && backwardCompatible && !setupComplete
                    && getSessionStatus() == SESSION_CREATION_INPROGRESS) {
                Trace.logFine(strings[171], strings[169]);
                try {
                    // Cancel all pending and outstanding requests.
                    abortRequests();

                    Trace.logFine(strings[171], strings[174]);
                    // Close the dropped control socket and create the one
                    // that will be used for requests.
                    controlSocket.close();
                    if (!useIPv6) {
                        controlSocket = new Socket();
                    } else {
                        controlSocket = new IPv6Socket();
                    }

                    // Connect to the port to see if we can re-establish a
                    // new connection.
                    controlSocket.connect(new InetSocketAddress(targetAddress, Asmp.ASMP_PORT),
                            connectTimeout);

                    Trace.logFine(strings[171], strings[170]);

                    // Let's shutdown the Rx and Tx threads. We don't need them now.
                    rxThread.stopThread();
                    txThread.stopThread();

                } catch (IOException ioe) {

                    Trace.logError(strings[171], strings[167], ioe);
                    // Change to Session Status Connection Lost
                    setSessionStatus(SESSION_CONNECTION_LOST);

                    stopThread();
                }
            }

            else {

                // All pending requests are going to die - let's let them know that.
                abortRequests();

                if (logoutRequested) {

                    Trace.logFine(strings[171], strings[173]);
                    // Change to Session Status Closed

                    setSessionStatus(SESSION_CLOSED);

                    // Our thread has exited
                    stopThread();
                } else {

                    Trace.logFine(strings[171], strings[168]);

                    // Check if we've already notified the observers.
                    if (observerNotified) {
                        Trace.logFine(strings[171], strings[172]);
                    } else {
                        observerNotified = true;

                        // A connection thread just died. Someone should care.
                        ObserverHint observerHint = new ObserverHint(2,
                                        errorString);

                        // Let the observers know something has changed.
                        observable.notifyObservers(observerHint);

                        Trace.logFine(strings[171],
                                observable.countObservers()
                                        + strings[163]);
                    }
                    // Change to Session Status Connection Lost

                    setSessionStatus(SESSION_CONNECTION_LOST);

                    // Our thread has exited
                    stopThread();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Wakes every thread waiting on a pending request so it stops waiting.
     */
    protected void abortRequests() {

        synchronized (pendingRequests) {
            int maxRequest = pendingRequests.size();

            Trace.logFine(strings[131], strings[132] + maxRequest);

            for (int index = 0; index < maxRequest; index++) {

                AsmpRequest notifyRequest = (AsmpRequest) pendingRequests.elementAt(index);

                synchronized (notifyRequest) {

                    Trace.logFine(strings[131], strings[130]
                                    + notifyRequest.getCommandID() + strings[129]);

                    notifyRequest.notify();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Returns the local IP address used by this session's socket.
     *
     * @return The local IP address, or null if there is no socket.
     */
    public InetAddress getLocalIpAddress() {

        InetAddress address = null;

        if (activeSocket != null) {

            address = activeSocket.getLocalAddress();

            Trace.logFine(strings[184], strings[185]
                            + address.getHostName() + "" + address.getHostAddress());
        }
        return address;
    }

    //--------------------------------------------------------------------------------
    /**
     * Return the IP address of the target device.
     */
    public InetAddress getTargetAddress() {

        return targetAddress;
    }

    //--------------------------------------------------------------------------------
    /**
     * Returns the current username used to log into the device.
     *
     * @return The username used to log into the device.
     */
    public String getUsername() {

        return username;
    }

    //--------------------------------------------------------------------------------
    /**
     * Sets the current username used to log into the device.
     *
     * @param username
     *            The username used to log into the device.
     */
    public void setUsername(String username) {

        this.username = username;
    }

    //--------------------------------------------------------------------------------
    /**
     * Returns the version reported by the device.
     *
     * @return The version of the device.
     */
    public String getVersion() {
        return version;
    }

    //--------------------------------------------------------------------------------
    /**
     * Get the major version of the device.
     *
     * @return The major version (or -1) of the device.
     */
    public int getMajorVersion() {

        return majorVersion;
    }

    //--------------------------------------------------------------------------------
    /**
     * Get the minor version of the device.
     *
     * @return The minor version (or -1) of the device.
     */
    public int getMinorVersion() {

        return minorVersion;
    }

    //--------------------------------------------------------------------------------
    /**
     * Whether or not the session setup was completed for this session.
     *
     * @return The return parameter.
     */
    public boolean isSessionSetupComplete() {

        return setupComplete;
    }

    //--------------------------------------------------------------------------------
    /**
     * Whether or not this session supports backward compatibility.
     *
     * @return The return parameter.
     */
    public boolean isBackwardCompatible() {

        return backwardCompatible;
    }

    //--------------------------------------------------------------------------------
    /**
     * Whether or not this session is an SSL connection.
     *
     * @return The return parameter.
     */
    public boolean isSslConnection() {

        return sslConnection;
    }

    //--------------------------------------------------------------------------------
    /**
     * Sets a session specific property.
     *
     * @param key
     *            The name of the property to be set.
     * @param value
     *            The value to set.
     */
    public void setProperty(String key, String value) {

        properties.setProperty(key, value);
    }

    //--------------------------------------------------------------------------------
    /**
     * Get a session specific property as an integer.
     *
     * @param key
     *            The name of the property to retrieve.
     * @param defaultValue
     *            The value to use if the key is not found.
     * @return The value found or the default value provided.
     * @throws NumberFormatException
     *             Thrown if the value stored can not be converted to an integer.
     */
    public int getIntProperty(String key, String defaultValue) {

        return new Integer(
                properties.getProperty(key, defaultValue).trim()).intValue();
    }

    //--------------------------------------------------------------------------------
    /**
     * Get the map that's associated with this session.
     *
     * @return The session map.
     */
    public Map getSessionMap() {

        return sessionMap;
    }

    //--------------------------------------------------------------------------------
    /**
     * Accessors used by the session's helper classes.
     */
    static int nextRequestId(ThreadAsmpSession session) {
        return session.nextRequestId();
    }

    static int sendRequest(ThreadAsmpSession session, AsmpRequest request,
            int timeoutMillis) throws ExceptionRequestFailed {
        return session.sendRequest(request, timeoutMillis);
    }

    // Statics
    private static final String[] strings;

    //-----------------------------------------
    // Decoding of the string constants: first step.
    private static char[] toXorChars(final String text) {
        final char[] chars = text.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x3a;
        return chars;
    }

    // Decoding of the string constants: second step, a rotating XOR key.
    private static String xorDecode(final char[] xored) {
        char key;

        int i = 0;
        for (int loops = xored.length; loops > i; ++i) {
            final char[] charArray = xored;
            final int n = i;
            final char c = charArray[n];
            switch (i % 5) {
                case 0: {
                    key = 87;
                    break;
                }
                case 1: {
                    key = 102;
                    break;
                }
                case 2: {
                    key = 40;
                    break;
                }
                case 3: {
                    key = 32;
                    break;
                }
                default: {
                    key = 58;
                    break;
                }
            }
            charArray[n] = (char) (c ^ key);
        }
        return new String(xored).intern();
    }

    static {

        String[] ss = new String[186];
        ss[0] = xorDecode(toXorChars(""));
        ss[1] = xorDecode(toXorChars(""));
        ss[2] = xorDecode(toXorChars(""));
        ss[3] = xorDecode(toXorChars(""));
        ss[4] = xorDecode(toXorChars(""));
        ss[5] = xorDecode(toXorChars(""));
        ss[6] = xorDecode(toXorChars(""));
        ss[7] = xorDecode(toXorChars(""));
        ss[8] = xorDecode(toXorChars(""));
        ss[9] = xorDecode(toXorChars(""));
        ss[10] = xorDecode(toXorChars(""));
        ss[11] = xorDecode(toXorChars(""));
        ss[12] = xorDecode(toXorChars(""));
        ss[13] = xorDecode(toXorChars(""));
        ss[14] = xorDecode(toXorChars(""));
        ss[15] = xorDecode(toXorChars(""));
        ss[16] = xorDecode(toXorChars(""));
        ss[17] = xorDecode(toXorChars(""));
        ss[18] = xorDecode(toXorChars(""));
        ss[19] = xorDecode(toXorChars(""));
        ss[20] = xorDecode(toXorChars(""));
        ss[21] = xorDecode(toXorChars(""));
        ss[22] = xorDecode(toXorChars(""));
        ss[23] = xorDecode(toXorChars(""));
        ss[24] = xorDecode(toXorChars(""));
        ss[25] = xorDecode(toXorChars(""));
        ss[26] = xorDecode(toXorChars(""));
        ss[27] = xorDecode(toXorChars(""));
        ss[28] = xorDecode(toXorChars(""));
        ss[29] = xorDecode(toXorChars(""));
        ss[30] = xorDecode(toXorChars(""));
        ss[31] = xorDecode(toXorChars(""));
        ss[32] = xorDecode(toXorChars(""));
        ss[33] = xorDecode(toXorChars(""));
        ss[34] = xorDecode(toXorChars(""));
        ss[35] = xorDecode(toXorChars(""));
        ss[36] = xorDecode(toXorChars(""));
        ss[37] = xorDecode(toXorChars(""));
        ss[38] = xorDecode(toXorChars(""));
        ss[39] = xorDecode(toXorChars(""));
        ss[40] = xorDecode(toXorChars(""));
        ss[41] = xorDecode(toXorChars(""));
        ss[42] = xorDecode(toXorChars(""));
        ss[43] = xorDecode(toXorChars(""));
        ss[44] = xorDecode(toXorChars(""));
        ss[45] = xorDecode(toXorChars(""));
        ss[46] = xorDecode(toXorChars(""));
        ss[47] = xorDecode(toXorChars(""));
        ss[48] = xorDecode(toXorChars(""));
        ss[49] = xorDecode(toXorChars(""));
        ss[50] = xorDecode(toXorChars(""));
        ss[51] = xorDecode(toXorChars(""));
        ss[52] = xorDecode(toXorChars(""));
        ss[53] = xorDecode(toXorChars(""));
        ss[54] = xorDecode(toXorChars(""));
        ss[55] = xorDecode(toXorChars(""));
        ss[56] = xorDecode(toXorChars(""));
        ss[57] = xorDecode(toXorChars(""));
        ss[58] = xorDecode(toXorChars(""));
        ss[59] = xorDecode(toXorChars(""));
        ss[60] = xorDecode(toXorChars(""));
        ss[61] = xorDecode(toXorChars(""));
        ss[62] = xorDecode(toXorChars(""));
        ss[63] = xorDecode(toXorChars(""));
        ss[64] = xorDecode(toXorChars(""));
        ss[65] = xorDecode(toXorChars(""));
        ss[66] = xorDecode(toXorChars(""));
        ss[67] = xorDecode(toXorChars(""));
        ss[68] = xorDecode(toXorChars(""));
        ss[69] = xorDecode(toXorChars(""));
        ss[70] = xorDecode(toXorChars(""));
        ss[71] = xorDecode(toXorChars(""));
        ss[72] = xorDecode(toXorChars(""));
        ss[73] = xorDecode(toXorChars(""));
        ss[74] = xorDecode(toXorChars(""));
        ss[75] = xorDecode(toXorChars(""));
        ss[76] = xorDecode(toXorChars(""));
        ss[77] = xorDecode(toXorChars(""));
        ss[78] = xorDecode(toXorChars(""));
        ss[79] = xorDecode(toXorChars(""));
        ss[80] = xorDecode(toXorChars(""));
        ss[81] = xorDecode(toXorChars(""));
        ss[82] = xorDecode(toXorChars(""));
        ss[83] = xorDecode(toXorChars(""));
        ss[84] = xorDecode(toXorChars(""));
        ss[85] = xorDecode(toXorChars(""));
        ss[86] = xorDecode(toXorChars(""));
        ss[87] = xorDecode(toXorChars(""));
        ss[88] = xorDecode(toXorChars(""));
        ss[89] = xorDecode(toXorChars(""));
        ss[90] = xorDecode(toXorChars(""));
        ss[91] = xorDecode(toXorChars(""));
        ss[92] = xorDecode(toXorChars(""));
        ss[93] = xorDecode(toXorChars(""));
        ss[94] = xorDecode(toXorChars(""));
        ss[95] = xorDecode(toXorChars(""));
        ss[96] = xorDecode(toXorChars(""));
        ss[97] = xorDecode(toXorChars(""));
        ss[98] = xorDecode(toXorChars(""));
        ss[99] = xorDecode(toXorChars(""));
        ss[100] = xorDecode(toXorChars(""));
        ss[101] = xorDecode(toXorChars(""));
        ss[102] = xorDecode(toXorChars(""));
        ss[103] = xorDecode(toXorChars(""));
        ss[104] = xorDecode(toXorChars(""));
        ss[105] = xorDecode(toXorChars(""));
        ss[106] = xorDecode(toXorChars(""));
        ss[107] = xorDecode(toXorChars(""));
        ss[108] = xorDecode(toXorChars(""));
        ss[109] = xorDecode(toXorChars(""));
        ss[110] = xorDecode(toXorChars(""));
        ss[111] = xorDecode(toXorChars(""));
        ss[112] = xorDecode(toXorChars(""));
        ss[113] = xorDecode(toXorChars(""));
        ss[114] = xorDecode(toXorChars(""));
        ss[115] = xorDecode(toXorChars(""));
        ss[116] = xorDecode(toXorChars(""));
        ss[117] = xorDecode(toXorChars(""));
        ss[118] = xorDecode(toXorChars(""));
        ss[119] = xorDecode(toXorChars(""));
        ss[120] = xorDecode(toXorChars(""));
        ss[121] = xorDecode(toXorChars(""));
        ss[122] = xorDecode(toXorChars(""));
        ss[123] = xorDecode(toXorChars(""));
        ss[124] = xorDecode(toXorChars(""));
        ss[125] = xorDecode(toXorChars(""));
        ss[126] = xorDecode(toXorChars(""));
        ss[127] = xorDecode(toXorChars(""));
        ss[128] = xorDecode(toXorChars(""));
        ss[129] = xorDecode(toXorChars(""));
        ss[130] = xorDecode(toXorChars(""));
        ss[131] = xorDecode(toXorChars(""));
        ss[132] = xorDecode(toXorChars(""));
        ss[133] = xorDecode(toXorChars(""));
        ss[134] = xorDecode(toXorChars(""));
        ss[135] = xorDecode(toXorChars(""));
        ss[136] = xorDecode(toXorChars(""));
        ss[137] = xorDecode(toXorChars(""));
        ss[138] = xorDecode(toXorChars(""));
        ss[139] = xorDecode(toXorChars(""));
        ss[140] = xorDecode(toXorChars(""));
        ss[141] = xorDecode(toXorChars(""));
        ss[142] = xorDecode(toXorChars(""));
        ss[143] = xorDecode(toXorChars(""));
        ss[144] = xorDecode(toXorChars(""));
        ss[145] = xorDecode(toXorChars(""));
        ss[146] = xorDecode(toXorChars(""));
        ss[147] = xorDecode(toXorChars(""));
        ss[148] = xorDecode(toXorChars(""));
        ss[149] = xorDecode(toXorChars(""));
        ss[150] = xorDecode(toXorChars(""));
        ss[151] = xorDecode(toXorChars(""));
        ss[152] = xorDecode(toXorChars(""));
        ss[153] = xorDecode(toXorChars(""));
        ss[154] = xorDecode(toXorChars(""));
        ss[155] = xorDecode(toXorChars(""));
        ss[156] = xorDecode(toXorChars(""));
        ss[157] = xorDecode(toXorChars(""));
        ss[158] = xorDecode(toXorChars(""));
        ss[159] = xorDecode(toXorChars(""));
        ss[160] = xorDecode(toXorChars(""));
        ss[161] = xorDecode(toXorChars(""));
        ss[162] = xorDecode(toXorChars(""));
        ss[163] = xorDecode(toXorChars(""));
        ss[164] = xorDecode(toXorChars(""));
        ss[165] = xorDecode(toXorChars(""));
        ss[166] = xorDecode(toXorChars(""));
        ss[167] = xorDecode(toXorChars(""));
        ss[168] = xorDecode(toXorChars(""));
        ss[169] = xorDecode(toXorChars(""));
        ss[170] = xorDecode(toXorChars(""));
        ss[171] = xorDecode(toXorChars(""));
        ss[172] = xorDecode(toXorChars(""));
        ss[173] = xorDecode(toXorChars(""));
        ss[174] = xorDecode(toXorChars(""));
        ss[175] = xorDecode(toXorChars(""));
        ss[176] = xorDecode(toXorChars(""));
        ss[177] = xorDecode(toXorChars(""));
        ss[178] = xorDecode(toXorChars(""));
        ss[179] = xorDecode(toXorChars(""));
        ss[180] = xorDecode(toXorChars(""));
        ss[181] = xorDecode(toXorChars(""));
        ss[182] = xorDecode(toXorChars(""));
        ss[183] = xorDecode(toXorChars(""));
        ss[184] = xorDecode(toXorChars(""));
        ss[185] = xorDecode(toXorChars(""));
        strings = ss;
        resourceBundle = ResourceBundle.getBundle(xorDecode(toXorChars("")));
    }
}
