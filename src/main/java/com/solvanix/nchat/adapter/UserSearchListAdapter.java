/*
 * Shows ParseUser rows in a ListView, each with a name, an avatar and a check box that marks
 * whether the user is in the host activity's selectedUsers. getView reuses row views through a
 * ViewHolder kept as the view tag. Both the check box and a tap on the row report that row's user
 * to ParseUserSelectedListener. The context must be a UsersSearchList, because getView casts it to
 * read the current selection.
 */
package com.solvanix.nchat.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.UsersSearchList;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.services.Listeners.ParseUserSelectedListener;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.List;

public class UserSearchListAdapter extends BaseAdapter {
	private Context context;
	private List<ParseUser> usersList;
	private ParseUserSelectedListener userSelectedListener;
	/**
	 * Overwritten by every getView call; the click handlers capture their own user instead of
	 * reading this field later.
	 */
	private ParseUser selectedParseUser;

	public UserSearchListAdapter(Context context, List<ParseUser> usersList, ParseUserSelectedListener userSelectedListener) {
		this.context = context;
		this.usersList = usersList;
		this.userSelectedListener = userSelectedListener;
	}


	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		try{

        ViewHolder holder;

		selectedParseUser = usersList.get(i);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_list_item, viewGroup,false);
			holder = new ViewHolder();
			holder.contactName = (TextView) convertView.findViewById(R.id.contactname);
			holder.userProfileImgView =  (ImageView)convertView.findViewById(R.id.contactimage);
			holder.userSelected = (CheckBox) convertView.findViewById(R.id.contactcheck);
			holder.parentView = (RelativeLayout) convertView.findViewById(R.id.parent_view);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row is reset to the placeholder first, so a slow or failed avatar load
			// does not keep showing the previous user's picture.
			holder.userProfileImgView.setImageResource(R.drawable.bussiness_man_icon);
			holder.userProfileImgView.setBackgroundColor(context.getResources().getColor(R.color.white_grey));


		}


		// The row container carries its position so its click handler can look the user up when
		// tapped.
		holder.parentView.setTag(i);
		// A null or empty username leaves the text unchanged, which on a recycled row is the
		// previous user's name.
		if (selectedParseUser.getUsername() != null && !selectedParseUser.getUsername().isEmpty()) {
			holder.contactName.setText(selectedParseUser.getUsername());
		}

		if (selectedParseUser.get("avatar") != null) {
			try {
			    ImageLoader.getInstance().displayImage(((ParseFile)selectedParseUser.get("avatar")).getUrl(), holder.userProfileImgView,App.options);
			} catch (Exception e) {
				ChatLogger.logHandledException(e);
				holder.userProfileImgView.setImageResource(R.drawable.bussiness_man_icon);
			}
		} else {
			holder.userProfileImgView.setImageResource(R.drawable.bussiness_man_icon);
			holder.userProfileImgView.setBackgroundColor(context.getResources().getColor(R.color.white_grey));

		}



		// The check state is recomputed on every bind because a recycled check box keeps the last
		// row's state.
		if(Utilities.checkParseUserExistanceInOnlist(selectedParseUser,((UsersSearchList)context).selectedUsers)){
			holder.userSelected.setChecked(true);
		}else{
			holder.userSelected.setChecked(false);
		}

		// the user shown in this row, not the last bound one
		final ParseUser rowUser = selectedParseUser;
		holder.userSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userSelectedListener.notifyUserSelected(rowUser);
			}
		});

		// Toggling the box by hand matches what a direct tap on it would show, and then the user
		// at the tagged position is reported.
		holder.parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try{
					if(view.getTag()!=null){
					int pos = (Integer)view.getTag();
					CheckBox userSelectedCheckBox = (CheckBox)view.findViewById(R.id.contactcheck);
					userSelectedCheckBox.toggle();
					userSelectedListener.notifyUserSelected(usersList.get(pos));
				}}catch (Exception e){
					e.printStackTrace();
				}
			}
		});


		}catch (Resources.NotFoundException ex){
			ChatLogger.logHandledException(ex);
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return usersList.size();
	}

	@Override
	public Object getItem(int i) {
		// No item objects or stable ids are exposed; rows are addressed only by their position in
		// usersList.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	final class ViewHolder {
		TextView contactName;
		ImageView userProfileImgView;
		CheckBox userSelected;
	    RelativeLayout parentView;
	}
}
