package com.valtarex.protocols.asmp;

/**
 * One ASMP message: a request sent to the device, or a reply or broadcast
 * received from it. A sender waits on the request until the reply with the
 * same sequence number is set.
 */
class AsmpRequest
{
    private byte[] data;
    private final int commandId;
    private final int sequence;
    private int requestState = 0; // 2 once the reply is set

    AsmpRequest(byte[] data, int commandId, int sequence)
    {
        this.data = data;
        this.commandId = commandId;
        this.sequence = sequence;
    }

    /** The payload: the request's own data, or the reply's once it is set. */
    byte[] getData()
    {
        return data;
    }

    int getCommandID()
    {
        return commandId;
    }

    int getSequence()
    {
        return sequence;
    }

    int getState()
    {
        return requestState;
    }

    void setResponse(AsmpRequest reply)
    {
        data = reply.getData();
        requestState = 2;
    }
}
