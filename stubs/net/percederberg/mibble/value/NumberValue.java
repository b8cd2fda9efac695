/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.value;

import java.math.BigInteger;

import net.percederberg.mibble.MibValue;

/** A number: an enumeration value or a constraint bound. */
public class NumberValue extends MibValue {

    private final BigInteger value;

    public NumberValue(BigInteger value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
