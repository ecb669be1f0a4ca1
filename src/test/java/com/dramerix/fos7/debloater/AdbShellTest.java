package com.dramerix.fos7.debloater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** What the app does, run as it starts, against the stand-in device in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AdbShellTest
{
	/**
	 * This is null in tests that start no device, such as the failed-connection test, so
	 * stopDevice skips it.
	 */
	Process device;
	/**
	 * Takes the process's standard output and error: its startup line, then one line for each
	 * shell command.
	 */
	File log;
	AdbShell shell;

	/** Starts the stand-in device with these packages disabled. */
	void device(String... disabled) throws Exception
	{
		log = File.createTempFile("device", ".log");
		List<String> command = new java.util.ArrayList<String>(Arrays.asList("java", "stubs/FireTvAdbd.java"));
		command.addAll(Arrays.asList(disabled));
		device = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Polls every 50 ms, with no limit, until the server socket is bound, so the app does not
		// try to connect before it.
		while (!ran().contains("listening on 127.0.0.1:5555"))
			Thread.sleep(50);
	}

	/** The lines the device has run. */
	List<String> ran() throws Exception
	{
		return (Files.readAllLines(log.toPath()));
	}

	@After
	public void stopDevice() throws Exception
	{
		if (device != null)
		{
			device.destroy();
			// Waiting for the exit frees port 5555 for the next test's device.
			device.waitFor();
			// The connection's thread hears of it before the next test starts.
			Thread.sleep(300);
		}
	}

	/** Launches the app against a device with these packages disabled, until the list arrives. */
	void connect(String... disabled) throws Exception
	{
		device(disabled);
		// launchUntilListed returns after 20 seconds even when the list never came, so this
		// assertion is what fails the test in that case.
		assertTrue(Launcher.listed(shell = Launcher.launchUntilListed()));
	}

	boolean runUntil(final String... lines) throws Exception
	{
		return (Launcher.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// Order and repeats are not checked; each given line only has to appear somewhere
				// in the log.
				return (ran().containsAll(Arrays.asList(lines)));
			}
		}));
	}

	boolean runUntilDialog(final String title) throws Exception
	{
		return (Launcher.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Only the newest dialog counts, so an older dialog with this title does not
				// satisfy the wait.
				return (ShadowDialog.getLatestDialog() != null && title.equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
			}
		}));
	}

	CheckBox box(String name)
	{
		// Box ids are indexes into bloatPackages, the same ids that PackageListUpdater looks up.
		return (shell.checkboxLayout.findViewById(Arrays.asList(shell.bloatPackages).indexOf(name)));
	}

	@Test
	public void firstRunMakesAndStoresKeysThenConnectsAndLaterStartsSkipSetup() throws Exception
	{
		device();
		final ActivityController<AdbShell> first = Launcher.launch();
		assertEquals("Initial Setup", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// No key pair exists on a first start, so setup runs before any connection is made.
		assertNull(first.get().keys);
		assertTrue(Launcher.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return (first.get().connected);
			}
		}));
		// Loading the pair from the files dir proves that SetupTask saved both key files.
		assertNotNull(a.e.b.f.s(first.get().getFilesDir()));

		first.pause().stop().destroy();
		AdbShell later = Launcher.launch().get();
		assertNotNull(later.keys);
		// With stored keys, a later start loads them and builds no setup dialog.
		assertNull(later.setupDialog);
	}

	@Test
	public void connectsThroughTheServiceAndAsksForTheDisabledPackages() throws Exception
	{
		connect();
		assertEquals(shell.getString(R.string.connection_connected), shell.connectionStatus.getText().toString());
		assertNull(shell.connectDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Connections are keyed by host and port joined with a colon.
		assertTrue(Launcher.service.connections.containsKey("127.0.0.1:5555"));
		assertTrue(ran().contains("pm list packages -d"));
	}

	@Test
	public void listsEveryPackageCheckedExactlyWhenTheDeviceHasItDisabled() throws Exception
	{
		// Two packages are disabled, so every other box must come out unchecked.
		connect("com.amazon.avod", "com.amazon.hedwig");
		assertEquals(shell.bloatPackages.length, shell.checkboxLayout.getChildCount());
		assertEquals("com.amazon.avod (Breaks Prime Video)", box("com.amazon.avod").getText().toString());
		// Each failure message names the package, so a wrong box is easy to find.
		for (String name : shell.bloatPackages)
			assertEquals(name, name.equals("com.amazon.avod") || name.equals("com.amazon.hedwig"), box(name).isChecked());
	}

	@Test
	public void runAppliesTheChangesShowsTheOutputAndRechecksFromTheDevice() throws Exception
	{
		connect("com.amazon.avod");
		box("com.amazon.avod").setChecked(false);
		box("com.amazon.logan").setChecked(true);
		shadowOf(shell).clickMenuItem(R.id.run);
		assertEquals(View.VISIBLE, shell.outputLayout.getVisibility());
		// Cleared after the commands are made, so that only the fresh listing can check it again.
		box("com.amazon.logan").setChecked(false);
		assertTrue(Launcher.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return (Launcher.listed(shell) && box("com.amazon.logan").isChecked()
					&& shell.shellView.getText().toString().contains("Package com.amazon.logan new state: disabled-user"));
			}
		}));
		// Unchecking a disabled package enables it, and checking an enabled one disables it.
		assertTrue(ran().containsAll(Arrays.asList("pm enable com.amazon.avod", "pm disable-user com.amazon.logan")));
		// The fresh listing no longer contains this package, so its box stays unchecked.
		assertFalse(box("com.amazon.avod").isChecked());
	}

	@Test
	public void selectAllChecksOrClearsEveryBoxAndSwitchesTheItem() throws Exception
	{
		connect("com.amazon.avod");
		// This is the item that the select-all action retitles and re-icons on each click.
		MenuItem item = shell.optionsMenu.getItem(1);
		shadowOf(shell).clickMenuItem(R.id.selectall);
		assertEquals("Deselect all", item.getTitle().toString());
		assertEquals(shell.getDrawable(R.drawable.ic_check_box_selected).getConstantState(), item.getIcon().getConstantState());
		for (String name : shell.bloatPackages)
			assertTrue(box(name).isChecked());

		shadowOf(shell).clickMenuItem(R.id.selectall);
		assertEquals("Select all", item.getTitle().toString());
		assertEquals(shell.getDrawable(R.drawable.ic_check_box_none).getConstantState(), item.getIcon().getConstantState());
		for (String name : shell.bloatPackages)
			assertFalse(box(name).isChecked());
	}

	@Test
	public void cancelSendsExitAndCloses() throws Exception
	{
		connect();
		shadowOf(shell).clickMenuItem(R.id.cancel);
		assertTrue(shell.isFinishing());
		assertTrue(runUntil("exit"));
	}

	@Test
	public void backLeavesTheOutputForTheListThenTheApp() throws Exception
	{
		connect();
		// The menu key hides the command layout, leaving the output in view.
		shell.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, shell.commandLayout.getVisibility());
		shell.onBackPressed();
		assertEquals(View.VISIBLE, shell.commandLayout.getVisibility());
		assertEquals(View.GONE, shell.outputLayout.getVisibility());
		assertFalse(shell.isFinishing());

		// A second Back, with the list showing, leaves the app and sends exit.
		shell.onBackPressed();
		assertTrue(shell.isFinishing());
		assertTrue(runUntil("exit"));
	}

	@Test
	public void noDaemonShowsConnectionFailedAndRunSendsNothing() throws Exception
	{
		// No device runs here, so the connection fails, but the boxes are still built.
		final ActivityController<AdbShell> controller = Launcher.launch();
		assertTrue(runUntilDialog("Connection Failed"));
		assertEquals(controller.get().bloatPackages.length, controller.get().checkboxLayout.getChildCount());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.connection_failed), shadowOf(dialog).getMessage().toString());

		shadowOf(controller.get()).clickMenuItem(R.id.run);
		assertEquals("Not Connected to FireTV", ShadowToast.getTextOfLatestToast());
		// Run sends nothing while the app is not connected, so the queue stays empty.
		assertTrue(controller.get().connection.sendQueue.isEmpty());
	}

	@Test
	public void theSessionEndingShowsItsDialogAndTheServiceDropsItAndStops() throws Exception
	{
		connect();
		// Killing the process ends the shell stream, which the app reports as a closed connection.
		device.destroy();
		assertTrue(runUntilDialog("Connection Closed"));
		assertTrue(Launcher.service.connections.isEmpty());
		assertTrue(shadowOf(Launcher.service).isStoppedBySelf());
	}

	@Test
	public void theDeviceLabelNamesOnlyKnownModels() throws Exception
	{
		// A known model code gets its label once the keys have loaded; an unknown code gets an
		// empty label.
		ShadowBuild.setModel("AFTMM");
		final ActivityController<AdbShell> controller = Launcher.launch();
		assertTrue(Launcher.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return (controller.get().keys != null);
			}
		}));
		assertEquals("Firestick 4K", controller.get().osVersion.getText().toString());

		ShadowBuild.setModel("AFTXYZ");
		assertEquals("", Launcher.launch().get().osVersion.getText().toString());
	}

	@Test
	public void aPackageIsDisabledOnlyOnItsOwnListingLine() throws Exception
	{
		// Only the longer name is disabled. Its listing line must not check the box of the shorter
		// name, which is its prefix, because isDisabled matches a whole line ending in \r\n.
		connect("com.amazon.ssmsys");
		assertTrue(box("com.amazon.ssmsys").isChecked());
		assertFalse(box("com.amazon.ssm").isChecked());

		box("com.amazon.ssm").setChecked(true);
		// The menu key is expected to send the changes, here disabling the shorter name.
		shell.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(runUntil("pm disable-user com.amazon.ssm"));
	}
}
