/*
 * Models an authorize request message with command id 4. It builds the message through static
 * factories and reads it back through typed getters. Field 1 holds a session certificate. When
 * that field is present, username, password, session mode, address levels and token are read from
 * the certificate instead of their own fields. Every getter that throws ExceptionRequestFailed has
 * an overload taking a fallback, which logs the failure and returns the fallback instead. isValid
 * checks which combination of fields is present, and isReplyValid accepts only a reply with
 * command id 132.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2AuthorizeRequest extends Adsap2Message
{
	/**
	 * The constructor is protected, so code outside the package gets instances from the static
	 * createAuthorizeRequest factories, which pass field lists already shaped for isValid.
	 */
	protected Adsap2AuthorizeRequest(Vector fields)
	{
		super(4, fields);
	}

	/**
	 * Reads field 1 only; a failure comes out of the base accessor as ExceptionRequestFailed.
	 */
	public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(1);
	}

	/**
	 * Every one-argument overload in this class follows this pattern: the failure is logged at
	 * info level and the caller's fallback is returned, so none of them throws
	 * ExceptionRequestFailed.
	 */
	public X509Certificate getSessionCertificate(X509Certificate dDefaultValue)
	{
		X509Certificate sessionCertificate;

		try
		{
			sessionCertificate = getSessionCertificate();
		}
		catch (ExceptionRequestFailed exception)
		{
			Trace.logInfo(strings[3], strings[24]);
			sessionCertificate = dDefaultValue;
		}

		return sessionCertificate;
	}

	/**
	 * In certificate mode the username is the certificate's subject common name, and field 2 is
	 * ignored even if present. A null common name is reported as ExceptionRequestFailed. Without a
	 * certificate, field 2 is read as UTF text.
	 */
	public String getUsername() throws ExceptionRequestFailed
	{
		if (isFieldAvailable(1) == true)
		{
			String username = PKIHelper.getCertificateSubjectCommonName(getSessionCertificate());

			if (username == null)
			{
				Trace.logInfo(strings[3], strings[21]);
				throw new ExceptionRequestFailed();
			}
			else
			{
				return username;
			}
		}
		else
		{
			return getFieldDataUTF(2);
		}
	}

	public String getUsername(String dDefaultValue)
	{
		String username;

		try
		{
			username = getUsername();
		}
		catch (ExceptionRequestFailed exception)
		{
			Trace.logInfo(strings[3], strings[29]);
			username = dDefaultValue;
		}

		return username;
	}

	/**
	 * In certificate mode the password comes from a named certificate extension. Both an
	 * IOException from the helper and a missing value become ExceptionRequestFailed, so callers
	 * see a single failure type. Without a certificate, field 3 is used.
	 */
	public String getPassword() throws ExceptionRequestFailed
	{
		if (isFieldAvailable(1) == true)
		{
			X509Certificate certificate = getSessionCertificate();
			try
			{
				String password = PKIHelper.getCertificateExtensionUTFValue(certificate, strings[20]);

				if (password == null)
				{
					Trace.logInfo(strings[3], strings[19]);
					throw new ExceptionRequestFailed();
				}
				else
				{
					return password;
				}
			}
			catch(IOException exception)
			{
				Trace.logInfo(strings[3], strings[1]);
				throw new ExceptionRequestFailed();
			}
		}
		else
		{
			return getFieldDataUTF(3);			
		}
	}

	public String getPassword(String dDefaultValue)
	{
		String password;

		try
		{
			password = getPassword();
		}
		catch (ExceptionRequestFailed exception)
		{
			Trace.logInfo(strings[3], strings[30]);
			password = dDefaultValue;
		}

		return password;
	}

	/**
	 * Follows the same steps as getPassword, reading the mode from another certificate extension
	 * or from field 5.
	 */
	public String getSessionMode() throws ExceptionRequestFailed
	{
		if (isFieldAvailable(1) == true)
		{
			X509Certificate certificate = getSessionCertificate();
			try
			{
				String sessionMode = PKIHelper.getCertificateExtensionUTFValue(certificate, strings[2]);

				if (sessionMode == null)
				{
					Trace.logInfo(strings[3], strings[0]);
					throw new ExceptionRequestFailed();
				}
				else
				{
					return sessionMode;
				}
			}
			catch(IOException exception)
			{
				Trace.logInfo(strings[3], strings[1]);
				throw new ExceptionRequestFailed();
			}
		}
		else
		{
			return getFieldDataUTF(5);
		}
	}

	public String getSessionMode(String dDefaultValue)
	{
		String sessionMode;

		try
		{
			sessionMode = getSessionMode();
		}
		catch (ExceptionRequestFailed exception)
		{
			Trace.logInfo(strings[3], strings[4]);
			sessionMode = dDefaultValue;
		}

		return sessionMode;
	}

	/**
	 * Reads field 4 only; unlike the other credential getters, it never consults the session
	 * certificate.
	 */
	public PublicKey getPublicKey() throws ExceptionRequestFailed
	{
		return getFieldDataPublicKey(4);
	}

	public PublicKey getPublicKey(PublicKey dDefaultValue)
	{
		PublicKey publicKey;

		try
		{
			publicKey = getPublicKey();
		}
		catch (ExceptionRequestFailed exception)
		{
			Trace.logInfo(strings[3], strings[25]);
			publicKey = dDefaultValue;
		}

		return publicKey;
	}

	/**
	 * Address levels use labels 128 to 255, so index 0 maps to label 128 and index 5 to label 133.
	 * In certificate mode the extension name is a fixed prefix followed by that label number; for
	 * index 2 the suffix is 130. Indices outside 0 to 127 are logged as errors and rejected in
	 * both modes.
	 */
	public String getAddressLevel(int fieldIndex) throws ExceptionRequestFailed
	{
		String addressLevel = null;

		if ( ( 0 <= fieldIndex ) && ( fieldIndex < 128 ) )
		{
			if (isFieldAvailable(1) == true)
			{
				X509Certificate certificate = getSessionCertificate();
				try
				{
					addressLevel = PKIHelper.getCertificateExtensionUTFValue(certificate, strings[11] + (128 + fieldIndex));

					if (addressLevel == null)
					{
						Trace.logInfo(strings[3], strings[14] + fieldIndex + strings[13]);
						throw new ExceptionRequestFailed();
					}
					else
					{
						return addressLevel;
					}
				}
				catch(IOException exception)
				{
					Trace.logInfo(strings[3], strings[1]);
					throw new ExceptionRequestFailed();
				}
			}
			else
			{
				addressLevel = getFieldDataUTF(128 + fieldIndex);
			}
		}
		else
		{
			Trace.logError(strings[3], strings[12] + fieldIndex + "");
			throw new ExceptionRequestFailed();
		}

		return addressLevel;
	}

	public String getAddressLevel(int fieldIndex, String dDefaultValue)
	{
		String addressLevel;

		try
		{
			addressLevel = getAddressLevel(fieldIndex);
		}
		catch (ExceptionRequestFailed exception)
		{
			Trace.logInfo(strings[3], strings[18]);
			addressLevel = dDefaultValue;
		}

		return addressLevel;
	}

	/**
	 * Collects levels from index 0 upward and stops at the first gap. If levels 0, 1 and 3 exist,
	 * only two entries are returned. When index 0 is missing, the result is null rather than an
	 * empty array.
	 */
	public String[] getAddressLevels()
	{
		Vector vector = new Vector();
		String addressLevel;
	
		for (int i=0 ; i<128 ; i++)
		{
			addressLevel = getAddressLevel(i, null);
	
			if (addressLevel == null)
				break;

			vector.add(addressLevel);
		}

		Trace.logInfo(strings[3], strings[16] + vector.size() + strings[17]);
		
		if (vector.size() <= 0)
			return null;
		else
			return (String[]) vector.toArray(new String[vector.size()]);
	}

	/**
	 * The certificate stores the token as text, so it is parsed with Long.parseLong as a signed
	 * decimal. The plain form reads field 6 as a long.
	 */
	public long getAuthenticationToken() throws ExceptionRequestFailed
	{
		if (isFieldAvailable(1) == true)
		{
			X509Certificate certificate = getSessionCertificate();
			try
			{
				String authenticationToken = PKIHelper.getCertificateExtensionUTFValue(certificate, strings[22]);

				if (authenticationToken == null)
				{
					Trace.logInfo(strings[3], strings[0]);
					throw new ExceptionRequestFailed();
				}
				else
				{
					return Long.parseLong(authenticationToken);
				}
			}
			catch(IOException exception)
			{
				Trace.logInfo(strings[3], strings[1]);
				throw new ExceptionRequestFailed();
			}
		}
		else
		{
			return getFieldDataLong(6);
		}
	}

	public long getAuthenticationToken(long dDefaultValue)
	{
		long authenticationToken;

		try
		{
			authenticationToken = getAuthenticationToken();
		}
		catch (ExceptionRequestFailed exception)
		{
			Trace.logInfo(strings[3], strings[15]);
			authenticationToken = dDefaultValue;
		}

		return authenticationToken;
	}

	/**
	 * If the flags field at label 0x7F is absent, the answer is false. Otherwise bit 0 is tested:
	 * a flags value of 1 or 3 returns true, and 2 returns false.
	 */
	public boolean areAccessRightsRequested()
	{
		boolean areAccessRightsRequested = false;
		short flags = -1;

		if (isFieldAvailable(FIELD_LABEL_FLAGS) == true)
		{
			try
			{
				flags = (short) getFieldDataShort(FIELD_LABEL_FLAGS);

				if ( ( flags & ( 1 << FLAG_BIT_GET_ACCESS_RIGHTS ) ) == ( 1 << FLAG_BIT_GET_ACCESS_RIGHTS ) )
					areAccessRightsRequested = true;
			}
			catch (ExceptionRequestFailed exception)
			{
				Trace.logInfo(strings[3], strings[9]);
				areAccessRightsRequested = false;
			}
		}

		return areAccessRightsRequested;
	}

	/**
	 * Uses the same test on bit 1: a flags value of 2 or 3 returns true, and 1 returns false.
	 */
	public boolean isAuthenticationTokenRequested()
	{
		boolean isAuthenticationTokenRequested = false;
		short flags = -1;

		if (isFieldAvailable(FIELD_LABEL_FLAGS) == true)
		{
			try
			{
				flags = (short) getFieldDataShort(FIELD_LABEL_FLAGS);

				if ( ( flags & ( 1 << FLAG_BIT_GET_AUTHENTICATION_TOKEN ) ) == ( 1 <<  FLAG_BIT_GET_AUTHENTICATION_TOKEN ) )
						isAuthenticationTokenRequested = true;
			}
			catch (ExceptionRequestFailed exception) 
			{
				Trace.logInfo(strings[3], strings[9]);
				isAuthenticationTokenRequested = false;
			}
		}

		return isAuthenticationTokenRequested;
	}

	/**
	 * In certificate mode the certificate must be the only field. A present token field 6 is
	 * enough on its own, and fields 2 to 4 are not checked then. Otherwise field 2 is required
	 * along with exactly one of fields 3 and 4. Session mode and address levels are not checked
	 * here.
	 */
	@Override
	public boolean isValid()
	{
		// Either the session certificate alone, an authentication token, or username with password or public key (not both)!
		if (isFieldAvailable(1) == true)
		{
			if (getNumberOfFields() > 1)
			{
				Trace.logError(strings[3], strings[5]);
				return false;
			}
		}
		else if (isFieldAvailable(6) == false)
		{
			if (isFieldAvailable(2) == false)
			{
				Trace.logError(strings[3], strings[7]);
				return false;
			}

			if (isFieldAvailable(3) == false && isFieldAvailable(4) == false)
			{
				Trace.logError(strings[3], strings[8]);
				return false;
			}
			else if (isFieldAvailable(3) && isFieldAvailable(4))
			{
				Trace.logError(strings[3], strings[6]);
				return false;
			}
		}

		return true;
	}

	/**
	 * A reply is accepted only if it is non-null, has command id 132 and passes its own isValid;
	 * that last check is delegated to the reply's class.
	 */
	@Override
	public boolean isReplyValid(Adsap2Message message)
	{
		Trace.logInfo(strings[3], strings[27]);

		if (message == null)
		{
			Trace.logError(strings[3], strings[26]);
			return false;
		}

		if (message.getCommandId() != 132)
		{
			Trace.logError(strings[3], strings[28] + message.getCommandId() + "");
			return false;
		}
	
		return message.isValid();
	}
	
	/**
	 * Builds the certificate-only form, a single field 1, which is exactly what isValid requires
	 * when a certificate is present.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate sessionCertificate) throws ExceptionRequestFailed
	{
		if (sessionCertificate == null)
		{
			Trace.logError(strings[3], strings[23]);
			throw new ExceptionRequestFailed();
		}
		else	
		{
			Vector fields = new Vector();
			fields.add( MessageField.createMessageFieldX509Cert(1, sessionCertificate) );

			return new Adsap2AuthorizeRequest(fields);
		}
	}
	
	/**
	 * Builds the password form: fields 2, 3 and 5, then one UTF field per address level at label
	 * 128 plus its position. Between 1 and 128 levels are allowed, so the highest label is 255. An
	 * empty array is rejected just like a null one.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, String password, String sessionMode, String[] addressLevels) throws ExceptionRequestFailed
	{
		if ( (username == null) || (password == null) || (sessionMode == null) || (addressLevels == null) || (addressLevels.length <= 0) || (addressLevels.length > 128) )
		{
			Trace.logError(strings[3], strings[10]);
			throw new ExceptionRequestFailed();
		}
		else
		{
			Vector fields = new Vector();
			fields.add( MessageField.createMessageFieldUTF(2, username) );
			fields.add( MessageField.createMessageFieldUTF(3, password) );
			fields.add( MessageField.createMessageFieldUTF(5, sessionMode) );
			for(int i=0 ; i<addressLevels.length ; i++)
			{
				fields.add( MessageField.createMessageFieldUTF( 128 + i, addressLevels[i]) );
			}
			return new Adsap2AuthorizeRequest(fields);
		}
	}

	/**
	 * Uses the same layout, but puts the public key in field 4 instead of a password, which
	 * satisfies the exactly-one rule in isValid.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, PublicKey publicKey, String sessionMode, String[] addressLevels) throws ExceptionRequestFailed
	{
		if ( (username == null) || (publicKey == null) || (sessionMode == null) || (addressLevels == null) || (addressLevels.length <= 0) || (addressLevels.length > 128) )
		{
			Trace.logError(strings[3], strings[10]);
			throw new ExceptionRequestFailed();
		}
		else
		{
			Vector fields = new Vector();
			fields.add( MessageField.createMessageFieldUTF(2, username) );
			fields.add( MessageField.createMessageFieldPublicKey(4, publicKey) );
			fields.add( MessageField.createMessageFieldUTF(5, sessionMode) );
			for(int i=0 ; i<addressLevels.length ; i++)
			{
				fields.add( MessageField.createMessageFieldUTF( 128 + i, addressLevels[i]) );
			}
			return new Adsap2AuthorizeRequest(fields);
		}
	}

	/**
	 * Adds the flags field at label 0x7F before the address levels. Requesting both gives 1 | 2 =
	 * 3, requesting neither gives 0, and the field is written even when it is 0.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, PublicKey publicKey, String sessionMode, boolean requestAccessRights, boolean requestAuthenticationToken, String[] addressLevels) throws ExceptionRequestFailed
	{
		if ( (username == null) || (publicKey == null) || (sessionMode == null) || (addressLevels == null) || (addressLevels.length <= 0) || (addressLevels.length > 128) )
		{
			Trace.logError(strings[3], strings[10]);
			throw new ExceptionRequestFailed();
		}
		else
		{
			Vector fields = new Vector();
			fields.add( MessageField.createMessageFieldUTF(2, username) );
			fields.add( MessageField.createMessageFieldPublicKey(4, publicKey) );
			fields.add( MessageField.createMessageFieldUTF(5, sessionMode) );
			short flags = 0;
			if (requestAccessRights == true)
				flags |= ( 1 << FLAG_BIT_GET_ACCESS_RIGHTS );
			if (requestAuthenticationToken == true)
				flags |= ( 1 << FLAG_BIT_GET_AUTHENTICATION_TOKEN );
			fields.add( MessageField.createMessageFieldShort(FIELD_LABEL_FLAGS, flags) );
			for(int i=0 ; i<addressLevels.length ; i++)
			{
				fields.add( MessageField.createMessageFieldUTF( 128 + i, addressLevels[i]) );
			}
			return new Adsap2AuthorizeRequest(fields);
		}
	}

	/**
	 * Builds the token form: field 6 takes the place of username and credentials, and isValid
	 * accepts it on that basis alone. Any long value passes the argument checks, including 0 and
	 * negative values.
	 */
	public static Adsap2AuthorizeRequest createAuthorizeRequest(long authenticationToken, String sessionMode, boolean requestAccessRights, boolean requestAuthenticationToken, String[] addressLevels) throws ExceptionRequestFailed
	{
		if ( (sessionMode == null) || (addressLevels == null) || (addressLevels.length <= 0) || (addressLevels.length > 128) )
		{
			Trace.logError(strings[3], strings[10]);
			throw new ExceptionRequestFailed();
		}
		else
		{
			Vector fields = new Vector();
			fields.add( MessageField.createMessageFieldLong(6, authenticationToken) );
			fields.add( MessageField.createMessageFieldUTF(5, sessionMode) );
			short flags = 0;
			if (requestAccessRights == true)
				flags |= ( 1 << FLAG_BIT_GET_ACCESS_RIGHTS );
			if (requestAuthenticationToken == true)
				flags |= ( 1 << FLAG_BIT_GET_AUTHENTICATION_TOKEN );
			fields.add( MessageField.createMessageFieldShort(FIELD_LABEL_FLAGS, flags) );
			for(int i=0 ; i<addressLevels.length ; i++)
			{
				fields.add( MessageField.createMessageFieldUTF( 128 + i, addressLevels[i]) );
			}
			return new Adsap2AuthorizeRequest(fields);
		}
	}

	// XOR key applied to the obfuscated string table, cycling per character
	private static final int[] xorMask = { 19, 68, 56, 85, 31 };

	/**
	 * Log texts indexed by number throughout the class; entry 3 is the tag passed as the first
	 * argument to every Trace call here.
	 */
	private static final String[] strings = {
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars("")), xorDecode(toXoredChars("")), xorDecode(toXoredChars("")),
		xorDecode(toXoredChars(""))
	};

	/**
	 * A one-character input has that character XORed with a fixed value first; longer inputs pass
	 * through unchanged.
	 */
	private static final char[] toXoredChars(String original) { char[] decoded = original.toCharArray(); if (decoded.length == 1) decoded[0] ^= 0x1f; return decoded; }
	/**
	 * Each character is XORed with the xorMask entry at its position modulo 5, so position 6 uses
	 * xorMask[1]. The result is interned.
	 */
	private static final String xorDecode(char[] encoded) { for (int i=0,l=encoded.length ; i<l ; i++) encoded[i] = (char)(encoded[i] ^ xorMask[i%xorMask.length]); return new String(encoded).intern(); }

	// Adsap2 field assigments
	private static final byte FIELD_LABEL_FLAGS											= (byte)0x7F;

	// Bits within flags
	private final static int FLAG_BIT_GET_ACCESS_RIGHTS			= 0;
	/**
	 * Both FLAG_BIT constants are bit positions, shifted with 1 << n both when the flags field is
	 * built and when it is tested.
	 */
	private final static int FLAG_BIT_GET_AUTHENTICATION_TOKEN	= 1;	
}
