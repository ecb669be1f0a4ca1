package com.dramerix.fos7.debloater;

import shell.adb.console.app.dialog.MessageDialog;

/** Called as Back leaves the app. */
public class ExitHandler
{
	/** Closes the message dialogs still open. */
	public static void onExit()
	{
		for (MessageDialog dialog : MessageDialog.dialogs)
			dialog.dialog.dismiss();

		// dismiss does not call onCancel, so the list is emptied here.
		MessageDialog.dialogs.clear();
	}
}
