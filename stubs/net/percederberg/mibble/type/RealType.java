/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** A REAL syntax; SMI has none, so jsmiparser never yields one and nothing here builds it. */
public class RealType extends MibType {

    public RealType(MibTypeSymbol referenceSymbol) {
        super(referenceSymbol);
    }
}
