package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * With blank element names a load parses the XML and adds no node.
 */
class MibXmlLoaderTest
{
    @Test
    void loadAddsNothing() throws Exception
    {
        int size = MibNode.getRoot().getSize();
        MibXmlLoader.loadMib( new ByteArrayInputStream(
                "<a b=\"1.3\"><c d=\"6\" e=\"f\"/></a>".getBytes() ) );
        assertEquals( size, MibNode.getRoot().getSize() );
    }
}
