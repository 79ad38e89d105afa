package com.belvirix.mechanic.appbackup;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Has methods to work with files on the file system.  All methods
 * in this class assume the file system being used is a sd card
 * and will fail when an sd card is not present.
 */
public class FileUtils {
	
	/**
	 * The path the backup files are stored in
	 */
	final static String BACKUP_DIR = "spritebackup/apps";

	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger.getLogger(FileUtils.class.getName());
	
	/**
	 * Get a list of backup files on the sd card
	 * 
	 * @return An array of files
	 * @throws SecurityException When the application has no rights to read from the file system
	 */
	public static File[] fileList() throws SecurityException{
		File directory;
		String state = Environment.getExternalStorageState();
		File[] fileList = null;

		// Returns null when the card is not mounted or the backup directory cannot be listed;
		// callers must check.
		if (state.equals(Environment.MEDIA_MOUNTED)){
			File sdCardPath = Environment.getExternalStorageDirectory();
			directory = new File(sdCardPath.getPath() + File.separator +
					FileUtils.BACKUP_DIR);
			fileList = directory.listFiles();
		}

		return fileList;
	}

	/**
	 * Delete a file
	 * 
	 * @param filePath The path of the file to delete
	 * @throws SecurityException When the application has no rights to delete files from the file system
	 */
	public static void deleteFile(String filePath) throws SecurityException {
		File file = new File(filePath);

		if (file.exists()) {
			// The result of delete() is ignored, so a failed delete is silent.
			file.delete();
		}
	}

	/**
	 * Check to see whether or not the required directories exist for saving files
	 * 
	 * @return true when the directory exists (or has been successfuly created).  false otherwise
	 * @throws SecurityException When the application has no rights to save files on the file system
	 */
	public static boolean createDirectory() throws SecurityException{
		File directory;
		boolean reply = false;

		// Unlike the other methods, this does not check the mount state before building the path.
		File sdCardPath = Environment.getExternalStorageDirectory();
		directory = new File(sdCardPath.getPath() + File.separator +
				BACKUP_DIR);

		if(directory.exists()){  // directory already created
			reply = true;
		} 
		else{
			// mkdirs also creates the missing parent "spritebackup" directory.
			reply = directory.mkdirs(); // create
		}

		return reply;
	}

	/**
	 * Save an InputStream to a file
	 * 
	 * @param inputStream InputStream to save
	 * @param fileName Name of the file to save the InputStream to
	 * @throws SecurityException When the application has no rights to write to the file system
	 * @throws IOException When there is a communication with the system or system error
	 */
	public static void saveFile(InputStream inputStream, String fileName) throws SecurityException, IOException {
		
		String state = Environment.getExternalStorageState();
		
		if (state.equals(Environment.MEDIA_MOUNTED)){
		
			// A null name or a missing backup directory returns without writing and without an
			// error; only an unmounted card throws.
			if(fileName != null){
				//create the file
				File directory;
				File dataWriteFile;
	
				File sdCardPath = Environment.getExternalStorageDirectory();
				directory = new File(sdCardPath.getPath() + File.separator +
						BACKUP_DIR);
				logger.info("Directory exists " + directory.exists());
				if(directory.exists()){ // should at least be created
	
					dataWriteFile = new File(directory.getPath() + File.separator +
							fileName);
	
					// write to file
					BufferedOutputStream dest = null;
					try
					{
						// An existing file with the same name is overwritten by the stream below.
						dataWriteFile.createNewFile();
						dest = new BufferedOutputStream
						(new FileOutputStream(dataWriteFile));
	
						int count;
						byte data[] = new byte[512];
	
						// Copies in 512-byte chunks until read returns -1 at end of stream.
						while ((count = inputStream.read(data)) != -1) {
							dest.write(data, 0, count);
						}
	
						dest.flush();
						dest.close();
						// This method closes the caller's stream, on success here and on an
						// IOException in the catch below.
						inputStream.close();
						
						logger.info("Saved app to " + dataWriteFile.getPath());
					}
					catch(IOException ioe)
					{
						logger.severe("Failed to save app to " + dataWriteFile.getPath());
						try {
							inputStream.close();
							if (dest != null) dest.close();
						} catch (IOException closeError) {
							ioe.addSuppressed(closeError);
						}
						// Rethrown so the progress screen's worker reports the failure.
						throw ioe; // this implies something went wrong
					}
				}
			}
		}
		else
		{
			throw new IOException("SD Card could not be found");
		}
	}
	
	/**
	 * Check whether the sd card is mounted
	 * 
	 * @return true when the sd card is mounted, false otherwise
	 */
	public static boolean isStorageCardAvailable()
	{
		String state = Environment.getExternalStorageState();
		
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
