/*
 * Models the certificate-clearing request, command id 2, which carries no fields. isValid rejects
 * any field, and a reply counts only if it has command id 130 and passes its own isValid.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

public class Adsap2ClearCertificatesRequest extends Adsap2Message
{
	/**
	 * The no-field form passes null as the field list; the static factory uses this constructor.
	 */
	protected Adsap2ClearCertificatesRequest()
	{
		super(2, null);
	}

	protected Adsap2ClearCertificatesRequest(Vector fields)
	{
		super(2, fields);
	}

	/**
	 * Any field at all makes the request invalid, even though the Vector constructor can still
	 * build such an instance.
	 */
	@Override
	public boolean isValid()
	{
		if (getNumberOfFields() > 0)
		{
			Trace.logError(strings[0], strings[1]);
			return false;
		}

		return true;
	}

	@Override
	public boolean isReplyValid(Adsap2Message message)
	{
		Trace.logInfo(strings[0], strings[2]);

		if (message == null)
		{
			Trace.logError(strings[0], strings[3]);
			return false;
		}

		// Reply ids here and in the authorize request equal the request id plus 128: 2 maps to
		// 130, and 4 maps to 132.
		if (message.getCommandId() != 130)
		{
			Trace.logError(strings[0], strings[4] + message.getCommandId() + "");
			return false;
		}
	
		return message.isValid();
	}

	public static Adsap2ClearCertificatesRequest createClearCertificatesRequest()
	{
		return new Adsap2ClearCertificatesRequest();
	}

	// XOR key applied to the obfuscated string table, cycling per character
	private static final int[] xorMask = { 22, 13, 79, 60, 108 };

	/**
	 * Entry 0 is the tag passed to every Trace call in this class.
	 */
	private static final String[] strings = {
		xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars(""))
	};

	private static final char[] toXoredChars(String original) { char[] decoded = original.toCharArray(); if (decoded.length == 1) decoded[0] ^= 0x6c; return decoded; }
	private static final String xorDecode(char[] encoded) { for (int i=0,l=encoded.length ; i<l ; i++) encoded[i] = (char)(encoded[i] ^ xorMask[i%xorMask.length]); return new String(encoded).intern(); }
}
