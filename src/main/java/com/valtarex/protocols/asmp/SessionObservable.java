package com.valtarex.protocols.asmp;

import java.util.Observable;

/**
 * The observers of one ThreadAsmpSession. The session only calls
 * notifyObservers, so this marks itself changed before it notifies.
 */
class SessionObservable extends Observable
{
    final ThreadAsmpSession session;

    SessionObservable(ThreadAsmpSession session)
    {
        this.session = session;
    }

    @Override
    public void notifyObservers(Object arg)
    {
        setChanged();
        super.notifyObservers(arg);
    }
}
