package com.valtarex.lib.util;

/**
 * The argument handed to observers: what happened and its data.
 */
public class ObserverHint
{
    private final int type;

    private final Object data;

    public ObserverHint( int type, Object data )
    {
        this.type = type;
        this.data = data;
    }

    public int getType()
    {
        return type;
    }

    public Object getData()
    {
        return data;
    }
}
