/*
 * Home screen built on BaseActivity. It shows either the sign-out button or the sign-in and
 * sign-up pair, based on the login state that the base onCreate loaded. It then inflates its own
 * layout into the shared middle container and routes taps on two images to the lesson screens.
 */
package com.bridevio.nativeenglish;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class DashBoard extends BaseActivity{
	
	ImageView imgvwVipLessons,imgvwFunLessons;
	LayoutInflater inflater;
	RelativeLayout llMiddleContent;
	WebView webview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The two branches cover both values, so the sign-out button and the sign-in/sign-up pair
		// are never visible together.
		if(isLoggedIn){
			ivSignOut.setVisibility(View.VISIBLE);
			ivSignIn.setVisibility(View.GONE);
			ivSignUp.setVisibility(View.GONE);
		}
		else if(!isLoggedIn){
			ivSignOut.setVisibility(View.GONE);
			ivSignIn.setVisibility(View.VISIBLE);
			ivSignUp.setVisibility(View.VISIBLE);
		}
		inflater=getLayoutInflater();
		// The layout is inflated with no parent, so its size comes from the params given to
		// addView below, which make it fill llMiddle.
		llMiddleContent=(RelativeLayout) inflater.inflate(R.layout.dashboard, null);
		llMiddle.addView(llMiddleContent, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		imgvwVipLessons=(ImageView)llMiddleContent.findViewById(R.id.imgvwVipLessons);
		imgvwFunLessons=(ImageView)llMiddleContent.findViewById(R.id.imgvwFunLessons);
		
		imgvwVipLessons.setOnClickListener(click);
		imgvwFunLessons.setOnClickListener(click);
	}
	
	public void onClic(View v){
		String url = "http://www.facebook.com/plugins/like.php?href=http%3A%2F%2Fwww.facebook.com%2Fexamplelessons&send=false&layout=standard&width=450&show_faces=false&action=like&colorscheme=light&font&height=35";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
	
	public class LikeWebviewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
	
	View.OnClickListener click=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps are matched by identity against the two images set in onCreate; the dashboard
			// is not finished, so Back returns here.
			if(v==imgvwVipLessons ){
				Intent iVip=new Intent(DashBoard.this,VipEnglishLesson.class);
				startActivity(iVip);
			}
			else if(v==imgvwFunLessons){
				Intent iFun=new Intent(DashBoard.this,FunEnglishLessons.class);
				startActivity(iFun);
			}
		}
	};
}
