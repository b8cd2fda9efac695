/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.snmp;

/** The STATUS of an OBJECT-TYPE (SMIv1 and SMIv2 values). */
public enum SnmpStatus {
    CURRENT, DEPRECATED, MANDATORY, OBSOLETE, OPTIONAL
}
