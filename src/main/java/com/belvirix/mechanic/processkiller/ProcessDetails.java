/*
 * Describes one running app process by its process name and display label, plus a selection flag
 * and an icon used by the list screen. Only the name and the process travel through a Parcel,
 * written and read back in that same order.
 */
package com.belvirix.mechanic.processkiller;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessDetails implements Parcelable {

	private String name = "unknown";
	private String process;
	private boolean selected = false;
	/**
	 * Typed as Object; the list adapter casts it to a Drawable when it draws the row.
	 */
	private Object icon;
	
	public ProcessDetails() {
		
	}
	
	/**
	 * Reads must follow writeToParcel's order, name then process. Selected and icon are not
	 * restored, so a parceled copy has selected false and icon null.
	 */
	public ProcessDetails(Parcel in) {
		name = in.readString();
		process = in.readString();
	}

	
	public ProcessDetails(String process, String name) {
		this.process = process;
		this.name = name;
	}

	@Override 
	public String toString() {
		return name + " [" + process + "]";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}

	
	public void setIcon(Object icon) {
		this.icon = icon;
	}
	
	public Object getIcon() {
		return icon;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(process);
		
	}
	
    public static final Parcelable.Creator<ProcessDetails> CREATOR = new Parcelable.Creator<ProcessDetails>() {

        @Override
        public ProcessDetails createFromParcel(Parcel in)
        {
            return new ProcessDetails(in);
        }

        @Override
        public ProcessDetails[] newArray(int size)
        {
            return new ProcessDetails[size];
        }
    };
}
