/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** The SEQUENCE syntax of a table row. */
public class SequenceType extends MibType {

    public SequenceType(MibTypeSymbol referenceSymbol) {
        super(referenceSymbol);
    }
}
