/*
 * The licence agreement that the home screen opens for a result on a first run: Accept answers
 * RESULT_OK and Reject RESULT_CANCELED, and either closes the screen.
 */
package com.belvirix.mechanic.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.belvirix.mechanic.R;

public class EULA extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//Hide the title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eula);
		
		Button btnAccept = (Button)findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		Button btnReject = (Button)findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
