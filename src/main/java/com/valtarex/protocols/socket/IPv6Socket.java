/*
 * Opens a TCP connection to a remote host and port, either through a direct connect or, when that
 * path is skipped or fails with SSLHelper.retryOnce set, by choosing a local source address and
 * binding to it first. The constructor records the remote address, port and timeout, then
 * connectViaInterfaces scans every network interface, chooseBindAddress filters each interface's
 * addresses, and pickClosestAddress scores the survivors. The shared fields bindAddress,
 * localAddress and useFallback carry the outcome, and getLocalAddress reads them to report the
 * chosen source address instead of the socket's own.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;

/**
 * Socket that either connects directly to the remote address or, otherwise,
 * walks the local network interfaces, picks a source address for the
 * connection and binds to it on a random port before connecting.
 *
 * <p>The source address chosen is the candidate whose last two bytes match the
 * interface's hardware address and whose textual form shares the longest
 * prefix with the remote address.
 */
public class IPv6Socket extends Socket {

    /**
     * Only set after the fallback connect succeeds, which happens after the interface loop ends,
     * so it is still false while that loop runs.
     */
    public boolean m_bExit = false;		// set once connected; stops the interface loop

    IPv6Socket          ipv6Peer        = null;
    InetAddress localAddress = null;
    InetAddress remoteAddress = null;
    /**
     * Overwritten by every interface that yields candidates, so after a full scan it holds the
     * pick from the last such interface.
     */
    InetAddress bindAddress = null;
    int port = 22;
    boolean useFallback = false;	// set when connecting through a chosen local interface address
    /**
     * Passed to connect only on the fallback path; the direct connect uses no timeout argument,
     * and zero means connect waits with no limit.
     */
    int timeout = 0;


