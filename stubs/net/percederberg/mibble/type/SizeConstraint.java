/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** SIZE(...): the allowed sizes as ValueConstraint and ValueRangeConstraint elements. */
public class SizeConstraint implements Constraint {

    private final ArrayList<Constraint> values;

    public SizeConstraint(ArrayList<Constraint> values) {
        this.values = values;
    }

    public ArrayList<Constraint> getValues() {
        return values;
    }
}
