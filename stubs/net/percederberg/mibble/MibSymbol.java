/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/** A symbol defined in a MIB module. */
public abstract class MibSymbol {

    private final Mib mib;

    private final String name;

    protected MibSymbol(Mib mib, String name) {
        this.mib = mib;
        this.name = name;
    }

    public Mib getMib() {
        return mib;
    }

    public String getName() {
        return name;
    }
}
