/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** A union of constraints, e.g. (1..10 | 20..30). */
public class CompoundConstraint implements Constraint {

    private final ArrayList<Constraint> constraints;

    public CompoundConstraint(ArrayList<Constraint> constraints) {
        this.constraints = constraints;
    }

    public ArrayList<Constraint> getConstraintList() {
        return constraints;
    }
}
