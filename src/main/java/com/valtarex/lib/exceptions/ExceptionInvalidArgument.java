package com.valtarex.lib.exceptions;

/**
 * An argument is outside what the method accepts.
 */
public class ExceptionInvalidArgument extends Exception
{
    public ExceptionInvalidArgument( String message )
    {
        super( message );
    }
}
