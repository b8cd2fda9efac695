package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.security.PKIHelper;

import org.junit.jupiter.api.Test;

class Adsap2SessionCertificateTest
{
    // The CN is read; the attribute extensions and mode names are blank, so nothing else is
    @Test
    void readsOnlyTheCommonName() throws Exception
    {
        Adsap2SessionCertificate session = new Adsap2SessionCertificate(
            PKIHelper.generateCertificate("CN=Doe\\, Jane, O=test", PKIHelper.getKeyPair()));
        assertEquals("Doe, Jane", session.getUsername());
        assertNull(session.getPassword());
        assertNull(session.getMode());
        assertNull(session.getRole());
        assertNull(session.getAddressLevels());
        assertFalse(session.isNormalMode());
    }
}
