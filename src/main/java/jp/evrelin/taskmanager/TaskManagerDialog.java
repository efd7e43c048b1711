/*
 * Runs a translucent activity opened from a service notification and shows a dialog for one app.
 * It reads the app name, package, component and icon resource id from the intent extras. The icon
 * is loaded from the target package's own resources. The positive button relaunches that package's
 * exported recent tasks; the negative button asks ActivityManager to restart the package. Every
 * exit path finishes the activity: either button, dismissal, pause, or a package that can no
 * longer be found.
 */
package jp.evrelin.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class TaskManagerDialog extends Activity {
	private String appName;
	private String packageName;
	private String componentName;
	private int iconResouceID;
	protected String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.translucent_background);

        final Intent intent = getIntent();
		Log.d(TAG, "onStart:"+intent);

    	appName = intent.getStringExtra("appName");
    	packageName = intent.getStringExtra("packageName");
    	componentName = intent.getStringExtra("componentName");
    	// Defaults to 0 when the extra is absent.
    	iconResouceID = intent.getIntExtra("iconResouceID",0);
		Log.d(TAG, "packageName:"+packageName+";appName:"+appName+";componentName:"+componentName);

		Drawable iconDrawable;
		try {
			// The icon id belongs to the other package, so it must be resolved through that
			// package's context rather than this app's resources.
			Context ctx = createPackageContext(packageName,
				Context.CONTEXT_RESTRICTED);
			iconDrawable = ctx.getResources().getDrawable(iconResouceID);

			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setIcon(iconDrawable)
			.setTitle(appName)
			.setMessage(getString(R.string.please_select))
			.setPositiveButton(getString(R.string.view), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ActivityManager activityManager;
	            	activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
					PackageManager packageManager;
	            	packageManager = getPackageManager();
	          		List<ActivityManager.RecentTaskInfo> rencentTsk;
	                // Fetches up to 99 recent tasks, including ones excluded from the recents
	                // list.
	                rencentTsk = activityManager.getRecentTasks(99, ActivityManager.RECENT_WITH_EXCLUDED);	            	
	            	if( rencentTsk != null ){
		                // The loop does not stop at the first match, so every matching exported
		                // task of the package is started.
		                for (ActivityManager.RecentTaskInfo app:rencentTsk) {
		                    ActivityInfo actvInfo = app.baseIntent.resolveActivityInfo(packageManager, 0);
							if ((actvInfo != null ) && (actvInfo.packageName.equals(packageName))) {
								Log.d(TAG,"baseIntent:"+app.baseIntent);
								Log.d(TAG,"getComponent:"+app.baseIntent.getComponent());
								Log.d(TAG,"origActivity:"+app.origActivity);
								Log.d(TAG,"enabled:"+actvInfo.enabled);
								Log.d(TAG,"exported:"+actvInfo.exported);
								Log.d(TAG,"flags:"+actvInfo.flags);
								Log.d(TAG,"launchMode:"+actvInfo.launchMode);
								Log.d(TAG,"permission:"+actvInfo.permission);
								// Only exported activities can be started by another app.
								// Unexported matches are logged and skipped.
								if (actvInfo.exported) {
									startActivity(app.baseIntent);
								}
		                    }
		                }
	            	}
					TaskManagerDialog.this.finish();
				}
			})
			.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	   				ActivityManager activityManager;
	   				activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	   				// Called with the package name passed in by the notification.
	   				activityManager.restartPackage(packageName);
					TaskManagerDialog.this.finish();
	   				Log.d(TAG, "die:"+packageName);
				}
			})
			.show();
			// The listener is attached after show(), so dismissing the dialog with back or an
			// outside touch still closes the translucent activity.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					TaskManagerDialog.this.finish();	
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is gone, no dialog is shown and this activity closes.
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Finishing on pause means each later notification tap creates a fresh instance that reads
		// new extras.
		this.finish();	
	}
}
