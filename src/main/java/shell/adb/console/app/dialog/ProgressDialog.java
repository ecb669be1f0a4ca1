package shell.adb.console.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/** Its first run shows a spinner with the message, its second closes it. */
public class ProgressDialog implements Runnable
{
	/** The progress dialogs showing. */
	public static ArrayList<ProgressDialog> dialogs = new ArrayList<ProgressDialog>();

	public final Activity activity;
	public final String title, message;
	public final boolean finish;
	public Dialog dialog;

	public ProgressDialog(Activity activity, String title, String message, boolean finish)
	{
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.finish = finish;
	}

	@Override
	public void run()
	{
		if (dialog == null)
		{
			// Only a dialog that finishes the activity can be cancelled.
			dialog = android.app.ProgressDialog.show(activity, title, message, true, finish, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface d)
				{
					activity.finish();
				}
			});
			dialogs.add(this);
		}
		else
		{
			dialog.dismiss();
			dialogs.remove(this);
		}
	}
}