    private static final String strings[] = {decrypt(toXorChars("")),
        decrypt(toXorChars("")), decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")), decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")),
        decrypt(toXorChars("")), decrypt(toXorChars("")),
        decrypt(toXorChars("")), decrypt(toXorChars("")),
        decrypt(toXorChars("")), decrypt(toXorChars("")) };


    /**
     * Leaves the socket unconnected with useFallback false, so getLocalAddress defers to the
     * superclass.
     */
    public IPv6Socket() throws IOException {		
        super();
    }
    public IPv6Socket(InetAddress remote, int _port, int _timeout) throws IOException {
        Trace.logInfo(strings[22], strings[21] + remote.getHostAddress()+ strings[20] + _port);

        remoteAddress = remote;
        port = _port;
        timeout = _timeout;
        // Used for the direct connect; the fallback connect builds its own address from the
        // remoteAddress and port fields.
        InetSocketAddress remoteSocketAddress = new InetSocketAddress(remote, _port);

        if (remote.getHostAddress().indexOf("") == -1)
        {
            Trace.logInfo(strings[22], strings[18]);
            try {
                //Using the built-in JDK method of connecting
                super.connect(remoteSocketAddress);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();

                // With retryOnce set, a failed direct connect falls through to the interface path
                // rather than propagating.
                if (!SSLHelper.retryOnce)
                {
                    throw ex;
                }
            }
        }

        Trace.logInfo(strings[22], strings[19]);
        // Set before the fallback attempt, so getLocalAddress reports the chosen address even if
        // that attempt then throws.
        useFallback = true;

        connectViaInterfaces(remoteSocketAddress);
    }

    private void connectViaInterfaces(SocketAddress remote) throws IOException	{

        // When retryOnce is set, the scan stops after the first interface.
        boolean bExit = SSLHelper.retryOnce;
        Trace.logInfo(strings[15], strings[14]);
        try
        {
            Enumeration e = NetworkInterface.getNetworkInterfaces();

            for (Object i : Collections.list(e))
            {
                chooseBindAddress((NetworkInterface)i);
                if ((m_bExit) || bExit)
                {
                    break;
                }
            }

            if (bindAddress != null)
            {				
                try
                {
                    //bind on random port within range reserved for ephemeral/dynamic ports
                    int localPort = randomPort(49152, 51152); 
                    Trace.logInfo(strings[15], strings[11] + bindAddress.getHostAddress() + strings[10] + localPort);
                    // Binding before connect makes the outgoing connection use the chosen source
                    // address and port.
                    super.bind(new InetSocketAddress(bindAddress, localPort));
                    Trace.logInfo(strings[15], strings[17] + bindAddress.getHostAddress());
                    super.connect(new InetSocketAddress(remoteAddress, this.port), timeout);
                    Trace.logInfo(strings[15], strings[13] + remoteAddress.getHostAddress());
                    if (isConnected())
                    {
                        Trace.logInfo(strings[15],strings[16]);
                        m_bExit = true;	
                        //now assign the socket object's localAddress param	
                        localAddress = bindAddress;
                    }

                }
                catch (IOException ex)
                {
                    Trace.logError(strings[15],strings[9]+ex);
                    throw ex;
                }
            }
            else
            {
                // No interface produced a candidate; this message-less exception is caught by the
                // outer handler, logged and rethrown.
                throw new IOException();
            }
        }
        catch (IOException ex)
        {
            // Also catches the rethrow from the inner handler, so a bind or connect failure is
            // logged twice before it reaches the caller.
            Trace.logError(strings[15],strings[12] +ex);
            throw ex;
        }

    }	

    public IPv6Socket getIPv6Socket()	{
        return this;
    }

    @Override
    public InetAddress getLocalAddress()	{

        //connected directly: use the socket's own local address
        if(!useFallback)
        {
            Trace.logInfo(strings[6], strings[5]);
            return super.getLocalAddress();
        }

        if(localAddress == null)
        {
            //no bound address was chosen; use a default one
            localAddress =(new InetSocketAddress(strings[1],0)).getAddress();
            Trace.logInfo(strings[6], strings[3]);
        }

        Trace.logInfo(strings[6], strings[4] + localAddress.getHostAddress());
        return localAddress;

    }	

    /**
     * Skips loopback, wildcard and link-local addresses, keeps those whose first byte passes the
     * range test, and hands the list to pickClosestAddress.
     */
    private void chooseBindAddress(NetworkInterface nif) throws SocketException {
        boolean bExit = SSLHelper.retryOnce;

        Trace.logInfo(strings[8], strings[7]);
        java.util.Vector<InetAddress> addresses = new java.util.Vector();
        Enumeration ad = nif.getInetAddresses();
        for (Object a : Collections.list(ad))
        {
            InetAddress address = (InetAddress) a;

            // skip loopback, wildcard and link-local addresses
            if (!address.isLoopbackAddress() && !address.isAnyLocalAddress() && !address.isLinkLocalAddress())
            {
                byte[] b = address.getAddress();
                for (int i = 0; i < 2; i++)
                {
                    // first byte in 0x20..0x40, or 0xFC / 0xFD
                    if (((b[0] >= 32) && (b[0] <= 64)) || (b[0] == -4) || (b[0] == -3))
                    {
                        addresses.add(address);
                    }
                    if (bExit)
                    {
                        break;
                    }
                }
            }
            if(bExit)
            {
                break;
            }

        }

        // An interface with no candidates leaves bindAddress as an earlier interface set it.
        if (addresses.size() > 0)
        {
            bindAddress = pickClosestAddress(addresses, remoteAddress, nif);
        }

    }

    /**
     * Scores candidates whose last two bytes equal the interface's hardware address suffix by
     * counting leading characters shared with the remote address text; for example,
     * 2001:db8:0:0:0:0:0:1 against 2001:db8:0:0:0:0:0:2 agrees on 19 characters and scores 19.
     */
    private InetAddress pickClosestAddress(java.util.Vector vAddresses,
            InetAddress remote, NetworkInterface networkInterface) {
        boolean bExit = SSLHelper.retryOnce;

        if ((vAddresses != null) && (remote!= null) && (networkInterface != null))
        {
            InetAddress candidateAddress;
            String remoteAddressString = remote.getHostAddress();
            byte[] macSuffix;
            byte[] bytes;

            // Index starts at 0 and changes only on a strictly higher score, so when no candidate
            // matches the suffix the first candidate is returned, and ties keep the earlier one.
            int maxMatch = 0;
            int index = 0;

            macSuffix = getMacSuffix(networkInterface);

            for (int i = 0; i < vAddresses.size(); ++i)
            {
                int match = 0;
                candidateAddress = (InetAddress) vAddresses.elementAt(i);
                bytes = candidateAddress.getAddress();

                int length =  bytes.length;
                //we only look at the last 2 bytes of MAC and IP addresses. 
                //If they dont match, move on, but if they do, give it a score.  
                //If it is higher than a previous score, save it and move on.
                if (macSuffix != null && macSuffix.length > 1
                        && bytes[length - 2] == macSuffix[0] && bytes[length - 1] == macSuffix[1])
                {
                    String addressString = candidateAddress.getHostAddress();
                    // while the addressString is still matching the remoteAddressString
                    for(int j=0; j <  addressString.length() && j < remoteAddressString.length()
                            && (addressString.charAt(j) == remoteAddressString.charAt(j)); j++)
                    {
                        match++;
                        if (bExit)
                        {
                            break;
                        }
                    }
                    if (match > maxMatch)
                    {
                        index = i;
                        maxMatch = match;
                    }
                }
                if (bExit)
                {
                    break;
                }
            }
            return (InetAddress)vAddresses.elementAt(index);
        }
        else
        {
            Trace.logInfo(strings[2], strings[0]);
        }
        // Reached only when an argument is null; resolves the same default host as
        // getLocalAddress.
        return (new InetSocketAddress(strings[1],0)).getAddress();
    }

    /**
     * For a six-byte hardware address this returns bytes 4 and 5; a one-byte address is returned
     * whole, which pickClosestAddress's length check then ignores, and null means none is
     * available.
     */
    private byte[] getMacSuffix(NetworkInterface nif)  { 
        byte[] ha = null;
        try
        {
            ha = nif.getHardwareAddress();
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            return null;
        }
        if (ha == null)
        {
            return null;
        }

        int i = ha.length;
        if (i > 1) 
        {
            return new byte[] {ha[i - 2], ha[i - 1]};
        }
        // fewer than two bytes: return the whole hardware address
        return ha;
    }

    private int randomPort(int min, int max)  {
        Random generator = new Random();
        // Widened to long so the subtraction cannot overflow; nextDouble is below 1, so for
        // 49152..51152 the offset runs from 0 to 2000.
        long range = (long)max - (long)min + 1;
        long fraction = (long)(range * generator.nextDouble());
        return (int)(fraction + min);
    }
    /**
     * Same scheme as decrypt's caller in the SSH2 adapter but with different keys: a single
     * character is XORed with 0x56 before decrypt applies its position key.
     */
    private static char[] toXorChars(String enc) {
        char[] ca = enc.toCharArray();
        if (ca.length == 1)
            ca[0] = (char)(ca[0]^0x56);
        return ca;
    }

    /**
     * XORs character j in place with the key for j % 5, where positions 3 and 4 share one key,
     * then interns the string.
     */
    private static String decrypt(char[] enc) {
        for (int j=0, l=enc.length; j<l; j++) {
            switch (j % 5) {
                case 0:
                    enc[j]=(char)(enc[j]^4);
                    break;
                case 1:
                    enc[j]=(char)(enc[j]^51);
                    break;
                case 2:
                    enc[j]=(char)(enc[j]^98);
                    break;
                case 3:
                    enc[j]=(char)(enc[j]^86);
                    break;
                default:
                    enc[j]=(char)(enc[j]^86);
            }
        }
        return new String(enc).intern();
    }
}
