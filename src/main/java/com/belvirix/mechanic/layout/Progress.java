package com.belvirix.mechanic.layout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.reporting.Analytics;
import com.belvirix.reporting.FlurryAnalytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows the elapsed time of an operation as mm:ss, refreshed once a second by updateTask.
 */
public class Progress extends Activity 
{
	private Context context;
	private long startTime;
    private Analytics analytics;
    
    private Handler updateHandler = new Handler();
	private LogHelper logHelper = null;
	private static Logger logger = Logger.getLogger(Progress.class.getName());
	
	// create thread for handling timer updates
	Runnable updateTask = new Runnable() {
		public void run() {
			// Uptime is used because it does not jump when the wall clock is changed; startTime
			// must use the same clock.
			long millis = SystemClock.uptimeMillis() - startTime;
			
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			// Example: 125000 ms gives 125 s, which shows as "02:05"; minutes are not capped at
			// 59.
			seconds = seconds % 60;
			
			try
			{
				//  update ui here
				NumberFormat formatter = new DecimalFormat("00");
				
				updateUI(formatter.format(minutes) + ":" + formatter.format(seconds));
				// This schedules the next run at the next whole second after startTime, so the
				// display does not drift even if a run is late.
				updateHandler.postAtTime(this, startTime + millis + 1000);
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Error updating operation time", ex);
				new DisplayUnexpectedError(context);
            }
		}
	};		

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.operation_progress);
        
        Button btnStart = (Button) findViewById(R.id.btnStartStop);
        
        try
    	{
    		context = this;
    		
		    // Register Flurry Analytics
			analytics = new FlurryAnalytics(this);	
    	}
    	catch(Exception ex)
        {
    		logger.log(Level.SEVERE, "Error during screen generation", ex);
        	new DisplayUnexpectedError(context);
    		
        }
        
        btnStart.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
            {
            	if (v.getId() == R.id.btnStartStop)
            	{

					// A missing "Type" extra is treated as 1.
					if(Progress.this.getIntent().getIntExtra("Type", 1) == 1)
					{
						// Start the elapsed time display
						startTime = SystemClock.uptimeMillis();
						updateHandler.post(updateTask);
					}

					
            	}
            }
        });       
    }
    
	/**
	 * Method extends <code>onStart</code> so we can notify Flurry to start and end sessions
	 */
	@Override
	public void onStart()
	{
		// onCreate's catch can leave analytics null, in which case this call throws.
		super.onStart();

		// Start Flurry tracking
		analytics.onStart();
	}    
    
    /**
     * Method updates the displayed elapsed operation time
     * 
	 * @param elapsedTime - String
	 * 			elapsed time formatted as mm:ss
	 * 			
     */
    private void updateUI(String elapsedTime) throws Exception
    {
    	TextView txtTime = (TextView) findViewById(R.id.txtOperationProgressTime);
    	txtTime.setText(elapsedTime);
    }    
    
    @Override
	protected void onPause()
    {

		// Super
		super.onPause();
		
	}
	
	
	/**
	 * Method extends <code>onStop</code> so we can notify Flurry to stop sessions
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Stop Flurry tracking
		analytics.onStop();
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
			
		// Close any DB helpers
		if(logHelper != null)
			logHelper.close();
		
	}    
	
	@Override
	protected void onResume()
	{
		// Super
		super.onResume();
	}    
	
}
