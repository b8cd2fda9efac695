/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

import java.io.File;

/** A MIB file that could not be loaded; the log holds the problems found. */
public class MibLoaderException extends Exception {

    private final MibLoaderLog log;

    public MibLoaderException(File file, MibLoaderLog log) {
        super(log.errorCount() + " error(s) loading " + file.getPath());
        this.log = log;
    }

    public MibLoaderLog getLog() {
        return log;
    }
}
