/*
 * Holds four text values describing one file (title, size, date and details), each reading "Not
 * Set" until its setter runs; the getters and setters return and replace them with no checks.
 */
package com.belvirix.mechanic.settings;

public class file_entry {
	private String fileTitle = "Not Set";
	private String fileSize = "Not Set";
	private String fileDate = "Not Set"; 
	private String fileDetails = "Not Set";
	
	public String getFileTitle() {
		return fileTitle;
	}
	public void setFileTitle(String newFileTitle) {
		this.fileTitle = newFileTitle;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String newFileSize) {
		this.fileSize = newFileSize;
	}
	public String getFileDate() {
		return fileDate;
	}
	public void setFileDate(String newFileDate) {
		this.fileDate = newFileDate;
	}
	public String getFileDetails() {
		return fileDetails;
	}
	public void setFileDetails(String newFileDetails) {
		this.fileDetails = newFileDetails;
	}
}
