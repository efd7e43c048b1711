/*
 * Shows a settings screen with two check boxes. One box switches the service's polling on and off
 * through a bound connection. The other records a flag in a private file. onCreate both binds to
 * and starts TaskManagerService, so the service can outlive this screen. It also registers a
 * TaskManagerReceiver for the service's ACTION, then restores the file flag into its box. The
 * service reference stays null until onServiceConnected, and onDestroy undoes the bind and the
 * receiver registration made in onCreate.
 */
package jp.evrelin.taskmanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class TaskManagerActivity extends Activity {

	public CheckBox cheBoot;
	public CheckBox cheService;
	/**
	 * Holds the runtime simple class name, so a subclass would log under its own name.
	 */
	protected String TAG = getClass().getSimpleName();
    /**
     * Names a private app file holding the flag. Any non-empty content reads as checked; an empty
     * or missing file reads as unchecked.
     */
    private String fileName = "config";      //ファイル名


    /**
     * Only serviceConnection sets this. It is null before connecting and after a disconnect, which
     * is why both the click handler and onDestroy test it.
     */
    private TaskManagerService taskManagerService = null;
    private Intent intentService;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The same intent is used to bind, to start, and later to stop the service in onDestroy.
        intentService = new Intent(this,TaskManagerService.class);
        bindService(intentService, serviceConnection ,BIND_AUTO_CREATE );
        // Starting the service as well as binding it keeps it alive after unbindService, until
        // stopService is called.
        startService(intentService);

        // The receiver matches only the TaskManagerService.ACTION string, and onDestroy must
        // unregister it.
        IntentFilter filter = new IntentFilter(TaskManagerService.ACTION);
        registerReceiver(receiver, filter);

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
        setContentView(R.layout.main);

        Rect frame = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);

        cheService = (CheckBox) findViewById(R.id.cheService);
        cheService.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox che = (CheckBox)v;
				// Until the service connects there is nothing to switch; onServiceConnected then
				// sets the box from the service.
				if (taskManagerService == null){
					return;
				}
				// isChecked already holds the state after the click. true starts the service's 500
				// ms polling timer and false cancels it.
				if (che.isChecked()){
					taskManagerService.setRun(true);
				}else{
					Log.d(TAG, "stopService");
					taskManagerService.setRun(false);
				}
			}
		});

		cheBoot = (CheckBox) findViewById(R.id.cheBoot);
		cheBoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cbBoot = (CheckBox)v;
				if (cbBoot.isChecked()){
					try {
				    	PrintWriter printWriter;
				        // MODE_PRIVATE truncates an existing file, so writing "1" replaces
				        // whatever was there.
				        OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				        printWriter = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
				        printWriter.append("1");
			        	printWriter.close();
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
					}
				}else{
					try {
				    	PrintWriter printWriter;
				        // Opening and closing without writing leaves an empty file, which the read
				        // below turns into an unchecked box.
				        OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				        printWriter = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			        	printWriter.close();
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
					}
				}
			}
			
		});
		
		// getFileStreamPath points into the same private directory as openFileOutput. Checking
		// exists() skips the read on first run, when no file has been written yet.
		File file = getFileStreamPath(this.fileName);
		String str1 = "";
		if (file.exists()) {
			try {
				InputStream inputStream = openFileInput(this.fileName);
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
	            // All lines are joined without separators, so a file written as "1" reads back as
	            // "1".
	            while (true) {
	            	String strLine = reader.readLine();
	                if (strLine == null) {
	                    break;
	                }
	                str1 += strLine;
	            }
	            reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// For example, a file holding "1" gives str1 "1" and the box is checked. A missing or
		// empty file leaves str1 as "" and the box is unchecked.
		if (str1.equals("")){
			cheBoot.setChecked(false);
		}else{
			cheBoot.setChecked(true);
		}
    }
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart:");
	}
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	};
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Polling keeps running after this screen closes; the service is stopped only when polling
		// is off. Without a connection the state is unknown, so the service is left running.
		if (taskManagerService != null && !taskManagerService.getRunning()){
			stopService(intentService);
		}
		unbindService(serviceConnection);
		unregisterReceiver(receiver);
		super.onDestroy();
	};
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The cast relies on onBind returning a TaskManagerBinder, whose getService hands back
            // the service object itself.
            taskManagerService = ((TaskManagerService.TaskManagerBinder) service).getService();
       		// The box shows the real polling state, including polling turned on by a start intent
       		// with the boot extra.
       		cheService.setChecked(taskManagerService.getRunning());
        }
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            taskManagerService = null;
        }
    };
    /**
     * Being final ties the registered object to the one unregistered in onDestroy.
     */
    private final TaskManagerReceiver receiver = new TaskManagerReceiver();
}
