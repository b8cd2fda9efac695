/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/** Base of the values held by symbols and constraints; toString() gives the value's text. */
public abstract class MibValue {

    @Override
    public abstract String toString();
}
