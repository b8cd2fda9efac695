/*
 * Runs SNMP request and response exchange over one DatagramSocket registered with
 * ThreadSnmpService, using three daemon threads: a sender, a receiver, and this dispatcher.
 * Callers use request(), which puts the request in a shared queue, hands it to the sender and
 * waits on the request's monitor up to its timeout. Each performTask call takes one received
 * response and dispatchResponse wakes the waiter whose request id matches, under the same request
 * lock. cleanup stops the sender, closes the socket, then stops the receiver.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

class SnmpTransport extends ThreadContinuous
{
    SnmpRequestSender requestSender;
    SnmpResponseReceiver responseReceiver;
    /**
     * Requests still awaiting a response; dispatchResponse scans it while holding its lock.
     */
    BlockingQueue queue;
    
    /**
     * Constructor. Creates the socket and starts the sender, receiver and
     * dispatch threads.
     */
    SnmpTransport()
        throws SocketException
    {
        super( 0L );
        // The no-argument DatagramSocket binds an available local port; it is registered before
        // the sender and receiver threads start.
        ThreadSnmpService.setSocket( new DatagramSocket());
        queue = new BlockingQueue();
        requestSender = new SnmpRequestSender();
        requestSender.setPriority( MIN_PRIORITY );
        requestSender.setDaemon( true );
        requestSender.setName( stringTable[13] );
        requestSender.start();
        responseReceiver = new SnmpResponseReceiver();
        responseReceiver.setPriority( MIN_PRIORITY );
        responseReceiver.setDaemon( true );
        responseReceiver.setName( stringTable[12] );
        responseReceiver.start();
        setPriority( MIN_PRIORITY );
        setDaemon( true );
        setName( stringTable[11] );
        start();
        Trace.logInfo( stringTable[1], stringTable[14] );
    }
    
    /**
	 * Takes the next received response and dispatches it.
	 */
    protected void performTask()
    {
        // A call with no response ready ends quietly through ExceptionNoValue.
        try
        {
            Assert.isNotEventDispatchThread();
            // wait for response from peer
        	GetResponse response = responseReceiver.remove();
        	Trace.logInfo( stringTable[1], stringTable[16] + response.getRequestId() +stringTable[15]);
        	// process next response
            dispatchResponse( response );
        }
        catch( ExceptionNoValue exc )
        {
            // no response available
        }
        catch( InterruptedException ex )
        {
            Trace.logError( stringTable[1], stringTable[17] );
        }
    }
    
    /**
     * Dispatches asynchronous messages to threads waiting on the requested
     * request's response.
     */
    private void dispatchResponse( GetResponse response )
    {
        // Scans the queue in order and gives the response to the first request with the same id; a
        // response whose request has already been removed, after success or after all retries, is
        // dropped.
        int flag = AsnObject.controlFlag;
        SnmpRequest request;
        // try to find message in our queue
        synchronized( queue )
        {
            for( int i = 0; i < queue.size(); i++ )
            {
                request = (SnmpRequest)queue.elementAt( i );
                if( request.getRequestId() == response.getRequestId())
                {
                    // Setting the response and notifying under the request's lock means a caller
                    // in request() either sees it in its check before waiting or is woken from
                    // wait.
                    synchronized( request )
                    {
                        request.setResponse( response );
                        request.notify();
                    }
                    break;
                }
                if( flag != 0 )
                    break;
            }
        }
    }
    
    /**
     * Requests an SNMP transaction.
     * If no response arrives in time, the request is reissued up to 'retries' times.
     * 
     * @param request Request object
     * @return true if the request's reponse is available, false if the request failed
     */
    public boolean request( SnmpRequest request )
    {
        Assert.isNotEventDispatchThread();
        // Queued before the first send so that even a fast response can be matched.
        queue.add( request );
        int attempts = 0;
        // Runs getRetries() + 1 times in all: with 2 retries the attempts are 0, 1 and 2, giving
        // three sends.
        do
        {
            if( attempts > 0 )
            {
                Trace.logInfo( stringTable[1], stringTable[10] + request.getRequestId()
                        +stringTable[7] + attempts );
            }
            // send through the sender thread
            requestSender.addRequest( request );
            try
            {
                synchronized( request )
                {
                    Trace.logInfo( stringTable[1], stringTable[5] + 
                            request.getRequestId() );
                    // Checking before waiting avoids missing a response dispatched between the
                    // send and taking the lock; a wake-up without a response counts as a failed
                    // attempt and leads to a resend.
                    if( !request.isResponseAvailable() )
                        request.wait( request.getTimeout());
                    if( request.isResponseAvailable())
                    {
                        // Removed on success so later responses with this id no longer match it.
                        queue.removeElement( request );
                        Trace.logInfo( stringTable[1],
                        		stringTable[10] + request.getRequestId() 
                        		+ stringTable[6] + request.getErrorStatus()+stringTable[0]
                        		+ request.getErrorIndex());
                        return true;
                    }
                    Trace.logInfo( stringTable[1], stringTable[10] + request.getRequestId()
                            +stringTable[2] );
                }
            }
            catch( InterruptedException e )
            {
                Trace.logError( stringTable[1], stringTable[8] );
            }
            catch( IllegalArgumentException e )
            {
                // Object.wait throws this for a negative timeout; the attempt is logged and still
                // counts toward the retries.
                Trace.logError( stringTable[1], stringTable[4] );
            }
            catch( IllegalMonitorStateException e )
            {
                Trace.logError( stringTable[1], stringTable[9] );
            }
        }
        while( attempts++ < request.getRetries());
        // the request failed too many times, remove it from the queue
        queue.removeElement( request );
        Trace.logError( stringTable[1], stringTable[10] + request.getRequestId() 
        		+ stringTable[3] );
        // After the last attempt the request is already out of the queue and carries TIMEOUT as
        // its error status for the caller.
        request.setErrorStatus( SnmpErrorStatus.TIMEOUT );
        return false;
    }
    
    /**
     * Free resources.
     */
    protected void cleanup()
    {
        // The order matters: the sender gets up to 8000 ms to stop before the socket is closed,
        // then the receiver gets 1000 ms. Any exception silently ends cleanup at that step.
        try
        {
            Assert.isNotEventDispatchThread();
            Trace.logInfo( stringTable[1], stringTable[21]);
            Trace.logInfo( stringTable[1], stringTable[18]);
            requestSender.stopThreadAndWait( 8000L );
            Trace.logInfo( stringTable[1], stringTable[19]);
            ThreadSnmpService.getSocket().close();
            Trace.logInfo( stringTable[1],stringTable[20]);
            responseReceiver.stopThreadAndWait( 1000L );
        }
        catch( Exception e )
        {
            // don't care
        }
    }
    
    /**
     * Only a one-character input is changed, by a single XOR; longer input is returned as a plain
     * copy of its characters.
     */
    private static char[] toXorChars( String input )
    {

      char [] result = input.toCharArray();

      if ( result.length == 1 )
      {
        int i = 0;
        result[i] ^= '5';
      }

      return result;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5 and interns the
     * resulting string.
     */
    private static String decodeString( char[] input )
    {
      int len = input.length;
      char [] result = input;

      for (int i=0; i < len; i++)
      {
        switch ( i % 5 )
        {
          case 0:
            result[i] ^= '3';
            break;
          case 1:
            result[i] ^= 'r';
            break;
          case 2:
            result[i] ^= 'h';
            break;
          case 3:
            result[i] ^= 'x';
            break;
          default:
            result[i] ^= '5';
        }
      }

      return new String( result ).intern();
    }

    /**
     * Built once at class initialisation; indexes 0 to 21 supply the thread names and the log
     * message text used above.
     */
    private static final String[] stringTable = {
        decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars( "" )), 
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))};
}
