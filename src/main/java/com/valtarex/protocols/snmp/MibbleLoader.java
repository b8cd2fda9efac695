/*
 * Reads MIB definitions through one shared Mibble MibLoader and turns their OID symbols into
 * MibNode entries. loadMib walks a file or directory and hands each file to the loader.
 * loadMibSymbols then visits every symbol and registers its OID with a node, filling access,
 * status, description, index, type and constraint data only on a node no earlier MIB has claimed.
 * applyConstraint and addEnumSymbols translate Mibble syntax details into node constraints and
 * enum values. Load failures are logged through Trace, optionally echoed to standard error, and
 * rethrown as IOException.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

public class MibbleLoader {
    /**
     * Single loader shared by every call, so directories added through addReferencePath stay on
     * its search path for all later loads.
     */
    private static MibLoader loader;
    /**
     * Message, property-key and suffix table built when the class initialises; it precedes the
     * static block in the source, so its entries exist before that block runs. Each entry passes
     * through encodeChars and then decodeString.
     */
    private static final String[] encodedStrings = { decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")) };

    static {
        // The two resource directories are registered right after the loader is created, so
        // referenced MIBs can also be found among classpath resources from the first load on.
        loader = new MibLoader();
        addResourceReferencePath(decodeString(encodeChars("")));
        addResourceReferencePath(decodeString(encodeChars("")));
    }

    /**
     * Adds a file-system directory the loader searches when a loaded MIB imports another one;
     * because the loader is shared, this affects every later load.
     */
    public static void addReferencePath(File newPath) {
        loader.addDir(newPath);
    }

    /**
     * Classpath counterpart of addReferencePath, also used by the static block.
     */
    public static void addResourceReferencePath(String newPath) {
        loader.addResourceDir(newPath);
    }

    /**
     * Loads without echoing errors to standard error.
     */
    public static void loadMib(File mib) throws IOException {
        loadMib(mib, false);
    }

    /**
     * A directory is scanned entry by entry; a file goes to the loader and its symbols are copied
     * into MibNode entries. Both failure kinds are logged and turned into an IOException carrying
     * the original exception's text, so callers see one checked type.
     */
    public static void loadMib(File mib, boolean p_console)
            throws IOException {
        // Only entries whose names end with the table suffix are passed on, and a matching
        // subdirectory is recursed into the same way. A failing entry stops the rest of the scan,
        // since its IOException propagates out of the loop.
        if (mib.isDirectory()) {
            File mibs[] = mib.listFiles();
            for (int i = 0; i < mibs.length; i++) {
                if (mibs[i].getName().endsWith(encodedStrings[2])) {
                    loadMib(mibs[i], p_console);
                }
            }
            return;
        }
        try {
            // Mibble resolves the file and its imports here; parse or resolution errors arrive as
            // MibLoaderException.
            Mib oMib = loader.load(mib);
            loadMibSymbols(oMib);
        }
        catch (MibLoaderException e) {
            // The loader's own log holds the detailed error list, so it is printed into a string
            // instead of relying on the exception message.
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            e.getLog().printTo(pw);
            pw.flush();
            Trace.logError(encodedStrings[4],
                    encodedStrings[3] + mib.getName()
                            + encodedStrings[1]
                            + writer.getBuffer().toString(),
                    e);
            if (p_console) {
                System.err.println(encodedStrings[3]
                        + mib.getName()
                        + encodedStrings[1]
                        + writer.getBuffer().toString());
            }
            throw new IOException(e.toString());
        }
        catch (Exception e) {
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            pw.print(e.getMessage());
            pw.flush();
            Trace.logError(encodedStrings[4],
                    encodedStrings[0]
                            + mib.getName()
                            + encodedStrings[5]
                            + writer.getBuffer().toString(),
                    e);
            if (p_console) {
                System.err.println(encodedStrings[0]
                        + mib.getName()
                        + encodedStrings[5]
                        + writer.getBuffer().toString());
            }
            throw new IOException(e.toString());
        }
    }

    /**
     * Builds the root-first sub-id array from Mibble's leaf-linked OID chain. For 1.3.6 the first
     * pass counts three levels, then the second writes 6 to index 2, 3 to index 1 and 1 to index
     * 0.
     */
    private static AsnObjectIdentifier toAsnObjectIdentifier(
            ObjectIdentifierValue oidValue) {
        // first pass counts the depth, second fills the sub-ids from the leaf upwards
        int size = 0;
        ObjectIdentifierValue oid = oidValue;
        while (oid != null) {
            size++;
            oid = oid.getParent();
        }
        int[] subIds = new int[size];
        oid = oidValue;
        while (oid != null) {
            subIds[--size] = oid.getValue();
            oid = oid.getParent();
        }
        return new AsnObjectIdentifier(subIds);
    }

    /**
     * The duplicate-check set is local, so an OID repeated within this MIB aborts the load, while
     * an OID shared with an earlier MIB only adds this MIB's name to the existing node. Type
     * symbols are not MibValueSymbol instances and are skipped without a log entry.
     */
    private static void loadMibSymbols(Mib mib) throws Exception {
        Set oidSet = new HashSet();
        MibValueSymbol mibValSym;
        Iterator it = mib.getAllSymbols().iterator();
        while (it.hasNext()) {
            MibSymbol sym = (MibSymbol) it.next();

            if (sym instanceof MibValueSymbol) {
                mibValSym = (MibValueSymbol) sym;
                // Value symbols holding something other than an OID are logged with their value's
                // class and skipped.
                if (!(mibValSym.getValue() instanceof ObjectIdentifierValue)) {
                    Trace.logError(
                            encodedStrings[14],
                            encodedStrings[20]
                                    + mibValSym.getValue().getClass()
                                            .getName() + encodedStrings[9]
                                    + mibValSym.getValue());
                    continue;
                }
                AsnObjectIdentifier oid = toAsnObjectIdentifier((ObjectIdentifierValue) mibValSym
                        .getValue());
                String oidString = oid.getStringValue();
                // A duplicate oid aborts loading the mib
                if (!oidSet.add(oidString)) {
                    Trace.logError(encodedStrings[14],
                            encodedStrings[10] + oidString);
                    throw new Exception(
                            encodedStrings[15]
                                    + oidString
                                    + encodedStrings[19]
                                    + mibValSym.getName()
                                    + "");
                }
                MibNode node = MibNode.getNode(oid);
                // Must be read before addMib below: a node counts as new only if no MIB was
                // attached to it before this symbol, and only new nodes receive the type details
                // further down.
                boolean newNode = node.getMibs().size() == 0;
                // The directory recorded with the MIB name comes from a system property whose key
                // is a table entry, defaulting to an empty string when the property is unset.
                String mibDir = System.getProperties().getProperty(encodedStrings[17], "");
                node.addMib(mibValSym.getMib().getName(), mibDir);
                if (mibValSym.getName() != null) {
                    // Example: a node with id 4 whose name is still "4" matches here, while a node
                    // that already carries a symbol name keeps it.
                    if ((node.getName()).equals("" + node.getId())) {
                        // only a node still named by its numeric id takes the symbol name
                        node.setName(mibValSym.getName());
                    }
                }
                // A node already claimed by an earlier MIB keeps the access, status, type and
                // constraints from that first load.
                if (!newNode) {
                    continue;
                }
                MibType mibType = mibValSym.getType();
                // Only SnmpObjectType symbols carry these details; other new nodes get only the
                // MIB and name set above.
                if (mibType instanceof SnmpObjectType) {
                    SnmpObjectType snmpType = (SnmpObjectType) mibType;
                    SnmpAccess access = snmpType.getAccess();
                    // READ_CREATE and READ_WRITE pass both tests, so they mark the node readable
                    // and writable; any other access value leaves both flags untouched.
                    if (access == SnmpAccess.READ_ONLY
                            || access == SnmpAccess.READ_CREATE
                            || access == SnmpAccess.READ_WRITE) {
                        node.setReadable(true);
                    }
                    if (access == SnmpAccess.WRITE_ONLY
                            || access == SnmpAccess.READ_CREATE
                            || access == SnmpAccess.READ_WRITE) {
                        node.setWritable(true);
                    }
                    String description = snmpType.getDescription();
                    if (description != null) {
                        node.setDescription(description);
                    }
                    SnmpStatus status = snmpType.getStatus();
                    // Status codes are optional 1, mandatory 2, current 3, deprecated 4 and
                    // obsolete 5; a status outside these five leaves the node's status unset here.
                    if (status == SnmpStatus.CURRENT) {
                        node.setStatus(3);
                    }
                    if (status == SnmpStatus.DEPRECATED) {
                        node.setStatus(4);
                    }
                    if (status == SnmpStatus.MANDATORY) {
                        node.setStatus(2);
                    }
                    if (status == SnmpStatus.OBSOLETE) {
                        node.setStatus(5);
                    }
                    if (status == SnmpStatus.OPTIONAL) {
                        node.setStatus(1);
                    }

                    // Add index symbols
                    for (Object index : snmpType.getIndex()) {
                        // An index entry that is an OID links this node to the node for that OID,
                        // fetched through MibNode.getNode like the symbol's own node; other
                        // entries are only logged.
                        if (index instanceof ObjectIdentifierValue) {
                            ObjectIdentifierValue oidVal = (ObjectIdentifierValue) index;
                            oid = toAsnObjectIdentifier(oidVal);
                            node.addIndex(MibNode.getNode(oid));
                        } else {
                            Trace.logError(
                                    encodedStrings[8],
                                    encodedStrings[12]);
                        }
                    }

                    MibType syntax = snmpType.getSyntax();
                    if (syntax != null) {
                        // The referenced type symbol is stored before the type checks because the
                        // string branch reads it back.
                        MibTypeSymbol symbol = syntax.getReferenceSymbol();
                        if (symbol != null) {
                            node.setTypeSymbol(symbol.getName());
                        }
                    }

                    // Type codes are integer 1, real 2, string 3 (or 6 to 9 by type symbol),
                    // sequence 4, sequence-of 5, and 255 for anything else.
                    if (syntax instanceof IntegerType) {
                        node.setType(1);
                        addEnumSymbols(node, ((IntegerType) syntax)
                                .getAllSymbols());
                        applyConstraint(node, ((IntegerType) syntax)
                                .getConstraint());
                    }
                    else if (syntax instanceof RealType) {
                        node.setType(2);
                    }
                    else if (syntax instanceof StringType) {
                        node.setType(3);
                        // The symbol name is compared case-insensitively against four table
                        // entries in a fixed order; the first match wins, and no match keeps type
                        // 3.
                        if (node.getTypeSymbol() != null) {
                            if (node.getTypeSymbol().equalsIgnoreCase(
                                    encodedStrings[13])) {
                                node.setType(7);
                            }
                            else if (node.getTypeSymbol().equalsIgnoreCase(
                                    encodedStrings[18])) {
                                node.setType(6);
                            }
                            else if (node.getTypeSymbol().equalsIgnoreCase(
                                    encodedStrings[16])) {
                                node.setType(8);
                            }
                            else if (node.getTypeSymbol().equalsIgnoreCase(
                                    encodedStrings[11])) {
                                node.setType(9);
                            }
                        }
                        // Runs after the type is settled, because applyConstraint chooses
                        // string-length or byte-array-length constraints from types 6 and 7.
                        applyConstraint(node, ((StringType) syntax)
                                .getConstraint());
                    }
                    else if (syntax instanceof SequenceType) {
                        node.setType(4);
                    }
                    else if (syntax instanceof SequenceOfType) {
                        node.setType(5);
                        applyConstraint(node, ((SequenceOfType) syntax)
                                .getConstraint());
                    }
                    else {
                        node.setType(255);
                    }
                }
            }
        }
    }

    /**
     * Converts one Mibble constraint into MibNode constraints, recursing through compound
     * constraints so each part is added on its own; a null constraint adds nothing.
     */
    private static void applyConstraint(MibNode node, Constraint constraint) {
        if (constraint == null) {
            return;
        }
        if (constraint instanceof CompoundConstraint) {
            ArrayList al = ((CompoundConstraint) constraint).getConstraintList();
            for (Iterator it = al.iterator(); it.hasNext();) {
                applyConstraint(node, (Constraint) it.next());
            }
            return;
        }
        if (constraint instanceof SizeConstraint) {
            // Each entry of a SIZE constraint becomes a length constraint; a single value such as
            // SIZE (4) gives StringLengthMibConstraint(4, 4) whatever the node type.
            ArrayList al = ((SizeConstraint) constraint).getValues();
            for (Iterator it = al.iterator(); it.hasNext();) {
                Constraint con = (Constraint) it.next();
                if (con instanceof ValueConstraint) {
                    ValueConstraint vCon = (ValueConstraint) con;
                    // The value is parsed as an int, so a non-numeric or out-of-range value throws
                    // NumberFormatException, which reaches loadMib's generic catch.
                    int minMax = Integer.parseInt(vCon.getValue().toString());
                    node.addConstraint(new StringLengthMibConstraint(minMax,
                            minMax));
                }
                else if (con instanceof ValueRangeConstraint) {
                    ValueRangeConstraint vCon = (ValueRangeConstraint) con;
                    // Parsed with the same int rule; for example, SIZE (0..255) yields minimum 0
                    // and maximum 255 for the length constraint chosen below.
                    int minSize = Integer.parseInt(vCon.getLowerBound()
                            .toString());
                    int maxSize = Integer.parseInt(vCon.getUpperBound()
                            .toString());
                    // node types 6 and 7 take a string length, all others a byte array length
                    if (node.getType() == 6
                            || node.getType() == 7) {
                        node.addConstraint(new StringLengthMibConstraint(
                                minSize, maxSize));
                    }
                    else {
                        node.addConstraint(new ByteArrayLengthMibConstraint(
                                minSize, maxSize));
                    }
                }
            }
            return;
        }
        if (constraint instanceof ValueConstraint) {
            ValueConstraint vCon = (ValueConstraint) constraint;
            // A single value is parsed with the same int rule and becomes an exact-value
            // constraint.
            int val = Integer.parseInt(vCon.getValue().toString());
            node.addConstraint(new IntMibConstraint(val));
            return;
        }
        if (constraint instanceof ValueRangeConstraint) {
            // Bounds are parsed as long and start at the int extremes, so a bound that is not a
            // plain number leaves that side open at the int limit instead of failing.
            long lowerBound = Integer.MIN_VALUE;
            try {
                lowerBound = Long.parseLong(((ValueRangeConstraint) constraint)
                        .getLowerBound().toString());
            }
            catch (NumberFormatException e) {
            }
            long upperBound = Integer.MAX_VALUE;
            try {
                upperBound = Long.parseLong(((ValueRangeConstraint) constraint)
                        .getUpperBound().toString());
            }
            catch (NumberFormatException e) {
            }
            // Clamping keeps the int casts below from wrapping: an upper bound of 4294967295
            // parses as a long and becomes 2147483647.
            if (lowerBound < Integer.MIN_VALUE) {
                lowerBound = Integer.MIN_VALUE;
            }
            if (upperBound > Integer.MAX_VALUE) {
                upperBound = Integer.MAX_VALUE;
            }
            node.addConstraint(new IntRangeMibConstraint((int) lowerBound,
                                                                   (int) upperBound));
            return;
        }
        // Any other constraint kind is logged and ignored.
        Trace.logError(encodedStrings[7],
                encodedStrings[6]);
        return;
    }

    /**
     * Each named enumeration value of an integer syntax is added with its name and its value's
     * string form; a null array adds nothing.
     */
    private static void addEnumSymbols(MibNode node, MibValueSymbol[] symbols) {
        if (symbols == null) {
            return;
        }
        for (int i = 0; i < symbols.length; i++) {
            node
                    .addEnumValue(symbols[i].getName(),
                            symbols[i].getValue().toString());
        }
    }

    /**
     * Flips a one-character string with XOR 2, the key decodeString uses where i % 5 is 4; longer
     * strings pass through unchanged.
     */
    private static char[] encodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 2);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5: positions 0, 5 and
     * 10 use 51, positions 1 and 6 use 24, and so on. The result is interned, so equal table
     * entries share one String instance.
     */
    private static String decodeString(char[] string) {
        for (int i = 0, n = string.length; i < n; i++) {
            char c = string[i];
            switch (i % 5) {
            case 0:
                c = (char) (c ^ 51);
                break;
            case 1:
                c = (char) (c ^ 24);
                break;
            case 2:
                c = (char) (c ^ 8);
                break;
            case 3:
                c = (char) (c ^ 31);
                break;
            default:
                c = (char) (c ^ 2);
                break;
            }
            string[i] = c;
        }
        return (new String(string)).intern();
    }
}
