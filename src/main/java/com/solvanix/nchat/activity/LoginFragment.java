/*
 * Inflates the login form and wires its forgot-password button to the hosting LoginSignUpActivity.
 */
package com.solvanix.nchat.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solvanix.nchat.R;
import com.solvanix.nchat.logger.ChatLogger;

public class LoginFragment extends Fragment {
    private Button forgetPassword;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.login_fragment, container, false);
            forgetPassword = (Button)view.findViewById(R.id.forget_password_login);
            // The host's login views are looked up on demand while et_email_login is still null,
            // so forgetPassword can read them; the casts require the host to be
            // LoginSignUpActivity.
            forgetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(((LoginSignUpActivity)getActivity()).et_email_login == null)
                        ((LoginSignUpActivity)getActivity()).findLoginViews();
                    ((LoginSignUpActivity)getActivity()).forgetPassword();
                }
            });
        } catch (Exception e) {
            // On an inflate or lookup failure the view is discarded and null is returned, so the
            // fragment shows no UI.
            ChatLogger.logHandledException(e);
            view = null;
        }
        return view;
    }
}
