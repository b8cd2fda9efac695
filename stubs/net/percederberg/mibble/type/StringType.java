/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** An OCTET STRING-based syntax with its SIZE constraint. */
public class StringType extends MibType {

    private final Constraint constraint;

    public StringType(MibTypeSymbol referenceSymbol, Constraint constraint) {
        super(referenceSymbol);
        this.constraint = constraint;
    }

    /** The SIZE constraint, or null. */
    public Constraint getConstraint() {
        return constraint;
    }
}
