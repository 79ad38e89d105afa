/*
 * Holds one installed application's package path, size, package name and display name for the
 * backup and restore lists, plus a selection flag and an icon used only for display. It implements
 * Parcelable so instances can be passed between activities, but only the four package fields go
 * into the parcel.
 */
package com.belvirix.mechanic.appbackup;

import android.os.Parcel;
import android.os.Parcelable;

public class AppDetails implements Parcelable
{
	private String pkgPath;
	private long pkgSize;
	private String pkgName;
	/**
	 * Default for objects made with the empty constructor; toString shows it until a name is set.
	 */
	private String appName = "unknown";
	
	//Used for visual representation in the backup / restore screens
	private boolean selected = true;
	/**
	 * Not parcelled: after unparcelling, selected is true again and icon is null.
	 */
	private Object icon; 

	public AppDetails() 
	{
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: appName, pkgPath, pkgSize,
	 * pkgName. Changing one side without the other shifts every later field.
	 */
	public AppDetails(Parcel in) 
	{
		//This constructor is used by the parcelable interface to create an object
		//which will be populated by the data being read from the custom parcel object
		//Data is stored and read from the parcel according to the fifo rule
		appName = in.readString();
		pkgPath = in.readString();	
		pkgSize = in.readLong();
		pkgName = in.readString();	
	}
		
	public AppDetails(String path, String pName, String aName, long size)
	{
		this.pkgPath = path;
		this.pkgName = pName;
		this.appName = aName;
		this.pkgSize = size;
	}
	
	public String toString()
	{
		// For example, an app name "Notes" with package "pkg.notes" gives "Notes [pkg.notes]".
		return this.appName + " [" + this.pkgName + "]";
	}

	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}	
	
	public String getPkgPath() {
		return pkgPath;
	}
	public void setPkgPath(String pkgPath) {
		this.pkgPath = pkgPath;
	}
	
	public long getPkgSize() {
		return pkgSize;
	}
	public void setPkgSize(long pkgSize) {
		this.pkgSize = pkgSize;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public void setSelected(boolean selected) 
	{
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
	
	//Allow this object to be stored in a parcel object   
	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	//Create the parcelable object
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		//Which order theses items are placed on the stack to be read off later
		dest.writeString(appName);
		dest.writeString(pkgPath);
		dest.writeLong(pkgSize);
		dest.writeString(pkgName);
	}

	/**
	 * Android's Parcelable contract requires this public static CREATOR field to rebuild single
	 * objects and arrays from a parcel.
	 */
	public static final Parcelable.Creator<AppDetails> CREATOR = new Parcelable.Creator<AppDetails>() 
	{
	    public AppDetails createFromParcel(Parcel in) 
	    {
	        return new AppDetails(in);
	    }

	    public AppDetails[] newArray(int size) 
	    {
	        return new AppDetails[size];
	    }
	};
}
