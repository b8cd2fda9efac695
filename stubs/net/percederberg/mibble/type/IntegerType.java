/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;

/** An INTEGER-based syntax with its enumeration symbols and its range constraint. */
public class IntegerType extends MibType {

    private final MibValueSymbol[] symbols;

    private final Constraint constraint;

    public IntegerType(MibTypeSymbol referenceSymbol, MibValueSymbol[] symbols, Constraint constraint) {
        super(referenceSymbol);
        this.symbols = symbols;
        this.constraint = constraint;
    }

    /** The enumeration names, each with its number as value; empty when not enumerated. */
    public MibValueSymbol[] getAllSymbols() {
        return symbols;
    }

    /** The range constraint, or null. */
    public Constraint getConstraint() {
        return constraint;
    }
}
