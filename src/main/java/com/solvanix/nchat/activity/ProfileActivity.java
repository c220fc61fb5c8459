/*
 * Lets the signed-in Parse user edit their email, username and avatar. onCreate fills the fields
 * from ParseUser.getCurrentUser(), shows the stored avatar URL through the shared ImageLoader or
 * falls back to a built-in drawable, and wires the back, avatar and save buttons. Saving validates
 * the input, queries for clashes on whichever of email or username changed, then saves in the
 * background and closes on success. Tapping the avatar opens a dialog for gallery, camera or
 * removal; picker results come back through onActivityResult to imageChoosed, which scales the
 * image and hands it to Utilities.upload. The imageExist flag is shared across these paths: it
 * decides whether removal is offered and is passed to the upload.
 */
package com.solvanix.nchat.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.services.CommonService;
import com.solvanix.nchat.services.Listeners.LoginListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class ProfileActivity extends AppCompatActivity implements LoginListener {

	private EditText username, email , phone;
	private ImageView avatar, backBtn, saveBtn;
	private Bitmap savedProfileImg, bitmap;
	private ProgressDialog progressDialog;
	private ParseFile image, file;
	private ParseUser currentUser;
	private boolean userNameOrEmailChanged = false;
	private boolean profileImgChanged = false;
	private boolean phoneChanged = false;

	private String filePath = null;
	/**
	 * Request codes that tell the two picker results apart in onActivityResult.
	 */
	private static final int CAMERA_RESULT = 926;
	private static final int GALLERY_RESULT = 295;

	private boolean photoSaved = false;
	private boolean userSaved = false;
	private boolean userexistBefoe = false;
	/**
	 * True while the user is believed to have an avatar; cleared by deleteProfile or a failed
	 * load, and read when the avatar is tapped.
	 */
	private boolean imageExist = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.activity_profile);
			// Keeps the soft keyboard hidden when the screen opens, even though it starts with
			// editable fields.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			getViews();		
			// Everything below needs a signed-in user; a null here throws on the next line and is
			// caught by the outer catch, so the click listeners are never set.
			currentUser = ParseUser.getCurrentUser();
			email.setText(currentUser.getEmail());
			username.setText(currentUser.getUsername());
			try{
				// A missing or non-ParseFile "avatar" value leaves image null, which selects the
				// placeholder below.
				image = (ParseFile) currentUser.get("avatar");
			}
			catch (Exception e){
				
			}
			
			if(image != null){
				try{
					// Set before the load so that an exception from displayImage can reset it to
					// false.
					imageExist = true;
					ImageLoader.getInstance().displayImage(image.getUrl(), avatar, App.options);
				}catch (Exception e){
					imageExist = false;
					avatar.setImageResource(R.drawable.bussiness_man_icon);
					ChatLogger.logHandledException(e);
				}
			} 
			else{
				imageExist = false;
				avatar.setImageResource(R.drawable.bussiness_man_icon);
			}
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						finish();
					}catch (Exception e){
						ChatLogger.logHandledException(e);
					}
				}
			});
			avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Passes imageExist as it is at tap time, so the Remove option follows
						// changes made earlier in this screen, such as a removal.
						profileClicked(imageExist);
					} catch (Exception e) {
						ChatLogger.logHandledException(e);
					}
				}
			});
			saveBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveUserData();
				}
			});
		}catch (Exception e){
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * this method to save all user data in parse
	 */
	public void saveUserData() {
		boolean emailChanged = false;
		boolean usernameChanged = false;

		try {
			// Both fields must be non-empty and the email must pass the check before any network
			// work starts.
			if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(username.getText())){
				Utilities.showDialog(this, "Please fill the user fields");
				return;
			}
			if (!Utilities.isEmailValid(email.getText().toString().trim())){
				Utilities.showDialog(this, "Email not valid");	
				return;
			}
			CommonService commonService = new CommonService(this);
			if (commonService.isConnectingToInternet()){
				// Trimmed input is compared with the stored values, so "bob " against a stored
				// "bob" counts as unchanged.
				if (!email.getText().toString().trim().equals(currentUser.getEmail())) {
					emailChanged = true;
				}
				if (!username.getText().toString().trim().equals(currentUser.getUsername())) {
					usernameChanged = true;
				}
				// Nothing changed: the screen closes without sending anything.
				if (!usernameChanged && !emailChanged){
					finish();
					return;
				}
				showProgressDialog();
				userNameOrEmailChanged = true;
				
				if (emailChanged) {
					// Runs only when the email differs from the user's own, so any match belongs
					// to another account; find() blocks until the query returns.
					ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
					userQuery.whereEqualTo("email", email.getText().toString().trim());
					List<ParseUser> users = userQuery.find();
					if (users.size() > 0) {
						Utilities.showDialog(this, "Email " + email.getText().toString().trim() + " already taken");
						Utilities.dismessDialog(progressDialog);
						return;
					}
				}
				if (usernameChanged) {
					ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
					userQuery.whereEqualTo("username", username.getText().toString().trim());
					List<ParseUser> users = userQuery.find();
					if (users.size() > 0) {
						Utilities.showDialog(this, "Username " + username.getText().toString().trim() + " already taken");
						Utilities.dismessDialog(progressDialog);
						return;
					}
				}
				// Both values are written back even if only one of them changed.
				currentUser.setEmail(email.getText().toString().trim());
				currentUser.put("username", username.getText().toString().trim());
				
				// The screen stays open with the progress dialog shown until this callback runs. A
				// rejected save drops the unsaved values from the user, shows the server's error
				// and keeps the screen open with the typed values.
				currentUser.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException error) {
						if (error != null) {
							currentUser.revert();
							Utilities.dismessDialog(progressDialog);
							Utilities.showDialog(ProfileActivity.this, error.getMessage());
							return;
						}
						Utilities.DATA_CHANGED = true;
						Utilities.dismessDialog(progressDialog);
						ProfileActivity.this.finish();
					}
				});

			}else{
				// Reached only when there is no connection; nothing is sent and the screen stays
				// open.
				Toast.makeText(this, "Email and Username can't be empty and vaild", Toast.LENGTH_SHORT).show();
			}
		
		} catch (Exception e) {
			// A failed uniqueness lookup closes the dialog and shows its error.
			ChatLogger.logHandledException(e);
			Utilities.dismessDialog(progressDialog);
			Utilities.showDialog(this, e.getMessage());
		}
	}

	
	private void showProgressDialog() {
		// Each call stores a new dialog in the shared field, which later dismiss calls and the
		// upload use.
		progressDialog = Utilities.progressDialogShow(this,"Loading", "please wait");
	}

	private void getViews() {
		try{
			avatar = (ImageView) findViewById(R.id.profile_avatar);
			email = (EditText)   findViewById(R.id.profile_text_email);
			username = (EditText)findViewById(R.id.profile_text_username);
			backBtn = (ImageView) findViewById(R.id.backBtn);
			saveBtn = (ImageView) findViewById(R.id.saveBtn);
		}
		catch (Exception e){
			ChatLogger.logHandledException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled picker returns another result code and leaves the avatar unchanged.
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			// Camera and gallery results are handled the same way; imageChoosed tells them apart
			// by whether the intent carries a data Uri.
			case CAMERA_RESULT:
				try{
					imageChoosed(intent);
				}catch (Exception e){
					ChatLogger.logHandledException(e);
				}
				break;

			case GALLERY_RESULT:
				try{
					imageChoosed(intent);
				}catch (Exception e){
					ChatLogger.logHandledException(e);
				}
				break;

			default:
				break;
			}
		}
	}

	
	
