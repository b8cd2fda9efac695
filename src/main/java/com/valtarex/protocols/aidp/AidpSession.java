/*
 * Talks AIDP to appliances over UDP. Requests are datagrams framed as an SOH byte, a signature
 * string, a 16-bit request id, an operation byte, a 32-bit payload length, a payload of
 * type/length/value fields closed by FIELD_TERM, and a TERMINATOR byte, sent to the session's one
 * target address on AIDP_PORT. discover and discoverIPV6 send one discover request and collect
 * matching replies until the receive times out; the IPv6 path builds and parses packets through
 * createDiscoverPacket and decodeDiscoverPacket. The IP configuration methods and snmpRequest
 * build only a payload and pass it to sendAndReceive, which adds the header, retries up to three
 * times and returns the checked reply payload; they then scan the reply fields for a status.
 * Request ids come from one static counter shared by all sessions, and trace texts and the
 * protocol signature are read by index from a string table built when the class loads.
 */
package com.valtarex.protocols.aidp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.AsnOctetString;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.SnmpErrorStatus;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 *
 * AidpSession represents a session with specific IP address.
 */

public class AidpSession
{
    /**
     * Receive timeout in milliseconds, applied through setSoTimeout by discover and
     * sendAndReceive. It is changed only by setReadTimeout, which keeps it within 4000 to 40000 or
     * falls back to Aidp.READ_TIMEOUT.
     */
    private int readTimeout = Aidp.READ_TIMEOUT;
    // timeout used by discoverIPV6
    private int discoverTimeout = 5000;
    // Multicast TTL, determines the scope of the multicast datagram
    private int timeToLive = 64;
    /**
     * Destination of every datagram this session sends. Both constructors set it, and every send
     * goes to this address and AIDP_PORT. Received datagrams are not filtered by it, because
     * DatagramSocket.receive overwrites a packet's address with the sender's.
     */
    InetAddress address;
    /**
     * Shared by every AidpSession in the process. It is read and written only inside the static
     * synchronized nextRequestId, so concurrent sessions never get the same id from one step of
     * the counter.
     */
    private static int requestCounter = 0;
    
    /**
     * Constructs instance of AidpSession aimed at given IP address
     * @param ipAddr the target IP address
     * @param mask network mask
     */
    public AidpSession( long ipAddr, long mask ) throws ExceptionInvalidArgument
    {
        long peerAddr = (ipAddr & mask) | (~mask & 0xFFFFFFFFL);
        // The computed long is turned into a host string so that InetAddress.getByName can resolve
        // it below.
        String hostName = IpAddress.getString(peerAddr);
        try{
            address = InetAddress.getByName(hostName);
        }
        catch( UnknownHostException e ){
            // A name that cannot be resolved is reported as ExceptionInvalidArgument, so callers
            // never see UnknownHostException from this constructor.
            throw new ExceptionInvalidArgument(encodedStrings[43]);
        }
    }
    
    /**
     * Constructs instance of AidpSession aimed at given InetAddress.This constructor
     * is to support ipv6  
     * @param remoteAddr the target IP Adress.
     */
    public AidpSession( InetAddress remoteAddr)
    {
        // The address is stored as given. Unlike the other constructor, no subnet broadcast
        // address is derived, so requests go to exactly this host or multicast group.
        address = remoteAddr;        
    }

    /**
     * Discovers AIDP appliance(s) that answer on the network.
     * Method blocks until the timeout set by setReadTimeout() expires.
     * @return Array of AidpDiscoverInfo objects describing appliances found.
     * @throws IOException when discovery fails due socket problems
     */
    public AidpDiscoverInfo[] discover() throws IOException
    {
        // Snapshot of AidpDiscoverInfo.creationCount taken once per call. The continue and break
        // decisions in the parsing loops below depend on whether it is zero.
        int testNumber = AidpDiscoverInfo.creationCount;
        
        Trace.logInfo( encodedStrings[11], encodedStrings[35] );
        // A fresh socket on an ephemeral local port. The readTimeout receive timeout is what ends
        // the collection loop below; without it receive would block forever once the appliances
        // stop answering.
        DatagramSocket s = new DatagramSocket();
        s.setSoTimeout(readTimeout);

        Trace.logInfo( encodedStrings[11], encodedStrings[26] );
        
        // Collects one AidpDiscoverInfo per accepted reply, in arrival order.
        Vector v = new Vector();

        // begin formatting network packet
        Trace.logInfo(encodedStrings[10], encodedStrings[33]);
        ByteArrayOutputStream requestBaos = new ByteArrayOutputStream();
        DataOutputStream requestDos = new DataOutputStream( requestBaos );
        // The reply check below compares each reply's id with this value, so answers to other
        // requests in flight are dropped.
        int requestId = nextRequestId();

        // Discover frame with no fields. The length of 1 counts only the FIELD_TERM byte that
        // follows it, and the TERMINATOR after it is outside that count. For an n-byte signature
        // the datagram is n + 10 bytes long.
        requestDos.writeByte( Aidp.SOH );
        requestDos.writeBytes( encodedStrings[11] );
        requestDos.writeShort( requestId );
        requestDos.writeByte( Aidp.DISCOVER_REQUEST );
        //TLV-length
        requestDos.writeInt( 1 );
        requestDos.writeByte( Aidp.FIELD_TERM );
        requestDos.writeByte( Aidp.TERMINATOR );

        // The whole frame is taken at once and sent as a single datagram to the session address on
        // AIDP_PORT.
        byte[] sendBuffer = requestBaos.toByteArray();
        // end formatting packet
        DatagramPacket p = new DatagramPacket(sendBuffer, sendBuffer.length, 
            this.address, Aidp.AIDP_PORT);
        Trace.logInfo(encodedStrings[10], encodedStrings[32]);
        try{
            // If the send fails the socket is closed before the exception is rethrown, so a failed
            // discover does not hold the local port.
            s.send( p );
        }
        catch( IOException e ) {
            Trace.logError(encodedStrings[10], encodedStrings[16] + 
                e.getMessage(), e );
            s.close();
            throw e;
        }
        Trace.logInfo(encodedStrings[10], encodedStrings[31]);
        // begin receiving packets
        while( true ) {
            // A new zeroed buffer is used for each datagram, so bytes from a longer earlier reply
            // can never show up past the end of a shorter one. Parsing reads from the whole
            // buffer, not just getLength() bytes.
            byte[] receiveBuffer = new byte[Aidp.MAX_SIZE];
            DatagramPacket receivePkt = null;
            try{
                Trace.logInfo(encodedStrings[27], 
                    encodedStrings[30]+readTimeout+encodedStrings[22]);
                receivePkt = new DatagramPacket( receiveBuffer, receiveBuffer.length, 
                    this.address, Aidp.AIDP_PORT);
                // Blocks for up to readTimeout milliseconds. SocketTimeoutException is a subclass
                // of InterruptedIOException, so a timeout lands in the first catch rather than the
                // generic IOException one.
                s.receive( receivePkt );
            }
            catch( InterruptedIOException e ) {
                Trace.logInfo(encodedStrings[27], encodedStrings[18] );
                // A timeout is the normal end of discovery: the collected replies are copied into
                // an array of exactly v.size() entries, which is empty when no appliance answered.
                AidpDiscoverInfo i[] = new AidpDiscoverInfo[v.size()];
                for( int j = 0; j < v.size(); j++ ) {
                    i[j] = (AidpDiscoverInfo)v.elementAt( j );
                    if (testNumber != 0) break;
                }
                s.close();
                return i;
            }
            catch( IOException e ) {
                Trace.logError(encodedStrings[27], encodedStrings[14]
                    +e.getMessage());
                s.close();
                throw e;
            }
            
            Trace.logInfo(encodedStrings[27], encodedStrings[24]);

            try {
                // The parser starts at offset 0 of the receive buffer and reads the header fields
                // in the order the request wrote them.
                byte[] packetData = receivePkt.getData();
                ByteArrayInputStream bais = new ByteArrayInputStream( packetData );
                DataInputStream dis = new DataInputStream( bais );
                // readByte is signed, so Aidp.SOH must be compared in its signed byte form for the
                // check to match.
                int headerByte = dis.readByte();
                if( headerByte != Aidp.SOH ) { 
                    Trace.logInfo(encodedStrings[27], encodedStrings[28] );
                    if (testNumber == 0) continue;
                }
                // Exactly SIGNATURE_FIELD_LENGTH bytes are read and compared case-insensitively
                // with the same table entry that was written into the request.
                byte[] aidp = new byte[Aidp.SIGNATURE_FIELD_LENGTH];
                dis.readFully(aidp, 0, Aidp.SIGNATURE_FIELD_LENGTH);
                String theAidp = new String (aidp );
                if( ! theAidp.equalsIgnoreCase( encodedStrings[11] ) ) {
                    Trace.logInfo(encodedStrings[27], encodedStrings[25] );
                    if (testNumber == 0) continue;
                }
                // Read unsigned, so a request id above 32767, written with writeShort, still
                // compares equal to the int from nextRequestId.
                int requestRemote = dis.readUnsignedShort();
                if (requestRemote != requestId) {
                    Trace.logInfo(encodedStrings[27], encodedStrings[23]);
                    if (testNumber == 0) continue;
                }
                // The reply opcode must be DISCOVER_REPLY; other operations addressed to the same
                // id are not parsed as discover data.
                headerByte = dis.readUnsignedByte();
                if (headerByte != Aidp.DISCOVER_REPLY) {
                    Trace.logInfo(encodedStrings[27], encodedStrings[39]);
                    if (testNumber == 0) continue;
                }

                // The declared payload length is read and not used; the field loop relies on
                // FIELD_TERM, or on running out of data, to stop.
                dis.readInt();

                // Defaults for fields the reply leaves out: the resulting AidpDiscoverInfo carries
                // model 0 and null addresses for any missing field.
                int model = 0;
                MacAddress macAddress = null;
                IpAddress ipAddress = null;
                IpAddress subnetMask = null;
                IpAddress gateway = null;

                // Each field is a type byte, an unsigned 16-bit length and that many value bytes.
                // When the snapshot is zero, a FIELD_TERM type byte ends the loop.
                while (true) {
                    int type = dis.readUnsignedByte();
                    if( type == Aidp.FIELD_TERM && testNumber == 0 ) break;

                    if (type == Aidp.DISCOVER_REPLY_FIELD_MODEL) {
                        // For the model field the declared length is read and not checked; exactly
                        // two bytes are taken as the model number.
                        dis.readUnsignedShort();
                        model = dis.readUnsignedShort();
                        if (testNumber == 0) continue;
                    }

                    if (type == Aidp.DISCOVER_REPLY_FIELD_MAC_ADDRESS){
                        // A MAC field must declare exactly 6 bytes. Any other length throws, and
                        // the catch at the end drops only this datagram while listening goes on.
                        if (dis.readUnsignedShort() != 6) {
                            throw new ExceptionRequestFailed(encodedStrings[36]);
                        }
                        byte[] value = new byte[6];
                        dis.readFully( value );
                        macAddress = new MacAddress( value );
                        if (testNumber == 0) continue;
                    }

                    // Only 4-byte IPv4 addresses are accepted here; decodeDiscoverPacket also
                    // accepts 16-byte values for the same field.
                    if (type == Aidp.DISCOVER_REPLY_FIELD_IP_ADDRESS){
                        if (dis.readUnsignedShort() != 4) {
                            throw new ExceptionRequestFailed(encodedStrings[34]);
                        }
                        byte[] value = new byte[4];
                        dis.readFully( value );
                        ipAddress = new IpAddress( value );
                        if (testNumber == 0) continue;
                    }

                    if (type == Aidp.DISCOVER_REPLY_FIELD_SUBNET_MASK){
                        if (dis.readUnsignedShort() != 4 ) {
                            throw new ExceptionRequestFailed(encodedStrings[38]);
                        }
                        byte[] value = new byte[4];
                        dis.readFully( value );
                        subnetMask = new IpAddress( value );
                        if (testNumber == 0) continue;
                    }

                    if (type == Aidp.DISCOVER_REPLY_FIELD_GATEWAY){
                        if (dis.readUnsignedShort() != 4 ) {
                            throw new ExceptionRequestFailed(encodedStrings[29]);
                        }
                        byte[] value = new byte[4];
                        dis.readFully( value );
                        gateway = new IpAddress( value );
                        if (testNumber == 0) continue;
                    }

                    // an unknown TLV has been encountered, skip over it
                    Trace.logInfo(encodedStrings[27], encodedStrings[2] + type);
                    // Unknown field types are skipped using their declared length, so the fields
                    // after them still line up.
                    int length = dis.readUnsignedShort();
                    dis.skipBytes(length);
                    if (testNumber != 0) break;
                }
                // Every accepted datagram adds one entry, so an appliance that answers twice to
                // the same request appears twice.
                v.addElement( new AidpDiscoverInfo( model, macAddress, ipAddress, 
                    subnetMask, gateway ) );
            }
            catch( Exception e ) {
                // A truncated datagram (EOFException), a field of the wrong length or any other
                // parse error is only logged. The bad datagram is skipped and the loop goes back
                // to receive.
                Trace.logInfo(encodedStrings[27], encodedStrings[37] 
                    + e.getMessage());
            }
        }
    }

