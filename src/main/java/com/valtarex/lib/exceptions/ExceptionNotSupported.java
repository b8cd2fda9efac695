package com.valtarex.lib.exceptions;

/**
 * The requested operation is not supported.
 */
public class ExceptionNotSupported extends Exception
{
    public ExceptionNotSupported()
    {
    }
}
