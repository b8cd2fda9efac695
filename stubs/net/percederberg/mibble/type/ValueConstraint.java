/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibValue;

/** A single allowed value. */
public class ValueConstraint implements Constraint {

    private final MibValue value;

    public ValueConstraint(MibValue value) {
        this.value = value;
    }

    public MibValue getValue() {
        return value;
    }
}
