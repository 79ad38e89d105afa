/*
 * Backs up or restores the apps listed in the launching intent on a worker thread started from
 * onCreate, and reports to the UI through updateHandler. The worker reads the "operation" extra (1
 * for backup, 2 for restore) and walks the parcelable list of AppDetails. It posts ITEM_NAME text
 * for each app and ends with COMPLETE or STOPPED. The handler turns either of those into a launch
 * of AppBackupComplete with the operation and a result flag. The stop button is only checked after
 * an app is handled, so the app in progress always finishes first.
 */
package com.belvirix.mechanic.appbackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Progress extends Activity{

	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger.getLogger(Progress.class.getName());

	/**
	 * Set from the UI thread by the stop button and read on the worker thread between apps;
	 * volatile so the worker sees the change. Nothing clears it once set, so a stop pressed
	 * during the worker's first pause still counts.
	 */
	private volatile boolean stop = false;
	private Context context;
	private ProgressBar progressBar;
	private TextView updateItem;
	private TextView updateTime;

	//Handler messages
	private static final int COMPLETE = 0;
	private static final int STOPPED = 1;
	private static final int ITEM_NAME = 2;
	private static final int TIME = 3;

	/**
	 * Created on the UI thread, so every view change happens here while the worker only sends
	 * messages. COMPLETE and STOPPED both pass on the "operation" extra, which is -1 when it is
	 * absent, and differ only in the result flag.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE:
				updateItem.setText("Complete");
				logger.info("Complete");

				Intent intent = new Intent();
				intent.setClass(context, AppBackupComplete.class);
				intent.putExtra("com.belvirix.mechanic.operation", getIntent().getIntExtra("operation", -1));
				intent.putExtra("com.belvirix.mechanic.result", true);
				startActivity(intent);
				break;
			case STOPPED:
				updateItem.setText("Stopped");
				logger.info("Stopped");

				intent = new Intent();
				intent.setClass(context, AppBackupComplete.class);
				intent.putExtra("com.belvirix.mechanic.operation", getIntent().getIntExtra("operation", -1));
				intent.putExtra("com.belvirix.mechanic.result", false);
				startActivity(intent);
				break;
			case ITEM_NAME:
				updateItem.setText((String)msg.obj);
				break;
			case TIME:
				updateTime.setText((String)msg.obj);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.progress);

		Button btnStop = (Button) findViewById(R.id.btnStop);
		updateItem = (TextView) findViewById(R.id.txtOperationProgressTitle);
		updateTime = (TextView) findViewById(R.id.txtOperationProgressTime);

		btnStop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				logger.info("Stop requested");
				stop = true;
			}});

		progressBar = (ProgressBar)findViewById(R.id.prgProgress);
		// Indeterminate because no count is ever sent to the bar; progress shows only as the text
		// in updateItem.
		progressBar.setIndeterminate(true);

		Thread backupThread = new Thread(){
			public void run(){

				try {
					// A one-second pause before any work; an interrupt just ends the pause early
					// and the operation goes ahead.
					sleep(1000);
				} catch (InterruptedException e) {
				}

				try{
					// When the extra is missing, -1 falls to the default branch, which shows the
					// error screen and sends neither COMPLETE nor STOPPED.
					int operation = getIntent().getIntExtra("operation", -1);
					switch(operation){
						case 1: // app backup
							startBackup();
							break;
						case 2: // app restore
							startRestore();
							break;
							default:
								logger.severe("Operation not correctly defined");
								new DisplayUnexpectedError(context);
					}


				}
				catch(FileNotFoundException e){
					// An exception caught here ends the run with the error screen and no COMPLETE
					// or STOPPED message. FileNotFoundException is a subclass of IOException, so
					// it must be caught first.
					logger.log(Level.SEVERE, "Error during operation", e);
					new DisplayUnexpectedError(context);
				}
				catch(IOException e){
					logger.log(Level.SEVERE, "Error during operation", e);
					new DisplayUnexpectedError(context);
				}
				catch(SecurityException e){
					logger.log(Level.SEVERE, "Error during operation", e);
					new DisplayUnexpectedError(context);
				}

			}
		};

		backupThread.start();

	}

	private void startBackup() throws FileNotFoundException, IOException, SecurityException{

		ArrayList<AppDetails> appInfo = getIntent().getParcelableArrayListExtra("com.belvirix.mechanic.apks");

		// True when the backup folder already exists or mkdirs creates it; false sends STOPPED
		// before any app is copied, so the result is false.
		boolean directoryExists = FileUtils.createDirectory();
		if(directoryExists == false){ // some error has occurred
			logger.info("Could not create backup directory");
			updateHandler.sendEmptyMessage(STOPPED);
		}
		else{

		for(int i=0; i < appInfo.size(); i++){

			//update user
			Message msg = new Message();
			msg.what = ITEM_NAME;
			msg.obj = getResources().getString(R.string.backing_up_item) + " " +
					appInfo.get(i).getAppName() + "...";
			updateHandler.sendMessage(msg);

			// The copy keeps the package file's own name; for example, a path ending in /x.apk is
			// saved as x.apk in the backup folder.
			File tmpFile = new File(appInfo.get(i).getPkgPath());
			try{
			FileInputStream fis = new FileInputStream(tmpFile);
			FileUtils.saveFile(fis, tmpFile.getName());
			}
			catch(FileNotFoundException e)
			{
				// A FileNotFoundException only skips this app and the loop goes on; any other
				// IOException from saveFile escapes to the thread and ends the whole backup.
				// saveFile closes fis itself.
				logger.warning("Skipping " + tmpFile.getName() + " it is DRM protected");
			}

			if(stop) //user wants to finish backup
			{
				updateHandler.sendEmptyMessage(STOPPED);
				return;
			}
		}

		//signal the end and go to the backup complete screen
		updateHandler.sendEmptyMessage(COMPLETE);
		}
	}

	private void startRestore() throws FileNotFoundException, IOException, SecurityException{

		ArrayList<AppDetails> appInfo = getIntent().getParcelableArrayListExtra("com.belvirix.mechanic.apks");

		for(int i=0; i < appInfo.size(); i++){

			//update user
			Message msg = new Message();
			msg.what = ITEM_NAME;
			msg.obj = getResources().getString(R.string.restoring_item) +
					" " + appInfo.get(i).getAppName() + "...";
			updateHandler.sendMessage(msg);

			AppDetails app = appInfo.get(i);
			// Each package file is handed to whatever activity handles ACTION_VIEW for the
			// package-archive MIME type, and installers are launched one after another without
			// waiting for any to finish.
			Uri packageURI = Uri.fromFile(new File(app.getPkgPath()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(packageURI,
			"application/vnd.android.package-archive");
			startActivity(intent);

			// As in a backup, stop is checked after each installer is launched.
			if(stop)
			{
				updateHandler.sendEmptyMessage(STOPPED);
				return;
			}
		}
		// COMPLETE here means an installer was launched for every app, not that any install
		// succeeded.
		updateHandler.sendEmptyMessage(COMPLETE);



	}

}
