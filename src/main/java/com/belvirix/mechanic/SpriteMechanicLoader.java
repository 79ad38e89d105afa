/*
 * Launch activity whose only job is to open the home screen SpriteMechanic, using
 * FLAG_ACTIVITY_CLEAR_TOP so any activities above an existing instance are cleared.
 */
package com.belvirix.mechanic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.logging.Logger;

public class SpriteMechanicLoader extends Activity{
	
	private static Logger logger = Logger.getLogger(SpriteMechanicLoader.class.getName());
	    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                    	
		//Hide the title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        logger.finest("System loaded, display home screen");
        // The manifest marks the loader noHistory, so it leaves the back stack once the home screen opens.
        startActivity(new Intent(getApplicationContext(), SpriteMechanic.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
}
