package com.solvanix.nchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.User;
import com.solvanix.nchat.services.IUserService;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Helpers shared by the screens: dialogs, ids, pictures and the flags that tell the home screen
 * what changed.
 */
public class Utilities {

	/**
	 * Request codes of the attach dialog; the chat screens' onActivityResult switch on them.
	 */
	public static final int CAMERA_REQUEST = 926;
	public static final int GALLERY_REQUEST = 295;
	public static final int VIDEO_REQUEST = 296;

	/**
	 * Set when the profile's username or email was saved; the home screen then refreshes the
	 * drawer header.
	 */
	public static boolean DATA_CHANGED = false;
	/**
	 * Set when the avatar was changed or removed; the home screen then reloads it.
	 */
	public static boolean PROFILE_CHANGED = false;
	/**
	 * True while HomeActivity exists, so a chat opened from a notification knows whether back
	 * must open home first.
	 */
	public static boolean homeActivityIsAlife = false;

	/**
	 * The chat id of two users: both ids in alphabetical order, so either user gets the same id.
	 */
	public static String getGroupID(String firstUserId, String secondUserId) {
		if (firstUserId.compareTo(secondUserId) < 0) {
			return firstUserId + secondUserId;
		}
		return secondUserId + firstUserId;
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static ProgressDialog progressDialogShow(Context context, String title, String message) {
		return ProgressDialog.show(context, title, message);
	}

	public static void dismessDialog(Dialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * A message with an OK button.
	 */
	public static void showDialog(Context context, String message) {
		try {
			new AlertDialog.Builder(context)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * The attach_file menu as a dialog: it spans the full screen width and sits at the bottom
	 * without dimming what is behind it.
	 */
	public static Dialog attachFileDialog(Activity activity) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.attach_file);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setLayout(activity.getResources().getDisplayMetrics().widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		return dialog;
	}

	/**
	 * Shows the attach_file menu: take a photo with the camera, choose a photo or a video from the
	 * gallery, or cancel. The pick comes back to the activity's onActivityResult with
	 * CAMERA_REQUEST, GALLERY_REQUEST or VIDEO_REQUEST.
	 */
	public static void attachBtnClicked(final Activity activity) {
		try {
			final Dialog dialog = attachFileDialog(activity);
			startOnClick(dialog, R.id.attach_take_photo, activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
			startOnClick(dialog, R.id.attach_choose_photo, activity,
					new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
			startOnClick(dialog, R.id.attach_choose_video, activity,
					new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), VIDEO_REQUEST);
			dialog.findViewById(R.id.attach_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * A tap on the entry viewId starts the intent for a result with requestCode and closes the menu.
	 */
	private static void startOnClick(final Dialog dialog, int viewId, final Activity activity, final Intent intent, final int requestCode) {
		dialog.findViewById(viewId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					activity.startActivityForResult(intent, requestCode);
					dialog.dismiss();
				} catch (Exception e) {
					ChatLogger.logHandledException(e);
				}
			}
		});
	}

	/**
	 * A copy turned by rotate degrees and, if its longer side exceeds maxSize, shrunk so that side
	 * is maxSize. Smaller pictures keep their size.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int rotate, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * The degrees (0, 90, 180 or 270) the picture at uri must be turned to stand upright, read
	 * from its EXIF orientation; 0 when it has none or cannot be read. The bitmap is not used.
	 */
	public static int getRotate(Uri uri, Context context, Bitmap bitmap) {
		int rotate = 0;
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			ExifInterface exif = new ExifInterface(in);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				default:
					break;
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				ChatLogger.logHandledException(e);
			}
		}
		return rotate;
	}

	/**
	 * Saves the picture as a new file and makes it the user's avatar. When the user is saved,
	 * PROFILE_CHANGED is set; the progress dialog is dismissed either way. file and imageExist are
	 * not used: a new file is always made, and it replaces any old avatar.
	 */
	public static void upload(Bitmap bitmap, final ParseUser user, ParseFile file, final ProgressDialog progressDialog, boolean imageExist) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, IUserService.PARSE_IMAGE_QUALITY, stream);
			final ParseFile avatarFile = new ParseFile("avatar.jpg", stream.toByteArray());
			avatarFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						ChatLogger.logHandledException(e);
						dismessDialog(progressDialog);
						return;
					}
					user.put(User.AVATAR_FILE, avatarFile);
					user.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								PROFILE_CHANGED = true;
							} else {
								ChatLogger.logHandledException(e);
							}
							dismessDialog(progressDialog);
						}
					});
				}
			});
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
			dismessDialog(progressDialog);
		}
	}

	/**
	 * Whether a user with the same object id is in the list.
	 */
	public static boolean checkParseUserExistanceInOnlist(ParseUser parseUser, List<ParseUser> parseUsers) {
		for (ParseUser listUser : parseUsers) {
			if (listUser.getObjectId().equals(parseUser.getObjectId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a user with the same userObjectId is in the list.
	 */
	public static boolean checkUserExistanceInOnlist(User user, List<User> users) {
		for (User listUser : users) {
			if (listUser.getUserObjectId().equals(user.getUserObjectId())) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkStringExistanceInList(String value, List<String> values) {
		return values != null && values.contains(value);
	}

	/**
	 * The object with the given object id, or null when none has it.
	 */
	public static ParseObject findObjectById(String objectId, List<? extends ParseObject> parseObjects) {
		for (ParseObject parseObject : parseObjects) {
			if (objectId.equals(parseObject.getObjectId())) {
				return parseObject;
			}
		}
		return null;
	}
}
