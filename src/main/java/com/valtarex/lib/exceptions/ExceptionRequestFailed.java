package com.valtarex.lib.exceptions;

/**
 * A request to a peer or a local service could not be carried out.
 */
public class ExceptionRequestFailed extends Exception
{
    public ExceptionRequestFailed()
    {
    }

    public ExceptionRequestFailed( String message )
    {
        super( message );
    }

    public ExceptionRequestFailed( Throwable cause )
    {
        super( cause );
    }
}
