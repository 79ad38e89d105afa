/*
 * Robolectric tests of the backup storage helpers. They cover which location each operation uses
 * and how that choice is saved, how a backup path is built from stored names, how backup files are
 * listed and deleted, and which names are accepted. Before each test, external storage is mounted
 * and folder points to spritebackup on it. name writes straight into the backup preferences, and
 * backupFile writes a file of a given size and date into folder.
 */
package com.belvirix.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.belvirix.locations.location;
import com.belvirix.locations.operation_locations;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.settings.file_entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackupFilesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance per test method, so this helper and folder start fresh each
	 * time.
	 */
	private final controller_fileaccess files = new controller_fileaccess();
	private File folder;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File(Environment.getExternalStorageDirectory(), "spritebackup");
	}

	private void name(String key, String value) {
		// commit writes synchronously, so the value is stored before the next call reads it.
		app.getSharedPreferences("belvirix.backup", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private File backupFile(String name, int bytes, long modified) throws Exception {
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
		// The date is set after the stream is closed, so the write itself doesn't leave the
		// current time.
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void locationsDefaultSaveAndLoadPerOperation() {
		operation_locations backup = new operation_locations(app, 1);
		// Location 0 is available but not selected by default, 1 is the selected default, and 2 is
		// not a location at all.
		assertTrue(backup.isLocationAvailable(0) && !backup.locationSelected(0));
		assertTrue(backup.isLocationAvailable(1) && backup.locationSelected(1));
		assertFalse(backup.isLocationAvailable(2) || backup.locationSelected(2));
		assertEquals(1, backup.getCurrentLocation());

		backup.setLocation(0);
		assertEquals(0, backup.getCurrentLocation());
		backup.saveLocationList(app, 1);
		// Saving under operation 1 leaves operation 2 at its default of 1.
		assertEquals(0, new operation_locations(app, 1).getCurrentLocation());
		assertEquals(1, new operation_locations(app, 2).getCurrentLocation());

		assertEquals(2, backup.getAvailableLocations().size());
		// With storage removed only location 0 remains, so location 1 depends on external storage
		// and 0 does not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ArrayList<location> available = backup.getAvailableLocations();
		assertEquals(1, available.size());
		assertEquals(0, available.get(0).index());
	}

	@Test
	public void operationFilePathIsTheNamedFileInTheLocationFolder() throws Exception {
		// From Android 7 on, opening preferences readable by other apps throws.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// With no name stored, the name is empty and no path is given.
		assertEquals("", files.getBackupFilename(app));
		assertNull(files.getOperationFilePath(app, 1));
		name("backup-filename", "weekly");
		name("restore-filename", "monthly");
		// Backup uses backup-filename and restore uses restore-filename; asking for the path also
		// creates the folder.
		assertEquals(new File(folder, "weekly").getPath(), files.getOperationFilePath(app, 1));
		assertTrue(folder.isDirectory());
		assertEquals(new File(folder, "monthly").getPath(), files.getOperationFilePath(app, 2));

		operation_locations data = new operation_locations(app, 1);
		data.setLocation(0);
		data.saveLocationList(app, 1);
		// Location 0 is the spritebackup folder in the app's data directory.
		File dataFolder = new File(app.getApplicationInfo().dataDir, "spritebackup");
		assertEquals(new File(dataFolder, "weekly").getPath(), files.getOperationFilePath(app, 1));
		assertTrue(dataFolder.isDirectory());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Operation 2 still uses location 1, which gives no path once storage is removed.
		assertNull(files.getOperationFilePath(app, 2));
	}

	@Test
	public void listsBackupFilesNewestFirst() throws Exception {
		// No folder, then a plain file where the folder should be: both list as empty.
		assertTrue(files.getBackupFilesForLocation(app, 1).isEmpty());
		assertTrue(folder.createNewFile());
		assertTrue(files.getBackupFilesForLocation(app, 1).isEmpty());
		assertTrue(folder.delete());
		long now = System.currentTimeMillis();
		// Three days old, so it shows a full date; the other is dated now and shows as today.
		backupFile("older.sbf", 1500, now - 3 * 24 * 3600 * 1000L);
		backupFile("newer.sbf", 2500, now);
		backupFile("notes.txt", 10, now);

		// Only the two .sbf files are listed, newest first, titled without the extension. The
		// 2500-byte file shows as "2.50 KB".
		ArrayList<file_entry> entries = files.getBackupFilesForLocation(app, 1);
		assertEquals(2, entries.size());
		assertEquals("newer", entries.get(0).getFileTitle());
		assertEquals("2.50 KB", entries.get(0).getFileSize());
		assertTrue(entries.get(0).getFileDate().startsWith(app.getString(R.string.log_today_at) + " "));
		assertEquals("older", entries.get(1).getFileTitle());
		assertTrue(entries.get(1).getFileDate(), entries.get(1).getFileDate().matches(
				"\\d+-\\d+-\\d{4} " + app.getString(R.string.log_date_at) + " \\d\\d:\\d\\d"));
		// Location 0 is a different folder, which holds none of these files.
		assertTrue(files.getBackupFilesForLocation(app, 0).isEmpty());
	}

	@Test
	public void deletesBackupFilesAndChecksNames() throws Exception {
		File weekly = backupFile("weekly.sbf", 1, System.currentTimeMillis());
		File monthly = backupFile("monthly.sbf", 1, System.currentTimeMillis());
		// deleteThisFile takes a title, and deleteBackupFile a path without the extension; both
		// remove the .sbf file.
		assertTrue(files.deleteThisFile(app, 1, "weekly"));
		assertFalse(weekly.exists());
		assertTrue(files.deleteBackupFile(new File(folder, "monthly").getPath()));
		assertFalse(monthly.exists());

		// Letters, digits and spaces pass; a dot or a slash fails.
		assertTrue(BackupFileManager.isFileNameValid(app, "My backup 2"));
		assertFalse(BackupFileManager.isFileNameValid(app, "my.backup"));
		assertFalse(BackupFileManager.isFileNameValid(app, "a/b"));
	}
}
