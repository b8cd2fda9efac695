package com.valtarex.protocols.asmp;

/**
 * Name, size and type of a file written to or read from an ASMP device. For a
 * read only the name is needed; a successful openRead sets the size.
 */
public class AsmpFileInfo
{
    private final String filename;
    private long fileSize;
    private final int fileType;

    public AsmpFileInfo(String filename, long fileSize, int fileType)
    {
        this.filename = filename;
        this.fileSize = fileSize;
        this.fileType = fileType;
    }

    public String getFilename()
    {
        return filename;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    public int getFileType()
    {
        return fileType;
    }
}
