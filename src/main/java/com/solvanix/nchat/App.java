package com.solvanix.nchat;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.ChatMessage;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.GroupJoiningRequest;
import com.solvanix.nchat.model.Tag;
import com.solvanix.nchat.model.User;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Starts Parse (server, application id and client key from res/values) and the image loader, and
 * remembers which chat is on screen.
 */
public class App extends Application {

	/**
	 * For avatars: the default avatar when there is no picture or it fails to load; cached in
	 * memory and on disk.
	 */
	public static DisplayImageOptions options;
	/**
	 * For pictures in chat messages; cached in memory and on disk.
	 */
	public static DisplayImageOptions msgOptions;

	/**
	 * The receiver id (the other user's id for a pair, the group id for a group) of the chat on
	 * screen, or null when no chat is shown.
	 */
	private static String chatOnScreen;

	@Override
	public void onCreate() {
		super.onCreate();

		ParseObject.registerSubclass(ChatItem.class);
		ParseObject.registerSubclass(ChatMessage.class);
		ParseObject.registerSubclass(Group.class);
		ParseObject.registerSubclass(GroupJoiningRequest.class);
		ParseObject.registerSubclass(Tag.class);
		ParseObject.registerSubclass(User.class);

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.bussiness_man_icon)
				.showImageOnFail(R.drawable.bussiness_man_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		msgOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);
	}

	public static void chatActivityResumed(String chatId) {
		chatOnScreen = chatId;
	}

	public static void chatActivityPaused() {
		chatOnScreen = null;
	}

	/**
	 * Whether the chat with this receiver id (other user's id or group id) is on screen.
	 */
	public static boolean isChatOnScreen(String chatId) {
		return chatId != null && chatId.equals(chatOnScreen);
	}
}
