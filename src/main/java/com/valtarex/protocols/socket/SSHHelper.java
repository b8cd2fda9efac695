/*
 * Connects to an SSH server just far enough to finish key exchange, takes the server's RSA host
 * key and wraps it in a newly generated X509 certificate. getSshServerPubKeyCertificate drives the
 * flow: buildSshProperties configures the transport, and initRandom prepares a static generator
 * that every call shares. An event adapter collects the host key during key exchange. The random
 * seed and generator are created lazily and kept in statics. Log text and property names come from
 * a table built once at class load. Connection and key-exchange failures are logged and give null.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.jca.security.SecureRandom;
import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.RandomSeed;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

public class SSHHelper
{
    /**
     * Created on first use by getRandomSeed and reused for every later call.
     */
    public static RandomSeed m_randomSeed = null;
    /**
     * Created by the first initRandom call and only reseeded after that, so every transport shares
     * one generator.
     */
    public static SecureRandomAndPad m_secureRandom = null;
    private static final String[] stringTable = {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
	
	public static X509Certificate getSshServerPubKeyCertificate(String host, 
			String sshHost, int sshPort) 
	{
	    // Read once, so the finally block decides whether to close the socket from this same
	    // value.
	    boolean m_socket2_explosion = SSLHelper.retryOnce;
		X509Certificate rc = null;
		SSH2Transport t = null;
		Socket ss = null;
	
		try
		{
			SSH2Preferences specs = null;
	
			Properties props = buildSshProperties(sshHost);
			// Preferences and the shared generator must both be ready before the socket opens: the
			// transport constructor takes m_secureRandom, which is null until initRandom first
			// runs.
			specs = new SSH2Preferences(props);
	
	        // get a very strong random seed and pad seed
	        initRandom();
		
			com.valtarex.lib.debug.Trace.logFine(stringTable[9], stringTable[10] + host + stringTable[14] + sshHost + "" + sshPort);
			ss = new Socket(sshHost, sshPort);
			
			
			t = new SSH2Transport(ss, specs, m_secureRandom);
			com.valtarex.lib.debug.Trace.logFine(stringTable[9], stringTable[4] + host);
			// The adapter has to be registered before boot so it sees the key-exchange events that
			// carry the server's public key.
			HelperSSH2TransportEventAdapter evts = new HelperSSH2TransportEventAdapter();
			t.setEventHandler(evts);
			
			
			try
			{
				com.valtarex.lib.debug.Trace.logFine(stringTable[9], stringTable[7]);
				t.boot();
	
				com.valtarex.lib.debug.Trace.logFine(stringTable[9], stringTable[3]);
				// Blocks until key exchange ends; only then does the adapter hold the host key.
				t.waitForKEXComplete();
	
				
				// A host key that is not RSA makes this cast throw ClassCastException, which the
				// inner catch logs, leaving rc null.
				RSAPublicKey cavPublicKey = (RSAPublicKey)evts.getPublicKey();
				
		        // The key is rebuilt from its modulus and exponent so the standard KeyFactory can
		        // turn it into a java.security PublicKey.
		        RSAPublicKeySpec rsaSpec = new RSAPublicKeySpec(cavPublicKey.getModulus(), 
		        		cavPublicKey.getPublicExponent());
				
				KeyFactory keyFactory = KeyFactory.getInstance(stringTable[8]);
				PublicKey javaPublicKey = keyFactory.generatePublic(rsaSpec);
		
				
		        KeyPair fixedKeyPair = PKIHelper.getKeyPair();
				
		        // need to generate a certificate
		        // create a key pair, use a fixed private key but
		        // use the public key from the server
		        KeyPair serverKey = new KeyPair(javaPublicKey, fixedKeyPair.getPrivate());
				
		        // Any exception from generateCertificate also reaches the inner catch and leaves
		        // rc null.
		        rc = PKIHelper.generateCertificate(stringTable[13] + host, serverKey);
				
				com.valtarex.lib.debug.Trace.logFine(stringTable[9], stringTable[2]);	
			}
			catch (Exception e)
			{
			    // we failed to get the public key, simply return null
			    com.valtarex.lib.debug.Trace.logError(stringTable[5], stringTable[11] + host + stringTable[1] + e.getMessage(), e);
			}
		}
		catch (IOException e)
		{
			// Covers a failed new Socket, such as an unknown host or a refused connection. Runtime
			// exceptions raised before the inner try are not caught here.
			com.valtarex.lib.debug.Trace.logError(stringTable[9], stringTable[12] + e.getMessage(), e);
		}
		finally
		{
			if (t != null)
			{
				// A transport, once created, is always disconnected, whether key exchange worked
				// or not.
				t.normalDisconnect(stringTable[6]);
			}
			// This block closes the socket directly only if no transport was built or
			// SSLHelper.retryOnce is set; otherwise it leaves the socket alone.
			if (ss != null && (t == null || m_socket2_explosion))
			{
				try
				{
					ss.close();
				}
				catch (IOException e)
				{
				    com.valtarex.lib.debug.Trace.logError(stringTable[9], stringTable[0] + e.getMessage(), e);
				}
			}
		}
		return rc;
	}
	
	/**
	 * @return the ssh properties to use
	 */
	private static Properties buildSshProperties(String host)
	{
		// Every key and most values are table entries; the exceptions are the host argument, a
		// version string from SSH2.getPackageVersion and several empty strings. Several entries
		// map a name to itself. One more entry is added only while tracing is enabled.
		Properties props = new Properties();
		props.put(stringTable[42], stringTable[33]);
		props.put(stringTable[57], stringTable[32]);
		props.put(stringTable[31], stringTable[21]);
		props.put(stringTable[56], stringTable[21]);
		props.put(stringTable[55], stringTable[25]);
		props.put(stringTable[46], stringTable[25]);
		props.put(stringTable[17], stringTable[34]);
		props.put(stringTable[49], stringTable[34]);
		props.put(stringTable[35], "");
		props.put(stringTable[63], "");
		props.put(stringTable[41], SSH2.getPackageVersion(stringTable[48], 1, 0, stringTable[22]));
		props.put(stringTable[64], stringTable[40]);
		props.put(stringTable[29], host);
		props.put(stringTable[38], stringTable[38]);
		props.put(stringTable[67], stringTable[47]);
		props.put(stringTable[58], stringTable[34]);
		props.put(stringTable[18], stringTable[18]);
		props.put(stringTable[60], stringTable[60]);
		props.put(stringTable[62], stringTable[62]);
		props.put(stringTable[39], stringTable[39]);
		props.put(stringTable[51], stringTable[51]);
		props.put(stringTable[28], "");
		props.put(stringTable[30], stringTable[30]);
		props.put(stringTable[68], stringTable[59]);
		props.put(stringTable[50], stringTable[52]);
		props.put(stringTable[45], "");
		props.put(stringTable[43], "");
		props.put(stringTable[66], "");
		props.put(stringTable[54], stringTable[27]);
		props.put(stringTable[37], stringTable[27]);
		props.put(stringTable[44], stringTable[27]);
		props.put(stringTable[20], stringTable[27]);
		props.put(stringTable[26], stringTable[23]);
		props.put(stringTable[24], stringTable[27]);
		props.put(stringTable[65], "");
		props.put(stringTable[61], "");
		props.put(stringTable[36], stringTable[27]);
		props.put(stringTable[53], stringTable[23]);
		if(Trace.isTraceEnabled())
		{
			props.put(stringTable[19], "");
		}

		return props;
	}
	
	/**
	 * The first call creates the generator from 20 seed bytes and, when SSLHelper.retryOnce is
	 * set, mixes in more from the pool; later calls only mix in more. Each top-up takes the pool's
	 * available bits divided by eight, capped at 20 bytes: 100 bits give 12 bytes, 400 bits give
	 * 50, capped to 20, and an empty pool gives 0.
	 */
	private static void initRandom()
    {
		int bytesNeeded;
        
        RandomSeed rs = getRandomSeed();
        
        byte seedBytes[];

        if (m_secureRandom == null)
        {
            seedBytes = rs.getBytesBlocking(20, false);
            m_secureRandom = new SecureRandomAndPad(new SecureRandom(seedBytes));
            if (SSLHelper.retryOnce)
            {
                // intensive seed, use the pool entropy
                int avail = rs.getAvailableBits() / 8;
                if (avail > 20)
                {
                    bytesNeeded = 20;
                }
                else
                {
                    bytesNeeded = avail;
                }
                seedBytes = rs.getBytesBlocking(bytesNeeded);
                m_secureRandom.setSeed(seedBytes);
            }
        }
        else
        {
            // less intensive seed, use bytes
            int avail = rs.getAvailableBits() / 8;
            if (avail > 20)
            {
                bytesNeeded = 20;
            }
            else
            {
                bytesNeeded = avail;
            }
            seedBytes = rs.getBytesBlocking(bytesNeeded);
            m_secureRandom.setSeed(seedBytes);
        }        
        // The pad seed is refreshed on every call with 20 bytes from getBytes rather than
        // getBytesBlocking.
        m_secureRandom.setPadSeed(rs.getBytes(20));
    }

    private static RandomSeed getRandomSeed()
    {
        if (m_randomSeed == null)
        {
            // Both constructor arguments come from the table; the object is built once and reused.
            m_randomSeed = new RandomSeed(stringTable[15], stringTable[16]);
        }
        
        return m_randomSeed;
    }


	private static char[] toXorChars(String in)
    {
		char[] xorBytes = (char[])in.toCharArray();
		// Only a one-character input gets this extra XOR with 104 before xorDecode runs.
		if(xorBytes.length == 1)
		{
		    xorBytes[0] = (char)(xorBytes[0] ^ 104);
		}
		return xorBytes;
    }
    
    private static String xorDecode(char[] xorBytes)
    {
        for(int f = 0, len = xorBytes.length; f < len; f++)
        {
            int xorChar = 0;
            // Keys cycle 51, 40, 52, 44, 104 by position mod 5, so position 9 gives 9 % 5 = 4 and
            // uses 104.
            switch(f % 5)
            {
                case 0:
                    xorChar = 51;
                	break;
                case 1:
                    xorChar = 40;
                	break;
                case 2:
                    xorChar = 52;
                	break;
                case 3:
                    xorChar = 44;
                	break;
                default:
                    xorChar = 104;
            }
            xorBytes[f] = (char)(xorBytes[f] ^ xorChar);
        }
        return new String(xorBytes).intern();
    }

}
