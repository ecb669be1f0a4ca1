package shell.adb.console.app.connection;

/** Connects its connection on the thread that runs it. */
public class ConnectTask implements Runnable
{
	public final ShellConnection connection;

	public ConnectTask(ShellConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public void run()
	{
		// Blocks until the shell ends, so run it off the UI thread.
		connection.connect();
	}
}
