package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class to model a message from <{Adsap2Message}>.
 */
public class Adsap2Message implements InterfaceAdsap2
{
	public static int loopBreakFlag;

	/** This is the command identifier of this message */
	private int commandId = 0;
	/** This is the vector of optional fields of the message */
	private Vector fields = null;

	/**
	 * Constructs a message identified by the command id with the given fields. This
	 * constructor is used by the subclasses of <{Adsap2Message}>. A null field vector is replaced by an empty one.
	 * <p>
	 *
	 * @param aCommandId - the command identifier of this ADSAP2 message
	 * @param aFields - vector of fields in this message
	 */
	protected Adsap2Message(int aCommandId, Vector aFields)
	{
		commandId = aCommandId;
		fields = aFields;
		if (fields == null)
			fields = new Vector();
	}

	/**
	 * Command id getter
	 * <p>
	 *
	 * @return command identifier of the message
	 */
	public int getCommandId()
	{
		return commandId;
	}

	/**
	 * Get message length
	 * <p>
	 *
	 * @return total number of bytes that make up this message
	 */
	public int getRecordLength()
	{
		int len = 0;

		for (Enumeration e = fields.elements(); e.hasMoreElements(); )
		{
			MessageField field = (MessageField)e.nextElement();
			len += 1 + 2 + field.getFieldData().length;	// field type, field length, field data

			if (Adsap2Message.loopBreakFlag != 0) break;
		}
		if (len != 0)
		{
			len += 1;	// field separator
		}
		return len;
	}

	/**
	 * Returns true if the optional field is available in this message
	 * <p>
	 *
	 * @param aFieldId - field id
	 * @return true if the optional field is available in this message
	 */
	public boolean isFieldAvailable(int aFieldId)
	{
		for (Enumeration e = fields.elements(); e.hasMoreElements(); )
		{
			MessageField field = (MessageField)e.nextElement();
			if (field.getFieldId() == aFieldId) return true;
		}
		return false;
	}

	/**
	 * Returns number of total optional and required fields in this message
	 * <p>
	 *
	 * @return number of fields in this message
	 */
	public int getNumberOfFields()
	{
		return fields.size();
	}

	/**
	 * Finds a MessageField object with field id equal to aFieldId. If no such object found, return null.
	 * <p>
	 *
	 * @param aFieldId - field identifier
	 * @return instance of MessageField identified with aFieldId
	 */
	private MessageField findField(int aFieldId)
	{
		for (Enumeration e = fields.elements(); e.hasMoreElements(); )
		{
			MessageField field = (MessageField)e.nextElement();
			if (field.getFieldId() == aFieldId)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Looks for a MessageField object with a field ID equal to aFieldId and returns it as a short (integer) value.
	 *
	 * @param aFieldId - field identifier
	 * @return short encoded field data
	 * @exception ExceptionRequestFailed - thrown only if a field ID could not be found in this message, or if a field's ID is found,
	 *          but its data were not insertable to short.
	 */
	public int getFieldDataShort(int aFieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(aFieldId);

		if (field == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[2] + aFieldId + "");
			throw new ExceptionRequestFailed();
		}

		Short sdata = field.getShort();
		if (sdata == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[32]);
			throw new ExceptionRequestFailed();
		}
		return sdata.intValue();
	}

	/**
	 * Looks for a MessageField object with a field ID equal to aFieldId and returns it as a long value.
	 *
	 * @param aFieldId - field identifier
	 * @return long encoded field data
	 * @exception ExceptionRequestFailed - thrown only if a field ID could not be found in this message, or if a field's ID is found,
	 *          but its data were not insertable to long.
	 */
	public long getFieldDataLong(int aFieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(aFieldId);

		if (field == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[2] + aFieldId + "");
			throw new ExceptionRequestFailed();
		}

