package shell.adb.console.app.dialog;

import android.app.Activity;

import java.util.ArrayList;

/** Its first run shows a spinner with the message, its second closes it; only one that finishes can be cancelled. */
public class ProgressDialog extends MessageDialog
{
	/** The progress dialogs showing. */
	public static ArrayList<ProgressDialog> dialogs = new ArrayList<ProgressDialog>();

	public ProgressDialog(Activity activity, String title, String message, boolean finish)
	{
		super(activity, title, message, finish);
	}

	@Override
	public void run()
	{
		// dialog being null or set is the state, so every run after the first dismisses again.
		if (dialog == null)
		{
			dialog = android.app.ProgressDialog.show(activity, title, message, true, finish, this);
			dialogs.add(this);
		}
		else
		{
			// Dismissing does not call onCancel, so it leaves this list here.
			dialog.dismiss();
			dialogs.remove(this);
		}
	}
}
