package com.valtarex.lib.debug;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging facade over java.util.logging. Never throws: it is called from catch
 * and finally blocks and from static initialisers.
 */
public class Trace
{
    private static final Logger logger = Logger.getLogger( "com.valtarex" );

    static
    {
        // errors are always reported; the trace levels once tracing is started
        logger.setLevel( Level.WARNING );
    }

    private static volatile boolean traceEnabled = false;

    private Trace()
    {
    }

    /**
     * Turns tracing on; the output goes to the given file, or to the console
     * when <code>logFile</code> is null.
     */
    public static void startLogging( String logFile )
    {
        try
        {
            Handler handler = ( logFile != null ) ? new FileHandler( logFile, true ) : new ConsoleHandler();
            handler.setLevel( Level.ALL );
            logger.addHandler( handler );
            logger.setUseParentHandlers( false );
            logger.setLevel( Level.ALL );
            traceEnabled = true;
        }
        catch ( Exception e )
        {
            log( Level.WARNING, "", "", e );
        }
    }

    public static boolean isTraceEnabled()
    {
        return traceEnabled;
    }

    public static void logInfo( String category, String message )
    {
        log( Level.INFO, category, message, null );
    }

    public static void logFine( String category, String message )
    {
        log( Level.FINE, category, message, null );
    }

    public static void logError( String category, String message )
    {
        log( Level.SEVERE, category, message, null );
    }

    public static void logError( String category, String message, Throwable t )
    {
        log( Level.SEVERE, category, message, t );
    }

    private static void log( Level level, String category, String message, Throwable t )
    {
        try
        {
            if ( logger.isLoggable( level ) )
            {
                logger.logp( level, category, null, message, t );
            }
        }
        catch ( RuntimeException e )
        {
            // logging must never disturb the caller
        }
    }
}
