package com.valtarex.protocols.asmp;

/**
 * One numbered block of a file transferred to or from an ASMP device. For a
 * read only the block number is needed; a successful read sets the data.
 */
public class AsmpFileData
{
    private int blockNumber;
    private byte[] data;

    public AsmpFileData(int blockNumber, byte[] data)
    {
        this.blockNumber = blockNumber;
        this.data = data;
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    public void setBlockNumber(int blockNumber)
    {
        this.blockNumber = blockNumber;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
