/*
 * Screen where the user describes a problem and sends it by email together with the details of one
 * logged operation. The launching Intent's extras supply version, Type, Title, Size, Date and
 * Details. Send checks that a message was typed, builds a plain-text body from it and those
 * extras, and offers it to any email app through a chooser; Cancel closes the screen.
 */
package com.belvirix.mechanic.logs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belvirix.mechanic.R;

public class email_support extends Activity {
	
	/**
	 * Extras of the launching Intent, read when Send is tapped.
	 */
	Bundle supportDetails;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.email_support);
		
		//Get extra details
		supportDetails = getIntent().getExtras();
		
		//Create events for buttons
		Button btnSend = (Button)findViewById(R.id.btnEmailSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent while the message box is empty; checkMessage shows a toast
				// instead.
				if(checkMessage()){
					EditText txtMessage = (EditText)findViewById(R.id.txtSupportMessage);
					String Body ="Issue Description:\n\n" + txtMessage.getText() + "\n\n";
					Body = Body + "Version: " + supportDetails.getString("version") + "\n";
					// Type 1 is labelled Backup, and every other value Restore.
					if(supportDetails.getInt("Type") == 1){
						Body = Body + "Operation: Backup\n";
					}else{
						Body = Body + "Operation: Restore\n";
					}
					Body = Body + "Title: " + supportDetails.getString("Title") + "\n";
					Body = Body + "Size: " + supportDetails.getString("Size") + "\n";
					Body = Body + "Date: " + supportDetails.getString("Date") + "\n\n";
					Body = Body + "Log: \n\n" + supportDetails.getString("Details");
					
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
					emailIntent.setType("text/plain");  
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"beta@helpdesk.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Request - Log file attached");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Body);				 
					// The chooser lets the user pick the mail app; this screen is not finished, so
					// it stays open afterwards.
					email_support.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnEmailCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				email_support.this.finish();
			}
		});
		
	}
	
	/**
	 * True when the message box holds at least one character; otherwise it shows the no-message
	 * toast and returns false.
	 */
	private boolean checkMessage(){
		EditText txtMessage = (EditText)findViewById(R.id.txtSupportMessage);
		if(txtMessage.length() > 0){
			return true;
		}else{
			String text = getString(R.string.support_no_message);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
}
