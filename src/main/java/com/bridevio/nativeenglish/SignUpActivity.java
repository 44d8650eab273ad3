/*
 * Shows the sign-up screen inside the base layout with the bottom bar hidden, and opens
 * RegisterForm when the buy-now image is tapped.
 */
package com.bridevio.nativeenglish;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SignUpActivity extends BaseActivity {

	LayoutInflater inflater;
	RelativeLayout llMiddleContent;
	private ImageView ivBuyNow;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		llBottom.setVisibility(View.GONE);
		inflater = getLayoutInflater();
		llMiddleContent = (RelativeLayout)inflater.inflate(
				R.layout.signup, null);
		llMiddle.addView(llMiddleContent,new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		// Looked up inside the inflated content that was just added to the middle container.
		ivBuyNow = (ImageView) llMiddleContent.findViewById(R.id.ivBuyNow);
		ivBuyNow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each tap starts a new RegisterForm screen on top of this one.
				Intent i = new Intent(SignUpActivity.this,RegisterForm.class);
				startActivity(i);
				
			}
		});
	}


}
