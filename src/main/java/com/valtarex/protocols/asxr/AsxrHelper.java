/*
 * Helpers for reaching an ASXR device on port 3502 with credentials supplied by a process-wide
 * AsxrCredentialFactory, which must be set through setCredentialFactory before either call can
 * succeed. locateService builds a JAX-RPC stub of a caller-given class whose Axis transport
 * carries the credentials through CredentialChainHandler. getId opens a direct SSL connection,
 * records whether the server's certificate is among the trusted ones, sends a request and parses
 * the reply lines into an AsxrId. Both read the factory through synchronized accessors, so a
 * factory swap is seen by later calls.
 */
package com.valtarex.protocols.asxr;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.rpc.Stub;

import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.BasicClientConfig;

public class AsxrHelper implements AsxrConstants {
    /**
     * Shared by all callers and null until setCredentialFactory is called; it is guarded by the
     * class monitor through the accessor pair.
     */
    private static AsxrCredentialFactory credentialFactory = null;
    /**
     * Message and protocol texts looked up by index; each entry goes through toXorChars and
     * decodeString once, during class initialization.
     */
    private static final String[] strings =
        {
            decodeString(toXorChars("")), //0
            decodeString(toXorChars("")), //1
            decodeString(toXorChars("")), //2
            decodeString(toXorChars("")), //3
            decodeString(toXorChars("")), //4
            decodeString(toXorChars("")), //5
            decodeString(toXorChars("")), //6
            decodeString(toXorChars("")), //7
            decodeString(toXorChars("")), //8
            decodeString(toXorChars("")), //9
            decodeString(toXorChars("")), //10
            decodeString(toXorChars("")), //11
            decodeString(toXorChars("")), //12
            decodeString(toXorChars("")), //13
            decodeString(toXorChars("")), //14
            decodeString(toXorChars("")), //15
            decodeString(toXorChars("")), //16
            decodeString(toXorChars("")) //17
        };

    @SuppressWarnings("unchecked")
    public static Stub locateService(Object asxrKey, String libraryPath, Class serviceClass) throws RemoteException {
        Service serviceAxis;
        Stub stub = null;
        try {
            AsxrCredentialFactory asxrCredentialFactory = getCredentialFactory();
            AsxrCredentials asxrCredentials =
                asxrCredentialFactory == null ? null : asxrCredentialFactory.getCredentials(asxrKey);
            // A missing factory and missing credentials for the key both end here.
            if (asxrCredentials == null) {
                throw new RemoteException("no credentials for " + asxrKey);
            }
            // The protocol and path prefix come from the string table and libraryPath is appended
            // to the prefix; the port is fixed at 3502, the same port getId connects to.
            final URL endpoint = new URL(strings[5], asxrCredentials.getHost(), 3502, strings[15]
                + libraryPath);
            // provide credentials to the AxisClient
            final BasicClientConfig axisClientConfig = new BasicClientConfig();
            // Deploying the credential handler as the transport under the name in strings[13]
            // makes requests sent through this Service pass through it.
            SimpleTargetedChain simpleChain = new SimpleTargetedChain(new CredentialChainHandler(asxrCredentials));
            axisClientConfig.deployTransport(strings[13], simpleChain);
            serviceAxis = new Service(axisClientConfig);
            Class<?> constructorObjectClasses[] = new Class[]
                {
                    URL.class, javax.xml.rpc.Service.class
                };
            stub = (Stub) serviceClass.getConstructor(constructorObjectClasses).newInstance(endpoint, serviceAxis);
        } catch (MalformedURLException e) {
            Trace.logError(strings[6], strings[14], e);
            throw new IllegalArgumentException(strings[12]);
        } catch (NoSuchMethodException e) {
            Trace.logError(strings[6], strings[4], e);
            throw new IllegalArgumentException(strings[11]);
        } catch (InstantiationException e) {
            Trace.logError(strings[6], strings[16], e);
            throw new IllegalArgumentException(strings[8]);
        } catch (IllegalAccessException e) {
            Trace.logError(strings[6], strings[7], e);
            throw new IllegalArgumentException(strings[17]);
        } catch (InvocationTargetException e) {
            Trace.logError(strings[6], strings[9], e);
            throw new RemoteException(strings[10], e.getTargetException());
        }
        return stub;
    }

    /**
     * Synchronized so that a factory set on one thread is visible to readers on another.
     */
    public static synchronized AsxrCredentialFactory getCredentialFactory() {
        return credentialFactory;
    }

    public static synchronized void setCredentialFactory(AsxrCredentialFactory newCredentialFactory) {
        credentialFactory = newCredentialFactory;
    }

