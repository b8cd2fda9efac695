package com.valtarex.lib.exceptions;

/**
 * No value is available (empty queue after a wait, missing field).
 */
public class ExceptionNoValue extends Exception
{
    public ExceptionNoValue()
    {
    }
}
