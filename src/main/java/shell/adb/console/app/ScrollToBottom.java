package shell.adb.console.app;

import android.view.View;

import com.dramerix.fos7.debloater.AdbShell;

/** Scrolls the shell output to its end. */
public class ScrollToBottom implements Runnable
{
	public final AdbShell shell;

	public ScrollToBottom(AdbShell shell)
	{
		this.shell = shell;
	}

	@Override
	public void run()
	{
		// Run from a post, so it scrolls over text set just before.
		shell.scrollView.fullScroll(View.FOCUS_DOWN);
	}
}
