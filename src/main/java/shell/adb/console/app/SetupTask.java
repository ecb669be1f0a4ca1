package shell.adb.console.app;

import com.dramerix.fos7.debloater.AdbShell;

import shell.adb.console.app.dialog.MessageDialog;
import shell.adb.crypto.AdbKeys;

/** Makes and saves the key pair, closes the setup dialog and recreates the activity to connect. */
public class SetupTask implements Runnable
{
	public final AdbShell shell;

	public SetupTask(AdbShell shell)
	{
		this.shell = shell;
	}

	@Override
	public void run()
	{
		try
		{
			// The returned keys are not kept; the recreated activity loads them from the files
			// dir.
			AdbKeys.create(shell.getFilesDir());
		}
		catch (Exception e)
		{
			// Returns before recreate, so a failed setup does not connect.
			shell.runOnUiThread(new MessageDialog(shell, "Setup Failed", "The key pair could not be made: " + e, true));
			return;
		}

		shell.runOnUiThread(shell.setupDialog);
		shell.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				shell.recreate();
			}
		});
	}
}
