/*
 * Splash screen that routes the user after a short wait. When online, it posts a delayed task that
 * opens HomeActivity if a Parse user is signed in, or LoginSignUpActivity otherwise, and then
 * finishes. When offline, it stays and shows a network error. getWaitTime sets the delay to 1000
 * ms for a signed-in user and 3000 ms otherwise. onDestroy removes the pending task.
 */
package com.solvanix.nchat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solvanix.nchat.R;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.services.CommonService;
import com.parse.ParseUser;

public class Splash extends Activity {

	private int timeToWait ;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_splash);
			timeToWait = getWaitTime(); //get wait time to wait before move to next screen
			CommonService commonService = new CommonService(this);
			// Offline: no task is posted, so the screen stays until the user leaves it; there is
			// no retry.
			if (commonService.isConnectingToInternet()){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The user is read again when the task runs rather than reused from
						// getWaitTime.
						ParseUser user = ParseUser.getCurrentUser();
						Intent intent;
						if (user != null){
							intent = new Intent(Splash.this, HomeActivity.class);
						}else{
							intent = new Intent(Splash.this, LoginSignUpActivity.class);
						}
						startActivity(intent);
						// Finishing removes the splash screen from the back stack, so Back does
						// not return to it.
						finish();
					}
				}, timeToWait);	
				
			}else{
				showNetworkError();
			}
		}
		catch (Exception e){
			ChatLogger.logHandledException(e);
		}
		
	}
	
	/**
	 * Leaving before the delay has passed drops the pending switch to the next screen.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private int getWaitTime() {
		
		// Stays 0 if getCurrentUser throws, so the routing task runs with no delay.
		int timeToWait = 0;
		
		try{
			ParseUser currentUser = ParseUser.getCurrentUser();
			if (currentUser != null){
				timeToWait = 1000;
			}else{
				timeToWait = 3000;
			}
		}catch (Exception e){
			ChatLogger.logHandledException(e);
		}
		
		return timeToWait;
	}

	private void showNetworkError() {
		
		try{
			TextView tvError = (TextView) findViewById(R.id.tv_splash_error);
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(R.string.error_network_connection);	
		}catch (Exception e){
			ChatLogger.logHandledException(e);
		}
		
	}
}
