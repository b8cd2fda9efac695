/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibValue;

/** An allowed range, both bounds included. */
public class ValueRangeConstraint implements Constraint {

    private final MibValue lowerBound;

    private final MibValue upperBound;

    public ValueRangeConstraint(MibValue lowerBound, MibValue upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public MibValue getLowerBound() {
        return lowerBound;
    }

    public MibValue getUpperBound() {
        return upperBound;
    }
}
