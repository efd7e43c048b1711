/*
 * While its running flag is set, polls the running tasks every 500 ms and keeps one ongoing
 * notification per task id. Home apps, the phone app and tasks started with the CALL action are
 * left out, and so are tasks without an exported recent-task activity. setRun starts or cancels a
 * Timer whose task posts check() through handler. check() refreshes the rencentTsk and runningSer
 * snapshots that the helper methods read. It then builds notifications for new ids and cancels
 * those whose tasks are gone, by comparing Notifications with NotificationsOld. Clients bind
 * through TaskManagerBinder to call setRun and getRunning; a start intent with boot=true also
 * turns polling on.
 */
package jp.evrelin.taskmanager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.widget.RemoteViews;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TaskManagerService extends Service {

	protected String TAG = getClass().getSimpleName();
	NotificationManager mNM;
	/**
	 * Only setRun changes this flag.
	 */
	boolean running = false;
    // TimerTask を Handler を通して UI Thread へ伝達
    final Handler handler = new Handler();

    public ActivityManager activityManager;
    /**
     * This and runningSer are snapshots replaced on each check(). Until the first check they are
     * null, and the helpers then return false or null.
     */
    public List<ActivityManager.RecentTaskInfo> rencentTsk;
    public List<ActivityManager.RunningServiceInfo> runningSer;
    public PackageManager packageManager;
	/**
	 * Holds the task ids seen in the current pass, while NotificationsOld holds the previous pass.
	 * Task ids double as notification ids.
	 */
	public List<Integer> Notifications = new ArrayList<Integer>();
	public List<Integer> NotificationsOld = new ArrayList<Integer>();
    public Drawable iconDrawable;
	/**
	 * The activity's IntentFilter matches on this string.
	 */
	public static final String ACTION="Task Manager";
	private Timer timer;

    @Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
        // setRun and onDestroy both call mNM, so it must be set here first.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        iconDrawable=null;
	}
	
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart:"+intent+":"+startId);
        // The system can deliver a null intent when it restarts the service.
        if ( intent != null)
        {
			// Only boot=true starts polling. Other starts only log, including the close-button
			// intent, which carries just packageName.
			boolean boot = intent.getBooleanExtra("boot", false);
			if ( boot ) {
				setRun(true);
			}else {
				Log.d(TAG, "no start");
			}
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
		// getService returns the outer instance, so a client must run in the same process to cast
		// and use it.
		return new TaskManagerBinder();
	}


    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
        super.onRebind(intent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Returning true has the system call onRebind on later binds.
        return true;
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mNM.cancelAll();
        if ( running ) {
			setRun(false);
        }
    	timer=null;
        super.onDestroy();
    }


    class TaskManagerBinder extends Binder {
        protected String TAG = getClass().getSimpleName();

        TaskManagerService getService()
        {
        	return TaskManagerService.this;
        }
    }


    public boolean getRunning(){
    	return running;
    }


    /**
     * Cancelling all notifications and resetting NotificationsOld lets the first check after
     * switching on post a fresh notification for every current task.
     */
    public void setRun(boolean val){
    	running = val;
        mNM.cancelAll();
        if ( running ) {
	        Log.d(TAG, "setRun");
			NotificationsOld = new ArrayList<Integer>();

			timer = new Timer(); // タイマの生成
			// Runs with no delay and a 500 ms period. The Timer's task runs on its own thread, so
			// it posts check() to handler, which runs on the thread that created the service.
			timer.schedule(new TimerTask() {
				public void run() {
		        	handler.post(new Runnable() {
						@Override
						public void run() {
							check();
						}
		        	});
				}
			}, 0, 500);        	
        }else {
        	// Expects timer to be set by an earlier setRun(true). purge removes the cancelled task
        	// from the timer's queue.
        	timer.cancel();
        	timer.purge();
        }
    }



    private void check() {
  		// The snapshots are refreshed before the loop because isHome and getRecentTaskInfo read
  		// them.
  		activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	packageManager = getPackageManager();
  		rencentTsk = activityManager.getRecentTasks(99, ActivityManager.RECENT_WITH_EXCLUDED);
  		runningSer = activityManager.getRunningServices(99);
        // Refilled from scratch on each pass.
        Notifications.clear();

  		List<ActivityManager.RunningTaskInfo> runningApp;
        runningApp = activityManager.getRunningTasks(99);

		 if(runningApp != null) {
		      for(ActivityManager.RunningTaskInfo app:runningApp) {
		    	  try {
		    		  // Uses the package of the task's top activity. If that package cannot be
		    		  // found, the task is skipped through the catch below.
		    		  ApplicationInfo appInfo1 = packageManager.getApplicationInfo(app.topActivity.getPackageName(),0);
	        			getSystemService(appInfo1.packageName);
		    		  if ( ! isHome(appInfo1.packageName) ){                      // ホームアプリは除外(取りあえずホームアプリだけだが…)
		    			  ActivityManager.RecentTaskInfo recTskInfo = getRecentTaskInfo(appInfo1.packageName);
		    			  if ( recTskInfo != null ) {
				    		  // CALL is also the action of the intent below that opens
				    		  // TaskManagerDialog.
				    		  if (recTskInfo.baseIntent.getAction()!=null){
				    			  if ((recTskInfo.baseIntent.getAction().equals("android.intent.action.CALL"))){
				    				  continue;
				    			  }
				    		  }		    			  
				    		  if ( (appInfo1.packageName.equals("com.android.phone"))) {    // 電話アプリは除外
				    			  continue;
				    		  }
				    		  // The id is recorded before the check for new ids, so tasks that
				    		  // already have a notification survive the removal step below.
				    		  Notifications.add(app.id);
				    		  // Notifications are built only for ids missing from the previous
				    		  // pass.
				    		  if (NotificationsOld.indexOf(app.id)< 0){
					    		  String appName = (String) packageManager.getApplicationLabel(appInfo1);
				          		  Drawable dr = appInfo1.loadIcon(packageManager);
			    		    	  // getRecentTaskInfo returns only tasks whose base intent
			    		    	  // resolved, so this resolve is expected to succeed.
			    		    	  int iconResouceID = recTskInfo.baseIntent.resolveActivityInfo(packageManager, 0).getIconResource();    


				          		  String pkgName = appInfo1.packageName;
				          		  Intent pkgIntent = recTskInfo.baseIntent;
				          		  ComponentName componentName = pkgIntent.getComponent();
				          		  Notification	notification = new Notification();
				          		  RemoteViews contentView=new RemoteViews(getPackageName(),R.layout.custom_notification_layout);
				          		  Bitmap bitmap;
				          		  if (dr instanceof BitmapDrawable) {
				          		  	bitmap = ((BitmapDrawable) dr).getBitmap();
				          		  } else {
				          		  	// Adaptive, vector and other icons are drawn into a bitmap of their own size.
				          		  	bitmap = Bitmap.createBitmap(Math.max(1, dr.getIntrinsicWidth()), Math.max(1, dr.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
				          		  	dr.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				          		  	dr.draw(new Canvas(bitmap));
				          		  }
				          		  contentView.setImageViewBitmap(R.id.icon, bitmap);
				          		  contentView.setTextViewText(R.id.title, appName);
				          		  contentView.setTextViewText(R.id.text, "id:"+app.id);
				          		  // Formats the epoch in the default time zone, which reads 00:00
				          		  // where the offset is a whole number of hours.
				          		  SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
				          		  Date startTime = new Date(0);
				          		  contentView.setTextViewText(R.id.time, sdf.format(startTime));
				          		  
					              Intent intentClose = new Intent(this,TaskManagerService.class);
					              intentClose.putExtra("packageName", pkgName);   
				          		  // Every close intent targets this service with request code 0
				          		  // and differs only in extras. They therefore share one
				          		  // PendingIntent, and FLAG_UPDATE_CURRENT gives it the
				          		  // packageName from the most recent notification.
				          		  contentView.setOnClickPendingIntent(R.id.close,PendingIntent.getService(getApplicationContext(),0, intentClose, PendingIntent.FLAG_UPDATE_CURRENT));

									PendingIntent peNothing = PendingIntent.getBroadcast( getApplicationContext(), 0/*requestCode*/, 
										new Intent("com.DO_NOTHING"), PendingIntent.FLAG_UPDATE_CURRENT/*flags*/ );
				           		  contentView.setOnClickPendingIntent(R.id.layout_root,peNothing);

				           		  Intent intent1 = new Intent("android.intent.action.CALL");
			            		  intent1.setClass(getApplicationContext(), TaskManagerDialog.class);
				           		  intent1.putExtra("appName", appName);   
				           		  intent1.putExtra("packageName", pkgName);   
				           		  intent1.putExtra("componentName", componentName.flattenToShortString());   
					           	  intent1.putExtra("iconResouceID", iconResouceID);
			            		  // With distinct types, apps "Mail" and "Maps" get separate
			            		  // PendingIntents despite the shared request code 0. Two tasks
			            		  // whose apps share a label would share one.
			            		  intent1.setType(appName);	// 同じでも固有とするため
			            		  notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
			            		  notification.contentView = contentView;
			            		  notification.icon=R.raw.star_off;
			            		  notification.flags=Notification.FLAG_ONGOING_EVENT;
			            		  // Using the task id here is what lets the cancel below find this
			            		  // notification again.
			            		  mNM.notify(app.id,notification);
								}
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
		      }
		 }
		 // Example: old [3, 7] and current [7, 9] cancel 3, keep 7, and 9 was just posted above.
		 for(int i=0;NotificationsOld.size()>i;i++){
			 Integer oldId=NotificationsOld.get(i);
			 if (Notifications.indexOf(oldId) == -1){
				 Log.d(TAG, "end:"+oldId);
				 mNM.cancel(oldId);
			 }
		 }
		 // A copy is taken because the next pass clears Notifications in place.
		 NotificationsOld = new ArrayList<Integer>(Notifications);
    }


	/**
	 * Returns the top of the window's visible display frame, which is the height covered by the
	 * status bar when it is shown.
	 */
	public static final float getStatusBarHeight(Window window) {
	    Rect frame = new Rect();
	    window.getDecorView().getWindowVisibleDisplayFrame(frame);
	    return frame.top;
	}
  
    /**
     * Compares each running service's process name with the given package name, returning false
     * before the first check.
     */
    public boolean isService( String _packageName ) {
  		if( runningSer == null ){
  			return false;
  		}

        Iterator<ActivityManager.RunningServiceInfo> iterator = runningSer.iterator();
        ActivityManager.RunningServiceInfo app;
        while(iterator.hasNext()) {
        	app = iterator.next();
            if (app.process.equals(_packageName)) {
            	return true;
            }
        }
        return false;
    }


    
    /**
     * Returns the first recent task whose base activity resolves, is exported and belongs to the
     * package. Returns null otherwise, including before the first check.
     */
    public ActivityManager.RecentTaskInfo getRecentTaskInfo( String _packageName ) {
      if( rencentTsk == null ){
      	return null;
      }

      Iterator<ActivityManager.RecentTaskInfo> iterator = rencentTsk.iterator();
      ActivityManager.RecentTaskInfo app;
      while(iterator.hasNext()) {
          app = iterator.next();
          ActivityInfo actvInfo = app.baseIntent.resolveActivityInfo(packageManager, 0);
          if ((actvInfo != null ) && (actvInfo.exported) && (actvInfo.packageName.equals(_packageName))) {
          	return app;
          }
      }
      return null;
    }
    
    
    
    /**
     * Returns true when a recent task of the package has the HOME category in its base intent.
     */
    public boolean isHome( String _packageName ) {
  		if( rencentTsk == null ){
  			return false;
  		}
  		
		for(ActivityManager.RecentTaskInfo app:rencentTsk) {
            ActivityInfo actvInfo = app.baseIntent.resolveActivityInfo(packageManager, 0);
			if ((actvInfo != null ) && (actvInfo.packageName.equals(_packageName))) {
				Set<String> set = app.baseIntent.getCategories();
				if(set != null){
		        	Iterator<String> iterator = set.iterator();
		            while (iterator.hasNext()){
		              // A compareTo result of 0 means an exact string match.
		              if ( 0 == (iterator.next().compareTo("android.intent.category.HOME")) ) {
		            	  return true;
		              }
		            }
				}
            }
        }
        return false;
      }
  }