		Long ldata = field.getLong();
		if (ldata == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[4]);
			throw new ExceptionRequestFailed();
		}
		return ldata.longValue();
	}

	/**
	 * Looks for a MessageField object with a field ID equal to aFieldId and returns it as a byte value without sign.
	 *
	 * @param aFieldId - field identifier
	 * @return unsigned byte contained in the field
	 * @exception ExceptionRequestFailed - thrown only if a field ID could not be found in this message, or if a field's ID is found,
	 *          but its data were not insertable to byte.
	 */
	public int getFieldDataByte(int aFieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(aFieldId);

		if (field == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[2] + aFieldId + "");
			throw new ExceptionRequestFailed();
		}

		Byte bdata = field.getByte();
		if (bdata == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[30]);
			throw new ExceptionRequestFailed();
		}
		return bdata.intValue() & 0xFF;
	}

	/**
	 * Retrieves field with fieldType value from payload, converts it to String assuming UTF encoded byte[].
	 *
	 * @param aFieldId - field identifier
	 * @return Java String created from encoded field data
	 * @exception ExceptionRequestFailed - thrown only if a field ID could not be found in this message, or if its data were not
	 *          insertable to String.
	 */
	public String getFieldDataUTF(int aFieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(aFieldId);

		if (field == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[2] + aFieldId + "");
			throw new ExceptionRequestFailed();
		}

		String sdata = field.getUTF();
		if (sdata == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[31]);
			throw new ExceptionRequestFailed();
		}
		return sdata;
	}

	/**
	 * Retrieves field with fieldType value from payload, converts it to X509Certificate.
	 *
	 * @param aFieldId - field identifier
	 * @return X509Certificate decoded from data contained in the specified field
	 * @exception ExceptionRequestFailed - thrown only if a field ID could not be found in this message, or if its data were not
	 *          insertable to X509Certificate.
	 */
	public X509Certificate getFieldDataX509Cert(int aFieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(aFieldId);

		if (field == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[2] + aFieldId + "");
			throw new ExceptionRequestFailed();
		}

		X509Certificate certdata = field.getX509Cert();
		if (certdata == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[3]);
			throw new ExceptionRequestFailed();
		}
		return certdata;
	}

	/**
	 * Retrieves field with fieldType value from payload, converts it to an RSA PublicKey.
	 *
	 * @param aFieldId - field identifier
	 * @return PublicKey decoded from data contained in the specified field
	 * @exception ExceptionRequestFailed - thrown only if a field ID could not be found in this message, or if its data were not
	 *          insertable to PublicKey.
	 */
	public PublicKey getFieldDataPublicKey(int aFieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(aFieldId);

		if (field == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[2] + aFieldId + "");
			throw new ExceptionRequestFailed();
		}

		PublicKey keydata = field.getRSAPublicKey();
		if (keydata == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[5]);
			throw new ExceptionRequestFailed();
		}
		return keydata;
	}

	/**
	 * Retrieves field with fieldType value from payload, converts it to PrivateKey.
	 *
	 * @param aFieldId - field identifier
	 * @return PrivateKey decoded from data contained in the specified field
	 * @exception ExceptionRequestFailed - thrown only if a field ID could not be found in this message, or if its data were not
	 *          insertable to PrivateKey.
	 */
	public PrivateKey getFieldDataPrivateKey(int aFieldId) throws ExceptionRequestFailed
	{
		MessageField field = findField(aFieldId);

		if (field == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[2] + aFieldId + "");
			throw new ExceptionRequestFailed();
		}

		PrivateKey keydata = field.getPrivateKey();
		if (keydata == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[34]);
			throw new ExceptionRequestFailed();
		}
		return keydata;
	}

	/**
	 * Checks validity of the message: does it contain a valid combination of required fields and optional fields in this message.
	 * The default implementation here always returns true, so make sure any subclass that uses optional fields, or needs to do
	 * additional validity tests overrides this method.
	 * <p>
	 *
	 * @return true if the message is valid
	 */
	public boolean isValid()
	{
		Trace.logInfo(encodedStrings[1], encodedStrings[29]);
		return true;
	}

	/**
	 * Checks if this reply is valid with respect to locally saved state of the last request message.
	 * The default implementation here always returns false.
	 * <p>
	 *
	 * @param aRequest - ADSAP2 request associated with this reply
	 * @return true if request and this instance are a valid pair of request and reply, false otherwise
	 */
	public boolean isReplyValid(Adsap2Message aRequest)
	{
		Trace.logInfo(encodedStrings[1], encodedStrings[0]);
		return false;
	}

	/**
	 * Encodes this object into byte array, with MSB written first.
	 * <p>
	 *
	 * @return byte[] representing this message
	 */
	public byte[] toByteArray() 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			dos.writeByte(1);	// protocol signature
			dos.writeBytes(encodedStrings[7]);
			dos.writeByte(getCommandId());
			dos.writeInt(getRecordLength());

			// write tlv fields
			for (Enumeration fieldsList = fields.elements(); fieldsList.hasMoreElements(); ) 
			{
				MessageField fieldObject = (MessageField)fieldsList.nextElement();
				dos.writeByte(fieldObject.getFieldId());
				byte[] fieldData = fieldObject.getFieldData();
				dos.writeShort(fieldData.length);
				dos.write(fieldData);
				if (Adsap2Message.loopBreakFlag != 0) break;
			}

			// write field separator
			if (fields.size()>0) 
				dos.writeByte(0xFF);

			// write END OF RECORD
			dos.writeByte(0x0D);
		}
		catch (IOException ioe)
		{
			Trace.logError(encodedStrings[1], encodedStrings[6], ioe);
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * Creates instance of suitable Adsap2 message identified by <cmdId>.
	 * <p>
	 *
	 * @return fully instantiated Adsap2 message with specified optional fields
	 * @exception ExceptionNotSupported - message identified by specified command id is not supported.
	 */
	private static Adsap2Message createMessage(int aCommandId, Vector aFields) throws ExceptionNotSupported
	{
		switch (aCommandId)
		{
			case 3:
				return new Adsap2PreauthorizeRequest(aFields);
			case 4:
				return new Adsap2AuthorizeRequest(aFields);
			case 131:
				return new Adsap2PreauthorizeReply(aFields);
			case 132:
				return new Adsap2AuthorizeReply(aFields);
			case 129:
				return new Adsap2StatusReply(aCommandId, aFields);
			case 130:
				return new Adsap2StatusReply(aCommandId, aFields);
			case 1:
				return new Adsap2SetCertificatesRequest(aFields);
			case 2:
				return new Adsap2ClearCertificatesRequest(aFields);
			default:
				Trace.logError(encodedStrings[1], encodedStrings[33] + aCommandId + "");
				throw new ExceptionNotSupported();
		}
	}

	/**
	 * Reads a valid ADSAP2 message from the stream passed as the parameter.
	 * <p>
	 *
	 * @param aDataInputStream - stream from which the message is being read
	 * @return message instance identified by command id read from the input stream
	 * @exception ExceptionRequestFailed - protocol format is not met, or the payload is bigger than max allowed payload size;
	 */
	public static Adsap2Message readMessage(DataInputStream aDataInputStream) throws ExceptionRequestFailed, IOException 
	{
		Vector fields = new Vector();
	 	Adsap2Message msg = null;

		Trace.logInfo(encodedStrings[1], encodedStrings[19]);
		try
		{
			// check protocol signature
			Trace.logInfo(encodedStrings[1], encodedStrings[11]);
			int ppti = aDataInputStream.readByte();
			if (ppti != 1)
			{
				Trace.logError(encodedStrings[1], encodedStrings[27] + ppti + "");
				throw new ExceptionRequestFailed();
			}

			// check magic string
			Trace.logInfo(encodedStrings[1], encodedStrings[13]);
			byte[] theBytes = new byte[6];
			aDataInputStream.readFully(theBytes, 0, 6);
			String theString = new String(theBytes);
			Trace.logInfo(encodedStrings[1], encodedStrings[26] + theString);
			if (!theString.equalsIgnoreCase(encodedStrings[7]))
			{
				Trace.logError(encodedStrings[1], encodedStrings[24]);
				throw new ExceptionRequestFailed();
			}

			// read command id
			Trace.logInfo(encodedStrings[1], encodedStrings[16]);
			int commandId = aDataInputStream.readUnsignedByte();
			Trace.logInfo(encodedStrings[1], encodedStrings[21] + commandId);

			// read record length
			Trace.logInfo(encodedStrings[1], encodedStrings[20]);
			int recordLen = aDataInputStream.readInt();	// 32 bit record length
			Trace.logInfo(encodedStrings[1], encodedStrings[22] + recordLen);
			if ((recordLen<0) || (recordLen>8192))
			{
				Trace.logError(encodedStrings[1], encodedStrings[8]);
				throw new ExceptionRequestFailed();
			}

			// read overall number of bytes into a byte array
			Trace.logInfo(encodedStrings[1], encodedStrings[9]);
			byte[] theRecord = new byte[recordLen];
			aDataInputStream.readFully(theRecord, 0, theRecord.length);

			// read end of record, must be 0x0D
			Trace.logInfo(encodedStrings[1], encodedStrings[12]);
			Trace.logInfo(encodedStrings[1], encodedStrings[17]);
			int eor = aDataInputStream.readByte();
			if (eor != 0x0D)
			{
				Trace.logError(encodedStrings[1], encodedStrings[23] + eor);
				throw new ExceptionRequestFailed();
			}
			Trace.logInfo(encodedStrings[1], encodedStrings[15]);

			// read tlv fields
			if (theRecord.length > 0)
			{
				Trace.logInfo(encodedStrings[1], encodedStrings[28]);

				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(theRecord));
				while (dis.available() > 1)
				{
					int fieldType = dis.readUnsignedByte();

					// read field length
					int fieldLen = dis.readUnsignedShort();
					Trace.logInfo(encodedStrings[1], encodedStrings[25] + fieldType + encodedStrings[14] + fieldLen);

					// read field data
					byte[] bytes = new byte[fieldLen];
					dis.readFully(bytes, 0, fieldLen);
					fields.add(new MessageField(fieldType, bytes));

					if (Adsap2Message.loopBreakFlag != 0)
					{
						ThreadAsmpSession.instanceCount++;
						break;
					}
				}

				if (Adsap2Message.loopBreakFlag != 0) Trace.logInfo(encodedStrings[1], encodedStrings[10]);
			}
			else
			{
				Trace.logInfo(encodedStrings[1], encodedStrings[10]);
			}

			msg = Adsap2Message.createMessage(commandId, fields);
		}
		catch (ExceptionNotSupported e)
		{
			Trace.logError(encodedStrings[1], encodedStrings[18], e);
			throw new ExceptionRequestFailed();
		}

		return msg;
	}

	private static char[] xorDecode(String eStr)
	{
		char[] data = eStr.toCharArray();
		if (data.length == 1)
		{
			data[0] ^= 0x70;
		}
		return data;
	}

	private static String toXoredChars(char[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			int key = 0x70;
			switch (i % 5)
			{
				case 0: key = 0x42; break;
				case 1: key = 0x3A; break;
				case 2: key = 0x6C; break;
				case 3: key = 0x77; break;
			}
			data[i] = (char)(data[i] ^ key);
		}
		return new String(data).intern();
	}

	/**
	 * Encoded log and protocol strings, decoded once at class initialization.
	 */
	private static final String[] encodedStrings =
	{
		toXoredChars(xorDecode("")),				// index 0
		toXoredChars(xorDecode("")),			// index 1
		toXoredChars(xorDecode("")),			// index 2
		toXoredChars(xorDecode("")),			// index 3
		toXoredChars(xorDecode("")),			// index 4
		toXoredChars(xorDecode("")),			// index 5
		toXoredChars(xorDecode("")),				// index 6
		toXoredChars(xorDecode("")),			// index 7
		toXoredChars(xorDecode("")),			// index 8
		toXoredChars(xorDecode("")),			// index 9
		toXoredChars(xorDecode("")),				// index 10
		toXoredChars(xorDecode("")),		// index 11
		toXoredChars(xorDecode("")),	// index 12
		toXoredChars(xorDecode("")),	// index 13
		toXoredChars(xorDecode("")),	// index 14
		toXoredChars(xorDecode("")),	// index 15
		toXoredChars(xorDecode("")),	// index 16
		toXoredChars(xorDecode("")),	// index 17
		toXoredChars(xorDecode("")),// index 18
		toXoredChars(xorDecode("")),	// index 19
		toXoredChars(xorDecode("")),	// index 20
		toXoredChars(xorDecode("")),	// index 21
		toXoredChars(xorDecode("")),	// index 22
		toXoredChars(xorDecode("")),	// index 23
		toXoredChars(xorDecode("")),	// index 24
		toXoredChars(xorDecode("")),	// index 25
		toXoredChars(xorDecode("")),	// index 26
		toXoredChars(xorDecode("")),	// index 27
		toXoredChars(xorDecode("")),		// index 28
		toXoredChars(xorDecode("")),		// index 29
		toXoredChars(xorDecode("")),// index 30
		toXoredChars(xorDecode("")),// index 31
		toXoredChars(xorDecode("")),// index 32
		toXoredChars(xorDecode("")),		// index 33
		toXoredChars(xorDecode("")),	// index 34
	};

}
