/*
 * Compiles small MIB modules with MibbleLoader into the MibNode tree reached from
 * MibNode.getRoot(). The tests check the nodes built, the IOException on a broken module, the
 * listing and log dump of loaded modules, and the export of one module. Setup writes stub
 * SNMPv2-SMI and SNMPv2-TC modules into a reference directory, plus a test module file and a
 * directory holding a second module. Each test that needs LOADER-TEST-MIB loads it itself, so no
 * test depends on another having run first.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MibbleLoaderTest
{
    /**
     * The enterprise arc of LOADER-TEST-MIB; DIR_MIB uses 99992 so its node never collides with
     * this subtree.
     */
    private static final String BASE = "1.3.6.1.4.1.99991";

    /** The SMI definitions the test modules import, found through the reference path. */
    private static final String SNMPV2_SMI = """
            SNMPv2-SMI DEFINITIONS ::= BEGIN
            MODULE-IDENTITY MACRO ::= BEGIN END
            OBJECT-TYPE MACRO ::= BEGIN END
            TEXTUAL-CONVENTION MACRO ::= BEGIN END
            internet OBJECT IDENTIFIER ::= { iso 3 6 1 }
            private OBJECT IDENTIFIER ::= { internet 4 }
            enterprises OBJECT IDENTIFIER ::= { private 1 }
            Integer32 ::= INTEGER (-2147483648..2147483647)
            END
            """;

    /**
     * Supplies DisplayString, which TEST_MIB imports, so the loader must resolve a second module
     * through the reference path.
     */
    private static final String SNMPV2_TC = """
            SNMPv2-TC DEFINITIONS ::= BEGIN
            IMPORTS TEXTUAL-CONVENTION FROM SNMPv2-SMI;
            DisplayString ::= TEXTUAL-CONVENTION
                STATUS current
                DESCRIPTION "Text."
                SYNTAX OCTET STRING (SIZE (0..255))
            END
            """;

    /**
     * Defines seven nodes: the module identity, a read-write DisplayString scalar, a deprecated
     * enum, and a table with an entry indexed by a ranged Integer32 and a size-limited read-create
     * value. Each shape maps to a different set of checks below.
     */
    private static final String TEST_MIB = """
            LOADER-TEST-MIB DEFINITIONS ::= BEGIN
            IMPORTS MODULE-IDENTITY, OBJECT-TYPE, Integer32, enterprises FROM SNMPv2-SMI
                    DisplayString FROM SNMPv2-TC;
            ldrTestMib MODULE-IDENTITY
                LAST-UPDATED "202401010000Z" ORGANIZATION "test" CONTACT-INFO "test"
                DESCRIPTION "Test module." ::= { enterprises 99991 }
            ldrName OBJECT-TYPE SYNTAX DisplayString MAX-ACCESS read-write STATUS current
                DESCRIPTION "The name." ::= { ldrTestMib 1 }
            ldrState OBJECT-TYPE SYNTAX INTEGER { up(1), down(2) } MAX-ACCESS read-only
                STATUS deprecated DESCRIPTION "The state." ::= { ldrTestMib 2 }
            ldrTable OBJECT-TYPE SYNTAX SEQUENCE OF LdrEntry MAX-ACCESS not-accessible
                STATUS current DESCRIPTION "The table." ::= { ldrTestMib 3 }
            ldrEntry OBJECT-TYPE SYNTAX LdrEntry MAX-ACCESS not-accessible STATUS current
                DESCRIPTION "A row." INDEX { ldrIndex } ::= { ldrTable 1 }
            LdrEntry ::= SEQUENCE { ldrIndex Integer32, ldrValue OCTET STRING }
            ldrIndex OBJECT-TYPE SYNTAX Integer32 (1..100) MAX-ACCESS read-only STATUS current
                DESCRIPTION "The index." ::= { ldrEntry 1 }
            ldrValue OBJECT-TYPE SYNTAX OCTET STRING (SIZE (1..8)) MAX-ACCESS read-create
                STATUS current DESCRIPTION "The value." ::= { ldrEntry 2 }
            END
            """;

    /**
     * Sits alone in the mibs directory, so it reaches the tree only through loading that
     * directory.
     */
    private static final String DIR_MIB = """
            LOADER-DIR-MIB DEFINITIONS ::= BEGIN
            IMPORTS OBJECT-TYPE, Integer32, enterprises FROM SNMPv2-SMI;
            ldrDirCount OBJECT-TYPE SYNTAX Integer32 MAX-ACCESS read-only STATUS current
                DESCRIPTION "A count." ::= { enterprises 99992 }
            END
            """;

    /**
     * On a static field, JUnit creates one directory for the whole class, so writeMibs and every
     * test share the same files, and JUnit deletes it after the last test.
     */
    @TempDir
    static Path dir;

    private static File mibFile;

    private static File mibDir;

    /**
     * The imported SMI modules go in their own smi directory, named after the modules. That
     * directory is registered as a reference path before any test runs loadMib, so the imports in
     * TEST_MIB and DIR_MIB resolve.
     */
    @BeforeAll
    static void writeMibs() throws IOException
    {
        Path smi = Files.createDirectory(dir.resolve("smi"));
        Files.writeString(smi.resolve("SNMPv2-SMI.txt"), SNMPV2_SMI);
        Files.writeString(smi.resolve("SNMPv2-TC.txt"), SNMPV2_TC);
        mibFile = Files.writeString(dir.resolve("LOADER-TEST-MIB.txt"), TEST_MIB).toFile();
        Path mibs = Files.createDirectory(dir.resolve("mibs"));
        Files.writeString(mibs.resolve("LOADER-DIR-MIB.txt"), DIR_MIB);
        mibDir = mibs.toFile();
        MibbleLoader.addReferencePath(smi.toFile());
    }

    /**
     * Walks from the root one arc at a time, parsing each dotted component as the child's number.
     */
    private static MibNode node(String oid)
    {
        MibNode node = MibNode.getRoot();
        for (String arc : oid.split("\\."))
            node = node.getChild(Integer.parseInt(arc));
        return node;
    }

    /** A file and a directory compile into the tree, mapped as MibbleLoader maps them. */
    @Test
    void loadMibFillsTheTree() throws Exception
    {
        MibbleLoader.loadMib(mibFile);
        // Loading the directory is the only way LOADER-DIR-MIB enters the tree; the check at the
        // end of this test depends on it.
        MibbleLoader.loadMib(mibDir);

        MibNode name = node(BASE + ".1");
        assertEquals("ldrName", name.getName());
        assertEquals(BASE + ".1", name.getOid().getStringValue());
        // getMibs maps the defining module's name to an empty string.
        assertEquals(Map.of("LOADER-TEST-MIB", ""), name.getMibs());
        assertTrue(name.isReadable() && name.isWriteable());
        // Status 3 stands for current here, and status 4 for deprecated further down, as the
        // loader maps them.
        assertEquals(3, name.getStatus());
        assertEquals("The name.", name.getDescription());
        assertEquals("DisplayString", name.getTypeSymbol());
        assertEquals(3, name.getType()); // the text-convention names are blank: stays an OCTET STRING

        MibNode state = node(BASE + ".2");
        assertEquals(1, state.getType());
        assertEquals(4, state.getStatus());
        assertTrue(state.isReadable() && !state.isWriteable());
        assertEquals(Map.of("up", "1", "down", "2"), state.getSymbols());

        // The table gets type 5 and is not readable, matching its not-accessible access; its entry
        // gets type 4.
        assertEquals(5, node(BASE + ".3").getType());
        assertFalse(node(BASE + ".3").isReadable());
        MibNode entry = node(BASE + ".3.1");
        assertEquals(4, entry.getType());
        assertEquals("LdrEntry", entry.getTypeSymbol());
        // getIndicies holds the node named in the entry's INDEX clause, here ldrIndex.
        assertArrayEquals(new Object[] { node(BASE + ".3.1.1") }, entry.getIndicies().toArray());

        MibNode index = node(BASE + ".3.1.1");
        assertEquals("Integer32", index.getTypeSymbol());
        // The first constraint of ldrIndex must carry its own 1..100 range, not the full Integer32
        // range declared in the stub SMI.
        IntRangeMibConstraint range = (IntRangeMibConstraint) index.getConstraints().iterator().next();
        assertEquals(List.of(1, 100), List.of(range.getLow(), range.getHigh()));

        MibNode value = node(BASE + ".3.1.2");
        assertEquals(3, value.getType());
        assertTrue(value.isReadable() && value.isWriteable()); // read-create: readable and writable
        ByteArrayLengthMibConstraint size = (ByteArrayLengthMibConstraint) value.getConstraints().iterator().next();
        // SIZE (1..8) on the OCTET STRING becomes a byte-length constraint with minimum 1 and
        // maximum 8.
        assertEquals(List.of(1, 8), List.of(size.getMinLength(), size.getMaxLength()));

        assertEquals("ldrDirCount", node("1.3.6.1.4.1.99992").getName());
    }

    /** Parse problems end the load with an IOException. */
    @Test
    void syntaxErrorGivesIOException() throws Exception
    {
        // Renaming the module keeps it apart from the already loaded LOADER-TEST-MIB. Dropping the
        // comma between the enum items is the only syntax error introduced.
        File broken = Files.writeString(dir.resolve("BROKEN-MIB.txt"),
                TEST_MIB.replace("LOADER-TEST-MIB", "BROKEN-MIB").replace("up(1),", "up(1)")).toFile();
        assertThrows(IOException.class, () -> MibbleLoader.loadMib(broken));
    }

    /** The loaded module shows in getAllMibs and in the dump (blank texts, values only). */
    @Test
    void loadedMibsAreListedAndDumped() throws Exception
    {
        MibbleLoader.loadMib(mibFile);
        // getAllMibs maps the module name to an empty string, the same value getMibs shows on each
        // node.
        assertEquals("", Mib.getAllMibs().get("LOADER-TEST-MIB"));

        List<String> lines = new ArrayList<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record) { lines.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The handler sits on the com.valtarex logger so it catches the dump's records. Level ALL
        // lets every level through, and turning off parent handlers keeps the dump off the
        // console.
        Logger logger = Logger.getLogger("com.valtarex");
        Level level = logger.getLevel();
        boolean parents = logger.getUseParentHandlers();
        logger.addHandler(handler);
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        try {
            Mib.dumpLoadedMibs(true);
        }
        finally {
            // Restoring the handler, level and parent flag in finally keeps the logger settings
            // unchanged for later tests, even if the dump throws.
            logger.removeHandler(handler);
            logger.setLevel(level);
            logger.setUseParentHandlers(parents);
        }
        // The 7 is the seven nodes TEST_MIB defines.
        assertTrue(lines.contains("LOADER-TEST-MIB7"), lines::toString); // name + node count
        // A node line starts with its getMibs map as printed, so a match shows that ldrValue's
        // line names its module.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("{LOADER-TEST-MIB=} ") && l.contains(BASE + ".3.1.2")),
                lines::toString);
    }

    /** Every node of the MIB comes out with its values; the markup is blank. */
    @Test
    void exportWritesEveryNodeOfTheMib() throws Exception
    {
        MibbleLoader.loadMib(mibFile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exports only LOADER-TEST-MIB, although the tree also holds LOADER-DIR-MIB and any other
        // loaded module.
        new MibXmlExporter().export("LOADER-TEST-MIB", out);
        List<String> lines = Arrays.asList(out.toString().split("\\R"));

        assertEquals("LOADER-TEST-MIB1.3.6.1.4.1", lines.get(0)); // MIB name, root OID, recorded file ""
        // Each line joins a node's values with nothing between them. For example,
        // "1ldrNameDisplayString" is arc 1, the name and the type symbol; "1100" is the range 1 to
        // 100; "18" is the size 1 to 8; "up1" is an enum name with its number.
        assertTrue(lines.containsAll(List.of("99991ldrTestMib", "1ldrNameDisplayString", "The name.",
                "2ldrState", "up1", "down2", "3ldrTable", "1ldrEntryLdrEntry", BASE + ".3.1.1",
                "1ldrIndexInteger32", "1100", "2ldrValue", "18")), lines::toString);
        // ldrDirCount belongs to LOADER-DIR-MIB, so the export leaves it out even though it is in
        // the tree.
        assertFalse(lines.stream().anyMatch(l -> l.contains("ldrDirCount")));
    }
}
