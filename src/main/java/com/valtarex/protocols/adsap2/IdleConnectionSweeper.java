package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

/**
 * this is a thread that closes connections if they are no longer active
 */

class IdleConnectionSweeper extends ThreadContinuous {

	private volatile boolean suspended = false;

	final Adsap2Server server;

	private static final String[] strings = { decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")) };

	/**
	 * IdleConnectionSweeper constructor.
	 * 
	 * @param serverIn
	 *            the Adsap2 server object
	 * @param sleepTime
	 *            milliseconds to sleep between checks
	 */
	IdleConnectionSweeper(Adsap2Server serverIn, long sleepTime) {
		super(sleepTime);
		this.server = serverIn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valtarex.lib.util.ThreadContinuous#performTask()
	 */
	protected void performTask() {
		if (!suspended) {
			Adsap2Server.runInactivityCheck(server);
		}
	}

	/**
	 * suspendThread method stops sweeping connections
	 */
	public void suspendThread() {
		Trace.logInfo(strings[1], strings[2]);
		suspended = true;
	}

	/**
	 * resumeThread method resumes sweeping connections
	 */
	public void resumeThread() {
		Trace.logInfo(strings[1], strings[0]);
		suspended = false;
	}

	private static char[] prepareChars(String value) {
		char[] charArray = value.toCharArray();
		if(charArray.length == 1) {
			charArray[0] = (char) (charArray[0] ^ 64);
		}
		return charArray;
	}
	
	private static String decodeString(char[] messageArray) {
		for (int i = 0; i < messageArray.length; i++) {
			int encodeKey;
			switch(i%5) {
			case 0:
				encodeKey = 99;
				break;
			case 1:
				encodeKey = 17;
				break;
			case 2:
				encodeKey = 105;
				break;
			case 3:
				encodeKey = 111;
				break;
			default:
				encodeKey = 64;
				break;
			}
			messageArray[i] = (char) (messageArray[i] ^ encodeKey);
		}
		return new String(messageArray).intern();
	}
}
