/*
 * Represents the ASN null value, passing type code 5 to AsnObject. It writes nothing for its
 * value, reports a value size of zero, and on decode accepts only a zero length. Its string form
 * is a constant built once at class load.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class representing an ASN Null object.
 */
public class AsnNull extends AsnObject
{
	private static final String strings = decrypt(prepare(""));

	/**
	 * Create the null object.
	 */
	public AsnNull()
	{
		super(5);
	}

	public String getStringValue()
	{
		return strings;
	}

	@Override
	public void encodeValue(DataOutputStream ostream) throws ExceptionSnmpInvalidMessage
	{
	}

	@Override
	public int getSizeOfValueField()
	{
		return 0;
	}

	@Override
	public void decodeValue(DataInputStream istream, int length) throws ExceptionSnmpInvalidMessage
	{
		// A nonzero length throws ExceptionSnmpInvalidMessage, and in either case nothing is read
		// from the stream.
		if (length != 0)
			throw new ExceptionSnmpInvalidMessage();
	}

	private static char[] prepare(String s)
	{
		char[] cs = s.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= ',';
		}
		return cs;
	}

	private static String decrypt(char[] cs)
	{
		// Each char is XORed with a key chosen by index mod 5, in place.
		for (int i = 0, size = cs.length; i < size; i++)
		{
			char c = cs[i];
			switch(i % 5)
			{
				case 0:
					cs[i] = (char) (c ^ '*');
					break;
				case 1:
					cs[i] = (char) (c ^ 'U');
					break;
				case 2:
					cs[i] = (char) (c ^ 19);
					break;
				case 3:
					cs[i] = (char) (c ^ '$');
					break;
				default:
					cs[i] = (char) (c ^ ',');
			}
		}
		return new String(cs).intern();
	}
}
