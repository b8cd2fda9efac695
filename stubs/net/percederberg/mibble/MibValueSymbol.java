/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/** A named value: an OID assignment (with its type, if it is an OBJECT-TYPE) or an enumeration number. */
public class MibValueSymbol extends MibSymbol {

    private final MibValue value;

    private final MibType type;

    public MibValueSymbol(Mib mib, String name, MibValue value, MibType type) {
        super(mib, name);
        this.value = value;
        this.type = type;
    }

    public MibValue getValue() {
        return value;
    }

    /** The OBJECT-TYPE of the symbol, or null for other values. */
    public MibType getType() {
        return type;
    }
}
