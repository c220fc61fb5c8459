/*
 * Logs a handled exception by printing its stack trace and reporting it to Crashlytics, then
 * reports any failure from that step instead.
 */
package com.solvanix.nchat.logger;

import com.crashlytics.android.Crashlytics;

/**
 * Class to handle all logging operations.
 */
public class ChatLogger
{

	public static void logHandledException(Exception e)
	{
		try
		{
			e.printStackTrace();
			Crashlytics.logException(e);

		} catch (Exception ex)
		{
			Crashlytics.logException(ex);
		}
	}

}
