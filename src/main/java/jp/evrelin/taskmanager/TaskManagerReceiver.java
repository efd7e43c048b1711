/*
 * Reacts to the boot broadcast by starting TaskManagerService with a "boot" extra set; the
 * decision is made entirely in onReceive, and nothing is kept between broadcasts.
 */
package jp.evrelin.taskmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * On boot, starts TaskManagerService with polling on when the start-at-boot flag that
 * TaskManagerActivity writes to the private file "config" is set (the file is non-empty).
 */
public class TaskManagerReceiver extends BroadcastReceiver {
	protected String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive:"+intent);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& context.getFileStreamPath("config").length() > 0) {
			Intent intentService = new Intent(context, TaskManagerService.class);
			intentService.putExtra("boot", true);
			context.startService(intentService);
		}
	}
}
