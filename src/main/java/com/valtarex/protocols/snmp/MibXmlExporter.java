/*
 * Writes the MIB tree reachable from MibNode.getRoot() to a stream as nested, XML-escaped text,
 * either whole or cut down to the nodes of one named mib. The export method picks the starting
 * node, writes a header line, and then writeChildren and writeNode recurse through the tree. At
 * each level, hasMatchingMib keeps only the branches that hold the mib. findMatchingNode and
 * commonAncestor find the smallest subtree that covers every node of the mib. All fixed output
 * text comes from the STRINGS table, and every escapeXml call shares one buffer.
 */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class MibXmlExporter {
   /**
    * When false, writeNode leaves out the description block for every node; the constructor starts
    * it as true.
    */
   private boolean exportDescriptions;
   
   /**
    * Scratch space that each escapeXml call clears and refills; because export is synchronized,
    * concurrent exports on one instance do not use it at the same time.
    */
   private final StringBuffer buffer;
   
   /**
    * Fixed output fragments, built once at class load by passing each literal through prepare and
    * then decode. Code elsewhere refers to them only by index, so moving an entry changes the
    * output wherever that index is used.
    */
   private static final String[] STRINGS = {decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")), decode(prepare(""))};
   
   public MibXmlExporter() {
      this.exportDescriptions = true;
      this.buffer = new StringBuffer();
   }
   
   public void setExportDescriptions(boolean exportDescriptions) {
      this.exportDescriptions = exportDescriptions;
   }
   
   public boolean getExportDescriptions() {
      return this.exportDescriptions;
   }
   
   // Replaces XML special characters with their entity references.
   private String escapeXml(String text) {
      // The result comes from toString, which builds a new String, so later reuse of the buffer
      // does not change strings already returned; empty text gives an empty string.
      int flag = AsnObject.flowFlag;
      this.buffer.setLength(0);
      // Each of the five special characters is replaced by its own fragment, and every other
      // character is copied as is.
      for (int index = 0; index < text.length(); index++) {
         char c = text.charAt(index);
         switch(c) {
            case '&':
               this.buffer.append(STRINGS[42]);
               if (flag == 0) break;
            case '\'':
               this.buffer.append(STRINGS[44]);
               if (flag == 0) break;
            case '"':
               this.buffer.append(STRINGS[41]);
               if (flag == 0) break;
            case '<':
               this.buffer.append(STRINGS[43]);
               if (flag == 0) break;
            case '>':
               this.buffer.append(STRINGS[40]);
               if (flag == 0) break;
            default:
               this.buffer.append(c);
         }
         if (flag != 0) break;
      }
      return this.buffer.toString();
   }
   
   public void export(OutputStream os) throws IOException {
      // A null mib turns off all filtering, so every node under the root is written.
      export(null, os);
   }
   
   public synchronized void export(String mib, OutputStream os) throws IOException {
      MibNode rootNode = MibNode.getRoot();
      // If the mib appears on no node, findMatchingNode returns null and nothing at all is written
      // to the stream.
      if (mib != null)
         rootNode = findMatchingNode(rootNode, mib);
      if (rootNode == null)
         return;
      // The file name is read from the matched node's own mib map before the step up to the
      // parent; if the entry is absent, "" + null later prints "null".
      String mibFileName = (String)rootNode.getMibs().get(mib);
      // The root is the node whose id is Integer.MIN_VALUE. Any other match is replaced by its
      // parent, so that the matched node is written as a child element rather than being lost as
      // the container.
      if (rootNode.getId() != Integer.MIN_VALUE)
         rootNode = rootNode.getParent();
      String rootOid = "";
      // The root has no OID of its own, so an empty string is written for it.
      if (rootNode.getId() != Integer.MIN_VALUE)
         rootOid = rootNode.getOid().getStringValue();
      // PrintStream does not throw on write failures; flush followed by checkError finds them and
      // turns them into an IOException.
      PrintStream ps = new PrintStream(os);
      ps.println(STRINGS[47] + ((mib == null) ? STRINGS[46] : escapeXml(mib)) + STRINGS[48] + escapeXml(rootOid) + STRINGS[45] + escapeXml("" + mibFileName) + STRINGS[50]);
      // Top-level elements get one indent unit, and writeNode adds another unit for each deeper
      // level.
      writeChildren(STRINGS[8], mib, rootNode, ps);
      ps.println(STRINGS[49]);
      ps.flush();
      if (ps.checkError())
         throw new IOException();
   }
   
   private void writeNode(String indent, String mib, MibNode node, PrintStream ps) throws IOException {
      int flag = AsnObject.flowFlag;
      // This default label applies to type codes outside 0 to 9.
      String nodeType = STRINGS[37];
      switch(node.getType()) {
         case 0:
            nodeType = STRINGS[2];
            if (flag == 0) break;
         case 1:
            nodeType = STRINGS[34];
            if (flag == 0) break;
         case 2:
            nodeType = STRINGS[24];
            if (flag == 0) break;
         case 3:
            nodeType = STRINGS[39];
            if (flag == 0) break;
         case 6:
            nodeType = STRINGS[4];
            if (flag == 0) break;
         case 7:
            nodeType = STRINGS[0];
            if (flag == 0) break;
         case 8:
            nodeType = STRINGS[22];
            if (flag == 0) break;
         case 9:
            nodeType = STRINGS[15];
            if (flag == 0) break;
         case 4:
            nodeType = STRINGS[18];
            if (flag == 0) break;
         case 5:
            nodeType = STRINGS[5];
      }
      String accessType = STRINGS[13];
      access: {
         // Read-write is tested first, so a node that is both readable and writable does not get
         // the read-only label; a node that is neither keeps the default.
         if (node.isReadable() && node.isWriteable()) {
            accessType = STRINGS[7];
            if (flag == 0) break access;
         }
         if (node.isReadable()) {
            accessType = STRINGS[30];
            if (flag == 0) break access;
         }
         if (node.isWriteable())
            accessType = STRINGS[25];
      }
      // Status codes 1 to 5 each map to a fragment, and any other code keeps this default.
      String status = STRINGS[38];
      state: {
         if (node.getStatus() == 2) {
            status = STRINGS[17];
            if (flag == 0) break state;
         }
         if (node.getStatus() == 1) {
            status = STRINGS[10];
            if (flag == 0) break state;
         }
         if (node.getStatus() == 3) {
            status = STRINGS[3];
            if (flag == 0) break state;
         }
         if (node.getStatus() == 4) {
            status = STRINGS[31];
            if (flag == 0) break state;
         }
         if (node.getStatus() == 5)
            status = STRINGS[36];
      }
      String typeSymbol = node.getTypeSymbol();
      symbol: {
         // A null type symbol adds nothing to the line; otherwise the symbol is escaped and
         // prefixed with its attribute fragment.
         if (typeSymbol == null) {
            typeSymbol = "";
            if (flag == 0) break symbol;
         }
         typeSymbol = STRINGS[20] + escapeXml(typeSymbol) + "";
      }
      ps.println(indent + STRINGS[29] + node
            .getId() + STRINGS[35] + escapeXml(node
            .getName()) + STRINGS[1] + nodeType + STRINGS[28] + accessType + STRINGS[14] + status + "" + typeSymbol + "");
      ps.println();
      if (getExportDescriptions()) {
         String description = node.getDescription();
         // The description is trimmed, and one that is empty or only whitespace is skipped.
         if (description != null && description.trim().length() > 0) {
            ps.println(indent + STRINGS[6]);
            ps.println(indent + STRINGS[12] + escapeXml(description.trim()));
            ps.println(indent + STRINGS[21]);
            ps.println();
         } 
      } 
      // Four constraint classes are recognized, and any other kind writes nothing. String-length
      // and byte-array-length constraints share the same fragment, so they look the same in the
      // output.
      Iterator constraints = node.getConstraints().iterator();
      while (constraints.hasNext()) {
         Object constraint = constraints.next();
         write: {
            if (constraint instanceof IntMibConstraint) {
               ps.println(indent + STRINGS[23] + ((IntMibConstraint)constraint).getValue() + STRINGS[16]);
               if (flag == 0)
                  break write; 
            } 
            if (constraint instanceof IntRangeMibConstraint) {
               ps.println(indent + STRINGS[32] + ((IntRangeMibConstraint)constraint).getLow() + STRINGS[11] + ((IntRangeMibConstraint)constraint).getHigh() + STRINGS[16]);
               if (flag == 0)
                  break write; 
            } 
            if (constraint instanceof StringLengthMibConstraint) {
               ps.println(indent + STRINGS[27] + ((StringLengthMibConstraint)constraint).getMinLength() + STRINGS[11] + ((StringLengthMibConstraint)constraint).getMaxLength() + STRINGS[16]);
               if (flag == 0)
                  break write; 
            } 
            if (constraint instanceof ByteArrayLengthMibConstraint)
               ps.println(indent + STRINGS[27] + ((ByteArrayLengthMibConstraint)constraint).getMinLength() + STRINGS[11] + ((ByteArrayLengthMibConstraint)constraint).getMaxLength() + STRINGS[16]); 
         }
         // A blank line follows the last entry only, so an empty list adds no blank line; the
         // indices and symbols loops below do the same.
         if (!constraints.hasNext())
            ps.println(); 
         if (flag != 0)
            break; 
      } 
      Iterator indicies = node.getIndicies().iterator();
      while (indicies.hasNext()) {
         MibNode indexNode = (MibNode)indicies.next();
         // The index node's OID string is written without escapeXml, unlike names and symbols.
         ps.println(indent + STRINGS[9] + indexNode.getOid().getStringValue() + STRINGS[16]);
         if (!indicies.hasNext())
            ps.println(); 
         if (flag != 0)
            break; 
      } 
      Iterator symbols = node.getSymbols().entrySet().iterator();
      while (symbols.hasNext()) {
         Map.Entry symbolEntry = (Map.Entry)symbols.next();
         // Keys and values are converted with "" + value, so a null prints as "null" before
         // escaping.
         ps.println(indent + STRINGS[33] + escapeXml("" + symbolEntry.getKey()) + STRINGS[26] + escapeXml("" + symbolEntry.getValue()) + STRINGS[16]);
         if (!symbols.hasNext())
            ps.println(); 
         if (flag != 0)
            break; 
      } 
      // Children are written inside this node's element, one indent unit deeper, using the same
      // mib filter.
      writeChildren(indent + STRINGS[8], mib, node, ps);
      ps.println();
      ps.println(indent + STRINGS[19]);
   }
   
   private void writeChildren(String indent, String mib, MibNode node, PrintStream ps) throws IOException {
      int flag = AsnObject.flowFlag;
      // A child is written only if hasMatchingMib accepts it; filtered-out children and their
      // whole subtrees are skipped.
      Iterator<MibNode> children = node.getChildren().iterator();
      while (children.hasNext()) {
         MibNode child = children.next();
         if (hasMatchingMib(child, mib))
            writeNode(indent, mib, child, ps); 
         if (flag != 0)
            break; 
      } 
   }
   
   /**
    * Returns true when no mib is given, when this node lists the mib, or when any descendant does;
    * the search goes depth-first and stops at the first hit.
    */
   private boolean hasMatchingMib(MibNode node, String mib) {
      if (mib == null)
         return true; 
      if (node.getMibs().containsKey(mib))
         return true; 
      Iterator<MibNode> children = node.getChildren().iterator();
      while (children.hasNext()) {
         MibNode child = children.next();
         if (hasMatchingMib(child, mib))
            return true; 
      } 
      return false;
   }
   
   // Returns the node belonging to the mib, or the common ancestor of all such nodes below the given one.
   private MibNode findMatchingNode(MibNode node, String mib) {
      int flag = AsnObject.flowFlag;
      if (mib == null)
         return node; 
      if (node.getMibs().containsKey(mib))
         return node; 
      // Results from the children are folded together: null results are skipped, the first
      // non-null result is taken as is, and each later one is merged through commonAncestor. If no
      // child matches, null is returned.
      MibNode common = null;
      Iterator<MibNode> children = node.getChildren().iterator();
      while (children.hasNext()) {
         MibNode child = children.next();
         MibNode matching = findMatchingNode(child, mib);
         merge: {
            if (common == null) {
               common = matching; 
               if (flag == 0)
                  break merge;
            }
            if (matching != null)
               common = commonAncestor(common, matching); 
         }
         if (flag != 0)
            break; 
      } 
      return common;
   }
   
   // Finds the ancestor whose oid is the shared prefix of both oids, cut back to the last '.'.
   private MibNode commonAncestor(MibNode node1, MibNode node2) {
      int flag = AsnObject.flowFlag;
      if (node1 == node2)
         return node1; 
      char[] oid1 = node1.getOid().getStringValue().toCharArray();
      char[] oid2 = node2.getOid().getStringValue().toCharArray();
      int index = 0;
      while (index < oid1.length && index < oid2.length && oid1[index] == oid2[index]) {
         index++;
         if (flag != 0)
            break; 
      } 
      String prefix = new String(oid1, 0, index);
      int lastIndex = prefix.lastIndexOf('.');
      // If the shared prefix holds no dot, the two nodes meet only at the root.
      if (lastIndex == -1)
         return MibNode.getRoot(); 
      prefix = prefix.substring(0, lastIndex);
      MibNode ancestor = node1;
      // Climbs from node1 until the OID string equals the prefix. This relies on the prefix being
      // the OID of some ancestor of node1.
      while (!ancestor.getOid().getStringValue().equals(prefix)) {
         ancestor = ancestor.getParent();
         if (flag != 0)
            break; 
      } 
      return ancestor;
   }
   
   /**
    * Returns the literal's characters; a one-character array has its character XORed with 0x23
    * first, and arrays of any other length come back unchanged.
    */
   private static char[] prepare(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x23;
      }
      return chars;
   }
   
   /**
    * XORs each character in place with a key picked by its position modulo 5, from a fixed cycle
    * of five values, and returns the interned result.
    */
   private static String decode(char[] chars) {
      int length = chars.length;
      for (int index = 0; index < length; index++) {
         char c = chars[index];
         int key;
         switch (index % 5) {
            case 0:
               key = 9;
               break;
            case 1:
               key = 85;
               break;
            case 2:
               key = 101;
               break;
            case 3:
               key = 34;
               break;
            default:
               key = 35;
               break;
         }
         chars[index] = (char) (c ^ key);
      }
      return new String(chars).intern();
   }
}
