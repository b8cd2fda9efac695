/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

/** One OID arc with the chain of its parent arcs. */
public class ObjectIdentifierValue extends MibValue {

    private final ObjectIdentifierValue parent;

    private final int value;

    public ObjectIdentifierValue(ObjectIdentifierValue parent, int value) {
        this.parent = parent;
        this.value = value;
    }

    /** The chain for the given arcs (null for no arcs); returns the last arc. */
    public static ObjectIdentifierValue of(int[] oid) {
        ObjectIdentifierValue last = null;
        for (int arc : oid) {
            last = new ObjectIdentifierValue(last, arc);
        }
        return last;
    }

    /** The parent arc, or null at the top. */
    public ObjectIdentifierValue getParent() {
        return parent;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return parent == null ? String.valueOf(value) : parent + "." + value;
    }
}
