package a.e.b;

import java.io.Closeable;
import java.io.File;

import shell.adb.crypto.AdbKeys;

public class f
{
	/** The key pair stored in dir, or null when there is none. */
	public static AdbKeys s(File dir)
	{
		// Any failure to read the files also gives null, so null cannot tell missing keys from
		// unreadable ones.
		try
		{
			return (AdbKeys.load(dir));
		}
		catch (Exception e)
		{
			return (null);
		}
	}

	/** Closes the connection, ignoring any error. */
	public static void t(Closeable connection)
	{
		try
		{
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
		}
	}
}
