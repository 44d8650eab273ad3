/*
 * Reads, inserts, updates and deletes rows of VipPodcastTable, whose rows carry both a podcast
 * link and an epub link plus an image link. Each method builds a new DatabaseHelper, calls
 * createDataBase and then the static openDataBase, runs one statement, and calls closedatabase in
 * finally. Selected rows become VipPodcastDataObjects in a Vector. An insert leaves both file
 * paths unset, and updateVipPodcast later fills the podcast and epub paths together with the
 * download flag. Exceptions are logged and swallowed rather than passed to the caller.
 */
package com.bridevio.nativeenglish.businessLayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridevio.nativeenglish.dbhelper.DatabaseHelper;
import com.bridevio.nativeenglish.objects.VipPodcastDataObjects;

import java.util.Vector;

public class VipPodcastBL {
	
	/**
	 * Reassigned on every call, so they hold only the latest call's helper, result vector and row
	 * object.
	 */
	DatabaseHelper dbHelper;
	Vector<VipPodcastDataObjects> vecVipPodcastBl;
	VipPodcastDataObjects objVipPodcastDataObjects;
	
	public VipPodcastBL(){}
	
	public Vector<VipPodcastDataObjects> selectVipPodcastData(Context c)
	{
		dbHelper = new DatabaseHelper(c);
		vecVipPodcastBl = new Vector<VipPodcastDataObjects>();
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			// Rows flagged 1 in _IsDownloaded are listed before rows flagged 0; an empty table
			// yields an empty vector.
			Cursor cur = database.rawQuery("select * from VipPodcastTable ORDER BY _IsDownloaded DESC", null);
	    	if (cur.moveToFirst()) 
	    	{
	  			   for (int i=0;i<cur.getCount();i++)
	  			   {
	  				   objVipPodcastDataObjects = new VipPodcastDataObjects();		
		  			   // Ten columns are read by position from select *, so the table must keep
		  			   // the order id, lesson id, title, podcast link, epub link, content,
		  			   // download flag, file name, epub file name, image link.
		  			   objVipPodcastDataObjects._ID = cur.getInt(0);
		  			   objVipPodcastDataObjects.strVipPodcastID = cur.getString(1);
		  			   objVipPodcastDataObjects.strVipTitle = cur.getString(2);
		  			   objVipPodcastDataObjects.strVipPodUrl = cur.getString(3);
		  			   objVipPodcastDataObjects.strVipEpubUrl = cur.getString(4);
		  			   objVipPodcastDataObjects.strVipContent = cur.getString(5);
		  			   objVipPodcastDataObjects.isVipDownloaded = cur.getInt(6);
		  			   objVipPodcastDataObjects.strVipFileName = cur.getString(7);
		  			   objVipPodcastDataObjects.strVipEpubFileName = cur.getString(8);
		  			   objVipPodcastDataObjects.strImageLink = cur.getString(9);
		  			   vecVipPodcastBl.add(objVipPodcastDataObjects);
		  			   cur.moveToNext();
		  			}
		  		}
	    		cur.close();	
		}
    	catch(Exception e)
    	{
    		// The exception is logged and the rows read before it are still returned.
    		Log.e("Database Error MSG", ""+e);
    	}
    	finally
    	{
    		DatabaseHelper.closedatabase();
    	}
		return vecVipPodcastBl;
	}
	
	public void insertInToVipPodcast(Context c, String lessonID, String Title, String LinkPod, String LinkEpub, String Content, int isDownloaded, String imageLink)
	{
		dbHelper = new DatabaseHelper(c);
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			// The seven placeholders bind in parameter order, with the literal '' for _FilePath
			// between _IsDownloaded and _ImageLink; _EpubFilePath is not in the column list, so an
			// insert never sets it.
			String sql = "INSERT INTO VipPodcastTable (_LessonID, _Title, _LinkPod, _LinkEpub, _Content, _IsDownloaded, _FilePath, _ImageLink) VALUES (?,?,?,?,?,?,'',?)";
			// values are bound as text, as they were stored before
			database.execSQL(sql, new Object[]{String.valueOf(lessonID), String.valueOf(Title), String.valueOf(LinkPod), String.valueOf(LinkEpub), String.valueOf(Content), String.valueOf(isDownloaded), String.valueOf(imageLink)});
		}catch(Exception e)
		{
			// A failed insert only reaches the log; the caller gets no signal.
			Log.e("Entry Not made",e.getMessage());
		}
		finally
		{
			DatabaseHelper.closedatabase();
			Log.e("Finally","database has been closed");
		}
	}
	
	/**
	 * Deletes lesson rows from VipPodcastTable. A type of 0 matches the row's _id and 1 the lesson id
	 * (so 1 matches "001"); any other type leaves the statement empty.
	 */
	public void deleteFromVipPodcast(Context c, int id, int type) 
	{
		dbHelper = new DatabaseHelper(c);
		try 
		{ 	
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			String queryDel = "";
			if(type == 0)
			{
				// The id becomes a quoted literal, e.g. id 7 gives where _id ='7'.
				queryDel = "delete from VipPodcastTable where _id ='"+id+"'";			
			}else if(type == 1)
			{
				queryDel = "delete from VipPodcastTable where CAST(_LessonID AS INTEGER) ='"+id+"'";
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
	
	public void updateVipPodcast(Context c, int isDownloaded, String filePath, String epubFilePath, String lessonID){
		dbHelper = new DatabaseHelper(c);
		try
		{
			dbHelper.createDataBase();
			SQLiteDatabase database = DatabaseHelper.openDataBase();
			// Both paths and the flag change in one statement for every row with that lesson id; a
			// null path is stored as the text "null" because of String.valueOf.
			String sql = "UPDATE VipPodcastTable SET _IsDownloaded = ?, _FilePath = ?, _EpubFilePath = ? where _LessonID = ?";
			// values are bound as text, as they were stored before
			database.execSQL(sql, new Object[]{String.valueOf(isDownloaded), String.valueOf(filePath), String.valueOf(epubFilePath), String.valueOf(lessonID)});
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
