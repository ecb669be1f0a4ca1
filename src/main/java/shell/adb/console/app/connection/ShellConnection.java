package shell.adb.console.app.connection;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/** One adb connection to host:port, running the device's shell. */
public class ShellConnection implements Closeable
{
	public final String host;
	public final int port;
	public final ConnectionListener listener;
	/** Written to the shell in order, once connected. */
	public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
	public Socket socket;
	public AdbStream stream;
	public Thread writer;

	public ShellConnection(String host, int port, ConnectionListener listener)
	{
		this.host = host;
		this.port = port;
		this.listener = listener;
	}

	/** Connects, authenticates, opens the shell and reads it until it ends. */
	public void connect()
	{
		try
		{
			socket = new Socket(host, port);
			// getKeys must return a key pair: null throws here, and the connection reports
			// failure.
			AdbConnection adb = AdbConnection.create(socket, listener.getKeys(this).crypto);
			adb.connect();
			stream = adb.open("shell:");
		}
		catch (Exception e)
		{
			// Closed before the listener hears, so the socket is released whatever the listener
			// does.
			close();
			listener.onConnectionFailed(this);
			return;
		}

		writer = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
						stream.write(sendQueue.take());
				}
				catch (Exception e)
				{
					// The stream is closed or close() interrupted the wait; the reader tells.
				}
			}
		});
		// Bytes queued before this point are kept and sent in order once the writer starts.
		listener.onConnected(this);
		writer.start();

		try
		{
			while (true)
			{
				byte[] data = stream.read();
				listener.onDataReceived(this, data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			// A closed stream means the shell ended; any other read failure is an error.
			if (stream.isClosed())
				listener.onConnectionClosed(this);
			else
				listener.onConnectionError(this, e);
		}
		// Also stops the writer, which would otherwise wait in take() forever.
		close();
	}

	@Override
	public void close()
	{
		// The interrupt ends the writer's take(); closing the socket ends a read or write that is
		// blocked.
		if (writer != null)
			writer.interrupt();

		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
