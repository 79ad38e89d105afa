/*
 * Constructing this object at once builds and shows a non-cancelable alert with a fixed title and
 * message; back cannot dismiss it, and OK only closes it because its listener is null.
 */
package com.belvirix.diagnostics;

import android.app.AlertDialog;
import android.content.Context;

import com.belvirix.mechanic.R;

public class DisplayUnexpectedError {
	
	public DisplayUnexpectedError(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.error_unexpected_message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_unexpected_title)
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

}