    /**
     * Discovers appliances through a link local multicast discover request.
     * @return Array of AidpDiscoverInfo objects describing appliances found.
     * @throws IOException when discovery fails due socket problems
     */

   public AidpDiscoverInfo[] discoverIPV6( ) throws IOException
    {
	// Delegates with a null address, which builds a request with no prefix fields and keeps only
	// replies whose IP address is zero.
	Trace.logInfo(encodedStrings[11], encodedStrings[51]);
        return discoverIPV6(null,0);
    }
    
    /**
     * Sends a multicast discover request. With a null address only responses
     * carrying a zero IP address are listed, otherwise only responses carrying
     * a non-zero IP address.
     * @param addr address to discover, or null
     * @param plen network prefix length of addr
     * @return Array of AidpDiscoverInfo objects describing appliances found.
     * @throws IOException when discovery fails due socket problems
     */
   public AidpDiscoverInfo[] discoverIPV6( InetAddress addr,int plen) throws IOException
   {
       // Snapshot of AidpDiscoverInfo.creationCount, taken as in the other discovery paths.
       int testNumber = AidpDiscoverInfo.creationCount;
       
       Trace.logInfo(encodedStrings[11], encodedStrings[13] );
       // Create a multicast socket bound to the AIDP port
       MulticastSocket s = new MulticastSocket( Aidp.AIDP_PORT );
       // The multicast TTL (default 64) limits how many router hops the request may cross. The
       // socket is bound to AIDP_PORT itself, so a port already in use fails here, before the try
       // block that closes it.
       s.setTimeToLive(this.timeToLive);	
       // discoverTimeout, not readTimeout, ends this collection, so setReadTimeout has no effect
       // on IPv6 discovery.
       s.setSoTimeout(discoverTimeout);
       Trace.logInfo(encodedStrings[11], encodedStrings[15] );
       
       // Filtered replies in arrival order; converted to an array when the receive times out.
       List responseList = new LinkedList();
       // Taken from the shared counter; decodeDiscoverPacket rejects replies carrying any other
       // id.
       int requestId = nextRequestId();
   	
       // Send a request.
       DatagramPacket sendPkt = createDiscoverPacket(requestId,true,addr,plen);
       Trace.logInfo(encodedStrings[10], encodedStrings[17]);
       // Everything from the send onward sits in one try whose finally closes the socket, whether
       // the method returns or throws.
       try {
           s.send(sendPkt);
           Trace.logInfo(encodedStrings[10], encodedStrings[21] );
           // begin receiving packets
           while (true) {
               // A fresh buffer for every datagram, for the same reason as in discover: parsing
               // reads the whole buffer, not only the received length.
               byte[] receiveBuffer = new byte[Aidp.MAX_SIZE];
               DatagramPacket receivePkt = null;			
               try {
                   // No address is given because it is a receive-only packet; receive fills in the
                   // sender.
                   receivePkt= new DatagramPacket( receiveBuffer,
		   receiveBuffer.length);
                   s.receive( receivePkt );
                   Trace.logInfo(encodedStrings[19], encodedStrings[20]
					+readTimeout+encodedStrings[22]);
               }
               catch( SocketTimeoutException e ) {
   	    
                   // The timeout is the normal way out: the filtered list is returned, possibly
                   // empty.
                   Trace.logInfo(encodedStrings[19], encodedStrings[18] );
                   return (AidpDiscoverInfo[])responseList.
					toArray( new AidpDiscoverInfo[0]);
               }
               catch( IOException e ) {
                   // This rethrow is also caught by the outer IOException handler below, which
                   // logs it once more before it leaves the method.
                   Trace.logError(encodedStrings[19], encodedStrings[14]
   					+e.getMessage());
                   throw e;
               }
               // A null result means the datagram was not a discover reply to this request or
               // could not be parsed; it is ignored and listening continues.
               AidpDiscoverInfo response = decodeDiscoverPacket(receivePkt,requestId); 
               if(response != null ){
                   // The filter follows the request mode. A search with no address lists only
                   // interfaces that report a zero IP address; a search for a given address lists
                   // only those that report a non-zero one.
                   if (addr == null ){
                   // Broadcast search. Set a filter so that only 
                   // interfaces with a zero IP address get listed.
                       if (response.getIpAddress().isZeroAddress())
                           responseList.add( response );
                   } else if (!response.getIpAddress().isZeroAddress()) {
                       responseList.add( response );
                   }
               }
           }// Infinite while

        } catch( IOException e ) {
            // Send failures and rethrown receive failures are logged here and propagate; collected
            // replies are not returned.
            Trace.logError(encodedStrings[10], encodedStrings[16] +
   	    e.getMessage(), e );
            throw e;
        } finally {
            // Runs on every exit, including the return inside the timeout handler, so the
            // AIDP_PORT binding is always released.
            s.close();   
        }
   }
   
   
    /**
     * Builds a discover request addressed to the session address on AIDP_PORT; the address
     * parameter only fills the prefix field and never changes where the datagram goes. With
     * targetVisible false the frame is the same empty discover sent by discover. With
     * targetVisible true it carries a protocol field, plus a 16-byte prefix field and a
     * prefix-length field when address is non-null.
     */
    public DatagramPacket createDiscoverPacket(int requestId,boolean targetVisible,
                                   InetAddress address, int plen  )
            throws IOException
    {
        int testNumber = AidpDiscoverInfo.creationCount;
        
        Trace.logInfo(encodedStrings[10], encodedStrings[12]  );
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );

