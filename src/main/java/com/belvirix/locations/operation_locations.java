/*
 * Keeps three location slots for the backup list (type 1) or the restore list (any other type),
 * loading them from preferences in the constructor and writing them back on request. Each slot is
 * stored as an "available,selected" pair, and setLocation marks exactly the given slot and clears
 * the rest.
 */
package com.belvirix.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.belvirix.mechanic.common.global;

import java.util.ArrayList;

public class operation_locations {
	
	private static final int COUNT = 3;
	private location[] myLocs;
	
	public operation_locations(Context myContext, int type){
		myLocs= new location[COUNT];
		loadLocationList(myContext, type);
	}
	
	public int getPossibleLocationTotal(){
		return COUNT;
	}
	
	/**
	 * An index outside 0..2 throws ArrayIndexOutOfBoundsException.
	 */
	public void locationAvailable(int index, boolean available){
		if(available){
			myLocs[index].setAvailable(true);
		}else{
			myLocs[index].setAvailable(false);
		}
	}
	
	public boolean isLocationAvailable(int index){
		return myLocs[index].isAvailable();
	}
	
	public location getLocation(int index){
		return myLocs[index];
	}
	
	/**
	 * An index outside 0..2 clears every selection instead of failing.
	 */
	public void setLocation(int index){
		for(int i = 0; i<myLocs.length; i++){
			if(i == index){
				myLocs[i].setSelected(true);
			}else{
				myLocs[i].setSelected(false);
			}
			
		}
	}
	
	/**
	 * Refreshing the card slot here changes state that a later saveLocationList writes out. The
	 * list holds the slot objects themselves, so changes made through it affect this instance.
	 */
	public ArrayList<location> getAvailableLocations(){
		//The SD card location is only available while external storage is mounted
		locationAvailable(global.STORAGE_CARD, Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
		ArrayList<location> currentLocations = new ArrayList<location>();
		for(int i = 0; i<myLocs.length; i++){
			if(myLocs[i].isAvailable()){
				currentLocations.add(myLocs[i]);
			}
		}
		return currentLocations;
	}
	
	/**
	 * Returns the index stored in the first selected slot, or 0 when none is selected, unlike
	 * anyItemsSelected, which returns the array position or -1.
	 */
	public int getCurrentLocation(){
		for(int i = 0; i<myLocs.length; i++){
			if(myLocs[i].isSelected()){
				return myLocs[i].index();
			}
		}
		return 0;
	}
	
	public boolean locationSelected(int index){
		return myLocs[index].isSelected();
	}
	
	public int anyItemsSelected(){
		for(int i = 0; i<myLocs.length; i++){
			if(myLocs[i].isSelected()){
				return i;
			}
		}
		return -1;
	}
	
	public void saveLocationList(Context myContext, int type){
		SharedPreferences prefs = myContext.getSharedPreferences("belvirix.backup", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String saveSelection = "";
		//Save the current selection
		for(int i = 0; i<myLocs.length;i++){			
			// With the default setup this builds "true,false;true,true;false,false;", and the next
			// step cuts the trailing semicolon.
			saveSelection += myLocs[i].isAvailable() + "," + myLocs[i].isSelected() + ";";
		}
		saveSelection = saveSelection.substring(0, saveSelection.length()-1);
		if(type == 1){
			editor.putString("backup-location", saveSelection);
		}else{
			editor.putString("restore-location", saveSelection);
		}		
		editor.commit();
	}
	
	public void loadLocationList(Context myContext, int type){
		SharedPreferences prefs = myContext.getSharedPreferences("belvirix.backup", Context.MODE_PRIVATE);		
		try{
			String saveSelection = null;
			if(type == 1){
				saveSelection = prefs.getString("backup-location", null);
			}else{
				saveSelection = prefs.getString("restore-location", null);
			}
			if(saveSelection!=null){
				// An empty saved string splits into one empty entry, whose missing second field
				// throws and leads to the defaults.
				String[] savedSelection = saveSelection.split(";");
				//Load the saved locations
				if(savedSelection.length > 0){
					for(int i = 0; i < savedSelection.length; i++){
						location thisItem = new location();
						String[] savedItem = savedSelection[i].split(",");
						// The index comes from the entry's position in the string, not from stored
						// data.
						thisItem.setIndex(i);					
						// Any text other than "true" reads as false.
						if(savedItem[0].equals("true")){
							thisItem.setAvailable(true);
						}else{
							thisItem.setAvailable(false);
						}
						if(savedItem[1].equals("true")){
							thisItem.setSelected(true);
						}else{
							thisItem.setSelected(false);
						}
						// More than three entries overflow the array, and the catch then falls
						// back to the default setup.
						myLocs[i] = thisItem;
					}
				}
			}else{
				loadDefaultSetup();
			}
		}catch(Exception e){
			//Something went wrong.
			loadDefaultSetup();
		}
	}
	
	/**
	 * Overwrites all three slots, discarding any partly loaded ones: slots 0 and 1 are available
	 * with 1 selected, and slot 2 is unavailable.
	 */
	private void loadDefaultSetup(){
		Log.w("Location Loader", "Problem loading locations, loading default setup");
		myLocs[0] = new location(0, true, false);
		myLocs[1] = new location(1, true, true); //SD Card
		myLocs[2] = new location(2, false, false);
	}
	
}
