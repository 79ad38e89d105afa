/*
 * Holds one storage location slot: its index, whether it can be used and whether it is the chosen
 * one, all of them mutable.
 */
package com.belvirix.locations;

public class location {
	private int index;
	private boolean isAvailable;
	private boolean isSelected;
	
	public location(int new_index, boolean new_available, boolean new_selected){
		this.index = new_index;
		this.isAvailable = new_available;
		this.isSelected = new_selected;
	}
	
	public location(){
		// -1 marks an unassigned index; the list loader sets the real one afterwards.
		this.index = -1;
		this.setAvailable(true);
		this.setSelected(false);
	}
		
	public void setIndex(int index) {
		this.index = index;
	}

	public int index() {
		return index;
	}
	
	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}
	
	public boolean isAvailable() {
		return this.isAvailable;
	}
	
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean isSelected() {
		return this.isSelected;
	}
	
}
