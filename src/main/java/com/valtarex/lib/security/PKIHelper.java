/*
 * Reads the subject common name and string-valued extensions of X.509 certificates through Bouncy
 * Castle, keeps one RSA key pair per process, and issues self-signed certificates. getKeyPair
 * creates the pair on its first call under the class lock and returns that same pair afterwards.
 * generateCertificate accepts any pair, for example that one, and signs with it.
 */
package com.valtarex.lib.security;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate and key helpers.
 */
public class PKIHelper
{
    /**
     * Cached by getKeyPair; it is null until the first call and is only read and written while the
     * class lock is held.
     */
    private static KeyPair keyPair = null;

    private PKIHelper()
    {
    }

    /**
     * The common name of the certificate's subject, or null when it has none.
     */
    public static String getCertificateSubjectCommonName( X509Certificate certificate )
    {
        // The subject is parsed again from its DER encoding so that its relative distinguished
        // names can be searched by attribute type.
        X500Name subject = X500Name.getInstance( certificate.getSubjectX500Principal().getEncoded() );
        RDN[] names = subject.getRDNs( BCStyle.CN );
        // When there are several CN entries, only the first is returned, and its value is cast to
        // an ASN.1 string.
        return ( names.length == 0 ) ? null : ( (ASN1String) names[0].getFirst().getValue() ).getString();
    }

    /**
     * The string value of the certificate extension <code>oid</code>, or null
     * when the certificate does not carry it.
     */
    public static String getCertificateExtensionUTFValue( X509Certificate certificate, String oid ) throws IOException
    {
        // getExtensionValue returns the extension value wrapped in an outer OCTET STRING, or null
        // when the extension is absent.
        byte[] extension = certificate.getExtensionValue( oid );
        if ( extension == null )
        {
            return null;
        }
        // Unwraps that OCTET STRING and parses its contents as one ASN.1 object, such as a
        // UTF8String.
        ASN1Primitive value = ASN1Primitive.fromByteArray( ASN1OctetString.getInstance( extension ).getOctets() );
        if ( !( value instanceof ASN1String ) )
        {
            throw new IOException( "extension " + oid + " holds no string" );
        }
        return ( (ASN1String) value ).getString();
    }

    /**
     * The key pair of this process, made on first use.
     */
    public static synchronized KeyPair getKeyPair() throws GeneralSecurityException
    {
        if ( keyPair == null )
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
            // Keys are 2048-bit RSA.
            generator.initialize( 2048 );
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /**
     * A certificate for <code>subject</code> that carries the pair's public key,
     * signed with its private key.
     */
    public static X509Certificate generateCertificate( String subject, KeyPair keyPair )
        throws GeneralSecurityException, OperatorCreationException
    {
        X500Name name = new X500Name( subject );
        // The same instant serves as the serial number and as the base of the validity window.
        long now = System.currentTimeMillis();
        // Issuer and subject are the same name, so the certificate is self-signed; it is valid
        // from one day before now (86400000 ms) until 365 days after.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( name, BigInteger.valueOf( now ),
            new Date( now - 86400000L ), new Date( now + 365L * 86400000L ), name, keyPair.getPublic() );
        // The digest stays SHA-256 and the rest follows the key, so an RSA private key gives
        // SHA256withRSA.
        String algorithm = "SHA256with" + keyPair.getPrivate().getAlgorithm();
        return new JcaX509CertificateConverter().getCertificate(
            builder.build( new JcaContentSignerBuilder( algorithm ).build( keyPair.getPrivate() ) ) );
    }
}
