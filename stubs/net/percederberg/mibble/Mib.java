/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.Collection;

import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiType;

/** One MIB module as jsmiparser resolved it. */
public class Mib {

    private final String name;

    private final ArrayList<MibSymbol> symbols = new ArrayList<MibSymbol>();

    Mib(SmiModule module) {
        name = module.getId();
        for (SmiSymbol symbol : module.getSymbols()) {
            if (symbol instanceof SmiOidValue) {
                SmiOidValue value = (SmiOidValue) symbol;
                symbols.add(new MibValueSymbol(this, value.getId(),
                        ObjectIdentifierValue.of(value.getOid()),
                        value instanceof SmiObjectType
                                ? new SnmpObjectType(this, (SmiObjectType) value) : null));
            }
            else if (symbol instanceof SmiType) {
                symbols.add(new MibTypeSymbol(this, symbol.getId()));
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The module's value and type symbols in definition order. */
    public Collection<MibSymbol> getAllSymbols() {
        return symbols;
    }
}
