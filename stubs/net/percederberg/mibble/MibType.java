/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/** A syntax; plain instances stand for syntaxes without a subclass here (OBJECT IDENTIFIER). */
public class MibType {

    private final MibTypeSymbol referenceSymbol;

    public MibType(MibTypeSymbol referenceSymbol) {
        this.referenceSymbol = referenceSymbol;
    }

    /** The named type this syntax refers to, or null. */
    public MibTypeSymbol getReferenceSymbol() {
        return referenceSymbol;
    }
}
