/*
 * Fans each connection event out to that connection's listener list, whose first entry is always
 * the service, and keeps a TextBuffer of each connection's decoded output. Lists change only under
 * the manager's lock. Each event takes a copy through listenersOf and calls the listeners outside
 * the lock, so a listener may call back into the manager. A connection's buffer exists from its
 * first addListener until drop.
 */
package adb.shell.protocol.core.manager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;

import shell.adb.console.app.buffer.TextBuffer;
import shell.adb.console.app.connection.ConnectionListener;
import shell.adb.console.app.connection.ShellConnection;
import shell.adb.crypto.AdbKeys;

/**
 * The listener of every connection: keeps each connection's console text and hands each event on
 * to that connection's listeners, the service first.
 */
public class ConnectionManager implements ConnectionListener
{
	public final ConnectionListener service;
	/**
	 * ShellConnection does not override equals, so connections match here by identity.
	 */
	public HashMap<ShellConnection, LinkedList<ConnectionListener>> listeners = new HashMap<ShellConnection, LinkedList<ConnectionListener>>();
	public HashMap<ShellConnection, TextBuffer> buffers = new HashMap<ShellConnection, TextBuffer>();

	public ConnectionManager(ConnectionListener service)
	{
		this.service = service;
	}

	public synchronized void addListener(ShellConnection connection, ConnectionListener listener)
	{
		LinkedList<ConnectionListener> list = listeners.get(connection);
		if (list == null)
		{
			list = new LinkedList<ConnectionListener>();
			// The service goes first, so it answers getKeys and hears every event before the
			// listener added below.
			list.add(service);
			listeners.put(connection, list);
			// A connection must go through addListener before its first data arrives, because
			// onDataReceived appends to this buffer.
			buffers.put(connection, new TextBuffer());
		}

		// Adding the same listener twice makes it hear each event twice.
		list.add(listener);
	}

	/** Forgets the connection, its listeners and its text. */
	public synchronized void drop(ShellConnection connection)
	{
		listeners.remove(connection);
		buffers.remove(connection);
	}

	/** A copy of the connection's listeners, so that none is called under the lock. */
	public synchronized LinkedList<ConnectionListener> listenersOf(ShellConnection connection)
	{
		LinkedList<ConnectionListener> list = listeners.get(connection);
		return (list == null ? new LinkedList<ConnectionListener>() : new LinkedList<ConnectionListener>(list));
	}

	@Override
	public AdbKeys getKeys(ShellConnection connection)
	{
		// The first non-null answer wins, in list order. With no listeners, or none answering, the
		// result is null.
		for (ConnectionListener listener : listenersOf(connection))
		{
			AdbKeys keys = listener.getKeys(connection);
			if (keys != null)
				return (keys);
		}

		return (null);
	}

	@Override
	public boolean isConsole()
	{
		return true;
	}

	@Override
	public void onConnected(ShellConnection connection)
	{
		for (ConnectionListener listener : listenersOf(connection))
			listener.onConnected(connection);
	}

	@Override
	public void onDataReceived(ShellConnection connection, byte[] data, int offset, int length)
	{
		TextBuffer buffer;
		synchronized (this)
		{
			buffer = buffers.get(connection);
		}
		// Each chunk is decoded on its own and appended before any listener runs, so
		// onBufferUpdated sees text that already includes this chunk.
		buffer.append(new String(data, offset, length, StandardCharsets.UTF_8));

		for (ConnectionListener listener : listenersOf(connection))
		{
			// Only consoles get the raw bytes and then the shared buffer, in that order. Other
			// listeners hear only the connect, fail, error and close events.
			if (listener.isConsole())
			{
				listener.onDataReceived(connection, data, offset, length);
				listener.onBufferUpdated(connection, buffer);
			}
		}
	}

	@Override
	public void onBufferUpdated(ShellConnection connection, TextBuffer buffer)
	{
		// The manager makes the buffer updates itself, in onDataReceived.
	}

	@Override
	public void onConnectionFailed(ShellConnection connection)
	{
		for (ConnectionListener listener : listenersOf(connection))
			listener.onConnectionFailed(connection);
	}

	@Override
	public void onConnectionError(ShellConnection connection, Exception e)
	{
		for (ConnectionListener listener : listenersOf(connection))
			listener.onConnectionError(connection, e);
	}

	@Override
	public void onConnectionClosed(ShellConnection connection)
	{
		for (ConnectionListener listener : listenersOf(connection))
			listener.onConnectionClosed(connection);
	}
}
