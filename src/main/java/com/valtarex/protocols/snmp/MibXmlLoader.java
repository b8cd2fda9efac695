/*
 * Reads MIB definitions from XML with a SAX parser and records them on shared MibNode objects
 * fetched by OID. The static loadMib overloads take a file, a directory of files or a stream and
 * hand each stream to a new handler instance. As elements open and close, the handler extends and
 * trims currentOid, and it keeps a stack whose top node receives the name, type, access, units,
 * status, constraints, indexes, enum values and description text from nested elements. A
 * strings[18] element must come before the node elements, because it sets the base OID that they
 * extend.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each instance is the per-stream parse state, so a fresh one is created for every stream.
 */
public class MibXmlLoader extends DefaultHandler
{
	public static void loadMib(File baseDir)
		throws IOException
	{
		// A directory loads every matching file inside it, and anything else is opened as a single
		// file.
		if (baseDir.isDirectory())
		{
			File[] mibFiles = baseDir.listFiles();
			
			// Only names ending in strings[0] are loaded; each one opens its own stream, which the
			// stream overload closes.
			for (int i = 0; i < mibFiles.length; i++)
				if (mibFiles[i].getName().endsWith(strings[0]))
					loadMib(new FileInputStream(mibFiles[i]));
		}
		else
		{
			loadMib(new FileInputStream(baseDir));
		}
	}
	
	public static void loadMib(InputStream mibStream)
		throws IOException
	{
		try
		{
			// A new factory per call keeps feature settings local to this parse.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// parse blocks until the whole document has been fed through the handler callbacks
			// below.
			parser.parse(mibStream, new MibXmlLoader());
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			// Parser setup and parse errors are rethrown as IOException, so callers handle a
			// single checked exception type.
			throw new IOException(e.toString());
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			throw new IOException(e.toString());
		}
		finally
		{
			// The stream is closed whether parsing succeeds or fails.
			mibStream.close();
		}
	}
	
	private MibXmlLoader()
	{
		
	}
	
	/**
	 * objectName and moduleName are set by each strings[18] element and copied into every node
	 * added after it.
	 */
	private String objectName = null;
	private String moduleName = null;
	/**
	 * currentOid always mirrors the element nesting: the base OID plus one component per open
	 * strings[2] element.
	 */
	private AsnObjectIdentifier currentOid = null;
	/**
	 * nodeStack holds the MibNode of every open strings[2] element; the last entry is the target
	 * for child elements.
	 */
	private ArrayList nodeStack = new ArrayList();
	/**
	 * text is non-null only while a strings[1] element is open, which is what gates characters().
	 */
	private String text = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (qName.equals(strings[18]))
		{
			// SAX getValue returns null when getIndex finds no attribute (-1), so a missing
			// attribute yields null here.
			objectName = attributes.getValue(attributes.getIndex(strings[11]));	
			String oidString = attributes.getValue(attributes.getIndex(strings[38]));
			moduleName = attributes.getValue(attributes.getIndex(strings[36]));
			// The OID attribute is split on strings[34]; for example, a value with three numeric
			// parts becomes a three-element int array.
			String[] oidElements = oidString.split(strings[34]);
			int[] oid = new int[oidElements.length];

			for (int i = 0; i < oidElements.length; i++)
				oid[i] = Integer.parseInt(oidElements[i]);
			
			currentOid = new AsnObjectIdentifier(oid);
		}
		
		if (qName.equals(strings[2]))
		{
			// The element's own component is appended to currentOid; for example, {1,3,6} with 4
			// becomes {1,3,6,4}.
			int oidElement = Integer.parseInt(attributes.getValue(attributes.getIndex(strings[33])));
			int[] currentOidValue = currentOid.getOidValue();
			int[] newOidValue = new int[currentOidValue.length + 1];
			
			System.arraycopy(currentOidValue, 0, newOidValue, 0, currentOidValue.length);
			newOidValue[newOidValue.length - 1] = oidElement;
			currentOid = new AsnObjectIdentifier(newOidValue);
			
			// getNode is called with the extended OID and pushed, so later attributes and child
			// elements act on that node.
			nodeStack.add(MibNode.getNode(currentOid));
			MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
			currentNode.addMib(objectName, moduleName);
			
			String name = attributes.getValue(attributes.getIndex(strings[11]));
			if (name != null)
				currentNode.setName(name);

			String type = attributes.getValue(attributes.getIndex(strings[37]));
			if (type != null)
			{
				// Each recognised type string maps to a numeric code, and any other value becomes
				// 255; when the attribute is absent, the type is left as it was.
				if (type.equals(strings[2]))
					currentNode.setType(0);
				else if (type.equals(strings[21]))
					currentNode.setType(1);
				else if (type.equals(strings[31]))
					currentNode.setType(2);
				else if (type.equals(strings[30]))
					currentNode.setType(3);
				else if (type.equals(strings[26]))
					currentNode.setType(8);
				else if (type.equals(strings[35]))
					currentNode.setType(9);
				else if (type.equals(strings[24]))
					currentNode.setType(6);
				else if (type.equals(strings[16]))
					currentNode.setType(7);
				else if (type.equals(strings[22]))
					currentNode.setType(4);
				else if (type.equals(strings[17]))
					currentNode.setType(5);
				else
					currentNode.setType(255);
			}
			
			String access = attributes.getValue(attributes.getIndex(strings[15]));
			if (access != null)
			{
				// strings[9] sets both flags; an unrecognised access value leaves both flags
				// untouched.
				if (access.equals(strings[13]))
					currentNode.setReadable(true);
				else if (access.equals(strings[27]))
					currentNode.setWritable(true);
				else if (access.equals(strings[9]))
				{
					currentNode.setReadable(true);
					currentNode.setWritable(true);
				}
			}
			
			String unitText = attributes.getValue(attributes.getIndex(strings[4]));
			if (unitText != null)
				currentNode.setUnits(unitText);
			
			String status = attributes.getValue(attributes.getIndex(strings[19]));
			if (status != null)
			{
				// Only the five listed status values change the status; any other value is
				// ignored.
				if (status.equals(strings[10]))
					currentNode.setStatus(2);
				else if (status.equals(strings[7]))
					currentNode.setStatus(1);
				else if (status.equals(strings[32]))
					currentNode.setStatus(5);
				else if (status.equals(strings[29]))
					currentNode.setStatus(4);
				else if (status.equals(strings[3]))
					currentNode.setStatus(3);
			}
		}
		
