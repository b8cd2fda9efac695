package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Class to model ADSAP2 PreauthorizeReply message.
 */
public class Adsap2PreauthorizeReply extends Adsap2StatusReply 
{
	/**
	 * Used by Adsap2Message and by the factory methods below.
	 */
	protected Adsap2PreauthorizeReply(Vector aFields)
	{
		super(131, aFields);
	}

	/*------------------- Specific getters -------------------*/

	public String getUsername() throws ExceptionRequestFailed
	{
		return getFieldDataUTF(2);
	}

	public int getPreemptionLevel() throws ExceptionRequestFailed
	{
		return getFieldDataByte(3);
	}

	public int getSessionState() throws ExceptionRequestFailed
	{
		return getFieldDataByte(4);
	}

	/*------------------- Message factory methods -------------------*/

	/**
	 * Preauthorize reply message factory method.
	 * <p>
	 *
	 * @param aStatusCode - status code
	 * @return Preauthorize reply message
	 * @exception ExceptionRequestFailed - status code other than 0 or 256
	 */
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int aStatusCode) throws ExceptionRequestFailed
	{
		if (aStatusCode != 0 && aStatusCode != 256)
		{
			Trace.logError(encodedStrings[1], encodedStrings[0] + aStatusCode + "");
			throw new ExceptionRequestFailed();
		}
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, aStatusCode));
		return new Adsap2PreauthorizeReply(fields);
	}

	/**
	 * Preauthorize reply message factory method.
	 * <p>
	 *
	 * @param aStatusCode - status code
	 * @param aUsername - user name carried in the reply
	 * @return Preauthorize reply message
	 * @exception ExceptionRequestFailed - status code != 261
	 */
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int aStatusCode, String aUsername) throws ExceptionRequestFailed
	{
		if (aStatusCode != 261)
		{
			Trace.logError(encodedStrings[1], encodedStrings[0] + aStatusCode + "");
			throw new ExceptionRequestFailed();
		}

		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, aStatusCode));
		fields.add(MessageField.createMessageFieldUTF(2, aUsername));

		return new Adsap2PreauthorizeReply(fields);
	}

	/**
	 * Preauthorize reply message factory method.
	 * <p>
	 *
	 * @param aStatusCode - status code
	 * @param aPreemptionLevel - preemption level
	 * @param aSessionState - session state
	 * @return Preauthorize reply message
	 * @exception ExceptionRequestFailed - status code != 257, or invalid session state
	 */
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int aStatusCode, int aPreemptionLevel, int aSessionState) throws ExceptionRequestFailed
	{
		if (aStatusCode != 257)
		{
			Trace.logError(encodedStrings[1], encodedStrings[0] + aStatusCode + "");
			throw new ExceptionRequestFailed();
		}

		if (!isSessionStateValid(aSessionState))
		{
			Trace.logError(encodedStrings[1], encodedStrings[10] + aSessionState + "");
			throw new ExceptionRequestFailed();
		}

		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, aStatusCode));
		fields.add(MessageField.createMessageFieldByte(3, aPreemptionLevel));
		fields.add(MessageField.createMessageFieldByte(4, aSessionState));
		return new Adsap2PreauthorizeReply(fields);
	}

	/**
	 * Preauthorize reply message factory method.
	 * <p>
	 *
	 * @param aStatusCode - status code
	 * @param aPreemptionLevel - preemption level
	 * @return Preauthorize reply message
	 * @exception ExceptionRequestFailed - status code != 258
	 */
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int aStatusCode, int aPreemptionLevel) throws ExceptionRequestFailed
	{
		if (aStatusCode != 258)
		{
			Trace.logError(encodedStrings[1], encodedStrings[0] + aStatusCode + "");
			throw new ExceptionRequestFailed();
		}
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, aStatusCode));
		fields.add(MessageField.createMessageFieldByte(3, aPreemptionLevel));
		return new Adsap2PreauthorizeReply(fields);
	}

	/*------------------- Validity checking methods -------------------*/

	/**
	 * Checks session state validity: only the two lowest bits may be set.
	 * <p>
	 *
	 * @param aSessionState - session state to check
	 * @returns true if session state value is valid
	 */
	private static boolean isSessionStateValid(int aSessionState)
	{
		if ( (aSessionState & ~3) == 0)
		{
			Trace.logInfo(encodedStrings[1], encodedStrings[9] + aSessionState + "");
			return true;
		}
		else
		{
			Trace.logInfo(encodedStrings[1], encodedStrings[8] + aSessionState + "");
			return false;
		}
	}

	@Override
	public boolean isValid()
	{
		Trace.logInfo(encodedStrings[1], encodedStrings[4]);

		int statusCode = 0;

		try
		{
			statusCode = getStatus();
		}
		catch (ExceptionRequestFailed e)
		{
			Trace.logError(encodedStrings[1], encodedStrings[3]);
			return false;
		}

		// status 0 and 256 carry only the status field
		if ( (statusCode == 0 || statusCode == 256) && getNumberOfFields() > 1)
		{
			Trace.logError(encodedStrings[1], encodedStrings[7]);
			return false;
		}

		// status 257 needs preemption level and session state
		if (statusCode == 257)
		{
			if (!isFieldAvailable(3) || !isFieldAvailable(4))
			{
				Trace.logError(encodedStrings[1], encodedStrings[5]);
				return false;
			}
		}

		// status 258 needs preemption level
		if (statusCode == 258)
		{
			if (!isFieldAvailable(3))
			{
				Trace.logError(encodedStrings[1], encodedStrings[6]);
				return false;
			}
		}

		// status 261 needs user name
		if (statusCode == 261)
		{
			if (!isFieldAvailable(2))
			{
				Trace.logError(encodedStrings[1], encodedStrings[2]);
				return false;
			}
		}

		return true;
	}

	private static char[] xorDecode(String eStr)
	{
		char[] data = eStr.toCharArray();
		if (data.length == 1)
		{
			data[0] ^= 0x59;
		}
		return data;
	}

	private static String toXoredChars(char[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			int key = 0x59;
			switch (i % 5)
			{
				case 0: key = 0x22; break;
				case 1: key = 0x5F; break;
				case 2: key = 0x23; break;
				case 3: key = 0x68; break;
			}
			data[i] = (char)(data[i] ^ key);
		}
		return new String(data).intern();
	}

	/**
	 * Encoded log strings, decoded once at class initialization.
	 */
	private static final String[] encodedStrings =
	{
		toXoredChars(xorDecode("")),			// index 0
		toXoredChars(xorDecode("")),		// index 1
		toXoredChars(xorDecode("")), 	// index 2
		toXoredChars(xorDecode("")),			// index 3
		toXoredChars(xorDecode("")),	// index 4
		toXoredChars(xorDecode("")),		// index 5
		toXoredChars(xorDecode("")),		// index 6
		toXoredChars(xorDecode("")),		// index 7
		toXoredChars(xorDecode("")),		// index 8
		toXoredChars(xorDecode("")),	// index 9
		toXoredChars(xorDecode("")),	// index 10
	};
}
