/*
 * Reads, inserts, updates and deletes rows of the FunVipLessons table, the same table and row
 * shape that FreePodcastBL reaches with flag 1. Each method builds a new DatabaseHelper, calls
 * createDataBase and then the static openDataBase, runs one statement, and calls closedatabase in
 * finally. Selected rows are mapped into FreePodcastDataObjects and returned in a Vector.
 * Exceptions are logged and swallowed, so a failed read gives an empty or partial vector and a
 * failed write gives no signal.
 */
package com.bridevio.nativeenglish.businessLayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridevio.nativeenglish.dbhelper.DatabaseHelper;
import com.bridevio.nativeenglish.objects.FreePodcastDataObjects;

import java.util.Vector;

public class FunVipLessonBL {

	/**
	 * Reassigned on every call; they hold only the most recent call's helper, result vector and
	 * row object.
	 */
	DatabaseHelper dbHelper;
	Vector<FreePodcastDataObjects> vecFreePodcastBl;
	FreePodcastDataObjects objFreePodcastDataObjects;
	
	public FunVipLessonBL(){}
	
	public Vector<FreePodcastDataObjects> selectFunVipPodcastData(Context c)
	{
		dbHelper = new DatabaseHelper(c);
		vecFreePodcastBl = new Vector<FreePodcastDataObjects>();
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			// Rows flagged 1 in _IsDownloaded come ahead of rows flagged 0.
			Cursor cur = database.rawQuery("select * from FunVipLessons ORDER BY _IsDownloaded DESC", null);
	    	// For an empty table moveToFirst is false, the loop is skipped, the cursor is still
	    	// closed and an empty vector is returned.
	    	if (cur.moveToFirst()) 
	    	{
	  			   for (int i=0;i<cur.getCount();i++)
	  			   {
	  				   objFreePodcastDataObjects = new FreePodcastDataObjects();
	  				   // Columns are read by position from select *, so the table must keep the
	  				   // order id, lesson id, title, link, content, download flag, file name.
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
    		// The exception is logged and whatever rows were read before it are returned.
    		Log.e("Database Error MSG", ""+e);
    	}
    	finally
    	{
    		DatabaseHelper.closedatabase();
    	}
		return vecFreePodcastBl;
	}
	
	public void insertInToFunVipPodcast(Context c, String lessonID, String Title, String Link, String Content, int isDownloaded)
	{
		dbHelper = new DatabaseHelper(c);
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			// _FilePath starts as an empty string and is set later by updateFunVipPodcast once a
			// file path is known.
			String sql = "INSERT INTO FunVipLessons (_LessonID, _Title, _Link, _Content, _IsDownloaded, _FilePath) VALUES (?,?,?,?,?,'')";
			// values are bound as text, as they were stored before
			database.execSQL(sql, new Object[]{String.valueOf(lessonID), String.valueOf(Title), String.valueOf(Link), String.valueOf(Content), String.valueOf(isDownloaded)});
		}catch(Exception e)
		{
			// Failures only reach the log, so the caller cannot tell whether the row exists.
			Log.e("Entry Not made",e.getMessage());
		}
		finally
		{
			DatabaseHelper.closedatabase();
			Log.e("Finally","database has been closed");
		}
	}
	
	/**
	 * Deletes lesson rows from FunVipLessons. A type of 0 matches the row's _id and 1 the lesson id
	 * (so 1 matches "001"); any other type leaves the statement empty.
	 */
	public void deleteFromFunVipPodcast(Context c, int id, int type) 
	{
		dbHelper = new DatabaseHelper(c);
		try 
		{ 	
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			String queryDel = "";
			if(type == 0)
			{
				// The id becomes a quoted literal, e.g. id 12 gives where _id ='12'.
				queryDel = "delete from FunVipLessons where _id ='"+id+"'";			
			}else if(type == 1)
			{
				queryDel = "delete from FunVipLessons where CAST(_LessonID AS INTEGER) ='"+id+"'";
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
	
	public void updateFunVipPodcast(Context c, int isDownloaded, String filePath, String lessonID){
		dbHelper = new DatabaseHelper(c);
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			// Every row sharing the lesson id is updated; a null filePath is stored as the text
			// "null" because of String.valueOf.
			String sql = "UPDATE FunVipLessons SET _IsDownloaded = ?, _FilePath = ? where _LessonID = ?";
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
