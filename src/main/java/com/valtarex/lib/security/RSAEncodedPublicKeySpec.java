/*
 * Turns an encoded RSA public key into a KeySpec. It first tries the bytes as an X.509
 * SubjectPublicKeyInfo and, if that parses, passes them on unchanged. When that parse fails it
 * reads them as a PKCS#1 RSAPublicKey and takes out the modulus and exponent.
 */
package com.valtarex.lib.security;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An encoded RSA public key: X.509 SubjectPublicKeyInfo, or a bare PKCS#1
 * RSAPublicKey.
 */
public class RSAEncodedPublicKeySpec
{
    private final byte[] encoded;

    public RSAEncodedPublicKeySpec( byte[] encoded )
    {
        // The copy keeps later changes to the caller's array out of the spec; a null array throws
        // NullPointerException here.
        this.encoded = encoded.clone();
    }

    /**
     * The key specification for <code>KeyFactory.generatePublic</code>.
     */
    public KeySpec getKeySpec() throws InvalidKeySpecException
    {
        try
        {
            // This call is only a format test; the parsed object is discarded.
            SubjectPublicKeyInfo.getInstance( encoded );
            return new X509EncodedKeySpec( encoded );
        }
        catch ( RuntimeException notX509 )
        {
            try
            {
                RSAPublicKey key = RSAPublicKey.getInstance( encoded );
                return new RSAPublicKeySpec( key.getModulus(), key.getPublicExponent() );
            }
            catch ( RuntimeException e )
            {
                // Neither format parsed.
                throw new InvalidKeySpecException( "not an encoded RSA public key", e );
            }
        }
    }
}
