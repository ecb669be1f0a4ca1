package shell.adb.console.app.connection;

import shell.adb.console.app.buffer.TextBuffer;
import shell.adb.crypto.AdbKeys;

/** Told of what happens on a ShellConnection. */
public interface ConnectionListener
{
	/** The key pair that authenticates the connection, or null. */
	AdbKeys getKeys(ShellConnection connection);

	/** Whether this listener is a console, which takes the data and buffer updates. */
	boolean isConsole();

	/**
	 * Called on the connection's thread before its writer starts; anything queued by then is sent
	 * in order once it does.
	 */
	void onConnected(ShellConnection connection);

	/**
	 * The bytes from offset for length are this chunk of the shell's output.
	 */
	void onDataReceived(ShellConnection connection, byte[] data, int offset, int length);

	void onBufferUpdated(ShellConnection connection, TextBuffer buffer);

	/** The connection could not be made. */
	void onConnectionFailed(ShellConnection connection);

	/** An error after the connection was made. */
	void onConnectionError(ShellConnection connection, Exception e);

	/** The shell's stream ended. */
	void onConnectionClosed(ShellConnection connection);
}
