package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
 * A thread that calls {@link #performTask()} over and over, pausing for the
 * sleep time after each call, until it is stopped; then {@link #cleanup()} is
 * called once and the thread ends. The stop is checked after each pause, before
 * the next task.
 */
public abstract class ThreadContinuous extends Thread
{
    private volatile long sleepTime;

    private volatile boolean stopRequested = false;

    private final Object pause = new Object();

    protected ThreadContinuous( long sleepTime )
    {
        this.sleepTime = sleepTime;
    }

    /**
     * One round of the thread's work.
     */
    protected abstract void performTask();

    /**
     * Called before the task's thread is terminated.
     */
    protected void cleanup()
    {
    }

    @Override
    public void run()
    {
        try
        {
            while ( !stopRequested )
            {
                performTask();
                synchronized ( pause )
                {
                    if ( sleepTime > 0 && !stopRequested )
                    {
                        try
                        {
                            pause.wait( sleepTime );
                        }
                        catch ( InterruptedException e )
                        {
                            // the stop flag decides
                        }
                    }
                }
            }
        }
        finally
        {
            cleanup();
        }
    }

    /**
     * Asks the thread to end after its current task; a pause is cut short.
     */
    public void stopThread()
    {
        synchronized ( pause )
        {
            stopRequested = true;
            pause.notifyAll();
        }
    }

    /**
     * Stops the thread and waits up to <code>millis</code> ms for it to end.
     */
    public void stopThreadAndWait( long millis ) throws ExceptionInvalidArgument
    {
        if ( millis < 0 )
        {
            throw new ExceptionInvalidArgument( "negative wait time: " + millis );
        }
        stopThread();
        if ( Thread.currentThread() != this )
        {
            try
            {
                join( millis );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setSleepTime( long sleepTime )
    {
        this.sleepTime = sleepTime;
    }
}
