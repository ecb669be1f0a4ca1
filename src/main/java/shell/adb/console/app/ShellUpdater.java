package shell.adb.console.app;

import com.dramerix.fos7.debloater.AdbShell;

/** Shows the console buffer in the shell view now and scrolls to its end. */
public class ShellUpdater implements Runnable
{
	public final AdbShell shell;

	public ShellUpdater(AdbShell shell)
	{
		this.shell = shell;
	}

	@Override
	public void run()
	{
		if (shell.outputBuffer != null)
		{
			// The buffer is locked while its array is read, so the view copies a data and length
			// pair that belong together.
			synchronized (shell.outputBuffer)
			{
				shell.shellView.setText(shell.outputBuffer.data, 0, shell.outputBuffer.length);
			}
		}

		// Posted so the scroll runs after the view lays out the new text; it runs even with no
		// buffer.
		shell.shellView.post(new ScrollToBottom(shell));
	}
}
