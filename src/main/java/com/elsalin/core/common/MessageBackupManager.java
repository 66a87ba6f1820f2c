/*
 * Writes, lists, deletes and restores text-message backups kept as private app files named
 * msgs.<title>.msgbackup. doBackup registers a BackupTask with the shared RawMsgDb. The task gets
 * messages through messageAdded and writes one encoded line for each message not marked deleted.
 * On flushUpdates it unregisters and closes the file. Listing scans the files directory, keeps
 * names that fit the pattern, turns each one into a display title and sorts by that title. Restore
 * and removal find a backup by its title and act on its file name; restore is handed to
 * TabletController.restoreMessages.
 */
package com.elsalin.core.common;

import android.content.Context;

import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.tablet.RawMsgDbUser;
import com.elsalin.core.tablet.RawShortMessage;
import com.elsalin.core.tablet.TabletController;
import com.melviza.common.Base64;
import com.melviza.common.DBG;
import com.zalmerix.android.toolbox.DateHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageBackupManager {
	private static void DBG(String s) {
		DBG.write(s);
	}

	private class BackupFile {
		String name;
		String humanName;
		BackupFile(String name, String humanName) {
			this.name = name;
			this.humanName = humanName;
		}
	}

	/**
	 * Checks by trying to open the file for reading; any IOException, including a missing file,
	 * counts as no backup.
	 */
	public boolean backupExists(String humanName) {
		String fn = backupName(humanName);
		DBG("Filename for Backup: '" + fn + "'");
		try {
			FileInputStream fi = context.openFileInput(fn);
			fi.close();
		} catch (IOException e) {
			return false;
		}
		return true; 
	}

	String getTitleForBackup(String name) {
		final String PFX = "msgs.";
		final String SFX = ".msgbackup";

		// Stays null for names outside the pattern or with an empty middle part, and getBackups
		// uses that null to skip the file.
		String title = null;
		if (name.startsWith(PFX) && name.endsWith(SFX)) {
			String tstr = name.substring(PFX.length(),
					name.length() - SFX.length());
			if (tstr.length() > 0) {
				long tstamp = 0;
				try {
					tstamp = Long.valueOf(tstr);
				} catch (NumberFormatException e) { }

				// Middle parts strictly between 10^12 and 2×10^12 are taken as millisecond
				// timestamps and shown as dates. Anything else is shown as it is: in
				// msgs.weekly.msgbackup, "weekly" fails to parse, tstamp stays 0, and the title is
				// "weekly".
				if (tstamp > 1000000000000L && tstamp < 2000000000000L) {
					title = DateHelper.dateToString(context, tstamp);
				}
				else {
					title = tstr;
				}
			}
		}
		return title;
	}

	BackupFile[] getBackups() {
		File filesDir = context.getFilesDir();
		File[] files = filesDir.listFiles();

		ArrayList<BackupFile> backupFiles = new ArrayList<BackupFile>();

		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			String humanName = getTitleForBackup(name);
			if (humanName != null) {
				BackupFile bf = new BackupFile(name, humanName);
				backupFiles.add(bf);
			}
		}
		// Sorting is by the display title string, not by file time, so date titles are ordered by
		// their formatted text.
		Collections.sort(backupFiles,
				new Comparator<BackupFile>() {
			@Override
			public int compare(BackupFile f1, BackupFile f2) {
				return f1.humanName.compareTo(f2.humanName);
			}
		});
		return backupFiles.toArray(new BackupFile[0]);
	}

	public String[] getBackupNames() {
		BackupFile[] files = getBackups();

		String[] names = new String[files.length];

		for (int i = 0; i < names.length; i++) {
			names[i] = files[i].humanName;
		}

		return names;
	}

	private TabletController ctrlr;

	public boolean removeBackup(String humanName) {
		BackupFile[] backups = getBackups();
		int len = countBackups();

		for (int j = 0; j < len; j++) {
			// Stops at the first title match whose file is deleted; returns false if no title
			// matches or each matching delete fails.
			if (backups[j].humanName.compareTo(humanName) == 0) {
				DBG("Deleting '" + humanName + "'");
				File f = context.getFileStreamPath(backups[j].name);
				if (f != null) {
					if (f.delete()) {
						DBG("Deleted");
						return true;
					} else {
						DBG("Failed to delete");
					}
				} else {
					DBG("Zoikes File for delete is null");
				}
			}
		}
		return false;
	}

	private class RestoreTask {
		BackupFile[] backups;
		boolean valid;
		String name;

		boolean restore(String humanName) {
			boolean result = false;
			backups = getBackups();
			int len = countBackups();

			for (int j = 0; j < len; j++) {
				if (backups[j].humanName.compareTo(humanName) == 0) {
					name = backups[j].name;
					// Only the first backup with a matching title is restored.
					TabletController.restoreMessages(name);
					result = true;
					break;
				}
			}
			return result;
		}

		RestoreTask() {
			backups = getBackups();
			int len = countBackups();
			valid = len > 0;
		}
	}

	private RestoreTask restoreTask;

	public boolean restore(String humanName) {
		boolean r = restoreTask.restore(humanName);
		DBG("called restore task =" + r);
		return r;
	}

	public int countBackups() {
		return getBackups().length;
	}
	
	public boolean restorePossible() {
		DBG.write("Backup Count: " + countBackups());
		return countBackups() > 0;
	}

	private class BackupTask implements RawMsgDbUser {
		private BufferedWriter bw;
		private String filename;

		private void deleteFile() {
			DBG("Going to delete '" + filename + "'");
			File f = context.getFileStreamPath(filename);
			if (f != null) {
				if (f.delete()) {
					DBG("Deleted");
				} else {
					DBG("Failed to delete");
				}
			} else {
				DBG("Zoikes File for delete is null");
			}
		}
		
		@Override
		public void flushUpdates() {
			DBG.write("DBUSER", "(B)flushUpdates");

			// Unregisters so the database stops sending updates to this task; if closing fails,
			// the partial file is removed.
			rawMsgDb.removeUser(this);

			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
					deleteFile();
				}
				bw = null;
			}
		}

		@Override
		public void messageAdded(RawShortMessage msg) {
			if (!msg.deleted) {
				// Each line holds a TX or RX tag with the read and delivered flags as 1 or 0, then
				// the Base64 address, the raw timestamp and the Base64 text, separated by spaces.
				// For example, a sent, read, undelivered message starts with "TX:10 ".
				String prefix = (msg.sent ? "TX:" : "RX:")
						+ (msg.read ? "1" : "0")
						+ (msg.delivered ? "1" : "0");

				String line = prefix + " " + Base64.encode(msg.addr)
						+ " " + msg.timestamp
						+ " " + Base64.encode(msg.text);
				if (bw != null) {
					try {
						bw.write(line + "\n");
					} catch (IOException e) {
						// On a write error the writer is closed and dropped and the partial file
						// is deleted, so later messages are skipped and no cut-off backup is left
						// behind.
						try {
							bw.close();
						} catch (IOException ce) {
							ce.printStackTrace();
						}
						bw = null;
						e.printStackTrace();
						deleteFile();
					}
				}
			}
		}

		@Override
		public void messageRead(RawShortMessage msg) {
			DBG.write("DBUSER", "(B)messageRead");
		}

		@Override
		public void messageDelivered(RawShortMessage msg) {
			DBG.write("DBUSER", "(B)messageDelivered");
		}

		@Override
		public void messageDeleted(RawShortMessage msg) {
			DBG.write("DBUSER", "(B)messageDeleted");
		}

		BackupTask(String humanName) {
			// If a backup with this title already exists, bw stays null, so the task writes
			// nothing and the old file is left as it is.
			if (!backupExists(humanName)) {
				filename = backupName(humanName);

				bw = null;

				try {
					bw = new BufferedWriter(
							new OutputStreamWriter(context.openFileOutput(
									filename, Context.MODE_PRIVATE))
							);
				} catch (Exception e) {
					DBG("Zoikes, exception creating BackupTask: " + e.toString());
					e.printStackTrace();
					bw = null;
				}
			}
		}
	}

	public String backupName(String humanName) {
		return "msgs." + humanName + ".msgbackup";
	}

	private Context context;
	private RawMsgDb rawMsgDb;
	
	/**
	 * Returns at once; the file is filled later by the task's callbacks from rawMsgDb.
	 */
	public void doBackup(String humanName) {
		BackupTask bt = new BackupTask(humanName);
		rawMsgDb.addUser(bt);
	}

	public MessageBackupManager(Context context, TabletController ctrlr) {
		this.context = context;
		this.ctrlr = ctrlr;
		this.rawMsgDb = TabletController.getRawMsgDb();
		// RestoreTask is created once here and reused by each restore call.
		restoreTask = new RestoreTask();
	}
}
