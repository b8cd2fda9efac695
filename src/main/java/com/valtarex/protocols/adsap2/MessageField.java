package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class MessageField {

	private int fieldId;
	private byte[] fieldData;

	// Messages
	private static final String[] strings = { decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")) };

	/**
	 * Creates a field from its id and its raw data.
	 * 
	 * @param fieldType
	 * @param newByteArray
	 */
	public MessageField(int fieldType, byte[] newByteArray) {
		this.fieldId = fieldType;
		this.fieldData = newByteArray;
	}

	/**
	 * Get the Field Id
	 * 
	 * @return the field id
	 */
	public int getFieldId() {
		return fieldId;
	}

	/**
	 * Gets the field's data as raw bytes.
	 * 
	 * @return a byte array of the data in network byte order.
	 */
	public byte[] getFieldData() {
		return fieldData;
	}

	/**
	 * Gets a short out of this field
	 * 
	 * @return the short represented by this field if it is the right length else null
	 */
	public Short getShort() {
		Short ret = null;
		DataInputStream bin = new DataInputStream(new ByteArrayInputStream(fieldData));
		try {
			ret = new Short(bin.readShort());
		} catch (IOException e) {
			Trace.logInfo(strings[1], strings[3] + fieldData.length + ""); //$NON-NLS-1$
			return null;
		}
		return ret;
	}

	/**
	 * Gets a long out of this field
	 * 
	 * @return the long represented by this field if it is the right length else null
	 */
	public Long getLong() {
		Long ret = null;
		DataInputStream bin = new DataInputStream(new ByteArrayInputStream(fieldData));
		try {
			ret = new Long(bin.readLong());
		} catch (IOException e) {
			Trace.logInfo(strings[1], strings[16] + fieldData.length + ""); //$NON-NLS-1$
			return null;
		}
		return ret;
	}

	/**
	 * Gets a Byte out of this field
	 * 
	 * @return the Byte represented by this field if it is the right length else null
	 */
	public Byte getByte() {
		Byte ret = new Byte((byte) 0);

		if (fieldData.length > 0) {
			ret = new Byte(fieldData[0]);
		} else {
			Trace.logInfo(strings[1], strings[13] + fieldData.length + ""); //$NON-NLS-1$
			ret = null;
		}
		return ret;
	}

	/**
	 * Gets a String out of this field
	 * 
	 * @return the String represented by the field or null if there is a problem
	 */
	public String getUTF() {
		String ret = null;
		try {
			ret = new String(fieldData, strings[15]);
		} catch (UnsupportedEncodingException e) {
			Trace.logInfo(strings[1], strings[14]);
			ret = null;
		}
		return ret;
	}

	/**
	 * Gets an X509 Certificate from the field
	 * 
	 * @return the X509 Certificate or null if there is a problem
	 */
	public X509Certificate getX509Cert() {
		X509Certificate ret = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance(strings[7]);
			ByteArrayInputStream bais = new ByteArrayInputStream(fieldData);
			ret = (X509Certificate) cf.generateCertificate(bais);
		} catch (CertificateException e) {
			Trace.logError(strings[1], strings[8], e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Get an X509 Public Key from the field
	 * 
	 * @return Public Key or null if there is a problem parsing the data
	 */
	public PublicKey getX509PublicKey() {
		PublicKey ret = null;

		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(fieldData);
			KeyFactory kf = KeyFactory.getInstance(strings[9]);
			ret = kf.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			Trace.logError(strings[1], strings[12], e);
			ret = null;
		} catch (InvalidKeySpecException e) {
			Trace.logError(strings[1], strings[12], e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Get an RSA Public Key from the field
	 * 
	 * @return Public Key or null if there is a problem parsing the data
	 */
	public PublicKey getRSAPublicKey() {
		PublicKey ret = null;

		try {
			RSAEncodedPublicKeySpec spec = new RSAEncodedPublicKeySpec(fieldData);
			KeyFactory kf = KeyFactory.getInstance(strings[9]);
			ret = kf.generatePublic(spec.getKeySpec());
		} catch (NoSuchAlgorithmException e) {
			Trace.logError(strings[1], strings[12], e);
			ret = null;
		} catch (InvalidKeySpecException e) {
			Trace.logError(strings[1], strings[12], e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Gets Private Key out of the field
	 * 
	 * @return the private key or null if there is some problem
	 */
	public PrivateKey getPrivateKey() {
		PrivateKey ret = null;
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(fieldData);
			KeyFactory kf = KeyFactory.getInstance(strings[9]);
			ret = kf.generatePrivate(spec);
		} catch (NoSuchAlgorithmException e) {
			Trace.logError(strings[1], strings[10], e);
			ret = null;
		} catch (InvalidKeySpecException e) {
			Trace.logError(strings[1], strings[10], e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Static method to create a UTF directly from a string
	 * 
	 * @param fieldId
	 * @param utfString
	 * @return an initialized MessageField
	 * @throws ExceptionRequestFailed
	 */
	public static MessageField createMessageFieldUTF(int fieldId, String utfString) throws ExceptionRequestFailed {
		if (utfString == null) {
			Trace.logError(strings[1], strings[17] + fieldId + ""); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		byte[] data;
		try {
			data = utfString.getBytes(strings[15]);
		} catch (UnsupportedEncodingException e) {
			Trace.logError(strings[1], strings[0] + fieldId + "", e); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return new MessageField(fieldId, data);
	}

	public static MessageField createMessageFieldShort(int fieldId, int value) throws ExceptionRequestFailed {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(value);
		} catch (IOException e) {
			Trace.logError(strings[1], strings[0] + fieldId + "", e); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return new MessageField(fieldId, baos.toByteArray());
	}

	public static MessageField createMessageFieldLong(int fieldId, long value) throws ExceptionRequestFailed {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeLong(value);
		} catch (IOException e) {
			Trace.logError(strings[1], strings[0] + fieldId + "", e); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return new MessageField(fieldId, baos.toByteArray());
	}

	public static MessageField createMessageFieldByte(int fieldId, int value) throws ExceptionRequestFailed {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(value);
		} catch (IOException e) {
			Trace.logError(strings[1], strings[0] + fieldId + "", e); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return new MessageField(fieldId, baos.toByteArray());
	}

	/**
	 * Creates a MessageField from a X509 Certificate
	 * 
	 * @param fieldId
	 * @param cert
	 * @return The Initialized MessageField
	 * @throws ExceptionRequestFailed
	 */
	public static MessageField createMessageFieldX509Cert(int fieldId, X509Certificate cert)
			throws ExceptionRequestFailed {
		byte[] derData;
		try {
			derData = cert.getEncoded();
		} catch (CertificateEncodingException e) {
			Trace.logError(strings[1], strings[0] + fieldId + "", e); //$NON-NLS-1$
			throw new ExceptionRequestFailed();
		}
		return new MessageField(fieldId, derData);
	}

	/**
	 * Creates a MessageField from a private key
	 * 
	 * @param fieldId
	 * @param key
	 * @return the Initialized MessageField
	 * @throws ExceptionRequestFailed
	 */
	public static MessageField createMessageFieldPrivateKey(int fieldId, PrivateKey key)
			throws ExceptionRequestFailed {
		if (!isPkcs8Format(key.getFormat())) {
			Trace.logError(strings[1], strings[11]);
			throw new ExceptionRequestFailed();
		}
		return new MessageField(fieldId, key.getEncoded());
	}

	/**
	 * Creates a MessageField from a public key
	 * 
	 * @param fieldId
	 * @param key
	 * @return the Initialized MessageField
	 * @throws ExceptionRequestFailed
	 */
	public static MessageField createMessageFieldPublicKey(int fieldId, PublicKey key)
			throws ExceptionRequestFailed {
		if (!isX509Format(key.getFormat())) {
			Trace.logError(strings[1], strings[2]);
			throw new ExceptionRequestFailed();
		}
		return new MessageField(fieldId, key.getEncoded());
	}

	/**
	 * Helper method to determine if a string desribes an X509 encoded key or not
	 * 
	 * @param format
	 *            Extracted from a Key
	 * @see PublicKey.getFormat()
	 * @return true if the format is accepted for a public key
	 */
	private static boolean isX509Format(String format) {
		boolean ret = false;
		if (format != null) {
			if ((format.equalsIgnoreCase(strings[7])) || (format.equalsIgnoreCase(strings[6]))) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns true if the format looks to be a valid PCKS8 key encoding
	 * 
	 * @param format
	 *            of the key from key.getFormat()
	 * @return true if the format looks to be a valid PCKS8 key encoding
	 */
	private static boolean isPkcs8Format(String format) {
		boolean ret = false;
		if (format != null) {
			if ((format.equalsIgnoreCase(strings[4])) || (format.equalsIgnoreCase(strings[5]))) {
				ret = true;
			}
		}
		return ret;
	}

	private static char[] prepareChars(String value) {
		char[] charArray = value.toCharArray();
		if(charArray.length == 1) {
			charArray[0] = (char) (charArray[0] ^ 105);
		}
		return charArray;
	}
	
	private static String decodeString(char[] messageArray) {
		for (int i = 0; i < messageArray.length; i++) {
			int encodeKey;
			switch(i%5) {
			case 0:
				encodeKey = 67;
				break;
			case 1:
				encodeKey = 29;
				break;
			case 2:
				encodeKey = 86;
				break;
			case 3:
				encodeKey = 31;
				break;
			default:
				encodeKey = 105;
				break;
			}
			messageArray[i] = (char) (messageArray[i] ^ encodeKey);
		}
		return new String(messageArray).intern();
	}

}
