package com.valtarex.lib.debug;

import java.awt.EventQueue;

/**
 * Run-time checks on the calling context.
 */
public class Assert
{
    private Assert()
    {
    }

    /**
     * Reports a call made on the AWT event dispatch thread, where blocking
     * network work must not run.
     */
    public static void isNotEventDispatchThread()
    {
        if ( EventQueue.isDispatchThread() )
        {
            Trace.logError( "", "", new IllegalStateException() );
        }
    }
}
