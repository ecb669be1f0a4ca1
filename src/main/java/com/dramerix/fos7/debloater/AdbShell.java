package com.dramerix.fos7.debloater;

import androidx.appcompat.app.AppCompatActivity;
import a.e.b.f;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import shell.adb.crypto.AdbKeys;
import shell.adb.console.app.buffer.TextBuffer;
import shell.adb.console.app.connection.ShellConnection;
import shell.adb.console.app.connection.ConnectionListener;
import shell.adb.console.app.connection.ConnectTask;
import shell.adb.console.app.dialog.ProgressDialog;
import shell.adb.console.app.dialog.MessageDialog;
import shell.adb.console.app.ShellUpdater;
import shell.adb.console.app.PackageListUpdater;
import shell.adb.console.app.SetupTask;

import com.dramerix.fos7.debloater.service.ShellService;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered with ShellService as the listener for its connection; the callbacks below may run off
 * the UI thread, so view and dialog changes are posted with runOnUiThread.
 */
public class AdbShell extends AppCompatActivity implements ConnectionListener
{
	public ScrollView scrollView;
	public TextView shellView, connectionStatus, osVersion;
	public LinearLayout outputLayout, commandLayout, checkboxLayout;
	public ProgressDialog connectDialog;
	/**
	 * connected becomes true only in onConnected and gates every command sent from the menu, key
	 * and back handlers; commandPanelShown is true while the output panel replaces the checkbox
	 * panel.
	 */
	public boolean connected, commandPanelShown;
	/**
	 * outputText collects raw shell output until applyPackageChanges clears it, so it holds the
	 * latest disabled-package reply the checkboxes are compared with.
	 */
	public String host, deviceName, outputText = "";
	public int port;
	public ShellService.ShellBinder serviceBinder;
	public Intent serviceIntent;
	public ShellConnection connection;
	public AdbKeys keys;
	public ProgressDialog setupDialog;
	public TextBuffer outputBuffer;
	public Menu optionsMenu;
	public boolean allSelected = false;
	public boolean ready = true;
	/**
	 * refreshRequested marks that new output or a new buffer needs drawing; refreshScheduled is
	 * true while a delayed ShellUpdater run is pending. Both are atomic because the connection
	 * thread and the UI thread set them.
	 */
	public AtomicBoolean refreshScheduled = new AtomicBoolean();
	public AtomicBoolean refreshRequested = new AtomicBoolean();
	/**
	 * Each index here is also the view ID of its checkbox, so applyPackageChanges and select-all
	 * map checkbox i back to bloatPackages[i]; reordering the array reorders that mapping.
	 */
	public String[] bloatPackages = {"com.amazon.avod","com.amazon.firebat","com.amazon.device.messaging","com.amazon.device.messaging.sdk.internal.library","com.amazon.device.messaging.sdk.library","com.amazon.device.software.ota","com.amazon.device.software.ota.override","com.amazon.tv.forcedotaupdater.v2","com.amazon.ssm","com.amazon.ssmsys","com.amazon.kso.blackbird","com.android.documentsui","com.amazon.hedwig","com.amazon.tv.livetv","com.amazon.alexa.externalmediaplayer.fireos","com.amazon.avl.ftv","com.amazon.tv.fw.metrics","com.amazon.logan","com.amazon.sync.service","com.amazon.cardinal","com.amazon.imdb.tv.android.app","com.amazon.bueller.photos","com.amazon.wifilocker","com.amazon.ssdpservice","com.amazon.dialservice","com.amazon.recess","com.amazon.franktvinput","com.amazon.tahoe","amazon.jackson19","android.amazon.perm","com.amazon.aca","com.amazon.ags.app","com.amazon.ale","com.amazon.alexashopping","com.amazon.alta.h2clientservice","com.amazon.android.marketplace","com.amazon.application.compatibility.enforcer","com.amazon.application.compatibility.enforcer.sdk.library","com.amazon.bueller.music","com.amazon.ceviche","com.amazon.client.metrics","com.amazon.communication.discovery","com.amazon.dcp","com.amazon.dcp.contracts.framework.library","com.amazon.device.crashmanager","com.amazon.device.logmanager","com.amazon.device.sale.service","com.amazon.device.sync","com.amazon.device.sync.sdk.internal","com.amazon.dpcclient","com.amazon.ftv.glorialist","com.amazon.ftv.screensaver","com.amazon.naatyam","com.amazon.ods.kindleconnect","com.amazon.platform.fdrw","com.amazon.providers.contentsupport","com.amazon.securitysyncclient","com.amazon.sharingservice.android.client.proxy","com.amazon.shoptv.client","com.amazon.sync.provider.ipc","com.amazon.tcomm.client","com.amazon.tifobserver","com.amazon.tmm.tutorial","com.amazon.tv.csapp","com.amazon.tv.legal.notices","com.amazon.tv.nimh","com.amazon.tv.releasenotes","com.amazon.tv.support","com.amazon.whisperjoin.middleware.np","com.amazon.whisperplay.contracts","com.amazon.whisperplay.service.install","com.android.managedprovisioning","com.android.providers.downloads.ui", "com.ivona.orchestrator","com.ivona.tts.oem"
	};
	/**
	 * host and port must be set before bindService, as onCreate does, because onServiceConnected
	 * opens the connection with them.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			serviceBinder = (ShellService.ShellBinder) service;

			if (connection != null)
			{
				// Drops this activity as listener on any earlier connection so it is not
				// registered twice when openConnection adds it again.
				serviceBinder.removeListener(connection, AdbShell.this);
			}

			connection = openConnection(host, port);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Nulling the binder makes onPause, onResume and onDestroy skip their service calls.
			serviceBinder = null;
		}
	};

	@Override
	public AdbKeys getKeys(ShellConnection connection)
	{
		// The credentials are the same regardless of the hostname/port
		return (f.s(getFilesDir()));
	}

	@Override
	public boolean isConsole()
	{
		return true;
	}

	/**
	 * Needs a bound serviceBinder. A connection the service already holds for host and port is
	 * reused and only gets this listener; otherwise the listener is added before ConnectTask
	 * starts, so onConnected or onConnectionFailed cannot fire before anyone is listening.
	 */
	public final ShellConnection openConnection(String host, int port)
	{
		ShellConnection connection = serviceBinder.findConnection(host, port);

		if (connection == null)
		{
			connectDialog = new ProgressDialog(AdbShell.this, "Debloat Toolbox", "Please make sure USB Debugging is turned on.\nRestart FireTV if this shows for more than 10 seconds.", true);
			// ProgressDialog is a Runnable; onConnected or onConnectionFailed runs the same object
			// again to close it.
			runOnUiThread(connectDialog);

			connection = serviceBinder.createConnection(host, port);
			serviceBinder.addListener(connection, AdbShell.this);
			new Thread(new ConnectTask(connection)).start();
		}

		else
		{
			serviceBinder.addListener(connection, AdbShell.this);
		}

		return (connection);
	}