/**
 * Swaps in the placeholder and drops the "avatar" field from the user before the server confirms,
 * so on failure the screen already shows no photo and imageExist is false.
 */
private void deleteProfile() {
		
		try{
			Utilities.PROFILE_CHANGED = true;
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bussiness_man_icon);
			// The placeholder is scaled with rotation 0 and size 640, the same way as picked
			// images.
			bitmap = Utilities.scaleBitmap(bitmap, 0, 640);
			avatar.setImageBitmap(bitmap);
			imageExist = false;
			currentUser.remove("avatar");
			currentUser.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException error) {
					// The server still has the photo: the user is told so.
					if (error != null)
						Utilities.showDialog(ProfileActivity.this, error.getMessage());
				}
			});


		}catch (Exception e){
			ChatLogger.logHandledException(e);
		}
	}
	private void imageChoosed(Intent intent) {
		
		try{
			// The dialog opened here is handed to Utilities.upload; this method itself closes it
			// only when the gallery image cannot be decoded.
			showProgressDialog();
			Uri selectedImageCam = intent.getData();

			// No Uri means a camera capture that returned its bitmap under the "data" extra, so it
			// is scaled without rotation.
			if (selectedImageCam == null) {
			  bitmap = (Bitmap) intent.getExtras().get("data");
			  bitmap = Utilities.scaleBitmap(bitmap, 0, 640);
			  avatar.setImageBitmap(bitmap);
			}
			else{
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageCam);
					// The rotation from Utilities.getRotate is applied during scaling, e.g. rotate
					// 90 with size 640.
					int rotate = Utilities.getRotate(selectedImageCam,this, bitmap);
					if (bitmap == null){
						progressDialog.dismiss();
						Utilities.showDialog(this, "Image can not be loaded");
						return;
					}
					bitmap = Utilities.scaleBitmap(bitmap, rotate, 640);
					avatar.setImageBitmap(bitmap);
				} catch (Exception e) {
					ChatLogger.logHandledException(e);
				}
			}
			
			// The upload gets the current imageExist value and the file field as it stands.
			if (bitmap != null) {
				Utilities.upload(bitmap, currentUser, file, progressDialog, imageExist);
			}
			
		}catch (Exception e){
			ChatLogger.logHandledException(e);
		}
	}

	
	@Override
	public void onLoginOrSignUp(ParseException e) {
	}

	
	/**
	 * this method shows the options to upload, take or remove the profile photo
	 */

	private void profileClicked(boolean profileExist) {
		
		try{
			// Reuses the shared attach dialog and relabels its rows: attach_take_photo picks from
			// the gallery, attach_choose_photo opens the camera.
			final Dialog dialog = Utilities.attachFileDialog(this);
	
			((TextView) dialog.findViewById(R.id.attach_take_photo)).setText("Upload photo");
			((TextView) dialog.findViewById(R.id.attach_take_photo)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i,GALLERY_RESULT);
						// The dialog is closed only after the picker has been started; if starting
						// it throws, the dialog stays open.
						dialog.dismiss();
					}catch (Exception e){
						ChatLogger.logHandledException(e);
					}
				}
			});
	
			((TextView) dialog.findViewById(R.id.attach_choose_photo)).setText("Take photo");
			((TextView) dialog.findViewById(R.id.attach_choose_photo)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(captureIntent, CAMERA_RESULT);
						dialog.dismiss();
					}catch (Exception e){
						ChatLogger.logHandledException(e);
					}
				}
	
			});

			// With no current photo, the Remove row is hidden; otherwise the same row is relabeled
			// "Remove Photo".
			if (!profileExist) {
				((TextView) dialog.findViewById(R.id.attach_choose_video)).setVisibility(View.GONE);
			} else {
				((TextView) dialog.findViewById(R.id.attach_choose_video)).setText("Remove Photo");
				((TextView) dialog.findViewById(R.id.attach_choose_video)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
	
						try {
							deleteProfile();
							dialog.dismiss();
						} catch (Exception e) {
							ChatLogger.logHandledException(e);
						}
					}
				});
			}
	
			((TextView) dialog.findViewById(R.id.attach_cancel)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}catch (Exception e){
			ChatLogger.logHandledException(e);
		}

	}

}
