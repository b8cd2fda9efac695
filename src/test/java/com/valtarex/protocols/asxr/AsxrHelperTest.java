package com.valtarex.protocols.asxr;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.net.URL;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class AsxrHelperTest
{
    // has the constructor the locator calls, so only the endpoint URL can make it fail
    public static class Located
    {
        public Located(URL endpoint, javax.xml.rpc.Service service)
        {
        }
    }

    // With a factory giving loopback credentials: the stub locator stops at the blank URL
    // protocol, the identity query at the blank TLS protocol name
    @Test
    void locatorAndIdentityQueryStopAtBlankNames() throws Exception
    {
        KeyPair pair = PKIHelper.getKeyPair();
        X509Certificate[] chain = { PKIHelper.generateCertificate("CN=client", pair) };
        AsxrCredentials credentials = new AsxrCredentials() {
            public String getHost() { return "127.0.0.1"; }
            public PrivateKey getClientKey() { return pair.getPrivate(); }
            public X509Certificate[] getClientCertificateChain() { return chain; }
            public X509Certificate[] getTrustedCertificates() { return chain; }
        };
        AsxrHelper.setCredentialFactory(new AsxrCredentialFactory() {
            public AsxrCredentials getCredentials(Object key) { return credentials; }
            public AsxrCredentials getDefaultCredentials(String host) { return credentials; }
        });
        assertThrows(IllegalArgumentException.class, () -> AsxrHelper.locateService("device", "path", Located.class));
        assertThrows(IOException.class, () -> AsxrHelper.getId("device"));
    }
}
