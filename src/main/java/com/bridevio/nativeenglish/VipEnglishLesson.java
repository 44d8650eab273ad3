/*
 * Lists VIP audio lessons, each paired with an epub transcript, and plays them in a full-screen
 * dialog with a seek bar, a timer and the transcript in a web view. With an empty session outside
 * offline mode, a fixed two-row adapter plays bundled raw audio and reads epub copies that
 * initializeController writes to external storage. Otherwise a worker thread fetches the list
 * through VipPodcastParser when online, then loads rows from VipPodcastBL into
 * AppConstants.vecVipPod, which VipPodcastAdapter also holds as vecVipPod. Row buttons download
 * (DownloadFile), play or delete a lesson's mp3 and epub. One mediaPlayer field serves every play
 * path, which creates a new player only when the field is null.
 */
package com.bridevio.nativeenglish;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.bridevio.nativeenglish.businessLayer.VipPodcastBL;
import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.objects.VipPodcastDataObjects;
import com.bridevio.nativeenglish.parsers.VipPodcastParser;
import com.bridevio.nativeenglish.utils.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VipEnglishLesson extends BaseActivity{
	LayoutInflater inflater;
	RelativeLayout llMiddleContent;
	ListView lvVipPodcast;
	LinearLayout llBuyMemberShip;
	String strLoginSession;
	public String fileVipLessonEpubName;
	public TextView tvTimerAudio;
	VipPodcastAdapter vipPodAdapter;
	FreeVipPodcastAdapter freeVipPodAdapter;
	public SeekBar sbPosition;
	public WebView webviewAudioContent;
	public ImageView imgbtnplay;
	public ImageView imgbtnpause;
	public String strFVipEpubName;
	AssetManager assetManager;
	MediaPlayer mediaPlayer;
	String[] files = null;
	Book book;
	/**
	 * Set to true by either adapter's play button; onKeyDown then stops the player and dismisses
	 * the dialog on any key press.
	 */
	public boolean isMusicOn=false;
	Bundle mBundle;
	VipPodcastBL blVipPod;
	/**
	 * Assigned by the VipPodcastAdapter constructor; DownloadFile and the row click handlers index
	 * it by row position.
	 */
	Vector<VipPodcastDataObjects> vecVipPod;
	public ProgressDialog prgrssDialogVip;
	private Dialog dialogAudioContent;
	/**
	 * Folders under the external storage root: the first holds epub transcripts, the second holds
	 * downloaded mp3 files.
	 */
	private final String CHINA_232VIPEPUB="china232/vipepub";
	private final String CHINA_232VIPLESSONS="china232/viplessons";
	public String fileVipLessonName;
	/**
	 * Appended to fileVipLessonName by getVipLessonFilename to form the mp3 file name.
	 */
	public String fileExtension=".mp3";
	/**
	 * The progress views and buttons below are pointed at the clicked row's views by the download
	 * button handler, and DownloadFile updates them.
	 */
	TextView tvText,tvProgress;
	ProgressBar pbDownloading;
	ImageView imgbtnDownloadPodcast,imgbtnPlayPodcast;
	ImageView imgbtnDeletePodcast;
	public String strFVipName;
	/**
	 * Holds the result of the last checkInternetConnection call made from a download click.
	 */
	boolean isConnectionAvailable=false;
	/**
	 * Filled by epubReader with the text of all spine resources, or null when the epub can't be
	 * read; the play handlers load it into the web view.
	 */
	String epubText=null;
	/**
	 * Carries the user name and session fields that are handed to VipPodcastParser.
	 */
	private List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater= getLayoutInflater();
		// The lesson list layout is added into llMiddle, the content area provided by
		// BaseActivity.
		llMiddleContent=(RelativeLayout)inflater.inflate(R.layout.viplist, null);
		llMiddle.addView(llMiddleContent, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		mBundle=getIntent().getExtras();
		// Must run before the branch below: it finds lvVipPodcast and llBuyMemberShip and creates
		// blVipPod, which the worker thread uses.
		initializeController();
		if(mBundle!=null && mBundle.size()>0)
		{
			strLoginSession=mBundle.getString("Session");
		}
		// session and oflinemode come from BaseActivity; an empty session outside offline mode
		// shows the buy-membership banner and the two free lessons.
		if(session.equals("") && !oflinemode)
		{
			llBuyMemberShip.setVisibility(View.VISIBLE);
			freeVipPodAdapter=new FreeVipPodcastAdapter(VipEnglishLesson.this);
			lvVipPodcast.setAdapter(freeVipPodAdapter);
		}
		else
		{
			llBuyMemberShip.setVisibility(View.GONE);
			// This dialog stays up until the worker thread posts its dismissal at the end of run,
			// in both branches.
			prgrssDialogVip= ProgressDialog.show(VipEnglishLesson.this, "", "Loading...");
			Thread checkUpdate= new Thread()
			{
				public void run() 
				{
					// Gives this worker thread a looper, which Android requires before a Handler
					// can be created on the thread.
					Looper.prepare();
					if(checkInternetConnection() && !oflinemode){
						nameValuePairs.add(new BasicNameValuePair("uname", uname));	
						nameValuePairs.add(new BasicNameValuePair("session", session));	
						// The parser runs before the local read below, so in both branches the
						// rows shown are whatever VipPodcastBL returns.
						new VipPodcastParser(VipEnglishLesson.this,"http://www.lessons-site.example/vippodcasts1.php",nameValuePairs);
						
						// A null result leaves the list without an adapter; the progress dialog is
						// still dismissed below.
						AppConstants.vecVipPod=blVipPod.selectVipPodcastData(getApplicationContext());
						if(AppConstants.vecVipPod!=null)
						{
							runOnUiThread(new Runnable() {
								public void run() {
									// Adapters are set on the UI thread because list views can
									// only be changed there; the adapter constructor also sets
									// vecVipPod.
									vipPodAdapter=new VipPodcastAdapter(VipEnglishLesson.this,AppConstants.vecVipPod);
									lvVipPodcast.setAdapter(vipPodAdapter);
								}
							});
						}
					}else{
						AppConstants.vecVipPod=blVipPod.selectVipPodcastData(getApplicationContext());
						if(AppConstants.vecVipPod!=null)
						{
							runOnUiThread(new Runnable() {
								public void run() {
									vipPodAdapter=new VipPodcastAdapter(VipEnglishLesson.this,AppConstants.vecVipPod);
									lvVipPodcast.setAdapter(vipPodAdapter);
								}
							});
						}
					}
					runOnUiThread(new Runnable() {
						public void run() 
						{
							if(prgrssDialogVip!=null && prgrssDialogVip.isShowing())
							{
								prgrssDialogVip.dismiss();
							}
						}
					});
				}
			};
			checkUpdate.start();
		}
		
	}

	@Override
	public void onDestroy() {
		try{
			// vipPodAdapter is null when the free adapter is in use; the catch lets
			// super.onDestroy still run in that case.
			vipPodAdapter.imageLoader.clearCache();
			vipPodAdapter.notifyDataSetChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	private void initializeController()
	{
		// The sign-in, sign-up and sign-out views from BaseActivity are toggled to match
		// isLoggedIn.
		if(isLoggedIn)
		{
			ivSignOut.setVisibility(View.VISIBLE);
			ivSignIn.setVisibility(View.GONE);
			ivSignUp.setVisibility(View.GONE);
		}
		else if(!isLoggedIn)
		{
			ivSignOut.setVisibility(View.GONE);
			ivSignIn.setVisibility(View.VISIBLE);
			ivSignUp.setVisibility(View.VISIBLE);
		}
		
		blVipPod=new VipPodcastBL();
		lvVipPodcast=(ListView)llMiddleContent.findViewById(R.id.lvVipPodcast);
		llBuyMemberShip=(LinearLayout)llMiddleContent.findViewById(R.id.llBuyMemberShip);
		assetManager = getAssets();

		llBuyMemberShip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(VipEnglishLesson.this,RegisterForm.class);
				startActivity(i);
			}
		});
		
		try {
			// Lists the asset root; if this throws, files stays null.
			files = assetManager.list("");
		} catch (IOException e1) {

			e1.printStackTrace();
		}
		// copy the bundled sample epubs to external storage
		for (int i=0; i<files.length; i++) {
			// Only these two named assets are copied. FileOutputStream truncates, so each copy
			// overwrites the earlier one every time the activity is created.
			if(files[i].equals("VIP1-alimony_-_Unknown.epub") || 
					files[i].equals("VIP2-chiropractor_-_Unknown.epub"))
			{
				try {
					String filepath = Environment.getExternalStorageDirectory().getPath(); 
					File file = new File(filepath, "china232/vipepub"); 
					if(!file.exists()){
						file.mkdirs(); 
					}
					
					InputStream in = assetManager.open(
							files[i]);
					OutputStream out = new FileOutputStream( 
										file+"/"+files[i]);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				} catch (Exception ex) 
				{
				}
			}
		} 
		
		// Builds the audio dialog here so its views exist before any adapter's play button can use
		// them.
		initializeDialog();

	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024]; 
		int read; 
		while ((read = in.read(buffer)) != -1) { 
		out.write(buffer, 0, read); 
		}
		} 
	
	public void initializeDialog()
	{
		// A translucent full-screen dialog whose window is then set to full width, content height,
		// centered and with no dimming.
		dialogAudioContent = new Dialog(VipEnglishLesson.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialogAudioContent.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogAudioContent.setContentView(R.layout.audiolayout);
		dialogAudioContent.setCancelable(true);

		WindowManager.LayoutParams lp = dialogAudioContent.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT; 
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity=Gravity.CENTER;
		lp.dimAmount=0.0f;
		dialogAudioContent.getWindow().setAttributes(lp);
		
		webviewAudioContent=(WebView)dialogAudioContent.findViewById(R.id.webviewAudioContent);
		// JavaScript is enabled for the epub HTML shown in this view.
		webviewAudioContent.getSettings().setJavaScriptEnabled(true);
		tvTimerAudio=(TextView)dialogAudioContent.findViewById(R.id.tvTimerAudio);
		sbPosition=(SeekBar)dialogAudioContent.findViewById(R.id.sbPosition);
		
		imgbtnplay=(ImageButton)dialogAudioContent.findViewById(R.id.imgbtnplay);
		imgbtnpause=(ImageButton)dialogAudioContent.findViewById(R.id.imgbtnpause);
		
		// Both buttons share one listener, which tells them apart with v.equals.
		imgbtnplay.setOnClickListener(audio);
		imgbtnpause.setOnClickListener(audio);
		
		// On back, the player is stopped and released when music is on. Returning false leaves the
		// key unconsumed, so the cancelable dialog still closes.
		dialogAudioContent.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK){
					if(isMusicOn && mediaPlayer != null){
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
	 * Play resumes a paused player, or creates one from the raw alimony resource when none exists;
	 * either way it starts a thread that polls the position. Pause only pauses.
	 */
	OnClickListener audio=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.equals(imgbtnplay)){
			
				// Pressing play while audio is already playing does nothing.
				if(mediaPlayer==null || !mediaPlayer.isPlaying())
				{
					if(mediaPlayer!=null)
						mediaPlayer.start();
					
					if(mediaPlayer==null){
					mediaPlayer = MediaPlayer.create(VipEnglishLesson.this, R.raw.alimony);
					mediaPlayer.start();
					sbPosition.setProgress(0);
					// Called from the UI thread, so it runs at once. For example, 75500 ms gives
					// 75/60 = 1 minute and 75 % 60 = 15 seconds, shown as "1:15"; seconds are not
					// zero-padded, so 65000 ms shows "1:5".
					runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
				 			int CurrentPosition = mediaPlayer.getCurrentPosition();
				 			int minutes = CurrentPosition / 1000 / 60;
							int seconds = (CurrentPosition / 1000) % 60;
							tvTimerAudio.setText(minutes+":"+seconds);
					}
					});
					}
					// The seek bar range is the duration in milliseconds, so its progress is the
					// play position in milliseconds.
					sbPosition.setMax(mediaPlayer.getDuration());
					// Once a second, reads the position, posts a timer update and moves the seek
					// bar. It ends when the position reaches the duration, or returns when reading
					// a released player throws.
					new Thread(new Runnable() {
						public void run() {
							int i = 0;
							int total = mediaPlayer.getDuration();
							// A zero-length track resets the bar and timer instead of polling.
							if(i==total){
								sbPosition.setProgress(0);
								tvTimerAudio.setText("00:00");
							} else {
								while (mediaPlayer != null && i < total) {
									try {
										Thread.sleep(1000);
										i = mediaPlayer.getCurrentPosition();
									} catch (InterruptedException e) {
										return;
									} catch (Exception e) {
										return;
									}
									runOnUiThread(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                    		try
	                                    		{
	                                    			int CurrentPosition = mediaPlayer.getCurrentPosition();
	                					 			int minutes = CurrentPosition / 1000 / 60;
	                									int seconds = (CurrentPosition / 1000) % 60;
	                									tvTimerAudio.setText(minutes+":"+seconds);
	                                    		}
	                                    		catch (Exception e) {
	                                    			e.printStackTrace();
	    										}
	                                    }
	                                });
									sbPosition.setProgress(i);
								}
						}}
					}).start();
				}
			}
			// After a pause the poll thread keeps looping, because the position stays below the
			// duration.
			if(v.equals(imgbtnpause) && mediaPlayer!=null)
			{
				mediaPlayer.pause();
			}
			
		}
	};
	
	/**
	 * Releasing and nulling any current player makes each caller's null check create a fresh
	 * player for the chosen lesson. The seek listener is installed again on every call.
	 */
	public void showAudioContentPage()
	{
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
		dialogAudioContent.show();
		 sbPosition.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	            @Override
	         public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress,
	                        boolean fromUser) {
	                try {
	                    // when user slides the seekbar
	                    if (fromUser == true && mediaPlayer != null)
	                        mediaPlayer.seekTo(progress);
	                    // When progress reaches the duration, the bar and timer reset. With no
	                    // player this call throws, and the catch below absorbs it.
	                    if(progress==mediaPlayer.getDuration()){
	                    	sbPosition.setProgress(0);
	                    	tvTimerAudio.setText("00:00");
						}
	                } catch (Exception err) {
	                	err.printStackTrace();
	                }
	            
	        }
	        });
	}
	
	/**
	 * Downloads a row's epub and then its mp3: sUrl[0] is the mp3 URL and sUrl[1] the epub URL. It
	 * returns the mp3 path on success and null on any failure.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String> {
		
		URL url;
		URL urlePub;
		int bytesFromMP3=0;
		int bytesFromEpub=0;
		int fileLength=0;
		int fileLengthePub=0;
		/**
		 * Field initializers run at construction, so fileVipLessonName and fileVipLessonEpubName
		 * must already hold this row's names; these calls also create the folders.
		 */
		String strGetFName=getVipLessonFilename();
		String strVipEpub=getVipLessonEpubFilename();
		public int elementID;
		int totalBytesToDownload;
		
		/**
		 * The paths are stored on the row object now so that onPostExecute can record them after
		 * the download.
		 */
		public DownloadFile(int i) {
			elementID=i;
			vecVipPod.get(elementID).strGetVipFileName=strGetFName;
			vecVipPod.get(elementID).strGetVipEpubFileName=strVipEpub;
		}
		
		@Override
		protected String doInBackground(String... sUrl) 
		{
			try {
				url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// Only the lengths are read here; getContentLength gives -1 when the server
				// reports none.
				fileLength = connection.getContentLength();
				bytesFromMP3=fileLength;
			} catch (Exception e) 
			{
				return null;
			}
			try {
				urlePub = new URL(sUrl[1]);
				URLConnection connectionePub = urlePub.openConnection();
				connectionePub.connect();
				fileLengthePub = connectionePub.getContentLength();
				bytesFromEpub=fileLengthePub;
			} catch (Exception e) 
			{
				return null;
			}
			
			try
			{

				// Progress percentages are taken against the sum of both lengths, so the epub
				// fills the first part of the bar.
				totalBytesToDownload = bytesFromMP3+bytesFromEpub;
				
				// Starting at 1 makes each loop below exit after one full pass. For example, with
				// an epub of 1000 bytes and an mp3 of 3000, the first loop ends at 1001 > 1000
				// (25%), and the second ends at 4001 > 4000 (100%). If a reported length is -1,
				// the matching loop body doesn't run.
				int bytesDownloadedSoFar = 1;
				while(bytesDownloadedSoFar <= bytesFromEpub)
				{
					InputStream input = new BufferedInputStream(urlePub.openStream());
					OutputStream output = new FileOutputStream(strVipEpub);
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1)
					{
						bytesDownloadedSoFar += count;
						// Multiplying by 100L keeps the product in long, so large sizes don't
						// overflow int before the division.
						publishProgress((int) ((bytesDownloadedSoFar * 100L) / totalBytesToDownload));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
				}
				while(bytesDownloadedSoFar <= totalBytesToDownload)
				{
					InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(strGetFName);
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1)
					{
						bytesDownloadedSoFar += count;
						publishProgress((int) ((bytesDownloadedSoFar * 100L) / totalBytesToDownload));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
				}
			}catch (Exception e) 
			{
				return null;
			}
			// A non-null result is what onPostExecute treats as success.
			return strGetFName;
		}
 
		@Override
        protected void onPreExecute() {
                super.onPreExecute();
                // These are the clicked row's views, captured by the download handler before
                // execute.
                tvProgress.setVisibility(View.VISIBLE);
                pbDownloading.setVisibility(View.VISIBLE);
                imgbtnDownloadPodcast.setVisibility(View.GONE);
        }
		
        @Override
        protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);  
                // Progress is also stored on the row object, so getView redraws the right
                // percentage when rows are recycled.
                vecVipPod.get(elementID).vipProgress=progress[0];
                vipPodAdapter.notifyDataSetChanged();
                pbDownloading.setProgress(progress[0]);
                tvProgress.setText(progress[0].toString()+"%");
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result==null)
            {
            	// the download failed: the row offers it again
            	vecVipPod.get(elementID).isVipDownloading=false;
            	vipPodAdapter.notifyDataSetChanged();
            	return;
            }
	        // Records the download in the store with flag 1 and both paths, then marks the row
	        // downloaded and makes the pending paths its playable ones.
	        blVipPod.updateVipPodcast(getApplicationContext(),1,vecVipPod.get(elementID).strGetVipFileName,vecVipPod.get(elementID).strGetVipEpubFileName,vecVipPod.get(elementID).strVipPodcastID);
	    	vecVipPod.get(elementID).isVipDownloading=false;
	    	vecVipPod.get(elementID).isVipDownloaded=1;
	    	vecVipPod.get(elementID).strVipFileName=vecVipPod.get(elementID).strGetVipFileName;
	    	vecVipPod.get(elementID).strVipEpubFileName=vecVipPod.get(elementID).strGetVipEpubFileName;
	    	vipPodAdapter.notifyDataSetChanged();
        }
	}
	/**
	 * Builds the epub path in the vipepub folder, creating the folder if needed; getName drops any
	 * directory part. For example, the name LessonOne gives the vipepub folder path followed by
	 * /LessonOne.epub. The result is also kept in strFVipEpubName.
	 */
	public String getVipLessonEpubFilename()
	{
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, CHINA_232VIPEPUB);
		if(!file.exists()){
		file.mkdirs();
		}
		strFVipEpubName=file.getAbsolutePath() + "/" + new File(fileVipLessonEpubName+".epub").getName();
		return strFVipEpubName;
	}
	/**
	 * Same as above for the mp3: the viplessons folder plus fileVipLessonName plus fileExtension,
	 * also kept in strFVipName.
	 */
	public String getVipLessonFilename()
	{
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, CHINA_232VIPLESSONS);
		if(!file.exists()){
		file.mkdirs();
		}
		strFVipName=file.getAbsolutePath() + "/" + new File(fileVipLessonName+fileExtension).getName();
		return strFVipName;
	}
	/**
	 * Uses epublib to open the file and appends every line of each spine resource, in spine order,
	 * to epubText with a newline after each line.
	 */
	public void epubReader(String strEpubPath)
	{
        EpubReader epubReader = new EpubReader();
       
       book = null; // not the book of the lesson before
       try (FileInputStream in = new FileInputStream(strEpubPath))
       {
	        book = epubReader.readEpub(in);
        }catch (FileNotFoundException e) {
		e.printStackTrace();
        } catch (IOException e) {
        e.printStackTrace();
        }
       if (book == null) {
    	   epubText = null; // no text to show: the epub is missing or unreadable
    	   return;
       }
       Spine spine = book.getSpine();
       List<SpineReference> spineList = spine.getSpineReferences();
       int count = spineList.size();
       		
       		StringBuilder string = new StringBuilder();
       		String line = null;
       	 // With an empty spine, epubText stays null.
       	 epubText = null;
			for (int i = 0; count > i; i++) {
				Resource res = spine.getResource(i);
				try {
					InputStream is = res.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					try {
						while (((line = reader.readLine()) != null)) {
							// epubText is reassigned after every line, so it holds all text read
							// so far even if a later resource fails.
							epubText = string.append(line + "\n").toString();
						}
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
    }
	
	/**
	 * While music is on, any key stops the player and closes the dialog. Back also releases the
	 * player, finishes the activity and consumes the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isMusicOn)
		{
			if(mediaPlayer!=null){
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer=null;
			}
			dialogAudioContent.dismiss();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mediaPlayer!=null){
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer=null;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Two fixed rows for the free lessons: the row index selects both the raw audio resource and
	 * the epub copy that initializeController writes to external storage.
	 */
	public class FreeVipPodcastAdapter extends BaseAdapter {
		
		Context mContext;
		
		public FreeVipPodcastAdapter(Context context){
			mContext = context;
		}
		
		int[] lesson={R.raw.alimony,R.raw.chiropractor};
		String[] epub={Environment.getExternalStorageDirectory().getPath()+"/china232/vipepub/VIP1-alimony_-_Unknown.epub",
		Environment.getExternalStorageDirectory().getPath()+"/china232/vipepub/VIP2-chiropractor_-_Unknown.epub"
		};
		@Override
		public int getCount() {
			// Matches the two entries in lesson and epub.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {			
			// A new row is inflated on every call; convertView is not reused.
			LayoutInflater inflaterEducation=LayoutInflater.from(mContext);
			RelativeLayout llPodCastDownload=(RelativeLayout)inflaterEducation.inflate(R.layout.vippodcastcell,null);
			
			ImageView ivThumb=(ImageView)llPodCastDownload.findViewById(R.id.ivVipPodcastThumb);
			final ImageView ivPlay=(ImageView)llPodCastDownload.findViewById(R.id.ivVipPlay);
			TextView tvTitle=(TextView)llPodCastDownload.findViewById(R.id.tvTitleVip);
			TextView tvSubTitle=(TextView)llPodCastDownload.findViewById(R.id.tvSubTitleVip);
			TextView tvVipProgress=(TextView)llPodCastDownload.findViewById(R.id.tvVipProgress);
			ImageView imgvwDownloadVipPodcast=(ImageView)llPodCastDownload.findViewById(R.id.imgvwDownloadVipPodcast);
			ProgressBar pbVipDownloading=(ProgressBar)llPodCastDownload.findViewById(R.id.pbVipDownloading);
			
			RelativeLayout.LayoutParams playLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ivPlay.setLayoutParams(playLayoutParams);
			
			ivPlay.setVisibility(View.VISIBLE);
			imgvwDownloadVipPodcast.setVisibility(View.GONE);
			pbVipDownloading.setVisibility(View.GONE);
			tvVipProgress.setVisibility(View.GONE);
			
			// The row position is stored as the view id, and the click handler reads it back
			// through ivPlay.getId() to index lesson and epub.
			llPodCastDownload.setId(position);
			ivPlay.setId(position);
			
			
			if(position==0){
				ivThumb.setImageResource(R.drawable.alimony);
				tvTitle.setText("001 alimony");
				tvSubTitle.setText("In this lesson...");
			}
			else if(position==1){
				ivThumb.setImageResource(R.drawable.chirop);
				tvTitle.setText("002 chiropractor");
				tvSubTitle.setText("In this lesson...");
			}

			llPodCastDownload.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			ivPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isMusicOn=true;
					// showAudioContentPage has just released and nulled the player, so the
					// creation branch below always runs here.
					showAudioContentPage();
					if(mediaPlayer==null || !mediaPlayer.isPlaying()){
					if(mediaPlayer!=null)
						mediaPlayer.start();
					if(mediaPlayer==null){
						if(ivPlay.getId()<2)
							fileVipLessonEpubName=epub[ivPlay.getId()];
						else
							fileVipLessonEpubName=epub[ivPlay.getId()];
						
						epubReader(epub[ivPlay.getId()]);
						// The epub text is loaded as HTML with an empty base URL.
						webviewAudioContent.loadDataWithBaseURL("",epubText, "text/html", "UTF-8", null);
						
					if(ivPlay.getId()<2)
						mediaPlayer = MediaPlayer.create(VipEnglishLesson.this, lesson[ivPlay.getId()]);
					else
						mediaPlayer = MediaPlayer.create(VipEnglishLesson.this, lesson[ivPlay.getId()]);
					mediaPlayer.start();
					sbPosition.setProgress(0);
					runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
				 			int CurrentPosition = mediaPlayer.getCurrentPosition();
				 			int minutes = CurrentPosition / 1000 / 60;
							int seconds = (CurrentPosition / 1000) % 60;
							tvTimerAudio.setText(minutes+":"+seconds);
					}
					});
					}
					sbPosition.setMax(mediaPlayer.getDuration());
					new Thread(new Runnable() {
						public void run() {
							int i = 0;
							int total = mediaPlayer.getDuration();
							if(i==total){
								sbPosition.setProgress(0);
								tvTimerAudio.setText("00:00");
							} else {
								while (mediaPlayer != null && i < total) {
									try {
										Thread.sleep(1000);
										i = mediaPlayer.getCurrentPosition();
									} catch (InterruptedException e) {
										return;
									} catch (Exception e) {
										return;
									}
									runOnUiThread(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                    		try
	                                    		{
	                                    			int CurrentPosition = mediaPlayer.getCurrentPosition();
	                					 			int minutes = CurrentPosition / 1000 / 60;
	                									int seconds = (CurrentPosition / 1000) % 60;
	                									tvTimerAudio.setText(minutes+":"+seconds);
	                                    		}
	                                    		catch (Exception e) {
	                                    			e.printStackTrace();
	    										}
	                                    }
	                                });
									sbPosition.setProgress(i);
								}
						}}
					}).start();
				}
				}
			});

		return llPodCastDownload;
		}
	}
	/**
	 * Caches a cell's views on the recycled convertView through its tag, avoiding repeated
	 * findViewById calls.
	 */
	static class ViewHolder{
		ImageView ivThumb;
		ImageView ivPlay;
		TextView tvTitle;
		TextView tvSubTitle;
		TextView tvVipProgress;
		ImageView imgvwDownloadVipPodcast;
		ImageView imgvwVipDelete;
		ProgressBar pbVipDownloading;
	}

	public class VipPodcastAdapter extends BaseAdapter{

		Context mContext;
		VipPodcastDataObjects vipPodObj;
		public ImageLoader imageLoader;
		public int id;

		/**
		 * Replaces the activity's vecVipPod with the given vector, so the adapter, DownloadFile
		 * and the click handlers share one list.
		 */
		public VipPodcastAdapter(Context context,Vector<VipPodcastDataObjects> vecVip)
		{
			mContext=context;
			vecVipPod=vecVip;
			imageLoader=new ImageLoader(context);
		}
		@Override
		public int getCount()
		{
			return vecVipPod.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final ViewHolder cellHolder;
			if(convertView == null) 
			{
				convertView = View.inflate(mContext, R.layout.vippodcastcell, null);
				cellHolder=new ViewHolder();
				cellHolder.ivThumb=(ImageView)convertView.findViewById(R.id.ivVipPodcastThumb);
				cellHolder.ivPlay=(ImageView)convertView.findViewById(R.id.ivVipPlay);
				cellHolder.tvTitle=(TextView)convertView.findViewById(R.id.tvTitleVip);
				cellHolder.tvSubTitle=(TextView)convertView.findViewById(R.id.tvSubTitleVip);
				cellHolder.tvVipProgress=(TextView)convertView.findViewById(R.id.tvVipProgress);
				cellHolder.imgvwDownloadVipPodcast=(ImageView)convertView.findViewById(R.id.imgvwDownloadVipPodcast);
				cellHolder.imgvwVipDelete=(ImageView)convertView.findViewById(R.id.ivVipDelete);
				cellHolder.pbVipDownloading=(ProgressBar)convertView.findViewById(R.id.pbVipDownloading);
				convertView.setTag(cellHolder);
			}
			else
			{
				cellHolder = (ViewHolder)convertView.getTag();
			}
			
			// Every view is reset to the not-downloaded state on each bind, because a recycled row
			// can still show another row's state.
			cellHolder.tvTitle.setText(vecVipPod.get(position).strVipTitle);
			cellHolder.ivPlay.setVisibility(View.GONE);
			cellHolder.imgvwVipDelete.setVisibility(View.GONE);
			cellHolder.imgvwDownloadVipPodcast.setVisibility(View.VISIBLE);
			cellHolder.pbVipDownloading.setVisibility(View.GONE);
			cellHolder.tvVipProgress.setVisibility(View.GONE);
			
			// Tags carry the row object and ids carry the position; the click handlers use the ids
			// as indexes into vecVipPod.
			cellHolder.ivPlay.setTag(vecVipPod.get(position));
			cellHolder.imgvwVipDelete.setTag(vecVipPod.get(position));
			cellHolder.imgvwDownloadVipPodcast.setTag(vecVipPod.get(position));
			
			cellHolder.pbVipDownloading.setIndeterminate(false);
			cellHolder.pbVipDownloading.setMax(100);
			
			cellHolder.tvTitle.setId(position);
			cellHolder.imgvwDownloadVipPodcast.setId(position);
			cellHolder.pbVipDownloading.setId(position);
			cellHolder.tvVipProgress.setId(position);
			cellHolder.ivPlay.setId(position);
			cellHolder.imgvwVipDelete.setId(position);
			
				imageLoader.DisplayImage(vecVipPod.get(position).strImageLink, cellHolder.ivThumb);
				if(vecVipPod.get(position).isVipDownloading)
				{
					cellHolder.ivPlay.setVisibility(View.GONE);
					cellHolder.imgvwVipDelete.setVisibility(View.GONE);
					cellHolder.imgvwDownloadVipPodcast.setVisibility(View.GONE);
					cellHolder.pbVipDownloading.setVisibility(View.VISIBLE);
					cellHolder.tvVipProgress.setVisibility(View.VISIBLE);
					cellHolder.pbVipDownloading.setProgress(vecVipPod.get(position).vipProgress);
					cellHolder.tvVipProgress.setText(vecVipPod.get(position).vipProgress+"%");
				}
				// Checked after the downloading flag, so a row marked downloaded shows play and
				// delete even if the downloading flag is also set.
				if(vecVipPod.get(position).isVipDownloaded==1)
				{
					cellHolder.ivPlay.setVisibility(View.VISIBLE);
					cellHolder.imgvwVipDelete.setVisibility(View.VISIBLE);
					cellHolder.imgvwDownloadVipPodcast.setVisibility(View.GONE);
					cellHolder.pbVipDownloading.setVisibility(View.GONE);
					cellHolder.tvVipProgress.setVisibility(View.GONE);
				}
				
				// The holder is reused across binds, so the tag read at click time is the row
				// object from the most recent bind of this cell.
				cellHolder.ivPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isMusicOn=true;
						showAudioContentPage();
						if(mediaPlayer==null || !mediaPlayer.isPlaying())
						{
							if(mediaPlayer!=null)
								mediaPlayer.start();
							
							if(mediaPlayer==null){
								// The stored value is a plain file path, which Uri.parse accepts;
								// MediaPlayer.create returns null when it can't prepare the file.
								mediaPlayer = MediaPlayer.create(VipEnglishLesson.this, Uri.parse(((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipFileName));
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
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
								 			int CurrentPosition = mediaPlayer.getCurrentPosition();
								 			int minutes = CurrentPosition / 1000 / 60;
											int seconds = (CurrentPosition / 1000) % 60;
											tvTimerAudio.setText(minutes+":"+seconds);
									}
								});

									// Drops the last five characters, the ".epub" extension. For
									// example, a stored path ending in /Lesson.epub becomes one
									// ending in /Lesson.
									fileVipLessonEpubName=((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipEpubFileName.substring(0,((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipEpubFileName.length()-5);
									// Any failure while reading the epub is swallowed, so the
									// audio keeps playing with no transcript.
									try
									{
										epubReader(((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipEpubFileName);
										webviewAudioContent.loadDataWithBaseURL("",epubText, "text/html", "UTF-8", null);
									}catch (Exception e) {
									
								}
							}
							sbPosition.setMax(mediaPlayer.getDuration());
							new Thread(new Runnable() {
								public void run() {
									int i = 0;
									int total = mediaPlayer.getDuration();
									if(i==total){
										sbPosition.setProgress(0);
										tvTimerAudio.setText("00:00");
									} else {
										while (mediaPlayer != null && i < total) {
											try {
												Thread.sleep(1000);
												i = mediaPlayer.getCurrentPosition();
											} catch (InterruptedException e) {
												return;
											} catch (Exception e) {
												return;
											}
											runOnUiThread(new Runnable() {
			                                    @Override
			                                    public void run() {
			                                    		try
			                                    		{
			                                    			int CurrentPosition = mediaPlayer.getCurrentPosition();
			                					 			int minutes = CurrentPosition / 1000 / 60;
			                									int seconds = (CurrentPosition / 1000) % 60;
			                									tvTimerAudio.setText(minutes+":"+seconds);
			                                    		}
			                                    		catch (Exception e) {
			                                    			e.printStackTrace();
			    										}
			                                    }
			                                });
											sbPosition.setProgress(i);
										}
								}}
							}).start();
						}
					}
				});


					cellHolder.imgvwVipDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// The alert is shared from BaseActivity; setting both buttons here
							// replaces listeners left by any earlier row.
							alert.setButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) 
								{
									alert.dismiss();
								}
							});
							alert.setButton2("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(mediaPlayer!=null && mediaPlayer.isPlaying())
										mediaPlayer.stop();
									File delFile = null;
									// both paths are read first: the first pass clears them on the row
									String[] delPaths = {((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipFileName, ((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipEpubFileName};
									// Each of the two paths is handled in turn. A file that is
									// deleted or already missing resets the row and its stored
									// record to not downloaded with empty paths. A file that
									// exists but fails to delete leaves the row unchanged for that
									// pass.
									for(int delfiles=0;delfiles<2;delfiles++)
									{
										if(delfiles==0){
											delFile = new File(delPaths[0]);
										}
										else if(delfiles==1){
											delFile = new File(delPaths[1]);
										}
										if (delFile.exists()) 
										{
											if(delFile.delete())
											{
												blVipPod.updateVipPodcast(getApplicationContext(),0,"","",((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipPodcastID);
												vecVipPod.get(cellHolder.imgvwVipDelete.getId()).strVipFileName="";
												vecVipPod.get(cellHolder.imgvwVipDelete.getId()).strVipEpubFileName="";
												cellHolder.ivPlay.setVisibility(View.GONE);
												cellHolder.imgvwVipDelete.setVisibility(View.GONE);
												cellHolder.imgvwDownloadVipPodcast.setVisibility(View.VISIBLE);
												vecVipPod.get(cellHolder.imgvwVipDelete.getId()).isVipDownloading=false;
												vecVipPod.get(cellHolder.imgvwVipDelete.getId()).isVipDownloaded=0;
												vipPodAdapter.notifyDataSetChanged();
											}
										}
										else
										{
											blVipPod.updateVipPodcast(getApplicationContext(),0,"","",((VipPodcastDataObjects)cellHolder.ivPlay.getTag()).strVipPodcastID);
											vecVipPod.get(cellHolder.imgvwVipDelete.getId()).strVipFileName="";
											vecVipPod.get(cellHolder.imgvwVipDelete.getId()).strVipEpubFileName="";
											cellHolder.ivPlay.setVisibility(View.GONE);
											cellHolder.imgvwVipDelete.setVisibility(View.GONE);
											cellHolder.imgvwDownloadVipPodcast.setVisibility(View.VISIBLE);
											vecVipPod.get(cellHolder.imgvwVipDelete.getId()).isVipDownloading=false;
											vecVipPod.get(cellHolder.imgvwVipDelete.getId()).isVipDownloaded=0;
											vipPodAdapter.notifyDataSetChanged();
										}
									}
								};
							});

							alert.setMessage("Are You Sure?");
							alert.show();
					}
				});
					
				cellHolder.imgvwDownloadVipPodcast.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The id is the row position set in getView. View.findViewById returns the
						// view itself when its own id matches, so these lookups resolve to the
						// clicked row's views.
						id=v.getId();
						tvProgress=(TextView)cellHolder.tvVipProgress.findViewById(id);
		                pbDownloading=(ProgressBar)cellHolder.pbVipDownloading.findViewById(id);
		                imgbtnDownloadPodcast=(ImageView)cellHolder.imgvwDownloadVipPodcast.findViewById(id);
		                imgbtnPlayPodcast=(ImageView)cellHolder.ivPlay.findViewById(id);
		                imgbtnDeletePodcast=(ImageView)cellHolder.imgvwVipDelete.findViewById(id);
		                
		                vipPodObj=(VipPodcastDataObjects)cellHolder.imgvwDownloadVipPodcast.getTag();
		                int objectID=cellHolder.imgvwDownloadVipPodcast.getId();
		                
		                // The assignment stores the connection result and also decides the branch.
		                if(isConnectionAvailable=checkInternetConnection())
		                {
		                                    vecVipPod.get(cellHolder.imgvwDownloadVipPodcast.getId()).isVipDownloading=true;
		                                    // The file name is the title without its first six
		                                    // characters, spaces and "|". For example, "001 |
		                                    // Alimony Talk" becomes "AlimonyTalk". A title shorter
		                                    // than six characters makes substring throw.
		                                    fileVipLessonName=vipPodObj.strVipTitle.substring(6, vipPodObj.strVipTitle.length()).replace(" ", "").replace("|","");
		                                    fileVipLessonEpubName=vipPodObj.strVipTitle.substring(6, vipPodObj.strVipTitle.length()).replace(" ", "").replace("|","");
		                                    // Must be created after the names above are set,
		                                    // because its field initializers read them to build
		                                    // the paths.
		                                    DownloadFile downloadFile=new DownloadFile(objectID);
		                                    // The order of the URLs matters: mp3 first, epub
		                                    // second, as doInBackground reads them.
		                                    downloadFile.execute(new String[] {vipPodObj.strVipPodUrl,vipPodObj.strVipEpubUrl});
		                }
		                else
		                {
		                	alert.setTitle("Network Error");
			            	alert.setMessage("Internet not available");
			            	alert.show();
		                }
					}
				});
			
			return convertView;
		}

	}
}
