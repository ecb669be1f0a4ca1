package shell.adb.console.app;

import android.widget.CheckBox;

import com.dramerix.fos7.debloater.AdbShell;

/** Checks each box whose package the last "pm list packages -d" reply lists as disabled. */
public class PackageListUpdater implements Runnable
{
	public final AdbShell shell;

	public PackageListUpdater(AdbShell shell)
	{
		this.shell = shell;
	}

	/** Whether a line of the listing is exactly "package:" and the name; a pty ends it with "\r\n". */
	public static boolean isDisabled(String listing, String name)
	{
		// The leading newline lets the first line match, and the "\r\n" end keeps "com.amazon.ssm"
		// from matching the line for "com.amazon.ssmsys".
		return (("\n" + listing).contains("\npackage:" + name + "\r\n"));
	}

	@Override
	public void run()
	{
		for (int i = 0; i < shell.bloatPackages.length; i++)
		{
			// Box i has view id i, the index of its package.
			CheckBox checkBox = shell.checkboxLayout.findViewById(i);
			checkBox.setChecked(isDisabled(shell.outputText, shell.bloatPackages[i]));
		}
	}
}