	/**
	 * Needs a non-null connection, which callers ensure by checking connected. The trailing
	 * newline makes the shell execute the line; the bytes are only queued, and the connection
	 * sends them.
	 */
	public final void sendCommand(String command)
	{
		command += "\n";
		try
		{
			connection.sendQueue.add(command.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}

	/**
	 * Only packages whose checkbox differs from the last reply produce a command. Example: package
	 * A checked and absent from the reply adds "pm disable-user A", package B unchecked and listed
	 * adds "pm enable B", and unchanged ones add nothing; all lines go out as one send.
	 */
	public final void applyPackageChanges()
	{
		String command ="";
		for (int i = 0; i < bloatPackages.length; i++) {
			CheckBox checkBox = checkboxLayout.findViewById(i);
			// outputText is expected to hold the last "pm list packages -d" reply, where every
			// disabled package has a line of its own, "package:<name>".
			if (checkBox.isChecked() && !PackageListUpdater.isDisabled(outputText, bloatPackages[i])) {
				command += "pm disable-user "+ bloatPackages[i] + "\n";
			} else if (!checkBox.isChecked() && PackageListUpdater.isDisabled(outputText, bloatPackages[i])) {
				command += "pm enable "+ bloatPackages[i] + "\n";
			}
		}
		// Cleared before sending so the stale list is not read again while the new commands and
		// their output arrive.
		outputText = "";
		shellView.setText("");
		sendCommand(command);
		runOnUiThread(new ShellUpdater(this));
		outputText = "";
		// Asking for the list again lets onDataReceived spot the echoed command and refresh the
		// checkboxes from the new state.
		sendCommand("pm list packages -d");
		refreshRequested.set(true);
		// Switching to the output panel and setting commandPanelShown lets the back key return to
		// the checkboxes.
		commandLayout.setVisibility(View.GONE);
		outputLayout.setVisibility(View.VISIBLE);
		commandPanelShown = true;
	}

	@Override
	public void onConnectionClosed(ShellConnection connection)
	{
		runOnUiThread(new MessageDialog(AdbShell.this, "Connection Closed", "The connection was gracefully closed.", true));
	}

	/**
	 * Decodes the whole data array with the platform charset and appends it. Because outputText is
	 * only cleared in applyPackageChanges, once the echoed "pm list packages -d" is present every
	 * later chunk reruns PackageListUpdater on the UI thread.
	 */
	@Override
	public void onDataReceived(ShellConnection connection, byte[] data, int offset, int length)
	{
		outputText += new String(data);

		if (outputText.contains("pm list packages -d"))
		{
			refreshRequested.set(true);
			runOnUiThread(new PackageListUpdater(this));
			scheduleRefresh();
		}

		scheduleRefresh();
	}

	/**
	 * Stores the buffer for ShellUpdater and only flags a refresh; the drawing happens at the next
	 * scheduleRefresh.
	 */
	@Override
	public void onBufferUpdated(ShellConnection connection, TextBuffer buffer)
	{
		outputBuffer = buffer;
		refreshRequested.set(true);
	}

	/**
	 * Closes the dialog openConnection showed, then asks for the disabled list so the checkboxes
	 * can be set from the device state.
	 */
	@Override
	public void onConnected(ShellConnection connection)
	{
		/* Close the "Connecting" dialog. */
		connectDialog.activity.runOnUiThread(connectDialog);
		connectDialog = null;

		connected = true;
		sendCommand("pm list packages -d");
		refreshRequested.set(true);
		try
		{
			// This runs on the connection's callback thread, so the view is set on the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					connectionStatus.setText(R.string.connection_connected);
				}
			});
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onConnectionError(ShellConnection connection, Exception e)
	{
		// getMessage may return null, and it is passed to the dialog unchanged.
		String message = e.getMessage();

		runOnUiThread(new MessageDialog(AdbShell.this, "Connection Terminated", message, true));
	}

	@Override
	public void onConnectionFailed(ShellConnection connection)
	{
		/* Close the "Connecting" dialog. */
		if (connectDialog != null)
		{
			connectDialog.activity.runOnUiThread(connectDialog);
			connectDialog = null;
		}

		String message = getResources().getString(R.string.connection_failed);
		runOnUiThread(new MessageDialog(AdbShell.this, "Connection Failed", message, true));
	}

	@Override
	public void onBackPressed()
	{
		// On the checkbox panel back ends the session: it calls ExitHandler.onExit, sends exit to
		// the shell if connected, and removes the task; on the output panel it only swaps back to
		// the checkboxes.
		if (!commandPanelShown)
		{
			ExitHandler.onExit();
			if (connected)
				sendCommand("exit");
			finishAndRemoveTask();
			finish();
		}
		else
		{
			commandLayout.setVisibility(View.VISIBLE);
			outputLayout.setVisibility(View.GONE);
			commandPanelShown = false;
		}
	}

	/**
	 * Checkboxes and the service are set up only when keys already exist; otherwise only the setup
	 * dialog and SetupTask start here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shell);

		Objects.requireNonNull(getSupportActionBar());
		connectionStatus = findViewById(R.id.conn_status);
		osVersion = findViewById(R.id.os_version);
		commandLayout = findViewById(R.id.commandLayout);
		outputLayout= findViewById(R.id.scrollLayout);
		shellView = findViewById(R.id.shellView);
		scrollView = findViewById(R.id.shellScroller);

		outputLayout.setVisibility(View.GONE);
		commandPanelShown = false;

		try
		{
			connectionStatus.setText(R.string.connection_disconnected);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		keys = f.s(getFilesDir());
		if (keys == null)
		{
			setupDialog = new ProgressDialog(this, "Initial Setup", "Please wait while the Setup is running.", false);
			runOnUiThread(setupDialog);

			new Thread(new SetupTask(this)).start();
		}
		else
		{

			/* Start the shell service so it survives us. */
			serviceIntent = new Intent(this, ShellService.class);
			// Started on the application context before binding so the service keeps running after
			// this activity is unbound and destroyed.
			getApplicationContext().startService(serviceIntent);

			/*
			 * Try to bind the shell service. This is done so that we can fetch any
			 * existing connection.
			 */
			host = "127.0.0.1";
			port = 5555;

			// On a fresh activity serviceBinder is null, so the bind path is taken and
			// openConnection runs later from onServiceConnected.
			if (serviceBinder == null)
			{
				getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				if (connection != null)
				{
					serviceBinder.removeListener(connection, AdbShell.this);
				}

				connection = openConnection(host, port);
			}

			// matches needs the whole model string to match; any other model leaves osVersion
			// unchanged and deviceName null.
			if(Build.MODEL.matches("AFTMM")) {
				deviceName = "Firestick 4K";
				osVersion.setText(deviceName);
			}
			else if (Build.MODEL.matches("AFTR")){
				deviceName = "Fire TV Cube (Gen 2)";
				osVersion.setText(deviceName);
			}
			else if (Build.MODEL.matches("AFTA")){
				deviceName = "Fire TV Cube (Gen 1)";
				osVersion.setText(deviceName);
			}
			else if (Build.MODEL.matches("AFTN")){
				deviceName = "Fire TV (Gen 3)";
				osVersion.setText(deviceName);
			}
			checkboxLayout = findViewById(R.id.cbView);
			checkboxLayout.setBackgroundResource(R.drawable.button_background);
			// One checkbox per package, with ID equal to its index. The label takes the first
			// contains() match in the chain, so "com.amazon.device.messaging.sdk.library" gets the
			// messaging note and "com.amazon.device.software.ota.override" gets the ota note.
			for (int i = 0; i < bloatPackages.length; i++) {
				CheckBox checkBox = new CheckBox(getApplicationContext());
				try {
					checkBox.setText(bloatPackages[i].contains("com.amazon.device.messaging") ? bloatPackages[i] + " (Breaks Prime Video)" :
								bloatPackages[i].contains("com.amazon.firebat") ? bloatPackages[i] + " (Breaks Prime Video)" :
								bloatPackages[i].contains("com.amazon.avod") ? bloatPackages[i] + " (Breaks Prime Video)" : bloatPackages[i].contains("com.amazon.bueller.photo") ? bloatPackages[i] + " (Amazon Screensaver)" :
								bloatPackages[i].contains("com.amazon.imdb.tv.android.app") ? bloatPackages[i] + " (IMDB App stub)" :
								bloatPackages[i].contains("com.amazon.cardinal") ? bloatPackages[i] + " (Smarthome camera control / Ring Doorbell)" :
								bloatPackages[i].contains("com.amazon.sync.service") ? bloatPackages[i] + " (Content Sync Framework)" :
								bloatPackages[i].contains("com.amazon.logan") ? bloatPackages[i] + " (Breaks Amazon VoiceView / Text Banner)" :
								bloatPackages[i].contains("com.amazon.tv.fw.metrics") ? bloatPackages[i] + " (Framework Metrics)" :
								bloatPackages[i].contains("com.amazon.avl.ftv") ? bloatPackages[i] + " (Alexa Voice layer)" :
								bloatPackages[i].contains("com.amazon.alexa.externalmediaplayer.fireos") ? bloatPackages[i] + " (Alexa Media Controller)" :
								bloatPackages[i].contains("com.amazon.tv.livetv") ? bloatPackages[i] + " (Live TV Guide / JVC TV HDMI Switch)" :
								bloatPackages[i].contains("com.amazon.hedwig") ? bloatPackages[i] + " (News)" :
								bloatPackages[i].contains("com.android.documentsui") ? bloatPackages[i] + " (Disabling will block access to download on USB Drive)" :
								bloatPackages[i].contains("com.amazon.kso.blackbird") ? bloatPackages[i] + " (Blocks A&E Apps like A&E, Lifetime, History, Lifetime Movies)" :
								bloatPackages[i].contains("com.amazon.ssm") ? bloatPackages[i] + " (Breaks System Status Monitor)" :
								bloatPackages[i].contains("com.amazon.ssmsys") ? bloatPackages[i] + " (Breaks System Status Monitor)" :
								bloatPackages[i].contains("com.amazon.franktvinput") ? bloatPackages[i] + " (Fire TV Recast)" :
								bloatPackages[i].contains("com.amazon.recess") ? bloatPackages[i] + " (Amazon FreeTime)" :
								bloatPackages[i].contains("com.amazon.wifilocker") ? bloatPackages[i] + " (Screencasting from Phone)" :
								bloatPackages[i].contains("com.amazon.dialservice") ? bloatPackages[i] + " (Screencasting from Phone)" :
								bloatPackages[i].contains("com.amazon.ssdpservice") ? bloatPackages[i] + " (Screencasting from Phone)" :
								bloatPackages[i].contains("com.amazon.device.software.ota") ? bloatPackages[i] + " (Breaks Amazon System Updates)" :
								bloatPackages[i].contains("com.amazon.tv.forcedotaupdater.v2") ? bloatPackages[i] + " (Breaks Amazon System Updates)" :
								bloatPackages[i]);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				checkBox.setId(i);
				checkBox.setBackgroundResource(R.drawable.button_background);
				checkBox.setButtonTintList(getApplicationContext().getColorStateList(R.color.white));
				// Right-to-left layout puts the tick box on the right of the label.
				checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
				checkBox.setPadding(13,0,0,0);
				checkBox.setTextColor(getResources().getColor(R.color.white));
				checkboxLayout.addView(checkBox);
			}
		}
	}

