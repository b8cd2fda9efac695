package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

/**
 * Lets threads wait until startup and execution have been reported complete.
 */
class StartupExecutionGate {

	private boolean startupDone;
	private boolean executionDone;
	final Adsap2Server server;

	private static final String[] strings = { decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")) };

	/**
	 * Initialize things
	 */
	public StartupExecutionGate(Adsap2Server serverIn) {
		this.server = serverIn;
		this.startupDone = false;
		this.executionDone = false;
	}

	/**
	 * Convenience method to wait until startupComplete() has been called or the thread is interrupted.
	 */
	public synchronized void waitUntilStartupComplete() {
		Trace.logInfo(strings[1], strings[4]); //$NON-NLS-1$
		while (!startupDone) {
			try {
				Trace.logInfo(strings[1], strings[0]);
				wait();
			} catch (InterruptedException e) {
				Trace.logInfo(strings[1], strings[2]);
				Thread.currentThread().interrupt();
				return;
			}
		}
		Trace.logInfo(strings[1], strings[3]); //$NON-NLS-1$
	}

	/**
	 * Convenience method to wait unitl executionComplete() has been called or the thread is interrupted.
	 */
	public synchronized void waitUntilExcecutionComplete() {
		Trace.logInfo(strings[1], strings[7]); //$NON-NLS-1$
		while (!executionDone) {
			try {
				Trace.logInfo(strings[1], strings[6]);
				wait();
			} catch (InterruptedException e) {
				Trace.logInfo(strings[1], strings[8]);
				Thread.currentThread().interrupt();
				return;
			}
		}
		Trace.logInfo(strings[1], strings[5]); //$NON-NLS-1$
	}

	/**
	 * Notify those waiting that startup tasks have completed.
	 */
	public synchronized void startupComplete() {
		Trace.logInfo(strings[1], strings[11]); //$NON-NLS-1$
		this.startupDone = true;
		notifyAll();
	}

	/**
	 * Notify those waiting that excution tasks have completed.
	 */
	public synchronized void executionComplete() {
		Trace.logInfo(strings[1], strings[9]); //$NON-NLS-1$
		if (!this.startupDone) {
			Trace.logError(strings[1], strings[10]); //$NON-NLS-1$
			startupDone = true;
		}
		this.executionDone = true;
		notifyAll();
	}
	
	private static char[] prepareChars(String value) {
		char[] charArray = value.toCharArray();
		if(charArray.length == 1) {
			charArray[0] = (char) (charArray[0] ^ 108);
		}
		return charArray;
	}
	
	private static String decodeString(char[] messageArray) {
		for (int i = 0; i < messageArray.length; i++) {
			int encodeKey;
			switch(i%5) {
			case 0:
				encodeKey = 84;
				break;
			case 1:
				encodeKey = 124;
				break;
			case 2:
				encodeKey = 92;
				break;
			case 3:
				encodeKey = 119;
				break;
			default:
				encodeKey = 108;
				break;
			}
			messageArray[i] = (char) (messageArray[i] ^ encodeKey);
		}
		return new String(messageArray).intern();
	}
}
