package com.dramerix.fos7.debloater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.dramerix.fos7.debloater.service.ShellService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Starts the app as its host does on a device: ShellService is created and its binder handed to
 * bindService, then AdbShell is launched and its main looper runs. Once the package list has
 * arrived it prints what the screen shows. No test: run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/**
	 * Static so tests can reach the service after a launch; each launch replaces it.
	 */
	public static ShellService service;

	/** Binds ShellService as Android would, then creates, starts and resumes AdbShell. */
	public static ActivityController<AdbShell> launch()
	{
		service = Robolectric.setupService(ShellService.class);
		// Maps the service's component to its binder, so the activity's bindService reaches this
		// same service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), ShellService.class),
			service.onBind(new Intent()));
		// setup() runs create, start, postCreate, resume and visible in that order.
		return (Robolectric.buildActivity(AdbShell.class).setup());
	}

	/** Runs the main looper until done answers true, for at most 20 seconds. */
	public static boolean runUntil(Callable<Boolean> done) throws Exception
	{
		// Sleeps 50 ms between checks so the connection's thread, which runs outside the looper,
		// can make progress.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			// Runs the UI work posted so far, such as runOnUiThread tasks from the connection's
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return (true);
		}
		return (false);
	}

	/** Whether the shell has answered the package listing and shows its prompt again. */
	public static boolean listed(AdbShell shell)
	{
		// Needs both the echoed command and a final prompt, so a listing still arriving does not
		// count.
		return (shell.outputText.contains("pm list packages -d") && shell.outputText.endsWith("$ "));
	}

	/** Launches the app and runs it until the package list has arrived, for at most 20 seconds. */
	public static AdbShell launchUntilListed() throws Exception
	{
		final ActivityController<AdbShell> controller = launch();
		// The result is ignored; callers check listed again themselves.
		runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return (listed(controller.get()));
			}
		});
		return (controller.get());
	}

	@Test
	public void start() throws Exception
	{
		AdbShell shell = launchUntilListed();
		System.out.println("status: " + shell.connectionStatus.getText());
		System.out.println("device: " + shell.osVersion.getText());
		for (int i = 0; i < shell.checkboxLayout.getChildCount(); i++)
		{
			CheckBox box = (CheckBox) shell.checkboxLayout.getChildAt(i);
			System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog still showing is printed.
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
	}
}
