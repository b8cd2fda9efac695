package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Adsap2Client
implements InterfaceAdsap2
{
    private static final int maxRetries;
    private InetAddress serverAddress = null;
    private int serverPort = 3871;
    private String[] ciphers = ADSAP2_CIPHERS;
    private PrivateKey privateKey = null;
    private X509Certificate[] clientCertificates = null;
    private X509Certificate[] trustedCertificates = null;
    private int timeout = Integer.parseInt(System.getProperty(strings[10], strings[11]));
    private boolean sessionActive = false;
    private SSLSocket socket = null;
    private Adsap2Session session = null;
    private static final String[] strings = {decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars(""))};
    
    static 
    {
        maxRetries = Integer.getInteger(decode(toKeyChars("")), 1);
    }

    public Adsap2Client(InetAddress serverAddress, PrivateKey privateKey, X509Certificate[] clientCertificates, X509Certificate[] trustedCertificates)
    {
        this.privateKey = privateKey;
        this.clientCertificates = clientCertificates;
        try
        {
            /**
             * Set the serverAddress and trustedCertificates.
             */
            setServerAddress(serverAddress);
            setTrustedCertificates(trustedCertificates);
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(strings[3], strings[9], e);
        }
    }
    
    /**
     * Determine if a session is active.
     * @return true if a session is active, false if not.
     */
    public synchronized boolean isSessionActive() 
    {
        return sessionActive;
    }
    
    /**
     * Set the active status of a session.  This will verify that
     * we don't have more then one session active.
     * @param active
     * @return true if successfully set, false if not.
     */
    private synchronized boolean setSessionActive(boolean active) 
    {
        if (active == true)
        {
            // Verify the session is not already active.
            if (isSessionActive() == true)
            {
                Trace.logError(strings[3], strings[8]);
                return false;
            }
            sessionActive = true;
            if (Adsap2Message.loopBreakFlag == 0)
            {
                return true;
            }
        }
        sessionActive = false; 
        return true;
    }
    
    /**
     * Set the server address for the Adsap2 object.
     * @param serverAddress
     * @throws ExceptionRequestFailed
     */
    public synchronized void setServerAddress(InetAddress serverAddress) throws ExceptionRequestFailed 
    {
        
        // Verify that there is no active session.
        if (isSessionActive() == true)
        {
            Trace.logError(strings[3], strings[23]);
            throw new ExceptionRequestFailed();
        }

        this.serverAddress = serverAddress;
    }
    
    /**
     * Set the servers trusted certificates list.  These certificates are used to
     * establish a SSL connection to the server.
     * @param trustedCertificates
     * @throws ExceptionRequestFailed
     */
    public synchronized void setTrustedCertificates(X509Certificate[] trustedCertificates) throws ExceptionRequestFailed
    {
        // Verify that there is no active session.
        if (isSessionActive() == true)
        {
            Trace.logError(strings[3], strings[7]);
            throw new ExceptionRequestFailed();
        }
        this.trustedCertificates = trustedCertificates;
    }

    /**
     * Set the port number for the server listening port.  The default port
     * is 3871.
     * 
     * @param serverPort
     *            - the tcp port number
     * @throws ExceptionRequestFailed
     */
    public synchronized void setServerPort(int serverPort) throws ExceptionRequestFailed
    {
        // Verify that there is no active session.
        if (isSessionActive() == true)
        {
            Trace.logError(strings[3], strings[6]);
            throw new ExceptionRequestFailed();
        }
        
        this.serverPort = serverPort;
    }
    
    /**
     * Set the read timeout for communicating with the server.
     * @param timeout
     * @throws ExceptionRequestFailed
     */
    public synchronized void setTimeout(int timeout) throws ExceptionRequestFailed
    {
        // Verify that there is no active session.
        if (isSessionActive() == true)
        {
            Trace.logError(strings[3], strings[19]);
            throw new ExceptionRequestFailed();
        }
        
        this.timeout = timeout;
    }    

    /**
     * Set the allowed ciphers.
     * @param ciphers
     * @throws ExceptionRequestFailed
     */
    public synchronized void setCiphers(String[] ciphers) throws ExceptionRequestFailed
    {
        // Verify that there is no active session.
        if (isSessionActive() == true)
        {
            Trace.logError(strings[3], strings[18]);
            throw new ExceptionRequestFailed();
        }
        this.ciphers = ciphers;
    }    
    
    /**
     * Establish a session with the server.  The SSLSocket is created and the
     * session is initiated.
     * @throws Exception - ExceptionRequestFailed or IOException.
     */
    public void establishSession() throws ExceptionRequestFailed, IOException
    {
        // Verify that no session is already active.
        if (setSessionActive(true) == false)
        {
            Trace.logError(strings[3], strings[2]);
            throw new ExceptionRequestFailed();
        }
       
        // Verify that server address and certificates have been set.
        if (serverAddress == null || privateKey == null || clientCertificates == null)
        {
            Trace.logError(strings[3], strings[5]);
            setSessionActive(false);
            throw new ExceptionRequestFailed();
        }
        
        SSLSocketFactory factory = null;
                
        try
        {

            Trace.logInfo(strings[3], strings[4]);
            
            factory = SSLHelper.getSSLSocketFactory(privateKey, clientCertificates, trustedCertificates);
            socket = SSLHelper.createSSLSocket(null, serverAddress.getHostAddress(), serverPort, timeout, ciphers, factory);
        }
        catch (java.io.IOException e)
        {
            Trace.logError(strings[3], strings[1], e);
            setSessionActive(false);
            throw e;
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(strings[3], strings[1], e);
            setSessionActive(false);
            throw e;
        }

        try
        {
            Trace.logInfo(strings[3], strings[0]);
            socket.setSoTimeout(timeout);
            
            session = new Adsap2Session(socket);
            
            session.startSession(); 
        }
        catch (IOException e)
        {
            Trace.logError(strings[3], strings[1], e);
            stopSession();
            throw e;
        }
    }

    /**
     * This will stop the session with the server.  After a session is stopped
     * a new session can be started or just closed by setting objects to null.
     * @throws ExceptionRequestFailed
     * @throws IOException
     */
    public synchronized void stopSession() throws ExceptionRequestFailed, IOException 
    {
        Trace.logInfo(strings[3], strings[20]);
        
        setSessionActive(false);
        
        // Close socket and set objects to null
        if (socket != null) 
        {
            socket.close();
        }
        socket = null;
        session = null;
    }

    public Adsap2StatusReply setCertificates(X509Certificate trustedCertificate, X509Certificate certificate,
       PrivateKey privatekey) throws ExceptionRequestFailed
    {
        Trace.logInfo(strings[3], strings[17]);
        Adsap2SetCertificatesRequest request = Adsap2SetCertificatesRequest.createSetCertificatesRequest(trustedCertificate, certificate, privatekey);
        Trace.logInfo(strings[3], strings[16]);
        return (Adsap2StatusReply) performWithRetry(request);
    }

    public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed
    {
        Trace.logInfo(strings[3], strings[14]);
        Adsap2ClearCertificatesRequest request = Adsap2ClearCertificatesRequest.createClearCertificatesRequest();
        Trace.logInfo(strings[3], strings[15]);
        return (Adsap2StatusReply) performWithRetry(request);
    }

    public Adsap2PreauthorizeReply preAuthorize(X509Certificate authorizationCertificate) throws ExceptionRequestFailed
    {
        Trace.logInfo(strings[3], strings[21]);
        Adsap2PreauthorizeRequest request = Adsap2PreauthorizeRequest.createPreauthorizeRequest(authorizationCertificate);
        Trace.logInfo(strings[3], strings[22]);
        return (Adsap2PreauthorizeReply) performWithRetry(request);
     }

    public Adsap2AuthorizeReply authorize(X509Certificate authorizationCertificate) throws ExceptionRequestFailed
    {
        Trace.logInfo(strings[3], strings[13]);
        Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(authorizationCertificate);
        Trace.logInfo(strings[3], strings[12]);
        return (Adsap2AuthorizeReply) performWithRetry(request);
    }

    public Adsap2AuthorizeReply authorize(String userName, PublicKey authorizedPublicKey, String sessionMode,
        String[] privileges) throws ExceptionRequestFailed
    {
        Trace.logInfo(strings[3], strings[13]);
        Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(userName, authorizedPublicKey,
            sessionMode, privileges);
        Trace.logInfo(strings[3], strings[12]);
        return (Adsap2AuthorizeReply) performWithRetry(request);
    }

    public Adsap2AuthorizeReply authorize(String userName, String authenticator, String method, String[] privileges)
            throws ExceptionRequestFailed
    {
        Trace.logInfo(strings[3], strings[13]);
        Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(userName, authenticator, method,
            privileges);
        Trace.logInfo(strings[3], strings[12]);
        return (Adsap2AuthorizeReply) performWithRetry(request);
    }
    
    private Adsap2Message performWithRetry(Adsap2Message message) throws ExceptionRequestFailed
    {
        int retries = 0;
        
        Trace.logInfo(strings[3], strings[28]);

        if (session == null)
        {
        	Trace.logError(strings[3], strings[27]);
            throw new ExceptionRequestFailed();
        }
        
        // Loop and do retries as necessary.
        for (;;)
        {
            try 
            {
                // Perform the message.
                return session.performRequest(message);
            }
            catch (IOException e)
            {
                // Log an error.
                Trace.logError(strings[3], strings[24], e);
                // Attempt to stop any session which might be left around.
                try 
                {
                    stopSession();
                }
                catch (Exception e_stopSession)
                {
                    Trace.logError(strings[3], strings[26], e_stopSession);
                }
                
                // Determine if we should attempt a retry.
                if (retries < maxRetries)
                {
                    // Attempt a re-connection and retry.
                    try
                    {
                        establishSession();
                        retries++;
                    }
                    catch (Exception e_reconnect)
                    {
                        Trace.logError(strings[3], strings[25], e_reconnect);
                        throw new ExceptionRequestFailed();
                    }
                }
                else
                {
                    throw new ExceptionRequestFailed();
                }
            }
        }
    }

    // Turns an encoded string into its characters, adjusting single-character strings.
    private static char[] toKeyChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    // Decodes the characters with a repeating five-value XOR key.
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; length > i; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
