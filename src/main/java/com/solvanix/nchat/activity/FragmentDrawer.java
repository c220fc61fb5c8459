/*
 * Builds the side menu's view, fills its header from the logged-in Parse user and keeps the
 * adapter's listener and selection in step with HomeActivity. The listener may be set before or
 * after onCreateView: setListener hands it to an adapter that already exists, and onCreateView
 * gives the stored one to the adapter it creates. Calls that touch views or the adapter must come
 * after onCreateView; before it they are skipped or end in a logged exception.
 */
package com.solvanix.nchat.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.adapter.NavigationDrawerAdapter;
import com.solvanix.nchat.listeners.SideMenuListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.NavDrawerItem;
import com.solvanix.nchat.model.User;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu of the home screen: a header with the current user's avatar, name and email (tapping
 * it opens the profile) above the four entries home, my groups, my channels and logout. Choices
 * go to the SideMenuListener set by HomeActivity.
 */
public class FragmentDrawer extends Fragment {

	/**
	 * Assigned in onCreateView and null until then.
	 */
	public RecyclerView recyclerView;
	public ImageView userProfileImgView;
	public TextView userNameTextView;
	public TextView userEmailTextView;
	private NavigationDrawerAdapter navigationDrawerAdapter;
	private SideMenuListener sideMenuListener;

	/**
	 * The framework recreates fragments through this public no-argument constructor, so it must
	 * stay.
	 */
	public FragmentDrawer() {
	}

	public void setListener(SideMenuListener sideMenuListener) {
		this.sideMenuListener = sideMenuListener;
		// Null before onCreateView; the adapter made there takes the stored listener instead.
		if (navigationDrawerAdapter != null)
			navigationDrawerAdapter.setSideMenuListener(sideMenuListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated outside the try, so the layout is still returned when wiring a view below fails
		// and leaves some fields null.
		View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		try {
			userProfileImgView = (ImageView) layout.findViewById(R.id.fragment_drawer_user_img);
			userNameTextView = (TextView) layout.findViewById(R.id.fragment_drawer_user_name);
			userEmailTextView = (TextView) layout.findViewById(R.id.fragment_drawer_user_email);
			layout.findViewById(R.id.fragment_drawer_header).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps before setListener are ignored.
					if (sideMenuListener != null)
						sideMenuListener.onUserProfileSelected();
				}
			});

			recyclerView = (RecyclerView) layout.findViewById(R.id.fragment_drawer_list);
			navigationDrawerAdapter = new NavigationDrawerAdapter(getActivity(), getData(), sideMenuListener, 0);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			recyclerView.setAdapter(navigationDrawerAdapter);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
		return layout;
	}

	private List<NavDrawerItem> getData() {
		List<NavDrawerItem> data = new ArrayList<>();
		// One entry per string of nav_drawer_labels, in array order, so the adapter's positions
		// follow that array.
		for (String title : getResources().getStringArray(R.array.nav_drawer_labels)) {
			data.add(new NavDrawerItem(title));
		}
		return data;
	}

	/**
	 * Shows the current user's name, email and avatar (the default icon when there is none).
	 */
	public void setLoginUserData(Activity activity) {
		try {
			ParseUser user = ParseUser.getCurrentUser();
			// Without a logged-in user the header keeps whatever it showed before.
			if (user == null)
				return;
			userNameTextView.setText(user.getUsername());
			userEmailTextView.setText(user.getEmail());
			ParseFile avatar = user.getParseFile(User.AVATAR_FILE);
			if (avatar != null) {
				// App.options already falls back to the default icon when the download fails.
				ImageLoader.getInstance().displayImage(avatar.getUrl(), userProfileImgView, App.options);
			} else {
				userProfileImgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.bussiness_man_icon));
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Marks the entry at this position as the selected one.
	 */
	public void setCurrentItem(int position) {
		try {
			// Before onCreateView there is no adapter and the call does nothing;
			// notifyDataSetChanged redraws every row, so the row losing the selection is redrawn
			// too.
			if (navigationDrawerAdapter != null) {
				navigationDrawerAdapter.setSelectedItemPosition(position);
				navigationDrawerAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Null until onCreateView has run.
	 */
	public NavigationDrawerAdapter getNavigationDrawerAdapter() {
		return navigationDrawerAdapter;
	}
}
