package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * This class implements a user defined layer that handles ADSAP2 Sesions
 * commands within a connection. Messages are sent and received from the
 * connection handler using a perform operation with a related handler
 * interface implemented by the the method that initiated this connection.
 * 
 */
public class Adsap2Session
{

    private final static String[] texts = new String[] {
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
        };

    // ////////////////////////////////////////////////////////////////
    //
    // Connection attributes

    /**
     * SSL connected socket handle used by the server to send
     * packets back and forth.
     */
    private SSLSocket socket = null;

    /**
     * Output stream from the socket.
     */
    private OutputStream output = null;

    /**
     * Input stream from the socket.
     */
    private DataInputStream input = null;

    /**
     * indicate if a message has already been sent or received by this connection
     * yet, and if a request sent over this connection is pending some reaction.
     */
    private boolean requestInProgress = false;

    // ////////////////////////////////////////////////////////////////
    //
    // Methods Connection

    public Adsap2Session(SSLSocket socket)
    {
        this.socket = socket;
    }

    /**
     * Determine whether or not this session is in an started state
     * @return true if this session is started
     */
    public synchronized boolean isSessionStarted()
    {
        try
        {
            if ((output == null) || (input == null))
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

    /**
     * This method is called to start this session indicating that communication
     * can be established on this socket now.
     * @exception ExceptionRequestFailed thrown if session already started
     * @throws IOException thrown if a problem arises while creating the input/output streams
     */
    public synchronized void startSession() throws ExceptionRequestFailed,
        IOException
    {
        if (isSessionStarted() == true)
        {
            Trace.logError(texts[0], texts[2]);
            throw new ExceptionRequestFailed();
        }

        this.output = this.socket.getOutputStream();
        this.input = new DataInputStream(socket.getInputStream());

    }

    /**
     * This method determines if a request has been submitted over this
     * current AP interface and still awaiting a reaction.
     * @return boolean true if a request has been sent but no action has occurred
     */
    public synchronized boolean isRequestInProgress()
    {
        return requestInProgress;
    }

    /**
     * This method updates the status of the requestInProgress indicator.
     * This will permit a check to be made to see if a message is
     * sent on this connection then a valid reaction follows that
     * satisfied that pending response.
     * @param inProgress boolean value of new state for request
     * @return boolean status of state change attempt
     */
    private synchronized boolean updateRequestState(boolean inProgress)
    {
        if (inProgress)
        {
            if (isRequestInProgress())
            {
                Trace.logError(texts[0], texts[1]);
                return false;
            }
            requestInProgress = true;
            if (Adsap2Message.loopBreakFlag == 0)
                return true;
        }
        requestInProgress = false;
        return true;
    }

    /**
     * This method writes a message to the output pipe after obtaining a
     * byte stream and sending it immediately.
     * @param message Adsap2Message object to encode and send
     * 
     * @exception ExceptionRequestFailed thrown if invalid message
     */
    private void sendMessage(Adsap2Message message) throws ExceptionRequestFailed,
        IOException
    {
        if (message == null)
        {
            Trace.logError(texts[0], texts[13]);
            throw new ExceptionRequestFailed();
        }

        byte[] data = message.toByteArray();
        if (data == null)
        {
            Trace.logError(texts[0], texts[12]);
            throw new ExceptionRequestFailed();
        }
        this.output.write(data);
        this.output.flush();
    }

    /**
     * This method reads a message from the input stream of this session.
     * 
     * @return Adsap2Message received from connection
     * @exception ExceptionRequestFailed thrown if problem validating or processing
     *                                   received out of order or invalid message
     */
    private Adsap2Message receiveMessage() throws ExceptionRequestFailed,
        IOException
    {
        return Adsap2Message.readMessage(this.input);
    }

    /**
     * This method performs a complete message send and reply operation using
     * this connection. The message is sent to the client and then an immediate
     * expectation of a reply is incurred. This method will block after sending
     * the request message until some type of response is returned from the
     * socket. While a request is in progress, further requests on this
     * session are refused.
     * It is up to the client that is calling this method to detect
     * failures and handle em appropriately.
     * 
     * @param message
     *            Adsap2Message object to encode and send
     * @return Adsap2Message object with fields returned as response from the
     *         request message sent
     * @exception ExceptionRequestFailed if reply fails or error occurs sending origin
     *                                   request message
     */
    public Adsap2Message performRequest(Adsap2Message message)
        throws ExceptionRequestFailed, IOException
    {
        Adsap2Message msgReply = null;
        if (message == null)
        {
            Trace.logError(texts[0], texts[5]);

            throw new ExceptionRequestFailed();
        }

        if (!updateRequestState(true))
        {
            Trace.logError(texts[0], texts[4]);
            throw new ExceptionRequestFailed();
        }

        try
        {
            if (message.isValid())
            {
                sendMessage(message);
                msgReply = receiveMessage();

                if (!message.isReplyValid(msgReply))
                {
                    Trace.logError(texts[0], texts[7]
                        + message.getCommandId() + texts[6] + texts[3]
                        + msgReply.getCommandId() + "");
                    throw new ExceptionRequestFailed();
                }
            }
            else
            {
                Trace.logError(texts[0], texts[8]);
                throw new ExceptionRequestFailed();
            }
        }
        finally
        {
            updateRequestState(false);
        }
        return msgReply;
    }

    /**
     * This method obtains a message from the connection. The message is then sent
     * to the request handler registered to this method for processing. The
     * returned message is then sent as the required response per the ADSAP2
     * protocol defined in the Adsap2Message.java methods. This connection
     * then becomes once again ready to accept a request from the client
     * as per normal.
     * 
     * @param handler
     *            The request handler responsible for processing this request
     *            that has been received from the connection.
     * 
     * @exception ExceptionRequestFailed if problem occurs while sending/validating
     *                                   response message
     */
    public void processRequest(InterfaceAdsap2RequestHandler handler)
        throws ExceptionRequestFailed, ExceptionNotSupported, IOException
    {
        Adsap2Message response = null;

        if (handler == null)
        {
            Trace.logError(texts[0], texts[9]);
            throw new ExceptionRequestFailed();
        }

        if (!updateRequestState(true))
        {
            Trace.logError(texts[0], texts[4]);
            throw new ExceptionRequestFailed();
        }

        try
        {
            Adsap2Message request = receiveMessage();
            String hostAddress = socket.getInetAddress().getHostAddress();

            Trace.logInfo(texts[0], texts[11]);
            response = handler.handleRequest(hostAddress, request);

            Trace.logInfo(texts[0], texts[10]);
            sendMessage(response);
        }
        finally
        {
            updateRequestState(false);
        }
    }

    private static char[] toXorChars(String str)
    {
        char[] charArray = str.toCharArray();
        if(charArray.length == 1) charArray[0] ^= 24;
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
                    val = 6;
                    break;
                case 1:
                    val = 51;
                    break;
                case 2:
                    val = 62;
                    break;
                case 3:
                    val = 31;
                    break;
                default:
                    val = 24;
            }
            str[i] ^= val;
        }
        return new String(str).intern();
    }
}
