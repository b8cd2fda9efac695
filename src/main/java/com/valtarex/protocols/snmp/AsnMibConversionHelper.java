/*
 * Converts values between plain Java objects and ASN objects, using a MIB node's type code and
 * symbol map to choose the form. convertFromJavaToAsn first swaps a symbolic name for its mapped
 * value, then dispatches on the node type to a to* helper. It falls back to toDefaultAsn when
 * there is no node or the helper returns null. convertFromAsnToJava extracts a raw value by ASN
 * class, reshapes it with TypeConversion by node type, and maps it back to a symbol name when the
 * node has symbols.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

/**
 * Class reponsible for conversion between asn objects and java objects
 */
public class AsnMibConversionHelper
{
	private static final String[] strings =
			new String[] {
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare(""))};

	private AsnMibConversionHelper()
	{
	}

	/**
	 * Converts a java object to an asn object, according to the type of the given MIB node.
	 */
	public static AsnObject convertFromJavaToAsn(Object value, MibNode node)
	{
		AsnObject result = null;
		// Symbol lookup applies only to String values with a node. The mapped object replaces the
		// string before any type dispatch, so a symbolic name is converted as whatever the map
		// holds.
		if (node != null && value instanceof String)
		{
			Map symbols = node.getSymbols();
			if (symbols.containsKey(value))
			{
				value = symbols.get(value);
			}
		}
		// A null value yields AsnNull, including a symbol that maps to null. An AsnObject passes
		// through unchanged, without any check against the node type.
		if (value == null)
		{
			return new AsnNull();
		}
		else if (value instanceof AsnObject)
		{
			result = (AsnObject) value;
		}
		else if (node == null)
		{
			return toDefaultAsn(value);
		}
		else
		{
			// Type codes outside 1, 3, 6, 7, 8 and 9 leave result null, which routes the value to
			// toDefaultAsn below.
			switch(node.getType())
			{
				case 1:
					if (node.getTypeSymbol() != null)
					{
						// A type symbol that matches none of these names, or a missing symbol,
						// lets the value's magnitude choose between signed and unsigned.
						if (node.getTypeSymbol().equalsIgnoreCase(strings[8]))
						{
							result = toInteger32(value);
						}
						else if (node.getTypeSymbol().equalsIgnoreCase(strings[7])
								|| node.getTypeSymbol().equalsIgnoreCase(strings[6])){
							result = toUnsigned32(value);
						}
						else
							result = toIntegerOrUnsigned(value);
					}
					else
						result = toIntegerOrUnsigned(value);

					break;
				case 3:
					result = toOctetString(value);
					break;
				case 7:
					result = toOctetStringWithEncoding(value, strings[4]);
					break;
				case 6:
					result = toOctetStringWithEncoding(value, strings[9]);
					break;
				case 9:
					result = toByteOctetString(value);
					break;
				case 8:
					result = toIpAddress(value);
					break;
				default:
					break;
			}
			if (result != null)
			{
				return result;
			}
			else
			{
				return toDefaultAsn(value);
			}
		}
		// This line is reached only from the AsnObject pass-through branch.
		return result;
	}

	/**
	 * Converts an asn object to a java object, according to the type of the given MIB node.
	 */
	public static Object convertFromAsnToJava(AsnObject asnObj, MibNode node)
	{
		int sh = AsnObject.counter;
		Object value = null;
		// AsnNull returns before any node processing, so symbols are never applied to it.
		if (asnObj instanceof AsnNull)
		{
			return null;
		}
		else
		{
			if (asnObj instanceof AsnInteger32)
			{
				value = new Integer(((AsnInteger32) asnObj).getIntegerValue());
			}
			else if (asnObj instanceof AsnUnsigned32)
			{
				value = new Long(((AsnUnsigned32) asnObj).getUnsignedValue());
			}
			else if (asnObj instanceof AsnObjectIdentifier)
			{
				value = ((AsnObjectIdentifier) asnObj).getStringValue();
			}
			else if (asnObj instanceof AsnOctetString)
			{
				value = ((AsnOctetString) asnObj).getOctetStringValue();
			}
			else if (asnObj instanceof AsnIpAddress)
			{
				// If IpAddress rejects the bytes, the exception is swallowed and value stays null.
				try {
					value =
							new IpAddress(((AsnIpAddress) asnObj).getIpAddressValue());
				} catch (ExceptionInvalidArgument e) {}
			}
			else
				value = asnObj.toString();

			Object originalValue = value;
			if (node != null)
			{
				try
				{
					switch(node.getType())
					{
						case 7:
							value = TypeConversion.asString(value);
							break;
						case 3:
							value = TypeConversion.asByteArray(value);
							break;
						case 9:
							value = TypeConversion.asMacAddress(value);
							break;
						case 8:
							value = TypeConversion.asIpAddress(value);
							break;
						case 6:
							if (value instanceof byte[])
								value = new String((byte[]) value, strings[9]);
							else
								value = TypeConversion.asString(value);
							break;
						case 2:
							if (!(value instanceof Number))
							{
								// Non-numbers are parsed from their string form. Only
								// UnsupportedEncodingException is caught here, so a parse failure
								// propagates to the caller.
								value = new Double(value.toString());
							}
							break;
						case 1:
							value = TypeConversion.asNumber(value);
							break;
						default:
					}
				} catch (UnsupportedEncodingException e)
				{
				}

				// When a TypeConversion call yields null, the raw extracted value is kept instead.
				if (value == null)
				{
					value = originalValue;
				}

				// Reverse lookup: the value is turned into a string and compared with equals
				// against each map value. The first matching key replaces it. With no match, the
				// string form is returned.
				if (node.getSymbols().size() > 0)
				{
					value = TypeConversion.asString(value);
					for (Iterator it = node.getSymbols().entrySet().iterator(); it.hasNext();)
					{
						Map.Entry e = (Map.Entry) it.next();
						if (value.equals(e.getValue()))
						{
							value = e.getKey();
							break;
						}
						if (sh != 0)
						{
							break;
						}
					}
				}
			}
		}
		return value;
	}

	private static AsnOctetString toOctetStringWithEncoding(Object value, String charsetName)
	{
		AsnOctetString asn = null;
		if (value instanceof byte[])
		{
			return new AsnOctetString((byte[]) value);
		}
		try
		{
			// An unknown charset is logged and null is returned, which makes the caller fall back
			// to toDefaultAsn.
			byte[] bytes = TypeConversion.asString(value).getBytes(charsetName);
			asn = new AsnOctetString(bytes);
		} catch (UnsupportedEncodingException ex)
		{
			Trace.logError(strings[1], strings[0] + charsetName, ex);
		}
		return asn;
	}

	private static AsnOctetString toOctetString(Object value)
	{

		AsnOctetString result = null;
		byte[] val = TypeConversion.asByteArray(value);
		if (val != null)
		{
			result = new AsnOctetString(val);
		}
		return result;
	}

	private static AsnObject toIntegerOrUnsigned(Object value)
	{
		AsnObject result = null;
		long l = TypeConversion.asLong(value);
		// Values up to Integer.MAX_VALUE, including all negatives, become AsnInteger32. For
		// example, 2147483648 is one above the limit, so it becomes AsnUnsigned32 tagged 65.
		if (l <= Integer.MAX_VALUE)
		{
			result = new AsnInteger32((int) l);
		}
		else
		{
			result = new AsnUnsigned32(65, l);
		}
		return result;
	}

	private static AsnObject toInteger32(Object value)
	{
		long l = TypeConversion.asLong(value);
		// The cast keeps only the low 32 bits, so 4294967295 becomes -1.
		return new AsnInteger32((int) l);
	}

	private static AsnObject toUnsigned32(Object value)
	{
		long l = TypeConversion.asLong(value);
		return new AsnUnsigned32(66, l);
	}

	private static AsnIpAddress toIpAddress(Object value)
	{
		AsnIpAddress result = null;
		IpAddress val = TypeConversion.asIpAddress(value);
		if (val == null)
		{
			// An unparsable value whose string form (with "" as the default) is empty becomes
			// 0.0.0.0. Any other unparsable value throws IllegalArgumentException.
			if (TypeConversion.asString(value, "").equals(""))
			{
				result = new AsnIpAddress(new byte[] {0, 0, 0, 0});
			}
			else
			{
				throw new IllegalArgumentException(value + strings[5]);
			}
		}
		else
		{
			result = new AsnIpAddress(val.getBytes());
		}
		return result;
	}

	private static AsnOctetString toByteOctetString(Object obj)
	{
		AsnOctetString result = null;
		byte[] value = TypeConversion.asByteArray(obj);
		if (value != null)
		{
			result = new AsnOctetString(value);
		}
		return result;
	}

	/**
	 * Gets an asn object, based on the java type of the given object
	 *
	 * @return an asn object
	 */
	private static AsnObject toDefaultAsn(Object obj)
	{
		AsnObject result = null;
		// Checks run in order: raw bytes, chars encoded with strings[4], address types by their
		// bytes, then Numbers with the same 32-bit split. Anything else becomes an octet string of
		// its string form.
		if (obj instanceof byte[])
		{
			result = new AsnOctetString((byte[]) obj);
		}
		else if (obj instanceof char[])
		{
			try
			{
				result = new AsnOctetString(new String((char[]) obj).getBytes(strings[4]));
			} catch (UnsupportedEncodingException e)
			{
				// After this log, result stays null and is returned.
				Trace.logError(strings[3], strings[2], e);
			}
		}
		else if (obj instanceof IpAddress)
		{
			result = new AsnIpAddress(((IpAddress) obj).getBytes());
		}
		else if (obj instanceof InetAddress)
		{
			result = new AsnIpAddress(((InetAddress) obj).getAddress());
		}
		else if (obj instanceof Number)
		{
			long l = ((Number) obj).longValue();
			if (l <= Integer.MAX_VALUE)
			{
				result = new AsnInteger32((int) l);
			}
			else
			{
				result = new AsnUnsigned32(65, l);
			}
		}
		else
		{
			result = new AsnOctetString(TypeConversion.asString(obj));
		}
		return result;
	}

	/**
	 * Only a one-character input gets an extra XOR on its sole char. Longer inputs pass through
	 * unchanged.
	 */
	private static char[] prepare(String s)
	{
		char[] cs = s.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= '[';
		}
		return cs;
	}

	/**
	 * Overwrites each char by XOR with a key picked by index mod 5, then interns the result.
	 */
	private static String decrypt(char[] cs)
	{
		for (int i = 0, size = cs.length; i < size; i++)
		{
			char c = cs[i];
			switch(i % 5)
			{
				case 0:
					cs[i] = (char) (c ^ 4);
					break;
				case 1:
					cs[i] = (char) (c ^ 'Q');
					break;
				case 2:
					cs[i] = (char) (c ^ '[');
					break;
				case 3:
					cs[i] = (char) (c ^ '"');
					break;
				default:
					cs[i] = (char) (c ^ '[');
			}
		}
		return new String(cs).intern();
	}
}
