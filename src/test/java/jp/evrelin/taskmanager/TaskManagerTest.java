/*
 * Drives the receiver, service, screen and dialog of the task manager under Robolectric, faking
 * installed apps and their running and recent tasks through the shadow PackageManager and
 * ActivityManager. Most tests create a service with bound(), turn polling on, and call tick() so
 * that the check() the timer posts runs on the paused main looper. The tasks and recents lists
 * grow with each runTask call in a test and are handed whole to the shadow each time, so removing
 * an entry and calling setTasks again makes a task end. After each test, stopPolling turns off any
 * polling that was left on.
 */
package jp.evrelin.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each part of the app with Robolectric as its Android host. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Shared by every runTask call in one test, so earlier tasks keep running when a later one is
	 * added.
	 */
	private final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
	private final List<ActivityManager.RecentTaskInfo> recents = new ArrayList<>();
	/**
	 * Set by bound() or by a test that builds its own service; stopPolling reads it after the
	 * test.
	 */
	private ServiceController<TaskManagerService> service;
	/**
	 * The activity built by the latest openDialog, kept so that tap can report whether it is
	 * finishing.
	 */
	private TaskManagerDialog dialogActivity;

	@After
	public void stopPolling() {
		// Tests that never create a service leave this null, so there is nothing to stop.
		if (service != null && service.get().getRunning()) {
			service.get().setRun(false);
		}
	}

	/** The service that bindService hands to the screen, as the host would create it. */
	private TaskManagerService bound() {
		service = Robolectric.buildService(TaskManagerService.class).create();
		// Registering this binder makes the screen's bindService connect to this exact instance,
		// so tests can read and change the state the screen sees.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TaskManagerService.class), service.get().onBind(null));
		return service.get();
	}

	private TaskManagerActivity open() {
		TaskManagerActivity screen = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
		// Runs the work that setup posted to the main looper before the test reads the screen.
		idle();
		return screen;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the service's timer fire, then runs the check() that it posted. */
	private static void tick() throws InterruptedException {
		// A real sleep, because the timer fires off the main looper; only the check() it posts
		// needs idle().
		Thread.sleep(600);
		idle();
	}

	/** Installs another app and runs a task of it, whose recent entry has the given base intent. */
	private Intent runTask(int id, String pkg, Intent baseIntent) {
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.packageName = pkg;
		appInfo.nonLocalizedLabel = "Label " + pkg;
		appInfo.icon = android.R.drawable.sym_def_app_icon;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.exported = true;
		activity.icon = android.R.drawable.sym_def_app_icon;
		activity.applicationInfo = appInfo;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = appInfo;
		info.activities = new ActivityInfo[] {activity};
		shadowOf(app.getPackageManager()).installPackage(info);
		// Gives the package an 8x8 bitmap icon; oneNotificationPerTaskUntilItIsGone later replaces
		// it for one package with a non-bitmap drawable.
		shadowOf(app.getPackageManager()).addDrawableResolution(pkg, appInfo.icon,
				new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.id = id;
		task.topActivity = new ComponentName(pkg, activity.name);
		tasks.add(task);
		ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
		// setComponent changes the intent and returns it, so the returned intent carries the
		// task's component; the dialog test compares that component with the activity it starts.
		recent.baseIntent = baseIntent.setComponent(task.topActivity);
		recents.add(recent);
		shadowOf(am).setTasks(tasks);
		shadowOf(am).setRecentTasks(recents);
		return recent.baseIntent;
	}

	private Intent runTask(int id, String pkg) {
		// A plain ACTION_MAIN base intent with no HOME category, the kind of task that gets a
		// notification.
		return runTask(id, pkg, new Intent(Intent.ACTION_MAIN));
	}

	/** Starts polling and lets one pass of check() run. */
	private TaskManagerService polling() throws InterruptedException {
		TaskManagerService running = bound();
		// tick() needs polling to be on; otherwise no check() is posted and no notification
		// appears.
		running.setRun(true);
		tick();
		return running;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void writeConfig(String content) throws Exception {
		// MODE_PRIVATE replaces any earlier content, so writeConfig("") leaves a file of length 0.
		try (FileOutputStream out = app.openFileOutput("config", Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	@Test
	public void launcherOpensScreenThatShowsPolling() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(TaskManagerActivity.class.getName(), launch.getComponent().getClassName());
		// Polling is turned on before the screen opens, so the "Task polling" box must start out
		// checked.
		bound().setRun(true);
		TaskManagerActivity screen = Robolectric.buildActivity(TaskManagerActivity.class, launch).setup().get();
		idle();
		// Opening the screen also starts the service, not only binds it.
		assertEquals(TaskManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Task polling", screen.cheService.getText().toString());
		assertEquals("Start at boot", screen.cheBoot.getText().toString());
		assertTrue(screen.cheService.isChecked());
		assertFalse(screen.cheBoot.isChecked());
	}

	@Test
	public void tappingServiceBoxTurnsPollingOnAndOff() throws Exception {
		runTask(11, "com.example.mail");
		TaskManagerService running = bound();
		TaskManagerActivity screen = open();
		screen.cheService.performClick();
		assertTrue(running.getRunning());
		tick();
		// The notification id is the task id, here 11.
		assertNotNull(shadowOf(nm).getNotification(11));
		screen.cheService.performClick();
		assertFalse(running.getRunning());
		// Turning polling off clears every notification it posted.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void bootBoxIsStoredInConfigAndRestored() throws Exception {
		bound();
		open().cheBoot.performClick();
		// Checking the box writes one byte, and unchecking it truncates the file to zero; the
		// receiver reads the same length.
		assertEquals(1, app.getFileStreamPath("config").length());
		TaskManagerActivity again = open();
		assertTrue(again.cheBoot.isChecked());
		again.cheBoot.performClick();
		assertEquals(0, app.getFileStreamPath("config").length());
		assertFalse(open().cheBoot.isChecked());
	}

	@Test
	public void bootStartsPollingOnlyWhenFlagIsSet() throws Exception {
		writeConfig("");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		writeConfig("1");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertTrue(start.getBooleanExtra("boot", false));
		// A start command (flags 0, startId 1) with the "boot" extra is what turns polling on.
		service = Robolectric.buildService(TaskManagerService.class, start).create().startCommand(0, 1);
		assertTrue(service.get().getRunning());
	}

	@Test
	public void oneNotificationPerTaskUntilItIsGone() throws Exception {
		runTask(1, "com.example.mail");
		runTask(2, "com.example.maps");
		// The home task (HOME category) and the dialer task (ACTION_CALL) are left out, so the
		// four tasks give only two notifications, for tasks 1 and 2.
		runTask(3, "com.example.home", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		runTask(4, "com.example.dialer", new Intent(Intent.ACTION_CALL));
		// An icon that is not a bitmap, as adaptive and vector icons are not.
		GradientDrawable shape = new GradientDrawable();
		shape.setSize(8, 8);
		// Registered after runTask, so this shape replaces the bitmap for maps; the icon check
		// below shows that a non-bitmap icon still gets drawn.
		shadowOf(app.getPackageManager()).addDrawableResolution("com.example.maps", android.R.drawable.sym_def_app_icon, shape);
		polling();
		assertEquals(2, shadowOf(nm).size());
		Notification notification = shadowOf(nm).getNotification(2);
		// Every notification uses the raw star_off image as its small icon, whatever the app's own
		// icon is.
		assertEquals(R.raw.star_off, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Inflates the notification's RemoteViews so the test can read the icon, label and task id
		// that were put into them.
		View content = notification.contentView.apply(app, null);
		assertNotNull(((ImageView) content.findViewById(R.id.icon)).getDrawable());
		assertEquals("Label com.example.maps", text(content, R.id.title));
		assertEquals("id:2", text(content, R.id.text));
		// remove(int) removes by index, so index 1 is task 2 (maps); the next check cancels only
		// its notification.
		tasks.remove(1);
		shadowOf(am).setTasks(tasks);
		tick();
		assertNull(shadowOf(nm).getNotification(2));
		assertNotNull(shadowOf(nm).getNotification(1));
	}

	/** Opens the dialog activity with the intent and returns the dialog that it shows, if any. */
	private AlertDialog openDialog(Intent intent) {
		// Clearing first means the result is null when this open shows no dialog, rather than an
		// older one.
		ShadowAlertDialog.reset();
		dialogActivity = Robolectric.buildActivity(TaskManagerDialog.class, intent).setup().get();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a button of the dialog and says whether its activity is finishing. */
	private boolean tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
		return dialogActivity.isFinishing();
	}

	@Test
	public void notificationOpensDialogThatViewsOrEndsTheApp() throws Exception {
		Intent base = runTask(5, "com.example.mail");
		polling();
		// The content intent of the notification is a PendingIntent; its saved intent is what
		// opens the dialog.
		Intent open = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
		assertEquals(TaskManagerDialog.class.getName(), open.getComponent().getClassName());
		AlertDialog dialog = openDialog(open);
		assertEquals("Label com.example.mail", shadowOf(dialog).getTitle().toString());
		assertEquals("Please select", shadowOf(dialog).getMessage().toString());
		assertEquals("View", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertTrue(tap(dialog, AlertDialog.BUTTON_POSITIVE));
		// "View" starts the task's base intent, so the started component equals the one set in
		// runTask.
		assertEquals(base.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(tap(openDialog(open), AlertDialog.BUTTON_NEGATIVE));
		// "Exit" passes the package to killBackgroundProcesses, which the shadow records as the
		// background package.
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		// A package with no installed app gives no dialog at all.
		assertNull(openDialog(new Intent(open).putExtra("packageName", "com.example.gone")));
	}

	@Test
	public void closeControlLeavesPollingAsItWas() throws Exception {
		runTask(6, "com.example.mail");
		TaskManagerService running = polling();
		View content = shadowOf(nm).getNotification(6).contentView.apply(app, null);
		content.findViewById(R.id.close).performClick();
		idle();
		// The close control starts the service with the task's package in a "packageName" extra.
		Intent close = shadowOf(app).getNextStartedService();
		assertEquals("com.example.mail", close.getStringExtra("packageName"));
		// Delivered to the running service as startId 2, the close intent leaves polling on.
		service.withIntent(close).startCommand(0, 2);
		assertTrue(running.getRunning());
		// A fresh service whose only command is the close intent does not start polling.
		assertFalse(Robolectric.buildService(TaskManagerService.class, close).create().startCommand(0, 1).get().getRunning());
	}

	@Test
	public void leavingScreenStopsServiceOnlyWhenPollingIsOff() {
		// Each pass uses a new bound() service, first with polling off, then with it on.
		for (boolean polling : new boolean[] {false, true}) {
			TaskManagerService running = bound();
			if (polling) {
				running.setRun(true);
			}
			ActivityController<TaskManagerActivity> screen = Robolectric.buildActivity(TaskManagerActivity.class).setup();
			idle();
			screen.destroy();
			Intent stopped = shadowOf(app).getNextStoppedService();
			// The screen stops the service only when polling is off, so the stopped intent is null
			// exactly when polling is on.
			assertEquals(polling, stopped == null);
			assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
			// Closing the screen also unbinds and removes its receiver for
			// TaskManagerService.ACTION.
			assertTrue(shadowOf(app).getReceiversForIntent(new Intent(TaskManagerService.ACTION)).isEmpty());
		}
	}
}
