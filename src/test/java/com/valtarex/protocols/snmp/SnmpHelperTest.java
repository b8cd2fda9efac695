package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMPv1 GET, GET-NEXT and SET through SnmpHelper and the transport threads to an
 * snmp4j command responder on 127.0.0.1:161 (read community "public", write "private").
 */
class SnmpHelperTest
{
    static final int[] SYS_DESCR = { 1, 3, 6, 1, 2, 1, 1, 1, 0 };
    static final int[] SYS_UPTIME = { 1, 3, 6, 1, 2, 1, 1, 3, 0 };
    static final int[] SYS_NAME = { 1, 3, 6, 1, 2, 1, 1, 5, 0 };
    /**
     * A TreeMap keyed by OID keeps its keys in OID order. That lets floorEntry find exact matches
     * and higherEntry find the lexicographic next OID.
     */
    static final TreeMap<OID, Variable> mib = new TreeMap<>();
    /**
     * Counts requests the agent drops for a wrong community; the time-out test reads the
     * difference before and after its own request.
     */
    static final AtomicInteger ignored = new AtomicInteger();
    static Snmp agent;

    @BeforeAll
    static void startAgent() throws Exception
    {
        mib.put( new OID( SYS_DESCR ), new OctetString( "test agent" ) );
        mib.put( new OID( SYS_UPTIME ), new TimeTicks( 4000000000L ) );
        mib.put( new OID( SYS_NAME ), new OctetString( "old" ) );
        agent = new Snmp( new DefaultUdpTransportMapping( new UdpAddress( "127.0.0.1/161" ) ) );
        agent.addCommandResponder( new CommandResponder()
        {
            public <A extends Address> void processPdu( CommandResponderEvent<A> e )
            {
                PDU pdu = e.getPDU();
                // Under SNMPv1 the security name carries the community string.
                String community = new String( e.getSecurityName() );
                // SET needs "private" and every other request needs "public"; on a mismatch the
                // agent sends nothing, so the caller can only time out.
                if( !community.equals( pdu.getType() == PDU.SET ? "private" : "public" ) )
                {
                    ignored.incrementAndGet();
                    return;
                }
                // The response starts as a copy of the request, so it carries the request id and
                // the original bindings, which a SET returns unchanged.
                PDU response = new PDU( pdu );
                response.setType( PDU.RESPONSE );
                // The loop stops at the first failing binding, and the error index is 1-based, so
                // the second binding reports 2.
                for( int i = 0; i < response.size() && response.getErrorStatus() == 0; i++ )
                {
                    VariableBinding vb = response.get( i );
                    // GETNEXT takes the strictly higher key, so sysDescr (…1.1.0) yields sysUpTime
                    // (…1.3.0). GET and SET take the floor entry and accept it only on an exact
                    // match.
                    Map.Entry<OID, Variable> entry = pdu.getType() == PDU.GETNEXT
                            ? mib.higherEntry( vb.getOid() ) : mib.floorEntry( vb.getOid() );
                    if( entry == null || ( pdu.getType() != PDU.GETNEXT && !entry.getKey().equals( vb.getOid() ) ) )
                    {
                        response.setErrorStatus( PDU.noSuchName );
                        response.setErrorIndex( i + 1 );
                    }
                    else if( pdu.getType() == PDU.SET )
                        mib.put( vb.getOid(), vb.getVariable() );
                    else
                        response.set( i, new VariableBinding( entry.getKey(), entry.getValue() ) );
                }
                // Marking the event processed after replying tells snmp4j the request has been
                // handled.
                respond( e, response );
                e.setProcessed( true );
            }
        } );
        agent.listen();
    }

    /**
     * Sends the response through the dispatcher with the request's own security settings and state
     * reference. Any exception is wrapped in IllegalStateException because processPdu declares
     * none.
     */
    static void respond( CommandResponderEvent<?> e, PDU response )
    {
        try
        {
            e.getMessageDispatcher().returnResponsePdu( e.getMessageProcessingModel(), e.getSecurityModel(),
                    e.getSecurityName(), e.getSecurityLevel(), response, e.getMaxSizeResponsePDU(),
                    e.getStateReference(), new StatusInformation() );
        }
        catch( Exception ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    @AfterAll
    static void stopAgent() throws Exception
    {
        agent.close();
    }

    static SnmpPeer peer( String readCommunity, int timeout ) throws Exception
    {
        return new SnmpPeer( InetAddress.getByName( "127.0.0.1" ), readCommunity, "private", timeout, 1 );
    }

    static VarBindList list( int[]... oids )
    {
        VarBindList vbl = new VarBindList();
        for( int[] oid : oids )
            vbl.addVarBind( new VarBind( new AsnObjectIdentifier( oid ), new AsnNull() ) );
        return vbl;
    }

    @Test
    @Timeout( 5 ) // each answer ends the wait at once, long before the peer's 10 s time-out
    void getGetNextAndSetReachTheAgent() throws Exception
    {
        // sysUpTime holds 4000000000 TimeTicks, above Integer.MAX_VALUE, so the answer must come
        // back as syntax 67 with the full unsigned value.
        SnmpResponse r = SnmpHelper.get( list( SYS_DESCR, SYS_UPTIME ), peer( "public", 10000 ) );
        assertEquals( 0, r.getErrorStatus() );
        assertEquals( "test agent", new String( r.getVarBindList().varbindAt( 0 ).getOctetStringValue() ) );
        assertEquals( 67, r.getVarBindList().varbindAt( 1 ).getSyntax() );
        assertEquals( 4000000000L, r.getVarBindList().varbindAt( 1 ).getUnsignedValue() );

        // The next key after sysDescr in the map is sysUpTime.
        r = SnmpHelper.getNext( list( SYS_DESCR ), peer( "public", 10000 ) );
        assertEquals( 0, r.getErrorStatus() );
        assertArrayEquals( SYS_UPTIME, r.getVarBindList().varbindAt( 0 ).getOidName().getOidValue() );

        VarBindList set = new VarBindList();
        set.addVarBind( new VarBind( new AsnObjectIdentifier( SYS_NAME ), new AsnOctetString( "renamed" ) ) );
        // The peer's read community is "public", but the agent accepts a SET only with "private",
        // so this succeeds only if set sends the peer's write community.
        r = SnmpHelper.set( set, peer( "public", 10000 ) );
        assertEquals( 0, r.getErrorStatus() );
        assertEquals( new OctetString( "renamed" ), mib.get( new OID( SYS_NAME ) ) );
    }

    @Test
    void agentErrorAndTimeOutReachTheCaller() throws Exception
    {
        // Nothing is stored at …1.99.0. floorEntry returns sysName at …1.5.0, which is not an
        // exact match, so the agent answers noSuchName with index 2.
        SnmpResponse r = SnmpHelper.get( list( SYS_DESCR, new int[] { 1, 3, 6, 1, 2, 1, 1, 99, 0 } ),
                peer( "public", 2000 ) );
        assertEquals( SnmpErrorStatus.NOSUCHNAME, r.getErrorStatus() );
        assertEquals( 2, r.getErrorIndex() );

        int before = ignored.get();
        // The community "unknown" is dropped by the agent, and the 300 ms time-out keeps the wait
        // short.
        r = SnmpHelper.get( list( SYS_DESCR ), peer( "unknown", 300 ) );
        assertEquals( SnmpErrorStatus.TIMEOUT, r.getErrorStatus() );
        // A timed-out response carries the TIMEOUT status and no var-bind list.
        assertNull( r.getVarBindList() );
        assertEquals( 2, ignored.get() - before ); // the first send and one retry
    }
}
