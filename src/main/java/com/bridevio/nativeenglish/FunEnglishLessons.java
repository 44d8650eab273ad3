/*
 * Lists podcast lessons and lets the user download each one's audio to external storage, play it
 * in a full-screen dialog, and delete it. On create, a worker thread builds a FreePodcastParser,
 * either in mode 0 with no credentials or in mode 1 with uname and session pairs. It then reads
 * rows through FreePodcastBL.selectFreePodcastData into the static AppConstants.vecFreePod and
 * sets a PodcastAdapter on the UI thread. Row handlers and DownloadFile tasks all index that same
 * vector by row position and record state through updateFreePodcast. A single mediaPlayer field is
 * shared by the row play button, the dialog controls and the key handlers; each stop path releases
 * it and sets it to null.
 */
package com.bridevio.nativeenglish;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridevio.nativeenglish.businessLayer.FreePodcastBL;
import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.objects.FreePodcastDataObjects;
import com.bridevio.nativeenglish.parsers.FreePodcastParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FunEnglishLessons  extends BaseActivity{
	
	/**
	 * Dialog widgets, looked up once in initializeDialog and shared by both playback paths and the
	 * seek listener.
	 */
	public TextView tvTimerAudio;
	public SeekBar sbPosition;
	public WebView webviewAudioContent;
	private Dialog dialogAudioContent;
	public ImageView imgbtnplay,imgbtnpause;
	/**
	 * Null means no audio is loaded; play handlers test for null to decide between creating a new
	 * player and resuming the existing one.
	 */
	MediaPlayer mediaPlayer;
	FreePodcastBL blFreePod;
	/**
	 * Assigned by the PodcastAdapter constructor, so it is the same vector as
	 * AppConstants.vecFreePod; getView, the click handlers and DownloadFile all read and change
	 * its items by row index.
	 */
	Vector<FreePodcastDataObjects> vecFreePod;
	LayoutInflater inflater; 
	/**
	 * Holds the inflated funlessonlist layout; initializeController looks the list view up inside
	 * it, so it must be inflated first.
	 */
	RelativeLayout  llMiddleContent;
	ListView        lvFreePodcast;
	/**
	 * These single-row widget fields are overwritten on every download click, so
	 * DownloadFile.onPreExecute acts on the row clicked most recently.
	 */
	ProgressBar     pbDownloading;
	ImageView       imgbtnDownloadPodcast,imgbtnPlayPodcast,imgbtnDelete;
	PodcastAdapter  freePodAdapter;
	FreePodcastParser  freePodParser;
	Bundle mBundle;
	String strLoginSession;
	public ProgressDialog prgrssDialogFun;
	/**
	 * One flag shared by every DownloadFile task; doInBackground sets it last and onPostExecute
	 * reads it to pick success or reset.
	 */
	boolean isDownloadComplete=false;
	boolean isConnectionAvailable=false;
	/**
	 * Set on the first row play click and never cleared here; from then on onKeyDown stops
	 * playback on any key, and so does the dialog's back key.
	 */
	public boolean isMusicOn=false;
	/**
	 * Built from the item title on a download click and read by getFilename, so it must be set
	 * before a DownloadFile is constructed.
	 */
	public String fileName;
	private String strFName;
	/**
	 * Name of the folder under the external storage root that getFilename creates and writes
	 * downloads into.
	 */
	private final String CHINA_232="china232";
	public String fileExtension=".mp3";
	TextView tvProgress;
	/**
	 * Empty for the free list; the session branch adds uname and session before handing the list
	 * to the parser.
	 */
	private List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
	
	/**
	 * Inflates the lesson list into the inherited llMiddle container, wires the views, then picks
	 * a loading path from the inherited session and oflinemode fields.
	 */
	@Override  public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);   
		inflater = getLayoutInflater();  
		llMiddleContent = (RelativeLayout) inflater.inflate(R.layout.funlessonlist, null);
		llMiddle.addView(llMiddleContent, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mBundle=getIntent().getExtras();
		// Runs after llMiddleContent is inflated, because it looks up the list view inside it and
		// creates blFreePod, which the worker thread needs.
		initializeController();
		
		if(mBundle!=null && mBundle.size()>0)
		strLoginSession=	mBundle.getString("Session");

		// An empty session while online selects the free list, mode 0, which is fetched without
		// credentials.
		if(session.equals("") && !oflinemode)
		{
			Log.e("strLoginSession", "empty "+session);
			// Shown on the UI thread before the worker starts; the last runOnUiThread in the
			// worker dismisses it on both the connected and the unconnected path.
			prgrssDialogFun=ProgressDialog.show(FunEnglishLessons.this, "","Loading...");

			Thread checkUpdate = new Thread() { 
			 public void run(){
			  // Gives this worker thread its own Looper and message queue.
			  Looper.prepare();

			  // Only the connected branch builds a parser first; both branches then read rows
			  // through selectFreePodcastData with mode 0, so without a connection the list shows
			  // whatever that call returns.
			  if(checkInternetConnection())
			  {
				  freePodParser=new FreePodcastParser(FunEnglishLessons.this,"http://www.lessons.example/freepodcasts1.php",0,nameValuePairs);
  				  AppConstants.vecFreePod=blFreePod.selectFreePodcastData(getApplicationContext(),0);
  				  Log.e("AppConstants.vecFreePod","" +AppConstants.vecFreePod.size());
				  if(AppConstants.vecFreePod!=null)
				  {
					  // The adapter is built and attached on the UI thread because list views may
					  // only be changed there.
					  runOnUiThread(new Runnable() {
						 public void run() { 
								 freePodAdapter=new PodcastAdapter(FunEnglishLessons.this,AppConstants.vecFreePod);
						  		lvFreePodcast.setAdapter(freePodAdapter); 
						 } 
					});
				  }
				
			  }
			  else
			  {
  				  AppConstants.vecFreePod=blFreePod.selectFreePodcastData(getApplicationContext(),0);
  				  Log.e("AppConstants.vecFreePod","" + AppConstants.vecFreePod.size());
				  if(AppConstants.vecFreePod!=null)
				  {
					  runOnUiThread(new Runnable() {
						 public void run() { 
								 freePodAdapter=new PodcastAdapter(FunEnglishLessons.this,AppConstants.vecFreePod);
						  		lvFreePodcast.setAdapter(freePodAdapter); 
						 } 
					});
				  } 
			  }
			  runOnUiThread(new Runnable() {
					
					 public void run() { 
						  if (prgrssDialogFun != null && prgrssDialogFun.isShowing())
							  prgrssDialogFun.dismiss();      	
					 } 
				});
			 } 
			};
			checkUpdate.start(); 
		}
		else
		{
			// Reached when a session exists or offline mode is on; both sub-branches read mode 1
			// rows.
			Log.e("strLoginSession", "Not empty "+session);
			prgrssDialogFun=ProgressDialog.show(FunEnglishLessons.this, "","Loading...");

			Thread checkUpdate = new Thread() { 
			 public void run(){
			  Looper.prepare();
			  

			  // Credentials are sent only when online and not in offline mode; otherwise the list
			  // comes from selectFreePodcastData alone.
			  if(checkInternetConnection() && !oflinemode)
			  {
				  nameValuePairs.add(new BasicNameValuePair("uname",uname));
				  nameValuePairs.add(new BasicNameValuePair("session",session));

   				  freePodParser=new FreePodcastParser(FunEnglishLessons.this,"http://www.lessons.example/vipfunenglishlessons.php",1,nameValuePairs);
  				  AppConstants.vecFreePod=blFreePod.selectFreePodcastData(getApplicationContext(),1);
  				  Log.e("AppConstants.vecFreePod","" +AppConstants.vecFreePod.size());
				  if(AppConstants.vecFreePod!=null)
				  {
					  runOnUiThread(new Runnable() {
						 public void run() { 
								 freePodAdapter=new PodcastAdapter(FunEnglishLessons.this,AppConstants.vecFreePod);
						  		lvFreePodcast.setAdapter(freePodAdapter); 
						 } 
					});
				  }
			  }
			  else
			  {
  				  AppConstants.vecFreePod=blFreePod.selectFreePodcastData(getApplicationContext(),1);
  				  Log.e("AppConstants.vecFreePod","" + AppConstants.vecFreePod.size());
				  if(AppConstants.vecFreePod!=null)
				  {
					  runOnUiThread(new Runnable() {
						 public void run() { 
								 freePodAdapter=new PodcastAdapter(FunEnglishLessons.this,AppConstants.vecFreePod);
						  		lvFreePodcast.setAdapter(freePodAdapter); 
						 } 
					});
				  } 
				  
			  }
			  runOnUiThread(new Runnable() {
					
					 public void run() { 
						  if (prgrssDialogFun != null && prgrssDialogFun.isShowing())
							  prgrssDialogFun.dismiss();      	
					 } 
				});
			 } 
			};
			checkUpdate.start(); 

		}
	}
	 /**
	  * Shows sign-out or the sign-in and sign-up icons according to isLoggedIn, then finds the
	  * list, creates the business-layer object and builds the audio dialog.
	  */
	 private void initializeController()
	 {
		 if (isLoggedIn)
		  {
			  ivSignOut.setVisibility(View.VISIBLE);
			  ivSignIn.setVisibility(View.GONE);
			  ivSignUp.setVisibility(View.GONE);
		  }
		  else  if (!isLoggedIn)
		  {
			  ivSignOut.setVisibility(View.GONE);
			  ivSignIn.setVisibility(View.VISIBLE);
			  ivSignUp.setVisibility(View.VISIBLE);
		  }
		 lvFreePodcast=(ListView) llMiddleContent.findViewById(R.id.lvFreePodcastDownload);
		 blFreePod=new FreePodcastBL();
		 initializeDialog();
	 }
	 
	 /**
	  * Builds the full-screen translucent audio dialog once; dimAmount 0 leaves the activity
	  * behind it undimmed.
	  */
	 public void initializeDialog()
		{        
		 	dialogAudioContent = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		 	dialogAudioContent.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 	dialogAudioContent.setContentView(R.layout.audiolayout);
		 	dialogAudioContent.setCancelable(true);
			WindowManager.LayoutParams lp = dialogAudioContent.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.CENTER;
			lp.dimAmount=0.0f;
			dialogAudioContent.getWindow().setAttributes(lp);
			webviewAudioContent=(WebView) dialogAudioContent.findViewById(R.id.webviewAudioContent);
			webviewAudioContent.getSettings().setJavaScriptEnabled(true); 
			tvTimerAudio=(TextView) dialogAudioContent.findViewById(R.id.tvTimerAudio);
			sbPosition=(SeekBar) dialogAudioContent.findViewById(R.id.sbPosition);
			imgbtnplay=(ImageButton) dialogAudioContent.findViewById(R.id.imgbtnplay);
			imgbtnpause=(ImageButton) dialogAudioContent.findViewById(R.id.imgbtnpause);
			// Both buttons share one listener, which compares the clicked view to decide between
			// play and pause.
			imgbtnplay.setOnClickListener(audio);
			imgbtnpause.setOnClickListener(audio); 
			
			dialogAudioContent.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// On back, the player is released only if isMusicOn is set; returning false
					// lets the cancelable dialog still close itself.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if(isMusicOn && mediaPlayer!=null)
						{
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer=null;
						}
					}
					return false;
				}
			});
		}
	 /**
	  * Releases any current player before showing the dialog, so the row play handler always finds
	  * mediaPlayer null and creates a player for the chosen row.
	  */
	 public void showAudioContentPage()
		{
	        if (mediaPlayer != null)  
	        {
	        	mediaPlayer.stop();
	        	mediaPlayer.release();
	        	mediaPlayer=null;
	        }
			dialogAudioContent.show();
			// The listener is replaced on every call; progress is in milliseconds because the play
			// handlers set the bar's max to the track duration.
			sbPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
			
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{

					try
					{
						// Only user drags seek; progress set by the polling thread has fromUser
						// false and is not fed back into the player.
						if(fromUser)
						{	
							if(mediaPlayer!=null)
							{
								mediaPlayer.seekTo(progress);
							}
						}
						// When the bar reaches the full duration, the bar and the timer go back to
						// zero.
						if(progress==mediaPlayer.getDuration())
						{
							Log.e("duration","equals");
							sbPosition.setProgress(0);
							tvTimerAudio.setText("00:00");
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		
		}
	 
	 
	 /**
	  * Feeds the lesson rows to the list; its constructor points the activity's vecFreePod at the
	  * given vector, so adapter state and download state stay in one place.
	  */
	 public class PodcastAdapter extends BaseAdapter 
	 {	
		Context mContext;  
		public int id;
		FreePodcastDataObjects freePodObj;
		public PodcastAdapter(Context context,Vector<FreePodcastDataObjects> vecFree) {
		  mContext = context;
		  vecFreePod=vecFree;
		}
	 
		@Override 
		public int getCount() 
		{
		  return vecFreePod.size();
		}
	 
		@Override
		public Object getItem(int position) 
		{
		  // Returns the position itself, not the item; handlers reach items through view tags or
		  // ids instead.
		  return position;
		}
	 
		@Override
		public long getItemId(int position) 
		{
		  return position;
		}  
	 
		/**
		 * Uses the ViewHolder pattern. Each bind first resets a row to download-only, because
		 * recycled views keep the visibility of their last row.
		 */
		@Override
		public View getView(final int position, View convertView, android.view.ViewGroup parent) 
		{
		  final ViewHolder holder;
		  if (convertView == null) 
		  {   
			  convertView = View.inflate(mContext, R.layout.podcastcell, null);
			  holder = new ViewHolder();
			  holder.tvTextTitle = (TextView) convertView.findViewById(R.id.tvText);
			  holder.imgbtnDownloadPodcastChild=(ImageView) convertView.findViewById(R.id.imgbtnDownloadPodcast);
			  holder.imgbtnPlayPodcastChild=(ImageView) convertView.findViewById(R.id.imgbtnPlayPodcast);
			  holder.pbDownloadingChild=(ProgressBar) convertView.findViewById(R.id.pbDownloading);
			  holder.tvProgressChild=(TextView) convertView.findViewById(R.id.tvProgress);
			  holder.img_Delete=(ImageView) convertView.findViewById(R.id.img_Delete);
			  convertView.setTag(holder);
		  } 
		  else
		  {    
			  holder = (ViewHolder) convertView.getTag();
		  }
		  holder.tvTextTitle.setText(vecFreePod.get(position).strTitle);
		  holder.imgbtnPlayPodcastChild.setVisibility(View.GONE);
		  holder.imgbtnDownloadPodcastChild.setVisibility(View.VISIBLE);
		  holder.pbDownloadingChild.setVisibility(View.GONE);
		  holder.tvProgressChild.setVisibility(View.GONE);
		  holder.img_Delete.setVisibility(View.GONE);

		  // A running download shows the bar and percentage; for example, progress 42 sets the bar
		  // to 42 of 100 and the text to "42%".
		  if(vecFreePod.get(position).isDownloading) 
		  { 
			  holder.imgbtnPlayPodcastChild.setVisibility(View.GONE);
			  holder.img_Delete.setVisibility(View.GONE);
			  holder.imgbtnDownloadPodcastChild.setVisibility(View.GONE);
			  holder.pbDownloadingChild.setVisibility(View.VISIBLE);
			  holder.tvProgressChild.setVisibility(View.VISIBLE); 
			  holder.pbDownloadingChild.setProgress(vecFreePod.get(position).progress);
			  holder.tvProgressChild.setText(vecFreePod.get(position).progress+"%");
		  }
		  // A finished download overrides the states above with play and delete, so isDownloaded 1
		  // wins even if isDownloading is still set.
		  if(vecFreePod.get(position).isDownloaded==1)
		  {
			  holder.imgbtnPlayPodcastChild.setVisibility(View.VISIBLE);
			  holder.img_Delete.setVisibility(View.VISIBLE);
			  holder.imgbtnDownloadPodcastChild.setVisibility(View.GONE);
			  holder.pbDownloadingChild.setVisibility(View.GONE);
			  holder.tvProgressChild.setVisibility(View.GONE); 
			  
		  }
		  // Tags carry the bound item, and every bind refreshes them, so click handlers on a
		  // recycled row read the current item.
		  holder.imgbtnPlayPodcastChild.setTag(vecFreePod.get(position));
		  holder.img_Delete.setTag(vecFreePod.get(position));
		  holder.imgbtnDownloadPodcastChild.setTag(vecFreePod.get(position));
		  holder.pbDownloadingChild.setIndeterminate(false);
		  holder.pbDownloadingChild.setMax(100);
		  
		  // the row position doubles as the view id, used later to find the item
		  holder.tvTextTitle.setId(position);
		  holder.imgbtnDownloadPodcastChild.setId(position);
		  holder.pbDownloadingChild.setId(position); 
		  holder.tvProgressChild.setId(position);
		  holder.imgbtnPlayPodcastChild.setId(position);
		  holder.img_Delete.setId(position);	  
		   
		  // Play for this row; isMusicOn makes the back key handlers stop this audio.
		  holder.imgbtnPlayPodcastChild.setOnClickListener(new View.OnClickListener(){

			 @Override
			 public void onClick(View v) 
			 {
	              	 isMusicOn=true; 
					 // This releases the old player, so the null branch below runs for every row
					 // click.
					 showAudioContentPage();
					 if (mediaPlayer == null || !mediaPlayer.isPlaying())
					 { 
						if(mediaPlayer!=null) 
				       	 mediaPlayer.start();
				         if(mediaPlayer==null)   
				         { 
				        	 // The item's HTML content is shown in the dialog's web view, and its
				        	 // strFileName, set to the local path after a download, is the audio
				        	 // source.
				        	 webviewAudioContent.loadDataWithBaseURL("", ((FreePodcastDataObjects) holder.imgbtnPlayPodcastChild.getTag()).strContent, "text/html", "UTF-8", null);  
							 mediaPlayer = MediaPlayer.create(FunEnglishLessons.this, Uri.parse(((FreePodcastDataObjects) holder.imgbtnPlayPodcastChild.getTag()).strFileName));            
							 // MediaPlayer.create returns null when it cannot prepare the source;
							 // the dialog closes and the shared alert reports it instead.
							 if(mediaPlayer==null)
							 {
								 // the file is missing or can't be played
								 dialogAudioContent.dismiss();
								 alert.setMessage("File not found");
								 alert.show();
								 return;
							 }
				            mediaPlayer.start();             
				            sbPosition.setProgress(0);
				      		// Called on the UI thread, so it runs at once and shows the start
				      		// time; 75000 ms gives "1:15" and 65000 ms gives "1:5", with no zero
				      		// padding.
				      		runOnUiThread(new Runnable() { 
								public void run() { 							
				 					int CurrentPosition=mediaPlayer.getCurrentPosition();
				 					int minutes = CurrentPosition / 1000 / 60;
				 					int seconds = CurrentPosition / 1000 % 60;
				 					tvTimerAudio.setText(minutes+":"+seconds);
								}
				   			});
				            
				         }        
				        
				         // Makes seek bar units milliseconds, matching getCurrentPosition and
				         // seekTo.
				         sbPosition.setMax(mediaPlayer.getDuration());
				         
				         // Polls once a second, posting the timer text and moving the bar. It ends
				         // when mediaPlayer becomes null, when a player call throws (such as after
				         // release) or when the position reaches the duration; a zero duration
				         // skips the loop and resets the display.
				         new Thread( new Runnable()
					     {
			   				public void run() 
			   				{  
			   					int CurrentPosition=0;
			   					int total = mediaPlayer.getDuration();
			   					if(CurrentPosition==total)
			   					{
			   						sbPosition.setProgress(0);
			   						tvTimerAudio.setText("00:00");
			   					}
			   					else
			   					{
				   					 while (mediaPlayer!=null && CurrentPosition<total) 
				   		                {
				   		                    try 
				   		                    {
				   		                        Thread.sleep(1000);
				   		                        CurrentPosition = mediaPlayer.getCurrentPosition();
				   		                    } 
				   		                    catch (InterruptedException e)
				   		                    {
				   		                        return;
				   		                    } 
				   		                    catch (Exception e)
				   		                    {
				   		                        return; 
				   		                    }
				   		                
					   		                 runOnUiThread(new Runnable() {

					   							public void run() 
					   							{
					   								try
					   								{
															int CurrentPosition=mediaPlayer.getCurrentPosition();
								   							int minutes = CurrentPosition / 1000 / 60;
								   							int seconds = CurrentPosition / 1000 % 60;
								   							tvTimerAudio.setText(minutes+":"+seconds);
					   								}
					   								catch(Exception e)
					   								{
					   									e.printStackTrace();
					   								}
					   							}
					   						});
				   		                    sbPosition.setProgress(CurrentPosition);
				   		                }
			   				      
			   					}
			   				}	
			   			}).start();
				        
					 }
			 }
		  });
		  
		  // Download for this row; the view id set in getView equals the row position.
		  holder.imgbtnDownloadPodcastChild.setOnClickListener(new View.OnClickListener() 
		  {
			@Override 
			public void onClick(View v) 
			{
				id= v.getId();
				// Each widget's own id equals id, and findViewById on a view returns that view
				// when the ids match, so these calls pick this row's widgets for onPreExecute.
				tvProgress=(TextView) holder.tvProgressChild.findViewById(id);
				pbDownloading=(ProgressBar)holder.pbDownloadingChild.findViewById(id);	
				imgbtnDownloadPodcast=(ImageView)holder.imgbtnDownloadPodcastChild.findViewById(id);
				imgbtnPlayPodcast=(ImageView)holder.imgbtnPlayPodcastChild.findViewById(id);
				imgbtnDelete=(ImageView)holder.img_Delete.findViewById(id);
				freePodObj = (FreePodcastDataObjects) holder.imgbtnDownloadPodcastChild.getTag();

				int objectID=holder.imgbtnDownloadPodcastChild.getId();

				Log.e("Button imgbtnPlayPodcast.getTag()", "clicked ");
				isConnectionAvailable=checkInternetConnection();
						
			   if(isConnectionAvailable)
			   { 
				   // Marked before the task starts, so the next bind shows the progress bar
				   // instead of the download button.
				   vecFreePod.get(holder.imgbtnDownloadPodcastChild.getId()).isDownloading=true;  
				   // Drops the first six characters, then spaces and '|': "Lesson 12 | Greetings"
				   // becomes "12Greetings". A title shorter than six characters makes substring
				   // throw.
				   fileName= freePodObj.strTitle.substring(6,freePodObj.strTitle.length()).replace(" ","").replace("|","");
				   // The constructor calls getFilename, which reads fileName, so the line above
				   // must come first.
				   DownloadFile downloadFile=new DownloadFile(objectID); 
				   downloadFile.execute(freePodObj.strUrl);
			   }
			   else 
			   {
				 // The inherited alert is reused for the network error, with its title and message
				 // replaced.
				 alert.setTitle("Network Error");
			  	 alert.setMessage("Internet not available");
			  	 alert.show();
			   } 
			} 
		  }); 
		  
		  // Asks for confirmation through the inherited alert; both buttons are set again on each
		  // click, so they act on this row's holder.
		  holder.img_Delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 alert.setButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void   
						onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					 });  
		       
				alert.setButton2("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	
		            	// Stops any playing audio before its file is removed.
		            	if (mediaPlayer != null && mediaPlayer.isPlaying())  
				        {
		            		mediaPlayer.stop();
				        }
		   	    	 	File delFile = new File(((FreePodcastDataObjects) holder.img_Delete.getTag()).strFileName);
		   	    	  if(delFile.exists())
		   	    	  {
		   				if(delFile.delete())
		   				{
		   					
		   					// Clears the stored path with state 0; the last argument is 1 when
		   					// logged in and 0 otherwise, matching the list mode used at load.
		   					if(isLoggedIn)
		   						blFreePod.updateFreePodcast(getApplicationContext(), 0, "", ((FreePodcastDataObjects) holder.img_Delete.getTag()).strFreePodcastID, 1);
		   					  else if(!isLoggedIn)
		   						blFreePod.updateFreePodcast(getApplicationContext(), 0, "", ((FreePodcastDataObjects) holder.img_Delete.getTag()).strFreePodcastID, 0);
		   					 
		   					 // The row goes back to the download state; if delete() returns false,
		   					 // nothing here changes.
		   					 vecFreePod.get(holder.img_Delete.getId()).strFileName="";
		   					 holder.imgbtnPlayPodcastChild.setVisibility(View.GONE);
							  holder.img_Delete.setVisibility(View.GONE);	
							  holder.imgbtnDownloadPodcastChild.setVisibility(View.VISIBLE);
							 vecFreePod.get(holder.img_Delete.getId()).isDownloading=false;
							 vecFreePod.get(holder.img_Delete.getId()).isDownloaded=0;
							 freePodAdapter.notifyDataSetChanged();
		   					 
		   				}
		   	    	  }
		   			else 
					{   
	   					  // If the file is already gone, the record and the row are reset just as
	   					  // after a successful delete.
	   					  if(isLoggedIn)
		   						blFreePod.updateFreePodcast(getApplicationContext(), 0, "", ((FreePodcastDataObjects) holder.img_Delete.getTag()).strFreePodcastID, 1);
		   					  else if(!isLoggedIn)
		   						blFreePod.updateFreePodcast(getApplicationContext(), 0, "", ((FreePodcastDataObjects) holder.img_Delete.getTag()).strFreePodcastID, 0);
		   					 vecFreePod.get(holder.img_Delete.getId()).strFileName="";
		   					 holder.imgbtnPlayPodcastChild.setVisibility(View.GONE);
							  holder.img_Delete.setVisibility(View.GONE);	
							  holder.imgbtnDownloadPodcastChild.setVisibility(View.VISIBLE);
							 vecFreePod.get(holder.img_Delete.getId()).isDownloading=false;
							 vecFreePod.get(holder.img_Delete.getId()).isDownloaded=0;
							 freePodAdapter.notifyDataSetChanged();
					} 
		            }
		          });
		  
				alert.setMessage("Are You Sure?");
					alert.show();
			}
			  
		  });
			
		  return convertView;
		} 
		/**
		 * Redraws all rows from the current item state.
		 */
		public void refreshListView()
		{
			notifyDataSetChanged();
		}
		
	  } 
	 
	 
	 /**
	  * Caches a row's widgets on the row view so recycled rows skip the findViewById lookups.
	  */
	 static class ViewHolder 
	 {
		TextView tvTextTitle,tvProgressChild;
		ImageView imgbtnDownloadPodcastChild, imgbtnPlayPodcastChild,img_Delete;
		ProgressBar pbDownloadingChild;
	 } 

	 
 
	/**
	 * Downloads one lesson's audio for row elementID, reporting percent progress into the shared
	 * item and saving the result through updateFreePodcast.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String> 
	{

		public int elementID;
		/**
		 * Runs on the UI thread at click time and fixes the destination path from the current
		 * fileName, before a later click can change it.
		 */
		public DownloadFile(int id)
		{ 
			elementID=id;
			vecFreePod.get(elementID).strGetFileName=getFilename();
		}
		@Override
		protected String doInBackground(String... sUrl) 
		{
			try 
			{ 
			        URL url = new URL(sUrl[0]);
			        URLConnection connection = url.openConnection();
			        connection.connect();
			        // this will be useful so that you can show a typical 0-100% progress bar
			        int fileLength = connection.getContentLength();

			        // download the file
			        InputStream input = new BufferedInputStream(url.openStream());
			        OutputStream output = new FileOutputStream(vecFreePod.get(elementID).strGetFileName);
			   
			        // Copies in 1024-byte chunks; total is a long, so total * 100 does not
			        // overflow for large files. For example, 250000 of 1000000 bytes publishes 25.
			        byte data[] = new byte[1024];
			        long total = 0;
			        int count;
			        while ((count = input.read(data)) != -1) 
			        {
			            total += count;
			            // publishing the progress....
			            publishProgress((int) (total * 100 / fileLength));
			            output.write(data, 0, count);
			        } 

			output.flush();
			output.close();
			input.close();
			// Set only after the streams close; any exception in the copy leaves it false, and the
			// returned value is always null.
			isDownloadComplete=true;
			 }
			catch(Exception e)
			{
				isDownloadComplete=false;
				Log.e("File", " Not Downloaded");
			}
		
			return null;
		}
			
		/**
		 * Swaps the download button for the bar and text in the row chosen by the last download
		 * click.
		 */
		@Override
		protected void onPreExecute()
		{ 
			super.onPreExecute();
			tvProgress.setVisibility(View.VISIBLE); 
			pbDownloading.setVisibility(View.VISIBLE);
			imgbtnDownloadPodcast.setVisibility(View.GONE); 

		}
		
	   @Override
	   protected void onProgressUpdate(Integer... progress)
	   {
	       super.onProgressUpdate(progress);
	       // Progress is stored in the item and the list rebinds, so getView draws the bar even if
	       // the row was recycled.
	       vecFreePod.get(elementID).progress=progress[0];
	       freePodAdapter.notifyDataSetChanged(); 	
       	  } 
	   
	   @Override 
	   protected void onPostExecute(String result) 
	   {
	       super.onPostExecute(result);
	       // On failure, clearing isDownloading lets the next bind show the download button again.
	       if(!isDownloadComplete)
	       {
	    	   // the row offers the download again
	    	   vecFreePod.get(elementID).isDownloading=false;
	    	   freePodAdapter.notifyDataSetChanged();
	    	   return;
	       }
	       Log.e("is ", "Downloading complete");
			  // Stores state 1 and the local path; the last argument is 1 when logged in and 0
			  // otherwise.
			  if(isLoggedIn)
				  blFreePod.updateFreePodcast(getApplicationContext(), 1, vecFreePod.get(elementID).strGetFileName, vecFreePod.get(elementID).strFreePodcastID,  1);
			  else if(!isLoggedIn)
				  blFreePod.updateFreePodcast(getApplicationContext(), 1, vecFreePod.get(elementID).strGetFileName, vecFreePod.get(elementID).strFreePodcastID, 0);

		  	vecFreePod.get(elementID).isDownloading=false;
		  	vecFreePod.get(elementID).isDownloaded=1;
		  	// Copying the path into strFileName makes the play handler load the downloaded local
		  	// file.
		  	vecFreePod.get(elementID).strFileName=vecFreePod.get(elementID).strGetFileName;
		  	freePodAdapter.notifyDataSetChanged();
	   }
	}
	  
	
	/**
	 * Creates the download folder under the external storage root if missing and returns its path
	 * plus fileName and fileExtension, such as ".../china232/12Greetings.mp3"; the result is also
	 * kept in strFName.
	 */
	public String getFilename() {
	    String filepath = Environment.getExternalStorageDirectory().getPath();
	    File file = new File(filepath,CHINA_232);
	    if(!file.exists()){
	      file.mkdirs();
	     }
	     strFName = file.getAbsolutePath() + "/" + fileName + fileExtension;
	    Log.e("File"," "+strFName);
	    return strFName;

	}
	
	 /**
	  * Once isMusicOn is set, any key stops the player and closes the dialog. Back also finishes
	  * the activity and is consumed; other keys go to the superclass.
	  */
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			boolean Value = false;
			 
			if (isMusicOn)
			{
				if(mediaPlayer!=null)
				{
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer=null;
				}
				dialogAudioContent.dismiss(); 
				
			}
			
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				Value = true;
				if(mediaPlayer!=null)
				{
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer=null;
				} 
				finish();
			} 
			else
				Value = super.onKeyDown(keyCode, event);
			return Value;
		} 
	   
	/**
	 * Dialog controls. Play resumes a paused player, or creates one from a bundled raw resource
	 * when none exists, and starts the same one-second polling as the row play handler. Pause
	 * keeps the player, so play resumes from the same position.
	 */
	View.OnClickListener audio  = new View.OnClickListener() {
		  
	    	public void onClick(View v)
	    	{
	         	if(v.equals(imgbtnplay))
	    		{
	    		         if (mediaPlayer == null || !mediaPlayer.isPlaying())
	    		         { 
	    		        	 if(mediaPlayer!=null) 
	    		       	 mediaPlayer.start();
	    		         	if(mediaPlayer==null)   
	    		         	{ 
	    		        		 mediaPlayer = MediaPlayer.create(FunEnglishLessons.this, R.raw.alimony);
	    		            mediaPlayer.start();             
	    		            sbPosition.setProgress(0);
	    		      		runOnUiThread(new Runnable() { 
								public void run() { 							
									int CurrentPosition=mediaPlayer.getCurrentPosition();
									int minutes = CurrentPosition / 1000 / 60;
									int seconds = CurrentPosition / 1000 % 60;
									tvTimerAudio.setText(minutes+":"+seconds);
								}
				   			});
	    		            
	    		         	}        
	    		        
	    		         	// Each play press that starts audio also starts a new polling thread,
	    		         	// using the same millisecond units as the row handler.
	    		         	sbPosition.setMax(mediaPlayer.getDuration());
	    		         
	    		         	new Thread( new Runnable() 
	    		         	{
						   				public void run() 
						   				{  
						   					int CurrentPosition=0;
						   					int total = mediaPlayer.getDuration();
						   					if(CurrentPosition==total)
						   					{
						   						sbPosition.setProgress(0);
						   						tvTimerAudio.setText("00:00");
						   					}
						   					else
						   					{
							   					 while (mediaPlayer!=null && CurrentPosition<total) 
							   		                {
							   		                    try 
							   		                    {
							   		                        Thread.sleep(1000);
							   		                        CurrentPosition = mediaPlayer.getCurrentPosition();
							   		                    } 
							   		                    catch (InterruptedException e)
							   		                    {
							   		                        return;
							   		                    } 
							   		                    catch (Exception e)
							   		                    {
							   		                        return; 
							   		                    }
							   		                
								   		                 runOnUiThread(new Runnable() {

								   							public void run() 
								   							{
								   								try
								   								{
																  int CurrentPosition=mediaPlayer.getCurrentPosition();
													   				int minutes = CurrentPosition / 1000 / 60;
													   				int seconds = CurrentPosition / 1000 % 60;
													   				tvTimerAudio.setText(minutes+":"+seconds);
								   								}
								   								catch(Exception e)
								   								{
								   									e.printStackTrace();
								   								}
								   							}
								   						});
							   		                    sbPosition.setProgress(CurrentPosition);
							   		                }
						   					}
						   			}	
				   		}).start();
	    		        
	    		         }
	    		      }
	         	// Pause keeps the player object, so mediaPlayer is not null and the next play
	         	// press resumes rather than creating a new player.
	         	if(v.equals(imgbtnpause))
	    		{
	         		if(mediaPlayer!=null)
	         			mediaPlayer.pause();
	    		}
	    	}
	    	
	    };
}
