/*
 * Runs the AsnToMibXml tool as its own process on a one-line MIB module and checks three things:
 * the exit status is 1, the output holds the usage line, and the working directory ends up holding
 * only the input file. A child process is used so that its exit status can be read from outside.
 */
package com.valtarex.protocols.snmp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsnToMibXmlTest
{
    /** The blank option prefix matches every argument: usage, exit code 1, no MIB read or written. */
    @Test
    void everyArgumentGetsTheUsageAndExitCode1(@TempDir Path dir) throws Exception
    {
        Path mib = Files.writeString(dir.resolve("ANY-MIB.txt"), "ANY-MIB DEFINITIONS ::= BEGIN END\n");
        // Using the launcher of the running JVM and its class path gives the child the same
        // runtime and classes as the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Running in the temporary directory means any file the tool writes relative to its
        // working directory would show up in the listing below. Merging stderr into stdout finds
        // the usage text on either stream.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                AsnToMibXml.class.getName(), mib.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor so that the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());

        assertEquals(1, process.waitFor());
        assertTrue(output.lines().anyMatch((AsnToMibXml.class.getName() + " ")::equals), output); // the usage line
        // Files.list holds the directory open, so the stream is closed here.
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(List.of(mib), files.collect(Collectors.toList()));
        }
    }
}
