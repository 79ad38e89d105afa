package com.belvirix.mechanic.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belvirix.mechanic.R;

/**
 * Class presents dialog box with text details on this release.
 */
public class ReleaseNotes
{
	/**
	 * Method displays the 'Release Notes' alert screen.
	 * 
	 * @param act - Activity
	 * 			activity object which initiated method call
	 *
	 * @see Activity					
	 */
    public ReleaseNotes(Activity act)
    {
        LayoutInflater li = act.getLayoutInflater();
        // The inflated layout is used as the dialog's view; root is looked up on the activity and
        // may be absent.
        View layout = li.inflate(R.layout.dialog_release_notes, (ViewGroup) act.findViewById(R.id.dialog_root));
        
        WebView web_release_note = ((WebView)layout.findViewById(R.id.web_release_note));
        // Sets a dark background so the WebView does not flash white while the page loads.
        web_release_note.setBackgroundColor(Color.rgb(25,25,25));
        web_release_note.loadUrl("file:///android_asset/release_notes.html");
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setView(layout);
        builder.setTitle(R.string.release_note);
        builder.setPositiveButton(android.R.string.ok, null);
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        
    }
	
}
