/*
 * Inflates the sign_up_fragment layout as this fragment's view; if inflation throws, it logs the
 * error and returns null, so the fragment has no view.
 */
package com.solvanix.nchat.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvanix.nchat.R;
import com.solvanix.nchat.logger.ChatLogger;

public class SignUpFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try{
			return inflater.inflate(R.layout.sign_up_fragment , container, false);
		}
		catch (Exception e){
			ChatLogger.logHandledException(e);
		}
		return null;
	}
}
