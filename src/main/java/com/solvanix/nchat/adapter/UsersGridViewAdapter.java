/*
 * Fills a GridView with square cards, one per User, each showing a name, an avatar, an
 * unread-message count and an online marker. getView builds a card once per recycled view and
 * keeps its inner views in a ViewHolder stored as the view tag, then resizes the card to
 * cardWidthAndHeight on every bind. A tap reads the position from the card's tag, hides that
 * card's unread badge and passes the User to UserSelectedListener. Binding errors are logged
 * through ChatLogger.
 */
package com.solvanix.nchat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.listeners.UserSelectedListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.User;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.List;

public class UsersGridViewAdapter extends BaseAdapter {
	private Context context;
	private List<User> usersList;
	private UserSelectedListener userSelectedListener;
	private User selectedParseUser;
    /**
     * Side length in pixels, used as both width and height in each card's LinearLayout parameters.
     */
    private int cardWidthAndHeight;
	private GridView cardGridView;

	public UsersGridViewAdapter(GridView cardGridView,Context context, List<User> usersList,int cardWidthAndHeight,UserSelectedListener userSelectedListener) {
		this.context = context;
		this.usersList = usersList;
		this.cardWidthAndHeight = cardWidthAndHeight;
		this.userSelectedListener = userSelectedListener;
		this.cardGridView = cardGridView;
	}

	/**
	 * Only swaps the list reference and does not notify the grid itself; rows change once
	 * notifyDataSetChanged is called on this adapter.
	 */
	public void setUsersList(List<User> usersList) {
		this.usersList = usersList;
	}


	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		try{

        ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_gridview_card, viewGroup,false);

			holder = new ViewHolder();

			// A single Card is created per recycled view and stays attached to it; later binds
			// only update its inner views.
			holder.cardViewNative = (CardViewNative) convertView.findViewById(R.id.carddemo_thumb_url);

			// Create the Card
			holder.card = new Card(context,R.layout.layout_all_users_card_content);

			//Set card in the cardView
			holder.cardViewNative.setCard(holder.card );

//unread counter TextView
			holder.unreadMessages = (TextView) holder.cardViewNative
					.findViewById(R.id.layout_all_users_card_content_unread_messages);
			holder.onlineImg = (ImageView) holder.cardViewNative.findViewById(R.id.online_status);
			holder.userNameTextView = (TextView) holder.cardViewNative.findViewById(R.id.layout_all_users_card_content_text_name);
			holder.userProfileImgView = (ImageView) holder.cardViewNative.findViewById(R.id.layout_all_users_card_user_img);

			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
			// Recycled cards are reset to the placeholder so a pending avatar load does not leave
			// the previous user's image showing.
			holder.userProfileImgView.setImageResource(R.drawable.bussiness_man_icon);
			holder.userProfileImgView.setBackgroundColor(context.getResources().getColor(R.color.white_grey));


		}

		selectedParseUser = usersList.get(i);

		// A count of zero or less hides the badge with INVISIBLE, which keeps its space, while an
		// offline user's marker uses GONE.
		if(selectedParseUser.getUnReadMessagesCount()>0){
			holder.unreadMessages.setVisibility(View.VISIBLE);
			holder.unreadMessages.setText(String.valueOf(selectedParseUser.getUnReadMessagesCount()));
		}else{
			holder.unreadMessages.setVisibility(View.INVISIBLE);
		}
		if(selectedParseUser.isUserOline()){
			holder.onlineImg.setVisibility(View.VISIBLE);
		}else{
			holder.onlineImg.setVisibility(View.GONE);
		}

		holder.userNameTextView.setText(selectedParseUser.getUserName());
		// The layout parameters are rebuilt on every bind from the current cardWidthAndHeight.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cardWidthAndHeight,cardWidthAndHeight);
		layoutParams.gravity = Gravity.CENTER;
		holder.cardViewNative.setLayoutParams(layoutParams);
		// The position is stored as a String and parsed back in the click handler.
		holder.cardViewNative.setTag(String.valueOf(i));
		if (selectedParseUser.getAvatarFile() != null) {
			try {
				ImageLoader.getInstance().displayImage(selectedParseUser.getAvatarFile().getUrl(), holder.userProfileImgView,App.options);
			} catch (Exception e) {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.bussiness_man_icon, holder.userProfileImgView,App.options);
				holder.userProfileImgView.setBackgroundColor(context.getResources().getColor(R.color.white_grey));
				ChatLogger.logHandledException(e);
			}
		} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.bussiness_man_icon, holder.userProfileImgView,App.options);
			holder.userProfileImgView.setBackgroundColor(context.getResources().getColor(R.color.white_grey));
		}


			holder.cardViewNative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try{
						if(view.getTag()!=null){
							// The index is resolved against usersList at tap time, so after
							// setUsersList the same index can point at a different user.
							int userPosition = Integer.parseInt(view.getTag().toString());
							User selectedUserObj = usersList.get(userPosition);
							// The badge is hidden at once in the view; the next bind shows it
							// again whenever the User still reports a positive count.
							view.findViewById(R.id.layout_all_users_card_content_unread_messages).setVisibility(View.INVISIBLE);
							userSelectedListener.notifyUserSelected(selectedUserObj);
						}}catch (Exception e){
						e.printStackTrace();
					}
				}
			});


		}catch (Exception ex){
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
		// No items or ids are exposed; rows are addressed only by their position in usersList.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	final class ViewHolder {
		CardViewNative cardViewNative;
		Card card;
		TextView unreadMessages;
		ImageView onlineImg;
		TextView userNameTextView;
		ImageView userProfileImgView;

	}
}