	/**
	 * Sends exit first, then tells the service this activity is gone and unregisters before
	 * unbinding; serviceIntent is set only on the path that bound.
	 */
	@Override
	public void onDestroy()
	{
		if (connected)
			sendCommand("exit");

		if (serviceBinder != null && connection != null)
		{
			serviceBinder.onActivityDestroyed(connection);
			serviceBinder.removeListener(connection, AdbShell.this);
		}

		if (connectDialog != null)
		{
			f.t(connection);
		}

		if (serviceIntent != null)
		{
			getApplicationContext().unbindService(serviceConnection);
		}

		// MessageDialog instances are dismissed only when keys exist; ProgressDialog instances
		// below are dismissed in every case, and both lists are emptied after.
		if (keys != null)
		{
			Iterator<MessageDialog> it = MessageDialog.dialogs.iterator();
			while (it.hasNext())
			{
				MessageDialog dialog = it.next();
				dialog.dialog.dismiss();
			}

			MessageDialog.dialogs.clear();
		}

		Iterator<ProgressDialog> it = ProgressDialog.dialogs.iterator();
		while (it.hasNext())
		{
			ProgressDialog dialog = it.next();
			dialog.dialog.dismiss();
		}

		ProgressDialog.dialogs.clear();

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Tells the service whether this activity is visible; onResume sends true.
		if (serviceBinder != null)
			serviceBinder.setVisibility(false);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		if (serviceBinder != null)
			serviceBinder.setVisibility(true);

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.debloatmenu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// A repeat count of zero limits a held menu key to one apply; the list scrolls to the
			// top first and the key still reaches super.
			if (event.getRepeatCount() == 0)
			{
				if (connected)
				{
					findViewById(R.id.scrView).scrollTo(0,0);
					applyPackageChanges();

				}
			}
		}

		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Toggles every checkbox and flips the menu item at index 1, which is taken to be the
			// select-all item in debloatmenu.
			case R.id.selectall:
				if(!allSelected) {
					optionsMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_check_box_selected));
					optionsMenu.getItem(1).setTitle("Deselect all");
					allSelected = true;
					for (int i = 0; i < bloatPackages.length; i++) {
						CheckBox checkBox = checkboxLayout.findViewById(i);
						checkBox.setChecked(true);
					}
				}
				else {
					optionsMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_check_box_none));
					optionsMenu.getItem(1).setTitle("Select all");
					allSelected = false;
					for (int i = 0; i < bloatPackages.length; i++) {
						CheckBox checkBox = checkboxLayout.findViewById(i);
						checkBox.setChecked(false);
					}
				}
				return true;
			case R.id.run:
				if(connected) {
					applyPackageChanges();
				}
				else
					Toast.makeText(this,"Not Connected to FireTV",Toast.LENGTH_SHORT).show();
				return true;
			// Ends the shell session and finishes, leaving the task in recents, unlike the back
			// key.
			case R.id.cancel:
				if (connected)
					sendCommand("exit");
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns at once unless a refresh is requested; compareAndSet lets only one waiting thread
	 * exist. Example: ten chunks within 250 ms start one thread and cause one redraw.
	 */
	public final void scheduleRefresh()
	{
		if (!refreshRequested.get())
			return;

		if (refreshScheduled.compareAndSet(false, true))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(250L);
					}
					catch (InterruptedException e)
					{
						return;
					}

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// refreshRequested is cleared before drawing, so output arriving
							// during ShellUpdater sets it again and the check below schedules one
							// more pass instead of losing it.
							refreshRequested.set(false);

							new ShellUpdater(AdbShell.this).run();

							// Clearing refreshScheduled before the recheck lets that rescheduling
							// win compareAndSet.
							refreshScheduled.set(false);

							if (refreshRequested.get())
								scheduleRefresh();
						}
					});
				}
			}).start();
		}
	}
}
