/*
 * Stand-in written for this project: not the Mibble library, only the members
 * that com.valtarex.protocols.snmp.MibbleLoader calls. Parsing of MIB files is
 * handed to jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.snmp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.NumberValue;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiType;

/** The type of an OBJECT-TYPE symbol, taken from jsmiparser's SmiObjectType. */
public class SnmpObjectType extends MibType {

    private final SnmpAccess access;

    private final SnmpStatus status;

    private final String description;

    private final ArrayList<MibValue> index = new ArrayList<MibValue>();

    private final MibType syntax;

    public SnmpObjectType(Mib mib, SmiObjectType object) {
        super(null);
        access = toAccess(object);
        status = object.getStatus() == null ? null : SnmpStatus.valueOf(object.getStatus().name());
        description = object.getDescription();
        if (object instanceof SmiRow) {
            for (SmiIndex smiIndex : ((SmiRow) object).getIndexes()) {
                index.add(ObjectIdentifierValue.of(smiIndex.getColumn().getOid()));
            }
        }
        syntax = toSyntax(mib, object);
    }

    /** The access, or null for the kinds that neither read nor write (not-accessible, accessible-for-notify). */
    public SnmpAccess getAccess() {
        return access;
    }

    public String getDescription() {
        return description;
    }

    public SnmpStatus getStatus() {
        return status;
    }

    /** One OID value per INDEX column of a row; empty for other objects. */
    public List<MibValue> getIndex() {
        return index;
    }

    public MibType getSyntax() {
        return syntax;
    }

    private static SnmpAccess toAccess(SmiObjectType object) {
        if (object.getAccessAll() == null) {
            return null;
        }
        switch (object.getAccessAll()) {
        case READ_ONLY:
            return SnmpAccess.READ_ONLY;
        case READ_WRITE:
            return SnmpAccess.READ_WRITE;
        case READ_CREATE:
            return SnmpAccess.READ_CREATE;
        case WRITE_ONLY:
            return SnmpAccess.WRITE_ONLY;
        // Access kinds other than the four enum constants, such as not-accessible and
        // accessible-for-notify, come out as null here, whereas Mibble's SnmpAccess has its own
        // constants for them (NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY).
        default:
            return null;
        }
    }

    private static MibType toSyntax(Mib mib, SmiObjectType object) {
        SmiType type = object.getType();
        if (object instanceof SmiTable) {
            // A table's syntax is built here with no element type and no SIZE constraint, whereas
            // Mibble's SequenceOfType holds the row's element type.
            return new SequenceOfType(null, null);
        }
        if (type == null) {
            return null;
        }
        if (object instanceof SmiRow) {
            return new SequenceType(type.getId() == null ? null : new MibTypeSymbol(mib, type.getId()));
        }
        MibTypeSymbol reference = toReference(mib, type);
        if (type.getPrimitiveType() == null) {
            return new MibType(reference);
        }
        switch (type.getPrimitiveType()) {
        case INTEGER:
        case INTEGER_32:
        case ENUM:
        case COUNTER_32:
        case GAUGE_32:
        case UNSIGNED_32:
        case TIME_TICKS:
        case COUNTER_64:
            return new IntegerType(reference, toEnumSymbols(mib, type), toRangeConstraint(type));
        case OCTET_STRING:
        case IP_ADDRESS:
        case OPAQUE:
        case BITS:
            return new StringType(reference, toSizeConstraint(type));
        default:
            return new MibType(reference);
        }
    }

    /** The named type the syntax refers to: the type itself or, for an unnamed subtype, its base; not the ASN.1 built-ins. */
    private static MibTypeSymbol toReference(Mib mib, SmiType type) {
        SmiType named = type.getId() != null ? type : type.getBaseType();
        // jsmiparser's ASN.1 built-ins (INTEGER, OCTET STRING ...) are the named types without a base
        if (named == null || named.getId() == null || named.getBaseType() == null) {
            return null;
        }
        return new MibTypeSymbol(mib, named.getId());
    }

    private static MibValueSymbol[] toEnumSymbols(Mib mib, SmiType type) {
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            List<SmiNamedNumber> enumValues = t.getEnumValues();
            if (enumValues != null) {
                MibValueSymbol[] symbols = new MibValueSymbol[enumValues.size()];
                for (int i = 0; i < symbols.length; i++) {
                    SmiNamedNumber number = enumValues.get(i);
                    symbols[i] = new MibValueSymbol(mib, number.getId(),
                            new NumberValue(number.getValue()), null);
                }
                return symbols;
            }
        }
        return new MibValueSymbol[0];
    }

    /** The nearest range constraint along the type chain: one value or range, or a union of them. */
    private static Constraint toRangeConstraint(SmiType type) {
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            List<SmiRange> ranges = t.getRangeConstraints();
            if (ranges != null && !ranges.isEmpty()) {
                ArrayList<Constraint> list = toConstraints(ranges);
                return list.size() == 1 ? list.get(0) : new CompoundConstraint(list);
            }
        }
        return null;
    }

    /** The nearest SIZE constraint along the type chain. */
    private static Constraint toSizeConstraint(SmiType type) {
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            List<SmiRange> sizes = t.getSizeConstraints();
            if (sizes != null && !sizes.isEmpty()) {
                return new SizeConstraint(toConstraints(sizes));
            }
        }
        return null;
    }

    private static ArrayList<Constraint> toConstraints(List<SmiRange> ranges) {
        ArrayList<Constraint> list = new ArrayList<Constraint>();
        for (SmiRange range : ranges) {
            BigInteger min = range.getMinValue();
            if (range.isSingle()) {
                list.add(new ValueConstraint(new NumberValue(min)));
            }
            else {
                list.add(new ValueRangeConstraint(new NumberValue(min),
                        new NumberValue(range.getMaxValue())));
            }
        }
        return list;
    }
}
