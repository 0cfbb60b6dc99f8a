/*
 * Stores app events as rows of the SQLite table usagelog, one per logUsage call, stamped with the
 * current time, a constant version, the current user id, a tag and a message. logError and
 * logCaughtException also keep the latest error text and its time in memory. getEntries reads the
 * rows back in oid order, deleteEntriesBelow removes them, and startUploading only queues an
 * upload task. UserSettings must exist before the first getInstance, because both the constructor
 * and logUsage read it.
 */
package eu.quaneno.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.service.McUsageLogUpload;

import java.util.ArrayList;

public class UsageLogger
{
	/**
	 * One row as read by getEntries: id is the oid column, date the insert time in milliseconds,
	 * version the ver column and userId the uid column.
	 */
	public static class Entry
	{
		public int id;
		public long date;
		public int version;
		public int userId;
		public String tag;
		public String message;
		
		public Entry(int id, long date, int version, int userId, String tag, String message)
		{
			this.id = id;
			this.date = date;
			this.version = version;
			this.userId = userId;
			this.tag = tag;
			this.message = message;
		}
	}
	
	
	private static UsageLogger instance = null;
	
	private UsageDbManager usageDbManager = null;
	private SQLiteDatabase usageDB = null;
	
	private String lastError;
	private long lastErrorTime;
	
	
	
	/**
	 * Each new logger writes a "startup" row holding the settings dump, and that includes one
	 * rebuilt by getInstance after close.
	 */
	public UsageLogger()
	{
		usageDbManager = new UsageDbManager();
		usageDB = usageDbManager.getWritableDatabase();
		
		logUsage("startup", UserSettings.getInstance().toString());
	}
	
	
	public static UsageLogger getInstance()
	{
		if(instance == null)
		{
			instance = new UsageLogger();
		}
		
		return instance;
	}
	
		
	private void setLastError(String error)
	{
		lastErrorTime = System.currentTimeMillis();
		lastError = error;
	}
	
	
	public void close()
	{
		instance = null;
		usageDB = null;
		
		if(usageDbManager != null)
		{
			usageDbManager.close();
			usageDbManager = null;
		}
	}
	
	
	/**
	 * The bound is inclusive: max 40 deletes the row with oid 40 and every lower one.
	 */
	public void deleteEntriesBelow(int max)
	{
		String[] whereArgs = { Integer.toString(max) };
		usageDB.delete("usagelog", "oid<=?", whereArgs);
	}
	
	
	public ArrayList<Entry> getEntries()
	{
		ArrayList<Entry> entries = new ArrayList<Entry>();
		
		// The cursor getters below read by position in this array, so reordering it needs the same
		// change there.
		String[] columns = { "oid", "time", "ver", "uid", "tag", "message" };
		Cursor c = usageDB.query("usagelog", columns, null, null, null, null, "oid");
		while(c.moveToNext())
		{
			int id = c.getInt(0);
			long date = c.getLong(1);
			int version = c.getInt(2);
			int userId = c.getInt(3);
			String tag = c.getString(4);
			String message = c.getString(5);
			
			entries.add(new Entry(id, date, version, userId, tag, message));
		}
		c.close();
		
		return entries;
	}
	
	
	public String getLastError()
	{
		return lastError;
	}
	
	
	public long getLastErrorTime()
	{
		return lastErrorTime;
	}
	
	
	public void logCaughtException(Throwable th)
	{
		logError("Unexpected but caught exception | build: 278 | os-api: "+Build.VERSION.SDK_INT+" | model: "+Build.MODEL+": \n"+Log.getStackTraceString(th));
	}
	
	
	public void logCrash(String trace)
	{
		logUsage("crash", trace);
	}
	
	
	/**
	 * lastError is set before the insert, so if storing fails, logUsage replaces it with its own
	 * storage message and the original text is only in the log call that failed.
	 */
	public void logError(String error)
	{
		setLastError(error);
		logUsage("error", error);
	}
	
	
	public void logUsage(String tag, String message)
	{
		ContentValues cv = new ContentValues();
		cv.put("time", System.currentTimeMillis());
		cv.put("ver", 278);
		cv.put("uid", UserSettings.getInstance().getUserId());
		cv.put("tag", tag);
		cv.put("message", message);
		
		long ret = usageDB.insert("usagelog", null, cv);
		if(ret == -1)
		{
			setLastError("Could not store usage for unknown reason");
		}
	}
	
	
	public void startUploading()
	{
		Mc_Orchestrator.enqueue(new McUsageLogUpload());
	}
}