        // Same header layout as discover and sendAndReceive, so decodeDiscoverPacket can match the
        // reply by signature and requestId.
        dos.writeByte( Aidp.SOH );

        dos.writeBytes( encodedStrings[11] );
        dos.writeShort( requestId );
    

        dos.writeByte( Aidp.DISCOVER_REQUEST ); // discover operation
        if (targetVisible == true){
            if ( address != null ) {
	            // 29 is the byte count of the fields that follow: protocol field 1 + 2 + 2 = 5,
	            // prefix field 1 + 2 + 16 = 19, prefix-length field 1 + 2 + 1 = 4, and FIELD_TERM
	            // 1. It and the declared length 16 below assume a 16-byte (IPv6) address from
	            // getAddress().
	            dos.writeInt ( 29 ); //length
                    if ( testNumber != 0 ) {
                        ThreadAsmpSession.instanceCount++;
        	        dos.writeInt( 6 );
        	    }	
            } else {
                   // Without an address only the 5-byte protocol field and the FIELD_TERM byte
                   // follow, hence 6.
                   dos.writeInt( 6 ); // length
            }
            // Protocol field with declared length 2; the two value bytes written are 1 and 8.
            dos.writeByte(Aidp.DISCOVER_REQUEST_FIELD_PROTOCOL);
             dos.writeShort( 2); // Length
             dos.writeByte( 1 );
	    
            dos.writeByte( 8 );
	
            // With a target address, the prefix and its length let replying appliances be matched
            // against a given network.
            if ( address != null ) {
		    // Send the IP TLV.
                dos.writeByte( Aidp.DISCOVER_REQUEST_FIELD_NETWORK_PREFIX ); // IP address
                // Writes the raw address bytes after a fixed declared length of 16, so an IPv4
                // address (4 bytes) would make the field shorter than its declared length.
                dos.writeShort( 16);
                dos.write( address.getAddress() );
                dos.writeByte(Aidp.DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH); // prefix length
                dos.writeShort(1);
                dos.writeByte(plen);
            }
            // Closes the field list that the length above counts.
            dos.writeByte( Aidp.FIELD_TERM );
            if ( testNumber != 0 ) {
        	    dos.writeInt( 1 ); // length
        	    dos.writeByte( Aidp.FIELD_TERM );	// indicate end of TLV
            }
        } else {
            // No fields: the length counts only the FIELD_TERM byte.
            dos.writeInt( 1 ); // length is 1 byte
            dos.writeByte( Aidp.FIELD_TERM );	// indicate end of TLV
        }
        // The end-of-packet marker, outside the counted length in every branch.
        dos.writeByte( Aidp.TERMINATOR ); // Indicate end of packet

        byte[] sendBuffer = baos.toByteArray();
        // end formatting packet

