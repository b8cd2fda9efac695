/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.snmp;

/** The access kinds of an OBJECT-TYPE that allow reading or writing. */
public enum SnmpAccess {
    READ_ONLY, READ_WRITE, READ_CREATE, WRITE_ONLY
}
