/*
 * Performs an SNMP GET of one object on the local agent and prints either its value or the error
 * status and index. The OID and community come from the first two command-line arguments, and each
 * falls back to a default when absent.
 */
import java.net.InetAddress;
import java.util.Arrays;

import com.valtarex.protocols.snmp.AsnNull;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.SnmpHelper;
import com.valtarex.protocols.snmp.SnmpPeer;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * README example: an SNMPv1 GET of one OID from the agent at 127.0.0.1,
 * e.g. 1.3.6.1.2.1.1.1.0 (sysDescr.0) with the community "public".
 */
public class SnmpGet
{
    public static void main(String[] args) throws Exception
    {
        String oid = args.length > 0 ? args[0] : "1.3.6.1.2.1.1.1.0";
        String community = args.length > 1 ? args[1] : "public";
        // Splits the dotted OID into its numeric arcs, e.g. "1.3.6.1.2.1.1.1.0" gives
        // {1,3,6,1,2,1,1,1,0}; a non-numeric arc throws NumberFormatException.
        int[] arcs = Arrays.stream(oid.split("\\.")).mapToInt(Integer::parseInt).toArray();

        VarBindList request = new VarBindList();
        // A GET names each object with a NULL value as a placeholder, and the agent fills in the
        // value.
        request.addVarBind(new VarBind(new AsnObjectIdentifier(arcs), new AsnNull()));
        SnmpPeer agent = new SnmpPeer(InetAddress.getByName("127.0.0.1"), community, community, 2000, 1);

        SnmpResponse response = SnmpHelper.get(request, agent);
        if (response.hasError()) {
            System.out.println("error status " + response.getErrorStatus() + " at varbind " + response.getErrorIndex());
        } else {
            // Only one variable was requested, so the reply's first binding holds it.
            System.out.println(response.getVarBindList().varbindAt(0).getStringValue());
        }
    }
}
