/*
 * Shows a titled message from run, which builds an AlertDialog and so needs the UI thread. While
 * the dialog shows, it is tracked in the static dialogs list so that an exit path can dismiss
 * every open one.
 */
package shell.adb.console.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/** Shows a message with an OK button; with finish set, OK or cancelling finishes the activity. */
public class MessageDialog implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	/** The message dialogs showing. */
	public static ArrayList<MessageDialog> dialogs = new ArrayList<MessageDialog>();

	public final Activity activity;
	public final String title, message;
	public final boolean finish;
	public Dialog dialog;

	public MessageDialog(Activity activity, String title, String message, boolean finish)
	{
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.finish = finish;
	}

	@Override
	public void run()
	{
		dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", this).setOnCancelListener(this).show();
		// The entry is added only after show returns, so the list holds no dialog that failed to
		// appear.
		dialogs.add(this);
	}

	@Override
	public void onClick(DialogInterface d, int which)
	{
		// OK takes the cancel path, so both remove the entry and finish the activity alike.
		onCancel(d);
	}

	@Override
	public void onCancel(DialogInterface d)
	{
		dialogs.remove(this);
		if (finish)
			activity.finish();
	}
}
