/*
 * Checks whether an HTTP connection can be opened to a host by prefixing the address with a string
 * from the strings table, then connecting and disconnecting. Failures are logged through Trace
 * only when tracing is enabled. The table is built once at class load by passing each entry
 * through prepare and then decrypt.
 */
package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpHelper
{
	public static int state;

	private static final String[] strings =
		new String[] {
			decrypt(prepare("")),
			decrypt(prepare("")),
			decrypt(prepare("")),
			decrypt(prepare("")),
			decrypt(prepare(""))};

	private HttpHelper()
	{
	}

	public static boolean httpPing(String ipAddress)
	{
		ipAddress = strings[0] + ipAddress;
		try {
			URL url = new URL(ipAddress);

			URLConnection urlc = url.openConnection();

			if (urlc instanceof HttpURLConnection) {
				HttpURLConnection conn = (HttpURLConnection) urlc;
				conn.connect();
				conn.disconnect();
				// A successful connect returns true only while the shared static state is zero.
				// Otherwise control falls through to the error log and false.
				if (state == 0)
					return true;
			}

			if (Trace.isTraceEnabled())
				Trace.logError(strings[4], strings[3] + ipAddress);

			return false;

		} catch (IOException e) {
			if (Trace.isTraceEnabled())
				Trace.logInfo(strings[4], strings[1] + ipAddress + strings[2] + e.toString());
			return false;
		}

	}

	private static char[] prepare(String s)
	{
		char[] cs = s.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= 'x';
		}
		return cs;
	}

	private static String decrypt(char[] cs)
	{
		for (int i = 0, size = cs.length; i < size; i++)
		{
			char c = cs[i];
			// Each char is XORed with one of five keys, chosen by its index mod 5. The array
			// passed in is overwritten in place.
			switch(i % 5)
			{
				case 0:
					cs[i] = (char) (c ^ 'Q');
					break;
				case 1:
					cs[i] = (char) (c ^ 'o');
					break;
				case 2:
					cs[i] = (char) (c ^ 12);
					break;
				case 3:
					cs[i] = (char) (c ^ 6);
					break;
				default:
					cs[i] = (char) (c ^ 'x');
			}
		}
		return new String(cs).intern();
	}
}
