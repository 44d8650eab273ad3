/*
 * Reads, inserts, updates and deletes lesson rows in the SQLite database reached through
 * DatabaseHelper. An int flag picks FreePodcastTable (0) or FunVipLessons (1) for select, insert
 * and update, while delete always targets FreePodcastTable. Each method builds its own
 * DatabaseHelper, calls createDataBase and then the static openDataBase, runs one statement, and
 * calls closedatabase in its finally block. Rows come back as FreePodcastDataObjects in a Vector.
 * Exceptions are caught and logged, not thrown, so on failure callers get an empty or partial
 * vector, or no sign at all.
 */
package com.bridevio.nativeenglish.businessLayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridevio.nativeenglish.dbhelper.DatabaseHelper;
import com.bridevio.nativeenglish.objects.FreePodcastDataObjects;

import java.util.Vector;

public class FreePodcastBL {
	
	/**
	 * These fields are reassigned on every call and keep only the last call's helper, result
	 * vector and row object, so concurrent calls on one instance share them.
	 */
	DatabaseHelper dbHelper;
	Vector<FreePodcastDataObjects> vecFreePodcastBl;
	FreePodcastDataObjects objFreePodcastDataObjects;
	
	public FreePodcastBL(){}
	
	public Vector<FreePodcastDataObjects> selectFreePodcastData(Context c, int isloggedin)
	{
		// The finally block calls closedatabase on every path, including a failed query, so no
		// opened database is left to a later call.
		dbHelper = new DatabaseHelper(c);
		vecFreePodcastBl = new Vector<FreePodcastDataObjects>();
		try
		{
			Cursor cur = null;
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			/*
			 * 0 == Free Podcast
			 */
			if(isloggedin == 0)
			{
				// With DESC on _IsDownloaded, rows flagged 1 come before rows flagged 0.
				cur = database.rawQuery("select * from FreePodcastTable ORDER BY _IsDownloaded DESC", null);
			}else if(isloggedin == 1)
			{
				cur = database.rawQuery("select * from FunVipLessons ORDER BY _IsDownloaded DESC", null);
			}
    		
	    	// Only flags 0 and 1 assign cur; any other value leaves it null, so moveToFirst throws
	    	// a NullPointerException, the catch logs it and the empty vector is returned.
	    	if (cur.moveToFirst()) 
	    	{
	  			   // moveToFirst has already placed the cursor on the first row, so the loop reads
	  			   // getCount rows, moving once per row; an empty result skips the loop.
	  			   for (int i=0;i<cur.getCount();i++)
	  			   {
	  				objFreePodcastDataObjects = new FreePodcastDataObjects();
	  				// Columns are read by position from select *, so the table must keep the order
	  				// id, lesson id, title, link, content, download flag, file name; a reordered
	  				// table would shift every field.
	  				objFreePodcastDataObjects._ID = cur.getInt(0); 	   
	  		  		objFreePodcastDataObjects.strFreePodcastID = cur.getString(1);
	  		  		objFreePodcastDataObjects.strTitle = cur.getString(2);
	  		  		objFreePodcastDataObjects.strUrl = cur.getString(3);
	  		  		objFreePodcastDataObjects.strContent = cur.getString(4);
	  		  		objFreePodcastDataObjects.isDownloaded = cur.getInt(5);
	  		  		objFreePodcastDataObjects.strFileName = cur.getString(6);
	  		  		vecFreePodcastBl.add(objFreePodcastDataObjects);
	  		  		cur.moveToNext();
	  			   }
	  		  }
	    		cur.close();	
		}
    	catch(Exception e)
    	{
    		// String concatenation logs the exception's toString, and the rows gathered before the
    		// failure are still returned.
    		Log.e("Database Error MSG", ""+e);
    	}
    	finally
    	{
    		DatabaseHelper.closedatabase();
    	}
		return vecFreePodcastBl;
	}
	
	public void insertInToFreePodcast(Context c, String lessonID, String Title, String Link, String Content, int isDownloaded, int isloggedin)
	{
		String sql = null;
		dbHelper = new DatabaseHelper(c);
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			/*
			 * 0 == Free Podcast
			 */
			if(isloggedin == 0)
			{
				// The file path starts as an empty string and is filled in later by
				// updateFreePodcast; a flag other than 0 or 1 leaves sql null.
				sql = "INSERT INTO FreePodcastTable (_LessonID, _Title, _Link, _Content, _IsDownloaded, _FilePath) VALUES (?,?,?,?,?,'')";
			}else if(isloggedin == 1)
			{
				sql = "INSERT INTO FunVipLessons (_LessonID, _Title, _Link, _Content, _IsDownloaded, _FilePath) VALUES (?,?,?,?,?,'')";
			}
			
			// values are bound as text, as they were stored before
			database.execSQL(sql, new Object[]{String.valueOf(lessonID), String.valueOf(Title), String.valueOf(Link), String.valueOf(Content), String.valueOf(isDownloaded)});
		}catch(Exception e)
		{
			// A failed insert only reaches the log; the caller cannot tell whether the row was
			// written.
			Log.e("Entry Not made",e.getMessage());
		}
		finally
		{
			DatabaseHelper.closedatabase();
			Log.e("Finally","database has been closed");
		}
	}
	
	/**
	 * Deletes lesson rows from FreePodcastTable. A type of 0 matches the row's _id and 1 the lesson id
	 * (so 1 matches "001"); any other type leaves the statement empty.
	 */
	public void deleteFromFreePodcast(Context c, int id, int type) 
	{
		dbHelper = new DatabaseHelper(c);
		try 
		{ 	
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			String queryDel = "";
			if(type == 0)
			{
				// The id is written into the statement as a quoted literal, e.g. id 5 gives where
				// _id ='5'.
				queryDel = "delete from FreePodcastTable where _id ='"+id+"'";			
			}else if(type == 1)
			{
				queryDel = "delete from FreePodcastTable where CAST(_LessonID AS INTEGER) ='"+id+"'";
			}
			database.execSQL(queryDel);
		} 
		catch (Exception e) 
		{
			Log.e("Exception is", e.toString());	
		}
		finally
		{
			DatabaseHelper.closedatabase();
		}
	}
	
	public void updateFreePodcast(Context c, int isDownloaded, String filePath, String lessonID, int isloggedin){
		String sql = null;
		dbHelper = new DatabaseHelper(c);
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			/*
			 * 0 == Free Podcast
			 */
			if(isloggedin == 0)
			{
				// Every row with that _LessonID is updated; String.valueOf turns a null filePath
				// into the text "null", which is then stored.
				sql = "UPDATE FreePodcastTable SET _IsDownloaded = ?, _FilePath = ? where _LessonID = ?";
			}else if(isloggedin == 1)
			{
				sql = "UPDATE FunVipLessons SET _IsDownloaded = ?, _FilePath = ? where _LessonID = ?";
			}
			
			// values are bound as text, as they were stored before
			database.execSQL(sql, new Object[]{String.valueOf(isDownloaded), String.valueOf(filePath), String.valueOf(lessonID)});
		}catch(Exception e)
		{
			Log.e("Entry Not made",e.getMessage());
		}
		finally
		{
			DatabaseHelper.closedatabase();
			Log.e("Finally","database has been closed");
		}
	}
}