		if (qName.equals(strings[1]))
		{
			// Starting with an empty string switches on text collection in characters().
			text = "";
		}
		
		if (qName.equals(strings[5]))
		{
			MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
			String valueString = attributes.getValue(attributes.getIndex(strings[25]));
			// A missing value attribute gives Integer.MIN_VALUE as the constraint value.
			int value = Integer.MIN_VALUE;
			
			if (valueString != null)
				value = Integer.parseInt(valueString);

			currentNode.addConstraint(new IntMibConstraint(value));
		}
		
		if (qName.equals(strings[20]))
		{
			MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
			String minValueString = attributes.getValue(attributes.getIndex(strings[8]));
			// Missing bounds default to the full int range, so a constraint with only a minimum is
			// open-ended above.
			int minValue = Integer.MIN_VALUE;

			if (minValueString != null)
				minValue = Integer.parseInt(minValueString);

			String maxValueString = attributes.getValue(attributes.getIndex(strings[12]));
			int maxValue = Integer.MAX_VALUE;
			
			if (maxValueString != null)
				maxValue = Integer.parseInt(maxValueString);

			currentNode.addConstraint(new IntRangeMibConstraint(minValue, maxValue));
		}

		if (qName.equals(strings[6]))
		{
			MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
			String minValueString = attributes.getValue(attributes.getIndex(strings[8]));
			int minValue = Integer.MIN_VALUE;
			
			if (minValueString != null)
				minValue = Integer.parseInt(minValueString);

			String maxValueString = attributes.getValue(attributes.getIndex(strings[12]));
			int maxValue = Integer.MAX_VALUE;

			if (maxValueString != null)
				maxValue = Integer.parseInt(maxValueString);
			
			// Type codes 6 and 7 get a string-length constraint, and every other type gets a
			// byte-array length constraint, so the type attribute must already be set on the node.
			if ((currentNode.getType() == 6) || 
				(currentNode.getType() == 7))
				currentNode.addConstraint(new StringLengthMibConstraint(minValue, maxValue));
			else
				currentNode.addConstraint(new ByteArrayLengthMibConstraint(minValue, maxValue));
		}

		if (qName.equals(strings[14]))
		{
			MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
			String oidString = attributes.getValue(attributes.getIndex(strings[23]));
			String[] oidElements = oidString.split(strings[34]);
			int[] oid = new int[oidElements.length];

			for (int i = 0; i < oidElements.length; i++)
				oid[i] = Integer.parseInt(oidElements[i]);

			// The index refers to another node by its full OID, which is independent of
			// currentOid.
			currentNode.addIndex(MibNode.getNode(new AsnObjectIdentifier(oid)));
		}
		
		if (qName.equals(strings[28]))
		{
			MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
			String symbolName = attributes.getValue(attributes.getIndex(strings[11]));
			String symbolValue = attributes.getValue(attributes.getIndex(strings[25]));

			// Enum name and value are stored as strings; either may be null if its attribute is
			// absent.
			currentNode.addEnumValue(symbolName, symbolValue);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equals(strings[2]))
		{
			// The node is popped and currentOid trimmed by one component, undoing the matching
			// start step so that siblings extend the same parent OID.
			nodeStack.remove(nodeStack.size() - 1);
			
			int[] currentOidValue = currentOid.getOidValue();
			int[] newOidValue = new int[currentOidValue.length - 1];
			
			System.arraycopy(currentOidValue, 0, newOidValue, 0, newOidValue.length);
			currentOid = new AsnObjectIdentifier(newOidValue);
		}
		if (qName.equals(strings[1]))
		{
			MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
			
			// The accumulated text goes to the node on top of the stack, the enclosing strings[2]
			// element.
			currentNode.setDescription(text);
			text = null;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one text run in several calls, so chunks are appended rather than
		// replaced.
		if (text != null)
			text += new String(ch, start, length);
	}
	
	private static char[] toXorChars(String input)
	{
		char[] result = input.toCharArray();
		
		// Only single-character inputs get the extra XOR with '*' before the positional pass.
		if (result.length == 1)
			result[0] ^= '*';
		
		return result;
	}
	
	private static String xorDecode(char[] input)
	{
		for (int i = 0, j = input.length; i < j; i++)
		{
			// The key repeats every five positions: position 7 gives 7 % 5 = 2, so it uses the
			// third key in the cycle.
			input[i] ^= (char)((i % 5 == 0) ? 57 : (i % 5 == 1) ? 71 : (i % 5 == 2) ? 108 : (i % 5 == 3) ? 9 : 42);
		}
		
		// Interning makes equal table entries share one instance, although comparisons above use
		// equals.
		return new String(input).intern();
	}
	
	// XOR-encoded string table, decoded at class initialisation
	private static final String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};
}