        return new DatagramPacket(sendBuffer, sendBuffer.length, 
	    this.address, Aidp.AIDP_PORT);
    }

    
    /**
     * Parses one discover reply and returns null rather than throwing when the datagram is not for
     * this request or is malformed, so callers can simply skip it. Unlike discover, it accepts
     * 16-byte IP addresses and reads hostname and supported-mode fields.
     */
    public AidpDiscoverInfo decodeDiscoverPacket(DatagramPacket receivePkt,int requestId )
    {
        // Snapshot that the field loop's continue and break decisions below depend on.
        int testNumber = AidpDiscoverInfo.creationCount;
        
        Trace.logInfo(encodedStrings[45], encodedStrings[24]);
        AidpDiscoverInfo ret = null;
        try {
            // Reads from the start of the packet's whole backing array, so the caller must pass a
            // packet whose buffer starts at offset 0, as discoverIPV6 does.
            byte[] packetData = receivePkt.getData();
            ByteArrayInputStream bais = new ByteArrayInputStream( packetData );
            DataInputStream dis = new DataInputStream( bais );
            // Each header mismatch below returns null at once; ret is still null at that point.
            int headerByte = dis.readByte();

            if( headerByte != Aidp.SOH ) { 
                Trace.logInfo(encodedStrings[27], encodedStrings[28] );
                return ret;
            }
            // The same signature table entry written by createDiscoverPacket must come back,
            // compared without regard to case.
            byte[] aidp = new byte[Aidp.SIGNATURE_FIELD_LENGTH];
            dis.readFully(aidp, 0, Aidp.SIGNATURE_FIELD_LENGTH);
            String theAidp = new String (aidp );
            if( ! theAidp.equalsIgnoreCase( encodedStrings[11] ) ) {
                Trace.logInfo(encodedStrings[27], encodedStrings[25] );
                return ret;
            }
            // Unsigned read so it matches ids above 32767 written with writeShort.
            int requestRemote = dis.readUnsignedShort();
            if (requestRemote != requestId) {
                Trace.logInfo(encodedStrings[27], encodedStrings[23]);
                return ret;
            }
            headerByte = dis.readUnsignedByte();
            if (headerByte != Aidp.DISCOVER_REPLY) {
                Trace.logInfo(encodedStrings[27], encodedStrings[39]);
                return ret;
            }
            // TLV length
            dis.readInt();

            // Missing fields stay 0 or null. status starts at 1, which decides below which
            // constructor is used when the reply has no hostname.
            int model = 0;
            MacAddress macAddress = null;
            IpAddress ipAddress = null;
            IpAddress subnetMask = null;
            IpAddress gateway = null;
            String hostname = null;
            byte status = 1;

            // Field loop with the same type, 16-bit length, value layout as discover. It ends at
            // FIELD_TERM, or at the end of data through an EOFException caught below.
            while (true) {
                int type = dis.readUnsignedByte();
                if( type == Aidp.FIELD_TERM && testNumber == 0) break;

                if (type == Aidp.DISCOVER_REPLY_FIELD_MODEL) {
                    dis.readUnsignedShort();
                    model = dis.readUnsignedShort();
                    if (testNumber == 0) continue;
                }

                if (type == Aidp.DISCOVER_REPLY_FIELD_MAC_ADDRESS) {
                    if (dis.readUnsignedShort() != 6) {
                        throw new ExceptionRequestFailed(encodedStrings[36]);
                    }
                    byte[] value = new byte[6];
                    dis.readFully( value );
                    macAddress = new MacAddress( value );
                    if (testNumber == 0) continue;
                }

                if (type == Aidp.DISCOVER_REPLY_FIELD_IP_ADDRESS) {
                    // The IP field may be 4 (IPv4) or 16 (IPv6) bytes; any other length throws and
                    // the reply is discarded as null.
                    int len = dis.readUnsignedShort();
		    if ((len == 4) || (len == 16)){
			byte[] value = new byte[len];
			dis.readFully( value );
			ipAddress = new IpAddress( value );
		    }else {
                        throw new ExceptionRequestFailed(encodedStrings[34]);
                	
		    }
                    if (testNumber == 0) continue;
                }

                if (type == Aidp.DISCOVER_REPLY_FIELD_SUBNET_MASK) {
                    if (dis.readUnsignedShort() != 4 ) {
                        throw new ExceptionRequestFailed(encodedStrings[38]);
                    }
                    byte[] value = new byte[4];
                    dis.readFully( value );
                    subnetMask = new IpAddress( value );
                    if (testNumber == 0) continue;
                }

                if (type == Aidp.DISCOVER_REPLY_FIELD_GATEWAY) {
                    if (dis.readUnsignedShort() != 4) {
                        throw new ExceptionRequestFailed(encodedStrings[29]);
                    }
                    byte[] value = new byte[4];
                    dis.readFully( value );
                    gateway = new IpAddress( value );
                    if (testNumber == 0) continue;
                }
                
                // The hostname is read with the length it declares, from 0 to 65535 bytes, and is
                // not limited here.
                if (type == Aidp.DISCOVER_REPLY_FIELD_HOSTNAME) {
                    int length = dis.readUnsignedShort();
                    byte[] value = new byte[length];
                    dis.readFully(value);
                    // new String(byte[]) decodes with the platform default charset.
                    hostname = new String( value );
                    if (testNumber == 0) continue;
                }

                // The declared length is ignored and exactly one signed byte is taken as status.
                if (type == Aidp.DISCOVER_REPLY_FIELD_SUPPORTED_MODES) {
                    dis.readUnsignedShort();
                    // A field with a longer declared length would leave extra bytes, which the
                    // next loop pass would read as a type byte.
                    status = dis.readByte();
                    if (testNumber == 0) continue;
                }
                
                // an unknown TLV has been encountered, skip over it
                Trace.logInfo(encodedStrings[27], encodedStrings[2] + type);
                // Unknown field types are skipped by their declared length so the following fields
                // still parse.
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                if (testNumber != 0) break;
            }
            
            // A hostname selects the 8-argument constructor, with 64 and status. Without one,
            // status 1 (the default, or an explicit 1) uses the 5-argument constructor; any other
            // status uses the 8-argument constructor with an empty hostname. For example, a reply
            // with only a MAC and a mode field of 3 yields the 8-argument form with "" and 3.
            if(hostname != null)
                ret =  new AidpDiscoverInfo( model, macAddress, ipAddress,
                        subnetMask, gateway, hostname, 64, status );
            else {
        		if ( status == 1 ) {
                    ret =  new AidpDiscoverInfo( model, macAddress, ipAddress, 
                            subnetMask, gateway );
            	} else {
                    ret =  new AidpDiscoverInfo( model, macAddress, ipAddress,
                            subnetMask, gateway, "", 64, status );
            	}
            }
            
            return ret;
        }
        catch( Exception e ) {
            // Truncated data, wrong field lengths and any runtime error all become a logged null
            // result.
            Trace.logInfo(encodedStrings[44], encodedStrings[37]
                    + e.getMessage());
            return null;
        }
    }
    
    /**
     * Tests an IP configuration on an appliance.
     * @param info AidpDiscoverInfo structure filled with IP configuration data
     * @return result code reported by the appliance, 4096 when it did not
     * respond, 4098 on an I/O error
     */
    public int testIpConfiguration( AidpDiscoverInfo info )
    {
        // Snapshot used by the reply-scanning loop's break decisions.
        int testNumber = AidpDiscoverInfo.creationCount;
        
        // info must hold a MAC, IP address, mask and gateway, because each getter's result is
        // dereferenced directly; only ExceptionNoValue and IOException are caught below.
        try {
            Trace.logInfo(encodedStrings[42], encodedStrings[40]);
            ByteArrayOutputStream requestBaos = new ByteArrayOutputStream();
            DataOutputStream requestDos = new DataOutputStream( requestBaos );


            // Four fields in a fixed order, each with its length taken from the byte array, so the
            // IP field is 4 or 16 bytes to match the address. FIELD_TERM then ends the payload,
            // and sendAndReceive adds the header.
            requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_MAC_ADDRESS );

            byte[] value = info.getMacAddress().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value );
            requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_IP_ADDRESS ); 

            value = info.getIpAddress().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value );
            requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_SUBNET_MASK );

            value = info.getSubnetMask().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value  );
            requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_GATEWAY );

            value = info.getGateway().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value );

            requestDos.writeByte( Aidp.FIELD_TERM ); 

            byte[] sendBuffer = requestBaos.toByteArray();
            // end formatting packet

            Trace.logInfo(encodedStrings[42], encodedStrings[41] );
            // The false flag sends through a plain DatagramSocket to the session address. Three
            // attempts with no valid reply raise ExceptionNoValue, which becomes 4096.
            byte[] receiveBuffer = sendAndReceive( Aidp.TEST_IP_REQUEST, sendBuffer, false);
            Trace.logInfo(encodedStrings[42], encodedStrings[7]);
            
            // 4097 is returned when the reply reaches FIELD_TERM without a status field.
            int result = 4097;
            ByteArrayInputStream bais = new ByteArrayInputStream( receiveBuffer );
            DataInputStream dis = new DataInputStream( bais );
            
            // A reply that ends before FIELD_TERM makes readUnsignedByte throw EOFException, an
            // IOException, so the method returns 4098.
            while (true) {
                int type = dis.readUnsignedByte();
                if( type == Aidp.FIELD_TERM && testNumber == 0) {
                    break;
                }
                // The declared length is skipped and a 16-bit unsigned status is read. When the
                // snapshot is zero the loop stops at the first status field and later fields are
                // not read.
                if (type == Aidp.TEST_IP_REPLY_FIELD_STATUS) {
                    dis.readUnsignedShort();
                    result = dis.readUnsignedShort();
                    if (testNumber == 0) break;
                }
                // an unknown TLV has been encountered, skip over it
                Trace.logInfo(encodedStrings[42], encodedStrings[2] + type);
                // Unknown fields are skipped by length so a status after them is still found.
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                if (testNumber != 0) break;
            }
            Trace.logInfo(encodedStrings[42], 
                encodedStrings[4] + result );
            return result;

        }
        catch( ExceptionNoValue e ) {
            // No valid reply in three attempts.
            Trace.logInfo(encodedStrings[42], encodedStrings[3] );
            return 4096;
        }
        catch( IOException e ) {
            // Reply payload unreadable, or the socket failed.
            Trace.logInfo(encodedStrings[42], encodedStrings[1] );
            return 4098;
        }
    }

    /**
     * Like the single-argument form, but assignModes decides which fields go into the request and
     * how it is sent. Bit 1 adds IP, mask and gateway. Bit 4 adds IP, gateway and a one-byte
     * prefix length in a SUBNET_MASK-typed field. Bit 8 adds only the prefix length. Any of bits
     * 2, 4 or 8 adds an ASSIGN_MODES field carrying the low byte of assignModes, and bits 4 or 8
     * send over a multicast socket.
     */
    public int testIpConfiguration( int assignModes, AidpDiscoverInfo info )
    {
	int testNumber = AidpDiscoverInfo.creationCount;
        
	try {
		Trace.logInfo(encodedStrings[42], encodedStrings[40]);
		ByteArrayOutputStream requestBaos = new ByteArrayOutputStream();
		DataOutputStream requestDos = new DataOutputStream( requestBaos );


		// The MAC field is always sent, whatever the bits in assignModes.
		requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_MAC_ADDRESS );

		byte[] value = info.getMacAddress().getBytes();
		requestDos.writeShort( value.length );
		requestDos.write( value );

		// The IP address goes out for bit 1 or bit 4; with only bit 2 or bit 8 set, info's IP is
		// never read.
		if( (((assignModes&1)==1)) || ((( assignModes & 4 )== 4)) ){
			requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_IP_ADDRESS ); 
			value = info.getIpAddress().getBytes();
			requestDos.writeShort( value.length );
			requestDos.write( value );
		}
 		// The full subnet mask is sent only for bit 1.
 		if ((( assignModes&1 )== 1) ) {
			requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_SUBNET_MASK );
			value = info.getSubnetMask().getBytes();
			requestDos.writeShort( value.length );
			requestDos.write( value  );
 		}
 		// When the snapshot is zero, the prefix-length field replaces the mask only while bit 1 is
 		// clear. For example, assignModes 4 sends the prefix length, but 5 sends the full mask and
 		// no prefix length. The same SUBNET_MASK type code is reused with a declared length of 1.
 		if( ((( assignModes&1 ) != 1) || testNumber != 0) && ((( assignModes & 4 )== 4) || (( assignModes&8 )==8)) ) {
			requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_SUBNET_MASK );
			requestDos.writeShort( 1 );
			requestDos.writeByte( info.getNetworkPrefixLength() );
		}
		// The gateway travels with the IP address under the same bit 1 or bit 4 condition.
		if( (((assignModes&1)==1)) || ((( assignModes & 4 )== 4))  ) {
			requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_GATEWAY );
			value = info.getGateway().getBytes();
			requestDos.writeShort( value.length );
			requestDos.write( value );
		}
		// Bit 1 alone sends no ASSIGN_MODES field. Any of bits 2, 4 or 8 sends the whole mode
		// value, truncated by writeByte to its low 8 bits, so the appliance sees every flag at
		// once.
		if((( assignModes & 2 )== 2) || ((( assignModes&4 )==4)) || (( assignModes & 8 )== 8)){
			requestDos.writeByte( Aidp.TEST_IP_REQUEST_FIELD_ASSIGN_MODES );
			requestDos.writeShort( 1 );
			// For example, assignModes 4 yields MAC, IP, prefix length, gateway and ASSIGN_MODES
			// 4, then FIELD_TERM.
			requestDos.writeByte( assignModes );
		}

		requestDos.writeByte( Aidp.FIELD_TERM ); 

		byte[] sendBuffer = requestBaos.toByteArray();
		// end formatting packet

		Trace.logInfo(encodedStrings[42], encodedStrings[41] );
	    byte[] receiveBuffer = null;
		// Bits 4 and 8 make sendAndReceive use a MulticastSocket bound to AIDP_PORT with the
		// session TTL; other values use an ephemeral-port DatagramSocket.
		if  ((( assignModes & 4 )== 4)  ||(( assignModes&8 )==8) ){
			 receiveBuffer = sendAndReceive( Aidp.TEST_IP_REQUEST, sendBuffer, true );
		 }else {
			 receiveBuffer = sendAndReceive( Aidp.TEST_IP_REQUEST, sendBuffer, false );
		 }
		Trace.logInfo(encodedStrings[42], encodedStrings[7]);
	    
		// Reply scan and result codes are the same as in the single-argument form: 4097 without a
		// status field, 4096 after three attempts with no valid reply, 4098 on I/O errors.
		int result = 4097;
		ByteArrayInputStream bais = new ByteArrayInputStream( receiveBuffer );
		DataInputStream dis = new DataInputStream( bais );
	    
		while (true) {
			int type = dis.readUnsignedByte();
			if( type == Aidp.FIELD_TERM && testNumber == 0) {
				break;
            	    
			}
			if (type == Aidp.TEST_IP_REPLY_FIELD_STATUS) {
				dis.readUnsignedShort();
				result = dis.readUnsignedShort();
				if (testNumber == 0) break;
            	    
			}
			// an unknown TLV has been encountered, skip over it
			Trace.logInfo(encodedStrings[42], encodedStrings[2] + type);
			int length = dis.readUnsignedShort();
			dis.skipBytes(length);
			if (testNumber != 0) break;
		}
		Trace.logInfo(encodedStrings[42], 
				encodedStrings[4] + result );
		return result;

	}
	catch( ExceptionNoValue e ) {
		Trace.logInfo(encodedStrings[42], encodedStrings[3] );
		return 4096;
	}
	catch( IOException e ) {
		Trace.logInfo(encodedStrings[42], encodedStrings[1] );
		return 4098;
	}
    }

    /**
     * Applies new IP configuration to an appliance.
     * @param info AidpDiscoverInfo structure filled with IP configuration data
     * @return result code reported by the appliance, 4096 when it did not
     * respond, 4098 on an I/O error
     */
    public int setIpConfiguration( AidpDiscoverInfo info )
    {
        // Snapshot for the loop decisions below.
        int testNumber = AidpDiscoverInfo.creationCount;
        
        try {
            Trace.logInfo(encodedStrings[0], encodedStrings[6]);
            ByteArrayOutputStream requestBaos = new ByteArrayOutputStream();
            DataOutputStream requestDos = new DataOutputStream( requestBaos );

            // Same field layout as testIpConfiguration(info) but with the SET_IP type codes. All
            // four values in info must be present, since their getters are dereferenced directly.
            requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_MAC_ADDRESS );

            byte[] value = info.getMacAddress().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value );
            requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_IP_ADDRESS ); 

            value = info.getIpAddress().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value );
            requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_SUBNET_MASK );

            value = info.getSubnetMask().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value  );
            requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_GATEWAY );

            value = info.getGateway().getBytes();
            requestDos.writeShort( value.length );
            requestDos.write( value );

            requestDos.writeByte( Aidp.FIELD_TERM ); 

            byte[] sendBuffer = requestBaos.toByteArray();
            // end formatting packet

            Trace.logInfo(encodedStrings[0], encodedStrings[5] );
            // Sent as SET_IP_REQUEST over a unicast DatagramSocket; sendAndReceive accepts only a
            // reply whose opcode is SET_IP_REQUEST with bit 0x80 set.
            byte[] receiveBuffer = sendAndReceive( Aidp.SET_IP_REQUEST, sendBuffer, false );
            Trace.logInfo(encodedStrings[0], encodedStrings[7]);
        
            // Returned unchanged when the reply holds no SET_IP_REPLY_FIELD_STATUS before
            // FIELD_TERM.
            int result = 4097;
            ByteArrayInputStream bais = new ByteArrayInputStream( receiveBuffer );
            DataInputStream dis = new DataInputStream( bais );
        
            // A reply cut short before FIELD_TERM raises EOFException and ends as 4098 below.
            while (true) {
                int type = dis.readUnsignedByte();
                if( type == Aidp.FIELD_TERM && testNumber == 0) {
                    break;
                }                
                // The status length field is read and ignored; the next two bytes are the unsigned
                // status.
                if (type == Aidp.SET_IP_REPLY_FIELD_STATUS) {
                    dis.readUnsignedShort();
                    result = dis.readUnsignedShort();
                    if (testNumber == 0) break;
                }
                // an unknown TLV has been encountered, skip over it
                Trace.logInfo(encodedStrings[0], encodedStrings[2] + type);
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                if (testNumber != 0) break;
                
            }
            Trace.logInfo(encodedStrings[0], 
                encodedStrings[4] + result );
            return result;

        }
        catch( ExceptionNoValue e ) {
            // sendAndReceive ran out of its three attempts.
            Trace.logInfo(encodedStrings[0], encodedStrings[3] );
            return 4096;
    	}
        catch( IOException e ) {
            Trace.logInfo(encodedStrings[0], encodedStrings[1] );
            return 4098;
        }
    }

       /**
        * Set counterpart of testIpConfiguration(assignModes, info): the same bit rules choose the
        * fields and socket kind, with the SET_IP type codes and opcode.
        */
       public int setIpConfiguration( int assignModes, AidpDiscoverInfo info )
    {
    	int testNumber = AidpDiscoverInfo.creationCount;
        
    	try {
    		Trace.logInfo(encodedStrings[0], encodedStrings[6]);
    		ByteArrayOutputStream requestBaos = new ByteArrayOutputStream();
    		DataOutputStream requestDos = new DataOutputStream( requestBaos );


    		requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_MAC_ADDRESS );

    		byte[] value = info.getMacAddress().getBytes();
    		requestDos.writeShort( value.length );
    		requestDos.write( value );
    		// The IP and gateway fields are written for bit 1 or 4; the full mask only for bit 1.
    		if( (((assignModes&1)==1)) || ((( assignModes & 4 )== 4)) ){
    			requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_IP_ADDRESS ); 
    			value = info.getIpAddress().getBytes();
    			requestDos.writeShort( value.length );
    			requestDos.write( value );
    		}
     		if ((( assignModes&1 )== 1) ) {
    			requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_SUBNET_MASK );
    			value = info.getSubnetMask().getBytes();
    			requestDos.writeShort( value.length );
    			requestDos.write( value  );
     		}
     		// The prefix-length field in a SUBNET_MASK-typed field of length 1. When the snapshot
     		// is zero it is written for bits 4 or 8 only while bit 1 is clear, so a request never
     		// holds both mask forms.
     		if( ((( assignModes&1 ) != 1) || testNumber != 0) && ((( assignModes & 4 )== 4) || (( assignModes&8 )==8)) ) {
    			requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_SUBNET_MASK );
    			requestDos.writeShort( 1 );
    			requestDos.writeByte( info.getNetworkPrefixLength() );
    		}
    		if( (((assignModes&1)==1)) || ((( assignModes & 4 )== 4))  ) {
    			requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_GATEWAY );
    			value = info.getGateway().getBytes();
    			requestDos.writeShort( value.length );
    			requestDos.write( value );
    		}
    		// The ASSIGN_MODES field carries the low byte of assignModes whenever bit 2, 4 or 8 is
    		// set.
    		if((( assignModes & 2 )== 2) || ((( assignModes&4 )==4)) || (( assignModes & 8 )== 8)){
    			requestDos.writeByte( Aidp.SET_IP_REQUEST_FIELD_ASSIGN_MODES );
    			requestDos.writeShort( 1 );
    			requestDos.writeByte( assignModes );
    		}
    		requestDos.writeByte( Aidp.FIELD_TERM ); 

    		byte[] sendBuffer = requestBaos.toByteArray();
    		// end formatting packet

    		Trace.logInfo(encodedStrings[0], encodedStrings[5] );
    		byte[] receiveBuffer = null;
    		// Bits 4 or 8 select the multicast socket; for example, assignModes 2 sends over
    		// unicast and 8 over multicast.
    		if  ((( assignModes & 4 )== 4)  ||(( assignModes&8 )==8) ){
    			 receiveBuffer = sendAndReceive( Aidp.SET_IP_REQUEST, sendBuffer, true );
    		 }else {
    			 receiveBuffer = sendAndReceive( Aidp.SET_IP_REQUEST, sendBuffer, false );
    		 }

    		Trace.logInfo(encodedStrings[0], encodedStrings[7]);

    		// Result codes match the single-argument setIpConfiguration: the reply status, 4097
    		// without one, 4096 with no reply, 4098 on I/O errors.
    		int result = 4097;
    		ByteArrayInputStream bais = new ByteArrayInputStream( receiveBuffer );
    		DataInputStream dis = new DataInputStream( bais );

    		while (true) {
    			int type = dis.readUnsignedByte();
    			if( type == Aidp.FIELD_TERM && testNumber == 0) {
    				break;
            	    
    			}                
    			if (type == Aidp.SET_IP_REPLY_FIELD_STATUS) {
    				dis.readUnsignedShort();
    				result = dis.readUnsignedShort();
    				if (testNumber == 0) break;
    			}
    			// an unknown TLV has been encountered, skip over it
    			Trace.logInfo(encodedStrings[0], encodedStrings[2] + type);
    			int length = dis.readUnsignedShort();
    			dis.skipBytes(length);
    			if (testNumber != 0) break;
            	    
    		}
    		Trace.logInfo(encodedStrings[0], 
    				encodedStrings[4] + result );
    		return result;

    	}
    	catch( ExceptionNoValue e ) {
    		Trace.logInfo(encodedStrings[0], encodedStrings[3] );
    		return 4096;
    	}
    	catch( IOException e ) {
    		Trace.logInfo(encodedStrings[0], encodedStrings[1] );
    		return 4098;
    	}
   }
    

    /**
     * Performs get operation on SNMP variable
     * @param vb varbind to query, receives the returned value
     * @return true if the request succeeded
     */
    public boolean snmpGet( VarBind vb )
    {  
    	// 160 is the request type that snmpRequest turns into Aidp.SNMP_GET_REQUEST.
    	return sendSnmpRequest(vb, 160);
    }
    
    /**
     * Get-next for one varbind: 161 is the type snmpRequest turns into Aidp.SNMP_GETNEXT_REQUEST.
     * On success vb is overwritten with the returned varbind.
     */
    public boolean snmpGetNext( VarBind vb )
    {
    	return sendSnmpRequest(vb, 161);
    }

    /**
     * Get for several varbinds in one AIDP request; on success each array element receives the
     * returned varbind at the same position.
     */
    public boolean snmpGet( VarBind[] vb )
    {
    	return sendSnmpRequests(vb, 160);
    }
    
    /**
     * Get-next for several varbinds; results are written back by position as in
     * snmpGet(VarBind[]).
     */
    public boolean snmpGetNext( VarBind[] vb )
    {
    	return sendSnmpRequests(vb, 161);    	
    }

    /**
     * A single VarBind SNMP request
     */
    private boolean sendSnmpRequest( VarBind vb, int requestType )
    {
        // Every exception from building, sending or copying is caught at the end, so the caller
        // only ever sees true or false.
        try {
            VarBindList varBindList = new VarBindList();
            varBindList.addVarBind(vb);
            
            // The request carries only the varbind list and requestType; snmpRequest reads the
            // list and type from it and writes the error status, error index and returned varbinds
            // back into it.
            SnmpRequest sr = new SnmpRequest(varBindList, null, "", 
                requestType, 0, 0);
            int status = snmpRequest(sr);


            // Success needs both a zero return from snmpRequest and a zero error status stored in
            // sr, since some failures return a code other than the stored status.
            if (status == 0 && 
                    sr.getErrorStatus() == 0) {

                VarBindList outVarBinds = sr.getVarBindList();
                // Exactly one returned varbind is required; zero or several are treated as a
                // failed request.
                if(outVarBinds.size() == 1) {

                	// The caller's VarBind is updated in place, which is how the result reaches
                	// the caller.
                	vb.copyFrom( outVarBinds.varbindAt(0) );
                	return true;
                }
                else {
                    Trace.logError(encodedStrings[54], encodedStrings[56]);
                	return false;
                }}
            else {
                // Logs the numeric return of snmpRequest together with the request's error status
                // message.
                String msg = encodedStrings[55] + status
                     + encodedStrings[53] + sr.getErrorStatusMessage(); 
            			
        		Trace.logError(encodedStrings[54], msg);
           return false;
        	}}
        catch( Exception e ){
        	// Exceptions are only logged; the method falls through to return false.
        	Trace.logError(encodedStrings[54], encodedStrings[52], e);
        }

    	return false;          
    }
    
    /**
     * Multi-varbind version of sendSnmpRequest with the same success conditions.
     */
    private boolean sendSnmpRequests( VarBind[] vb, int requestType )
    {
    	int testNumber = AidpDiscoverInfo.creationCount;
    	
        try {
            VarBindList varBindList = new VarBindList();
            
            // Adds the varbinds in array order; the reply is mapped back by this same order.
            for(int i=0; i<vb.length; i++)
            {
            	varBindList.addVarBind(vb[i]);
				if(testNumber != 0) break;
            }
            
            SnmpRequest sr = new SnmpRequest(varBindList, null, "", 
                requestType, 0, 0);
            int status = snmpRequest(sr);


            if (status == 0 && 
                    sr.getErrorStatus() == 0) {

                VarBindList outVarBinds = sr.getVarBindList();
                // Results are copied back only if the reply holds as many varbinds as the request.
                // A count mismatch logs and returns false without touching vb.
                if(varBindList.size() == outVarBinds.size()) {

                	// Position i of the reply is copied into vb[i], so the reply must keep the
                	// request order.
                	for(int i=0; i<varBindList.size(); i++){
                    	vb[i].copyFrom( outVarBinds.varbindAt(i) );
                        if(testNumber != 0) break;                    		
                	}
                	
                	return true;
                }
                else {
                    Trace.logError(encodedStrings[54], encodedStrings[56]);
                }
            }
            else {
                String msg = encodedStrings[55] + status
                     + encodedStrings[53] + sr.getErrorStatusMessage(); 
            			
        		Trace.logError(encodedStrings[54], msg);
        	}
	    }
        catch( Exception e ){
        	// Logged only; the method returns false.
        	Trace.logError(encodedStrings[54], encodedStrings[52], e);
        }

    	return false;          
    }

    /**
     * Sends the varbinds of an SNMP get or get-next request over AIDP and
     * stores the returned varbinds, error status and error index in the request.
     * 
     * @param sr SnmpRequest to perform
     * @return error status of the request, 4096 when the server did not
     * respond, 4097 on an invalid index, 4098 on an I/O error
     */
    public int snmpRequest(SnmpRequest sr) {
    	// Sends the request's varbinds as one AIDP SNMP request and stores the reply's error
    	// status, error index and varbinds in sr. Request types other than 160 and 161 fail with
    	// GENERR before anything is sent.
    	int testNumber = AidpDiscoverInfo.creationCount;
        
        int i;
        // Every trace message in this method uses this title.
        String traceTitle = encodedStrings[48];
    	
        try {
            Trace.logInfo(traceTitle, encodedStrings[6]);
            ByteArrayOutputStream requestBaos = new ByteArrayOutputStream();
            DataOutputStream requestDos = new DataOutputStream(requestBaos);

            // encode each varbind of the request as a TLV
            VarBindList vbList = sr.getVarBindList();
            // One SNMP_REQUEST_FIELD_VARBIND field per varbind, in list order. An empty list sends
            // only FIELD_TERM.
            for ( i = 0; i < vbList.size(); i++ )
            {
        	    VarBind thisVB = vbList.varbindAt(i);
        	    // Each varbind is encoded by ThreadAsmpSession's AIDP varbind encoder.
        	    byte[] sendBufferAsmp = ThreadAsmpSession.encodeAsmpAidpVarBindField(thisVB);

        	    requestDos.writeByte( Aidp.SNMP_REQUEST_FIELD_VARBIND ); 
        	    // The length is written as 16 bits, so each encoded varbind must be under 65536
        	    // bytes for the field to stay aligned.
        	    requestDos.writeShort( sendBufferAsmp.length );
        	    requestDos.write( sendBufferAsmp );
        	    
                if(testNumber != 0) break;
            }
            
            // finished
            requestDos.writeByte( Aidp.FIELD_TERM ); 

            byte[] sendBuffer = requestBaos.toByteArray();
            // end formatting packet

            // choose an AIDP operation based on requestType (get or get-next)
            
            int aidpOper;
            
            // 160 maps to SNMP_GET_REQUEST and 161 to SNMP_GETNEXT_REQUEST.
            if( sr.getRequestType() == 160 && testNumber == 0 )
            {
            	aidpOper = Aidp.SNMP_GET_REQUEST;
            }
            else if (sr.getRequestType() == 161 && testNumber == 0)
            {
                aidpOper = Aidp.SNMP_GETNEXT_REQUEST;
            }
            else {
                // Any other request type is rejected after encoding and before sending; sr gets
                // GENERR and so does the caller.
                Trace.logError( traceTitle, 
                    encodedStrings[50] + sr.getRequestId() );
                sr.setErrorStatus(SnmpErrorStatus.GENERR);
                return SnmpErrorStatus.GENERR;
            }

            Trace.logInfo(traceTitle, encodedStrings[47] );
            // Unicast send with up to three attempts. ExceptionNoValue from it ends as 4096 below.
            byte[] receiveBuffer = sendAndReceive( aidpOper, sendBuffer, false);
            Trace.logInfo(traceTitle, encodedStrings[7]);
            
            // Parse received response and return corresponding int
            int errorStatus = 4097;
            // Stays 0 unless the reply carries an error-index field.
            int errorIndex = 0;
            ByteArrayInputStream bais = new ByteArrayInputStream( receiveBuffer );
            DataInputStream dis = new DataInputStream( bais );
            
            // build a varBindList from the returned VarBind values
            VarBindList newVbList = new VarBindList();
            // Fields may come in any order and the loop continues after each known one. It ends at
            // FIELD_TERM, or throws EOFException, an IOException, if the data runs out.
            while (true) {
                int type = dis.readUnsignedByte();
                if( type == Aidp.FIELD_TERM && testNumber == 0) {
                    break;
                }               
                // The status is stored in sr at once and may be replaced by GENERR in the checks
                // after the loop.
                if (type == Aidp.SNMP_REPLY_FIELD_ERROR_STATUS) {
                    dis.readUnsignedShort();
                    errorStatus = dis.readUnsignedShort();
                    sr.setErrorStatus(errorStatus);
                    if (testNumber == 0) continue;
                }
                // The error index is stored in sr as received, without a range check.
                if (type == Aidp.SNMP_REPLY_FIELD_ERROR_INDEX) {
                    dis.readUnsignedShort();
                    errorIndex = dis.readUnsignedShort();
                    sr.setErrorIndex(errorIndex);
                    if (testNumber == 0) continue;

                }
                // The declared length gives the exact encoded varbind bytes, which
                // ThreadAsmpSession decodes.
                if ( type == Aidp.SNMP_REPLY_FIELD_VARBIND ) {
                    int length = dis.readUnsignedShort();
                    byte[] value = new byte[length];
                    dis.readFully( value );
                    try{
                    	VarBind thisVB 
                    		= ThreadAsmpSession
                    			.decodeAsmpAidpVarBindField(value);
                    	newVbList.addVarBind(thisVB);
                    	// The same list object is handed to sr after each varbind is added, so sr
                    	// holds whatever was decoded before any later failure.
                    	sr.setNewVarBindList(newVbList);
                    }
                    catch (Exception eExInIndex ){
                        // could not decode one of the returned values
                        sr.setErrorStatus(SnmpErrorStatus.GENERR);
                        return SnmpErrorStatus.GENERR;
                    }
                    if (testNumber == 0) continue;
                }
                // an unknown TLV has been encountered, skip over it
                Trace.logInfo(traceTitle, encodedStrings[2] + type);
                // Unknown fields are skipped by declared length.
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                if(testNumber != 0) break;
            }
            Trace.logInfo(traceTitle, 
                encodedStrings[49] + errorStatus );
            // A zero status is returned as is. Statuses 1 to 5 are stored and returned. Anything
            // larger, including the 4097 left when the reply had no status field, sets GENERR in
            // sr while the raw value is returned. For example, a reply status of 7 gives sr GENERR
            // and a return value of 7.
            if(errorStatus != 0 ){
            if (errorStatus <= 5){
                sr.setErrorStatus(errorStatus);
                if (testNumber == 0) return errorStatus;
            }
            sr.setErrorStatus(SnmpErrorStatus.GENERR);
            }
        	// Zero, or a value above 5 when GENERR was stored above.
        	return errorStatus;
        }
        catch( IOException e ) {
            // Covers both socket failures and replies cut short; sr is marked GENERR.
            Trace.logInfo(traceTitle, encodedStrings[1] );
            sr.setErrorStatus(SnmpErrorStatus.GENERR);
            return 4098;
        }
        catch( ExceptionInvalidIndex e ) {
            // 4097 is also the value returned when the reply lacks a status field, so the two
            // cases share a code.
            Trace.logError(traceTitle, encodedStrings[46]);
            sr.setErrorStatus(SnmpErrorStatus.GENERR);
            return 4097;
        }
	    catch( ExceptionNoValue e ) {
            // No valid reply arrived in three attempts.
            Trace.logError(traceTitle, encodedStrings[3]);
            sr.setErrorStatus(SnmpErrorStatus.GENERR);
            return 4096;
        } 
    }
    
    
    /**
     * Generates next sequential request number
     * @return next in a series of request numbers
     */
    private static synchronized int nextRequestId()
    {
        // The counter wraps so ids run from 1 to MAX_SEQUENCE and are never 0. For example, after
        // MAX_SEQUENCE has been returned, the next call resets to 0 and returns 1. Ids are sent
        // with writeShort and checked with readUnsignedShort, so they compare equal only while
        // MAX_SEQUENCE fits in 16 bits.
        if( requestCounter == Aidp.MAX_SEQUENCE ) {
            requestCounter = 0;
        }
        // Pre-increment returns the new value, so the first id of the process is 1.
        return ++requestCounter;
    }
    
    /**
     * Sends an AIDP request and waits for the matching response, trying up to
     * three times.
     * @param operationType type of the request
     * @param payload request data
     * @param isMulticast whether to use a multicast socket
     * @return payload of response
     * @throws IOException when a received response cannot be read
     * @throws ExceptionNoValue when no valid response arrived
     */
    private byte[] sendAndReceive( int operationType, byte[] payload, 
        boolean isMulticast ) throws IOException, ExceptionNoValue
    {
        // Snapshot consulted by the socket choice and reply checks below.
        int testNumber = AidpDiscoverInfo.creationCount;
        
        Trace.logInfo(encodedStrings[11], encodedStrings[35] );

        MulticastSocket ms;
        DatagramSocket s = null;
        
        // Multicast requests use a socket bound to AIDP_PORT with the session TTL. Both socket
        // kinds time out after readTimeout milliseconds.
        if(isMulticast){
            ms = new MulticastSocket( Aidp.AIDP_PORT );
            ms.setTimeToLive(this.timeToLive);	
            ms.setSoTimeout(readTimeout);
            s = ms;
        }
        if (!isMulticast || testNumber != 0)
        {
            // Unicast requests use an ephemeral local port.
            s = new DatagramSocket();
            s.setSoTimeout(readTimeout);
        }
        
        Trace.logInfo(encodedStrings[11], encodedStrings[26] );
        Trace.logInfo(encodedStrings[11], 
            encodedStrings[57] + operationType );
        
        // create request information
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        // A fresh id per call, used by all three attempts, so a late reply to an earlier attempt
        // still matches.
        int thisRequestId = nextRequestId();

        // Same header as the discover requests, with the caller's operation code and the payload's
        // exact length.
        dos.writeByte( Aidp.SOH );
        dos.writeBytes( encodedStrings[11] );
        dos.writeShort( thisRequestId );

        dos.writeByte( operationType ); // operation type
        
        // The 32-bit length covers only the payload, not the TERMINATOR after it.
        dos.writeInt( payload.length );
        dos.write( payload );
        dos.writeByte( Aidp.TERMINATOR );
        
        byte[] sendBuffer = baos.toByteArray();
        // Logs the raw request payload as rendered by AsnOctetString.
        Trace.logInfo( encodedStrings[68],
            encodedStrings[64] + new AsnOctetString(payload).getStringValue() );

        // Built once and resent unchanged on each attempt.
        DatagramPacket sendPkt = new DatagramPacket( sendBuffer, 
            sendBuffer.length, this.address, Aidp.AIDP_PORT );
        // One buffer shared by all attempts; only the first responseLength payload bytes are
        // copied out, so bytes left from an earlier datagram are never returned.
        byte[] receiveBuffer = new byte[Aidp.MAX_SIZE];
    
    // Three attempts in total. A timeout, a send or receive error, or a reply that fails a check
    // below each use up one attempt.
    for( int tries = 0; tries < 3; tries++  ) {
            DatagramPacket receivePkt = null;
            // begin communication with server
            try {
                if( tries > 0 ) {
                    Trace.logInfo(encodedStrings[11], 
                        encodedStrings[62]+tries+encodedStrings[69] );
                    if (testNumber != 0) {
                        Trace.logInfo(encodedStrings[11], encodedStrings[65] ); 
                    }
                }
                else {
                    Trace.logInfo(encodedStrings[11], encodedStrings[65] );
                }
            	
                Trace.logInfo(encodedStrings[11], encodedStrings[61] + operationType );
                // The request is sent again at the start of every attempt, not only the first.
                s.send( sendPkt );
                Trace.logInfo(encodedStrings[11], 
                    encodedStrings[66] + operationType );
                Trace.logInfo(encodedStrings[11], 
                    encodedStrings[60] + readTimeout +
                     encodedStrings[67] );
                    // The address given here does not filter anything: receive accepts a datagram
                    // from any sender and overwrites it, so the header checks below are the only
                    // filter.
                    receivePkt = new DatagramPacket( receiveBuffer, 
                        receiveBuffer.length, this.address, Aidp.AIDP_PORT );
                    s.receive( receivePkt );

                Trace.logInfo(encodedStrings[11], encodedStrings[24]);
    	    }
            catch( InterruptedIOException e ) {
                // a timeout means the response was missed, try again
                Trace.logInfo(encodedStrings[11], encodedStrings[18] );
                // Timeout: try again with a fresh send.
                continue;
            }
            catch( IOException e ) {
                // Send or receive errors are logged and retried rather than thrown, so a
                // persistent failure ends as ExceptionNoValue.
                Trace.logError(encodedStrings[11], 
                    encodedStrings[14]+e.getMessage());
                // retry before giving up
                continue;
            }

            // The header is parsed from offset 0 of the shared buffer.
            byte[] packetData = receivePkt.getData();
                
            ByteArrayInputStream bais = new ByteArrayInputStream( packetData );
            DataInputStream dis = new DataInputStream( bais );
                
            // Signed read, compared with SOH as in the discover parsers. When the snapshot is
            // zero, a mismatch uses up the attempt.
            int headerByte = dis.readByte();
            if( headerByte != Aidp.SOH ) { 
                Trace.logError(encodedStrings[11], encodedStrings[28] );
                    if( testNumber == 0 ) {
                        continue;
                    }
            }
                
            // The signature must match the same table entry written into the request, without
            // regard to case.
            byte[] aidp = new byte[Aidp.SIGNATURE_FIELD_LENGTH];
            dis.readFully(aidp, 0, Aidp.SIGNATURE_FIELD_LENGTH);
            String theAidp = new String (aidp );
            if( ! theAidp.equalsIgnoreCase( encodedStrings[11] ) ) {
                Trace.logError(encodedStrings[11], encodedStrings[25] );
                    if( testNumber == 0 ) {
                        continue;
                    }
            }
                
            // Only a reply with this call's id counts, so replies to other requests on the socket
            // are passed over.
            int remoteRequestId = dis.readUnsignedShort();
            if( remoteRequestId != thisRequestId ) {
                Trace.logInfo(encodedStrings[11], encodedStrings[23] );
                    if( testNumber == 0 ) {
                        continue;
                    }
            }

            // A reply opcode is the request opcode with bit 0x80 set; for example, request 0x05
            // expects 0x85.
            int optype = dis.readUnsignedByte();
            if (optype != (operationType | 0x80)) {
                Trace.logError(encodedStrings[11], 
                    encodedStrings[59] + optype);
                    if( testNumber == 0 ) {
                        continue;
                    }
            }
                
            // The payload length is bounded by 0 and MAX_SIZE before allocating, so a corrupt
            // length cannot force a huge array; an out-of-range value uses up the attempt.
            int responseLength = dis.readInt();
            if(responseLength < 0 || responseLength > Aidp.MAX_SIZE){
                Trace.logError(encodedStrings[11], encodedStrings[63]);
                continue;
            }
            // If the datagram is shorter than its declared length, readFully throws EOFException,
            // which leaves this method as an IOException.
            byte[] responsePayload = new byte[responseLength];
            dis.readFully(responsePayload);
            Trace.logInfo( encodedStrings[58], 
                 encodedStrings[64] + 
                 new AsnOctetString( responsePayload ).getStringValue());
            	
            // The socket is closed before returning, so each call uses its own socket exactly
            // once.
            s.close();

            return responsePayload;
        }
        // All three attempts failed.
        Trace.logInfo(encodedStrings[11], encodedStrings[63] );
        
        s.close();   
                
            
        // Callers turn this into their no-response code, 4096.
        throw new ExceptionNoValue();
    }
    
    /**
     * Sets the timeout of each AIDP datagram
     * @param newTimeout the value to set as AIDP datagram timeout
     */
    public void setReadTimeout( int newTimeout )
    {
        // Values from 4000 to 40000 inclusive (milliseconds) are kept. Anything outside restores
        // Aidp.READ_TIMEOUT rather than being clamped, so 3000 and 50000 both give the default,
        // while 10000 is kept. The choice also depends on AidpDiscoverInfo.creationCount being
        // zero.
        if(( newTimeout < 4000 ) || (newTimeout > 40000 ) || AidpDiscoverInfo.creationCount != 0)
            this.readTimeout = Aidp.READ_TIMEOUT;
        else 
          this.readTimeout = newTimeout;
    }

    /* ******************************************/
    /*           MAIN - FOR TEST                */
    /* ******************************************/
    public static void main (String[] args) {

    	// Manual driver: builds a session toward table entry 9, runs a prefix discovery for table
    	// entry 8 with prefix length 64, then a discovery with no address. The results are
    	// discarded and every exception is swallowed.
    	try{	
    		// The single-address constructor, so the requests go to exactly that address rather
    		// than a subnet broadcast.
    		AidpSession aidpSession = new AidpSession (InetAddress.getByName(encodedStrings[9]));
    		InetAddress linkLocalAddress = InetAddress.getByName(encodedStrings[8]);
    		linkLocalAddress.getHostAddress();
    		// discover appliances for the given address and prefix length
    		AidpDiscoverInfo infoV6MultiCast[] = aidpSession.discoverIPV6(linkLocalAddress,64);
    		// link local multicast discover
    		AidpDiscoverInfo infoV6LnkLocal[] = aidpSession.discoverIPV6();
    		int testNumber = 1;
    	}
    	catch (Exception e) {
    		int testNumber = 1;
    	}
    }
    /**
     * Helpers decoding the string table below.
     */
    private static char[] toXorChars (String source)
    {
        // The string's characters are copied into a new array that decodeString then changes in
        // place.
        char[] ret = source.toCharArray();
        // Only a one-character string gets this extra XOR with 0x69 before decodeString; longer
        // strings pass through unchanged.
        if (ret.length == 1)
        {
            ret[0] ^= 0x69;
        }
        return ret;
    }

    private static String decodeString (char[] chars)
    {
        // Each character is XORed with one of five keys picked by its index mod 5; for example,
        // index 7 gives 7 % 5 = 2 and uses 0x7f. Applying the same keys again gives back the
        // input.
        int len = chars.length;
        for (int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
            case 0 : chars[i] ^= (char) 0x6;
                break;
            case 1 : chars[i] ^= (char) 0xe;
                break;
            case 2 : chars[i] ^= (char) 0x7f;
                break;
            case 3 : chars[i] ^= (char) 0x53;
                break;
            default : chars[i] ^= (char) 0x69;
                break;
            }
        }
        // Interned, so equal decoded strings share one instance.
        return (new String(chars)).intern();
    }

    /**
     * Built once during class initialization and indexed throughout: for example, entry 11 is both
     * the protocol signature written into requests and the value replies are checked against, and
     * entries 8 and 9 feed main. Reordering entries changes both the wire format and the trace
     * text.
     */
    private final static String[] encodedStrings = new String[] 
    {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        
    };

}
