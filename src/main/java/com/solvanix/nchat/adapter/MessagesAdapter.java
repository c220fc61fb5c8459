/*
 * Binds a list of ChatMessage objects to RecyclerView rows, where every row holds both a sender
 * half and a receiver half and each bind shows only one of them. onBindViewHolder picks the half
 * by comparing the author's objectId with senderId. It then loads avatars and media thumbnails
 * through ImageLoader and formats the creation time. Taps and long taps go from ViewHolder to
 * MessageClickListener with the row position, and messageNavigation opens a message's picture or
 * video in an external viewer. Binding failures are logged through ChatLogger instead of being
 * thrown.
 */
package com.solvanix.nchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.listeners.MessageClickListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatMessage;
import com.parse.ParseFile;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows are highlighted through isSelected from SelectableAdapter; this class only reads that
 * state.
 */
public class MessagesAdapter  extends SelectableAdapter <MessagesAdapter.ViewHolder> {
	/**
	 * objectId of the local user; messages whose author has this id are drawn on the sender half.
	 */
	private String senderId;
	private Context context;
	private Bitmap receiverAvatar;
	private Bitmap icon;
	private Format formatter;
	private String time;
    private MessageClickListener messageClickListener;

	private List<ChatMessage> messages;
	/**
	 * message and time are scratch values that every onBindViewHolder call overwrites, so they
	 * only hold for the row currently being bound.
	 */
	private ChatMessage message;

    /**
     * The list is kept by reference, so the caller's later changes show up once the adapter is
     * notified.
     */
    public MessagesAdapter(Context context, String senderId, List<ChatMessage> messages,MessageClickListener messageClickListener) {
		this.senderId = senderId;
		this.context = context;
		// Produces 12-hour times in the default locale; for example, a message created at 14:05
		// shows as 02:05 PM.
		formatter = new SimpleDateFormat("hh:mm aa");
		time = "";
		this.messages = messages;
        this.messageClickListener = messageClickListener;
	}