    /**
     * Returns null unless the reply supplied both the part number and the product name.
     */
    public static AsxrId getId(Object asxrKey) throws IOException {
        String uniquePartNumber = null;
        String productName = null;
        AsxrCredentials asxrCredentials = null;
        boolean untrusted = false;

        AsxrCredentialFactory asxrCredentialFactory = getCredentialFactory();
        if (asxrCredentialFactory != null) {
            asxrCredentials = asxrCredentialFactory.getCredentials(asxrKey);
        }
        // Without credentials for the key, the factory's default credentials are requested using
        // the key's string form; only a missing factory is an error.
        if (asxrCredentials == null) {
            if (asxrCredentialFactory == null) {
                throw new IOException("no credential factory set");
            }
            asxrCredentials = asxrCredentialFactory.getDefaultCredentials(asxrKey.toString());
        }

        String hostName = asxrCredentials.getHost();
        SSLSocketFactory sslSocketFactory =
            SSLHelper.getSSLSocketFactory(asxrCredentials.getClientKey(), asxrCredentials.getClientCertificateChain());
        Socket sslSocket = null;
        try {
            // A host given as a numeric address is connected without a name lookup. If
            // IpAddress.getBytes throws ExceptionInvalidArgument, the host is treated as a name
            // and the socket factory resolves it.
            try {
                sslSocket = sslSocketFactory.createSocket(InetAddress.getByAddress(hostName, IpAddress.getBytes(hostName)),
                    3502);
            } catch (ExceptionInvalidArgument e) {
                // not a numeric address, connect by host name
                sslSocket = sslSocketFactory.createSocket(hostName, 3502);
            }
            // The timeout bounds each read so that a silent device cannot hang the loop;
            // ID_TIMEOUT comes from AsxrConstants.
            sslSocket.setSoTimeout(ID_TIMEOUT);
            Certificate[] certificates = ((SSLSocket) sslSocket).getSession().getPeerCertificates();
            // Only the first peer certificate, the server's own, is compared with the trusted set;
            // a mismatch marks the result untrusted instead of failing.
            untrusted = !Arrays.asList(asxrCredentials.getTrustedCertificates()).contains(certificates[0]);
            OutputStream os = sslSocket.getOutputStream();
            os.write(strings[2].getBytes(strings[3]));
            InputStream is = sslSocket.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, strings[3]);
            BufferedReader in = new BufferedReader(isr);
            String inputRadiansLine = in.readLine();
            // Reading stops at end of stream or at the first empty line. Lines that give fewer
            // than two parts, and unmatched names, are skipped; a later matching line overwrites
            // an earlier one.
            while (inputRadiansLine != null && inputRadiansLine.length() > 0) {
                String[] radianComponents = inputRadiansLine.split("", 2);
                if (radianComponents.length == 2) {
                    String componentName = radianComponents[0].trim();
                    if (componentName.equalsIgnoreCase(strings[0])) {
                        uniquePartNumber = radianComponents[1].trim();
                    } else if (componentName.equalsIgnoreCase(strings[1])) {
                        productName = radianComponents[1].trim();
                    }
                }
                inputRadiansLine = in.readLine();
            }
        } finally {
            // If socket creation failed, sslSocket is null and the resulting NullPointerException
            // is swallowed here as well, so the original failure propagates.
            try {
                sslSocket.close();
            } catch (Exception e) {
                // close failures are ignored
            }
        }
        AsxrId asxrId = null;
        if (uniquePartNumber != null && productName != null) {
            asxrId = new AsxrId(uniquePartNumber, productName, untrusted);
        }
        return (asxrId);
    }

    /**
     * Not instantiable; all members are static.
     */
    private AsxrHelper() {
    }

    /**
     * Only a one-character string is changed, by XOR with 0x24; other lengths come back unchanged.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            final char original = chars[0];
            final char replacement = (char) ((int) original ^ 0x24);
            chars[0] = replacement;
        }
        return chars;
    }

    /**
     * Each character is XORed with one of five values chosen by its index modulo 5, so indices 0,
     * 5 and 10 share a value; the string is interned.
     */
    private static String decodeString(char[] chars) {
        int xorValue = 0;
        for (int i = 0, charslen = chars.length; i < charslen; i++) {
            switch (i % 5) {
                case 0:
                    xorValue = '.';
                    break;
                case 1:
                    xorValue = 25;
                    break;
                case 2:
                    xorValue = '/';
                    break;
                case 3:
                    xorValue = 'O';
                    break;
                default:
                    xorValue = '$';
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ xorValue);
        }
        return new String(chars).intern();
    }
}
