package com.valtarex.lib.util;

import java.util.Vector;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

/**
 * A first-in first-out queue between threads: {@link #add(Object)} appends and
 * wakes a waiting {@link #remove(long)}, which takes the head or gives up after
 * its time-out.
 */
public class BlockingQueue extends Vector
{
    public BlockingQueue()
    {
    }

    @Override
    public synchronized boolean add( Object element )
    {
        super.add( element );
        notify();
        return true;
    }

    /**
     * Removes and returns the head of the queue, waiting up to
     * <code>timeout</code> ms for one to arrive.
     *
     * @throws ExceptionNoValue the queue is still empty after the wait
     */
    public synchronized Object remove( long timeout ) throws ExceptionInvalidArgument, ExceptionNoValue
    {
        if ( timeout < 0 )
        {
            throw new ExceptionInvalidArgument( "negative time-out: " + timeout );
        }
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while ( isEmpty() && left > 0 )
        {
            try
            {
                wait( left );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        if ( isEmpty() )
        {
            throw new ExceptionNoValue();
        }
        return remove( 0 );
    }
}