    @Override
    public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_item_view, parent, false);
        // Every row gets the same listener, and the holder reports positions back to it.
        MessagesAdapter.ViewHolder vh = new MessagesAdapter.ViewHolder(v,this.messageClickListener);
        return vh;
    }

    @Override
	public int getItemCount() {
		return messages.size();
    }

	/**
	 * Shared across binds like message; it is recomputed near the top of each bind and read again
	 * when the time is written.
	 */
	private boolean isMe = true;

    @Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		try {

            // Highlight the selected item
            if(isSelected(position))
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.card_activated));
            else
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.transperent));



		message = messages.get(position);
		// A message with no user counts as someone else's and is drawn on the receiver half.
		if(message.getUser() != null){
			isMe = message.getUser().getObjectId().equals(senderId);
		}
		else
			isMe = false;

		if (isMe) {
					holder.senderLayout.setVisibility(View.VISIBLE);
					holder.receiverLayout.setVisibility(View.GONE);
                    holder.senderSmallContainer.setBackgroundResource(R.drawable.chat_message_sender);


					// The sender avatar comes from ParseUser.getCurrentUser() rather than from the
					// message author; without an avatar file the default icon is used.
					if(ParseUser.getCurrentUser().getParseFile("avatar")!=null)
					    ImageLoader.getInstance().displayImage(ParseUser.getCurrentUser().getParseFile("avatar").getUrl(), holder.senderAvatar, App.options);
			    	else
						holder.senderAvatar.setImageResource(R.drawable.bussiness_man_icon);
					setSenderMessage(message,holder);

				} else {
					holder.senderLayout.setVisibility(View.GONE);
					holder.receiverLayout.setVisibility(View.VISIBLE);
                    holder.receiverSmallContainer.setBackgroundResource(R.drawable.chat_message_receiver);

					// Reading the author's avatar is wrapped so that any failure leaves
					// userImageFile null, which falls through to the default icon below.
					ParseFile userImageFile = null;
					try {
						userImageFile = message.getUser().getParseFile("avatar");
					}catch (Exception ex){}

					// If building the URL or starting the display throws, the default icon is
					// shown and the exception is logged.
					if(userImageFile!=null)
					try{
						ImageLoader.getInstance().displayImage(message.getUser().getParseFile("avatar").getUrl(), holder.receiverAvatar, App.options);
					}catch(Exception e){
						ChatLogger.logHandledException(e);
						holder.receiverAvatar.setImageResource(R.drawable.bussiness_man_icon);
					}
					else
						holder.receiverAvatar.setImageResource(R.drawable.bussiness_man_icon);

					setReceiverMessage(message,holder);

				}



			// A message without a creation date gets an empty time, which also clears text left in
			// a recycled row.
			if (formatter != null && message.getCreatedAt() != null) {
				time = formatter.format(message.getCreatedAt());
			} else {
				time = "";
			}

			// Only the visible half's time view is written; the hidden half keeps whatever it had.
			if (isMe) {
				holder.senderTime.setText(time);
			} else {
				holder.receiverTime.setText(time);
			}
		} catch (Exception e) {
			// Logs the failing position and the host context's class before reporting the
			// exception.
			Log.d("pos", "pos " + position+" "+context.getClass().getName());
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * A picture takes precedence over a video, and a message with neither does nothing. If no
	 * installed app handles the ACTION_VIEW intent, startActivity throws and the exception is only
	 * logged.
	 */
	public void messageNavigation(ChatMessage selectedMsg) {
		try {

			if (selectedMsg.getPicture() != null) {

				try{
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// The wildcard MIME type lets the system offer any image viewer for the remote
					// URL.
					intent.setDataAndType(Uri.parse(selectedMsg.getPicture().getUrl()), "image/*");
					context.startActivity(intent);

				}catch (Exception e){
					ChatLogger.logHandledException(e);
				}





			} else if (selectedMsg.getVideo() != null) {

				try {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(selectedMsg.getVideo().getUrl()), "video/*");
					context.startActivity(intent);
				}catch (Exception e){
					ChatLogger.logHandledException(e);

				}
			}
		}catch (Exception e){
			ChatLogger.logHandledException(e);

		}
	}

	/**
	 * A message that has a picture or a video, or has no text, is shown in the image view;
	 * otherwise the text view is shown. With both a picture and a video, the picture wins and the
	 * video icon is not used.
	 */
	private void setSenderMessage(ChatMessage message,ViewHolder holder) {

		try {
			if (message.getText() == null || message.getPicture() != null || message.getVideo() != null) {

				holder.senderBodyImg.setVisibility(View.VISIBLE);
				holder.senderBody.setVisibility(View.GONE);

				if (message.getPicture() != null) {

					ImageLoader.getInstance().displayImage(message.getPicture().getUrl(), holder.senderBodyImg, App.msgOptions);

				} else if (message.getVideo() != null) {
					// Videos get a fixed placeholder icon rather than a frame from the clip.
					holder.senderBodyImg.setImageResource(R.drawable.vid_icon);
				}
			}
			else {
				holder.senderBody.setText(message.getText());
				holder.senderBody.setVisibility(View.VISIBLE);
				holder.senderBodyImg.setVisibility(View.GONE);
			}
		}catch (Exception e){
			ChatLogger.logHandledException(e);
		}
	}
    /**
     * position is unboxed, so a null argument throws NullPointerException; an out-of-range value
     * throws from List.get.
     */
    public ChatMessage getMessageByPosition(Integer position){
        return messages.get(position);
    }

	/**
	 * Follows the same image-or-text rule as setSenderMessage for the receiver half, and it also
	 * empties the receiver text before hiding it.
	 */
	private void setReceiverMessage(ChatMessage message,ViewHolder holder) {

		try {

			if (message.getText() == null || message.getPicture() != null || message.getVideo() != null) {
				holder.receiverBody.setText("");
				holder.receiverBodyImg.setVisibility(View.VISIBLE);
				holder.receiverBody.setVisibility(View.GONE);

				if (message.getPicture() != null) {
					ImageLoader.getInstance().displayImage(message.getPicture().getUrl(), holder.receiverBodyImg, App.msgOptions);
				} else if (message.getVideo() != null) {
					holder.receiverBodyImg.setImageResource(R.drawable.vid_icon);
				}


			} else {


				holder.receiverBody.setText(message.getText());
				holder.receiverBody.setVisibility(View.VISIBLE);
				holder.receiverBodyImg.setVisibility(View.GONE);

			}
		}catch (Exception e){
			ChatLogger.logHandledException(e);

		}
	}

    /**
     * Holds the views of both halves of a row and forwards taps and long taps to the shared
     * listener.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView senderBody;
        public TextView senderTime;
        public CircleImageView senderAvatar;
        public TextView receiverBody;
        public TextView receiverTime;
        public CircleImageView receiverAvatar;
        public RelativeLayout senderLayout;
        public RelativeLayout receiverLayout;
        public LinearLayout senderSmallContainer;
        public RelativeLayout receiverSmallContainer;
        public ImageView senderBodyImg;
        public ImageView receiverBodyImg;
        public MessageClickListener messageClickListener;

        public ViewHolder(View itemView,MessageClickListener messageClickListener) {
            super(itemView);

            this.messageClickListener = messageClickListener;

            this.senderBody = (TextView) itemView
                    .findViewById(R.id.sender_tv_chat_item);
            this.senderTime = (TextView) itemView
                    .findViewById(R.id.sender_tv_time);

            this.senderAvatar = (CircleImageView) itemView
                    .findViewById(R.id.sender_avatar);

            this.receiverBody = (TextView) itemView
                    .findViewById(R.id.receiver_tv_chat_item);
            this.receiverTime = (TextView) itemView
                    .findViewById(R.id.receiver_tv_time);
            this.receiverAvatar = (CircleImageView) itemView
                    .findViewById(R.id.receiver_avatar);

            this.senderLayout = (RelativeLayout) itemView
                    .findViewById(R.id.sender_layout);
            this.receiverLayout = (RelativeLayout) itemView
                    .findViewById(R.id.receiver_layout);
            this.senderSmallContainer = (LinearLayout) itemView
                    .findViewById(R.id.sender_small_container);
            this.receiverSmallContainer = (RelativeLayout) itemView
                    .findViewById(R.id.receiver_small_container);
            this.senderBodyImg = (ImageView) itemView
                    .findViewById(R.id.sender_img_chat_item);
            this.receiverBodyImg = (ImageView) itemView
                    .findViewById(R.id.receiver_img_chat_item);



            // One handler is attached to both containers, both text bodies and the whole item, so
            // a touch on any of them reaches the listener.
            senderLayout.setOnLongClickListener(this);
            senderLayout.setOnClickListener(this);

            receiverLayout.setOnLongClickListener(this);
            receiverLayout.setOnClickListener(this);

            senderBody.setOnLongClickListener(this);
            senderBody.setOnClickListener(this);

            receiverBody.setOnLongClickListener(this);
            receiverBody.setOnClickListener(this);

            senderSmallContainer.setOnLongClickListener(this);
            senderSmallContainer.setOnClickListener(this);

            receiverSmallContainer.setOnLongClickListener(this);
            receiverSmallContainer.setOnClickListener(this);

            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);

            itemView.setTag(getPosition());

        }


        @Override
        public void onClick(View v) {
            // The position is looked up at tap time rather than stored when the holder is created.
            this.messageClickListener.onClick(getPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            this.messageClickListener.onLongClick(getPosition());
            // Returning true consumes the long press, so no ordinary click is delivered for the
            // same touch.
            return true;
        }
    }


}
