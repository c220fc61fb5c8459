/*
 * Collects a name, a description and space-separated tags, then creates a private group or a
 * public channel depending on the "isChannel" intent extra. onCreate builds the toolbar first,
 * then sets hints and the tag chips adapter. The done button runs AddNewGroupChannel, which
 * validates input, checks connectivity and asks GroupService whether the name is taken. If the
 * name is free it creates the group, saves a chat entry for it and joins it. A successful join
 * returns RESULT_OK with the group id, name and tags, and the shared progressDialog is closed when
 * a step fails or the flow completes.
 */
package com.solvanix.nchat.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.chips.ChipsAdapter;
import com.solvanix.nchat.chips.ChipsItem;
import com.solvanix.nchat.chips.ChipsMultiAutoCompleteTextview;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.Tag;
import com.solvanix.nchat.services.GroupService;
import com.solvanix.nchat.services.Listeners.GroupListener;
import com.solvanix.nchat.services.Listeners.ParseResponseListener;
import com.solvanix.nchat.services.Listeners.RetrieveGroupsListener;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddGroupChannelActivity extends ActionBarActivity {

	/**
	 * Source for the chip suggestions built in setTagsViewAdapter; it starts empty.
	 */
	private List<Tag> tagsList = new ArrayList<Tag>();
	/**
	 * Set by AddNewGroupChannel and read later in the join callback to return the tags; stays null
	 * when the tag text has no space.
	 */
	private List<String> tagStrings;
	private ChipsAdapter chipsAdapter;
	private TextView title;
	/**
	 * Shown when the existence check starts and closed from whichever async callback ends the
	 * flow.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_add_group_channel);
			// Must run before initViewsHints, because that method writes into the title view this
			// call assigns; otherwise the null check there skips the toolbar title.
			getToolbar();
			initViewsHints();
			setTagsViewAdapter();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}

	}

	/**
	 * Init views hint text and hint color
	 */
	private void initViewsHints() {
		try {
			EditText titleEditText = (EditText) findViewById(R.id.activity_add_group_channel_title_edit_text);
			titleEditText.setHintTextColor(getResources().getColor(R.color.lightgrey));
			EditText descriptionEditText = (EditText) findViewById(R.id.activity_add_group_channel_desc_edit_text);
			descriptionEditText.setHintTextColor(getResources().getColor(R.color.lightgrey));
			ChipsMultiAutoCompleteTextview tagsView = (ChipsMultiAutoCompleteTextview) findViewById(R.id.chipsMultiAutoCompleteTextview1);
			tagsView.setHint(getResources().getString(R.string.add_group_channel_group_tag));
			tagsView.setHintTextColor(getResources().getColor(R.color.lightgrey));
			// A missing extra defaults to false, so the screen uses the group wording.
			boolean isChannelBool = getIntent().getBooleanExtra("isChannel", false);
			if (!isChannelBool) {
				if (title != null) {
					title.setText(getResources().getString(R.string.add_group_toolbar_title));
				}
				titleEditText.setHint(getResources().getString(R.string.add_group_channel_group_name));
				descriptionEditText.setHint(getResources().getString(R.string.add_group_channel_group_description));
			} else {
				if (title != null) {
					title.setText(getResources().getString(R.string.add_channel_toolbar_title));
				}
				titleEditText.setHint(getResources().getString(R.string.add_group_channel_name));
				descriptionEditText.setHint(getResources().getString(R.string.add_group_channel_description));
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}

	}

	/**
	 * Set tags view adapter
	 */
	private void setTagsViewAdapter() {
		try {
			ChipsMultiAutoCompleteTextview tagsView = (ChipsMultiAutoCompleteTextview) findViewById(R.id.chipsMultiAutoCompleteTextview1);
			ArrayList<ChipsItem> arrTags = new ArrayList<ChipsItem>();
			for (int i = 0; i < tagsList.size(); i++) {
				arrTags.add(new ChipsItem(tagsList.get(i).getName()));
			}

			chipsAdapter = new ChipsAdapter(this, arrTags);
			tagsView.setAdapter(chipsAdapter);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}

	}

	/**
	 * Setup toolbar with click listeners.
	 */
	private void getToolbar() {
		try {
			// Inflated with no parent and only attached to the container at the end of this
			// method, after the click listeners are set.
			Toolbar inflatedToolbar = (Toolbar) getLayoutInflater().inflate(
					R.layout.add_group_channel_toolbar, null);
			LinearLayout toolbarContainerLayout = (LinearLayout) findViewById(R.id.container_toolbar);
			title = (TextView) inflatedToolbar
					.findViewById(R.id.add_group_channel_title_view);
			ImageView addButtonView = (ImageView) inflatedToolbar
					.findViewById(R.id.add_group_channel_done_view);
			addButtonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						AddNewGroupChannel();
					} catch (Exception e) {
						ChatLogger.logHandledException(e);
					}
				}
			});
			ImageView cancelImgView = (ImageView) inflatedToolbar
					.findViewById(R.id.add_group_channel_back_view);
			cancelImgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						finish();
					} catch (Exception e) {
						ChatLogger.logHandledException(e);
					}
				}
			});
			toolbarContainerLayout.addView(inflatedToolbar);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * This method will add new group channel from the input data from user
	 */
	private boolean AddNewGroupChannel() {

		// Returns true only when validation fails and a dialog is shown; false means a request was
		// started or the network toast was shown.
		boolean isButtonVisible = false;
		final EditText titleEditText = (EditText) findViewById(R.id.activity_add_group_channel_title_edit_text);
		// Whitespace-only names are rejected, but the stored name keeps its untrimmed text.
		if (titleEditText.getText() != null && !titleEditText.getText().toString().trim().equals("")) {
			final Group addGroup = new Group();
			final String groupName = titleEditText.getText().toString();
			addGroup.setName(groupName);
			List<Tag> groupTagsList = new ArrayList<Tag>();
			ChipsMultiAutoCompleteTextview tagsview = (ChipsMultiAutoCompleteTextview) findViewById(R.id.chipsMultiAutoCompleteTextview1);
			// Tags are parsed only when the text contains a space, so a single tag such as "java"
			// with no space yields an empty list and the fields dialog below. Example: "a  b a "
			// trims to "a  b a", splits on runs of spaces into [a, b, a], and deduplicates to a
			// and b.
			if (tagsview.getText().toString().contains(" ")) {
				String[] strings = tagsview.getText().toString().trim()
						.split(" +");
				tagStrings = removeDuplication(Arrays.asList(strings));

				for (String string : tagStrings) {
					Tag addTag = new Tag();
					addTag.setName(string);
					groupTagsList.add(addTag);
				}

			}
			if (groupTagsList.size() > 0) {
				addGroup.setTags(groupTagsList);
				EditText descriptionEditText = (EditText) findViewById(R.id.activity_add_group_channel_desc_edit_text);
				if (descriptionEditText.getText() != null && !descriptionEditText.getText().toString().trim().equals("")) {
					addGroup.setDescription(descriptionEditText.getText()
							.toString());
				} else {
					// An empty description falls back to a default string resource.
					addGroup.setDescription(getResources().getString(R.string.add_group_description));
				}
				// The same extra that picks the wording also marks the group public, so a channel
				// is a public group.
				boolean isPublic = getIntent().getBooleanExtra("isChannel", false);
				addGroup.setPublic(isPublic);
				final GroupService groupService = GroupService.getInstance(AddGroupChannelActivity.this, null);
				if (groupService.isConnectingToInternet()) {
					if(isPublic){
						addChannelDialog("Add Channel", "Add Channel, Please Wait");
					}else{
						addChannelDialog("Add Group", "Add Group, Please Wait");
					}
					
					// The check is asynchronous; the progress dialog stays up until one of the
					// callbacks below closes it.
					groupService.checkGroupExistance(groupName,new RetrieveGroupsListener() {
						
						@Override
						public void notifyGroupsListRetrieved(List<Group> groupList,List<ParseObject> groupsListParseObj) {
							try{
								// Any returned match blocks creation and shows the name-taken
								// dialog.
								if (groupList.size() > 0) {
									dismissProgressDialog();
									groupExistDialog();
								} else {
									groupService.createGroup(addGroup,
											new GroupListener() {
												@Override
												public void notifyCreateGroupFinished(
														ParseException e,String groupObjectId) {
													try{
														if (e == null) {
															// The chat entry is saved in the background without
															// waiting, so the join starts whether or not that
															// save succeeds.
															addNewGroupChat(groupObjectId);
															// The name is read from the field again at callback
															// time rather than using groupName.
															joinGroup(groupObjectId,groupService, titleEditText.getText().toString());
														} else {
															Toast.makeText(
																	AddGroupChannelActivity.this,
																	e.getMessage(),
																	Toast.LENGTH_SHORT)
																	.show();
															dismissProgressDialog();
														}
														
													}catch(Exception exc){
														ChatLogger.logHandledException(exc);
													}
													
												}
											});
					
								}
							}catch(Exception e){
								ChatLogger.logHandledException(e);
							}
								
							
						}
					});

				} else {
					// No progress dialog was shown on this branch, so there is nothing to dismiss.
					Toast.makeText(
							AddGroupChannelActivity.this,
							getResources().getString(
									R.string.network_error_message),
							Toast.LENGTH_SHORT).show();

				}

			} else {
				Utilities.showDialog(AddGroupChannelActivity.this,"Please enter the feilds data");
				isButtonVisible = true;
			}

		} else {
			Utilities.showDialog(AddGroupChannelActivity.this, "Please enter the feilds data");
			isButtonVisible = true;
		}
		return isButtonVisible;

	}
	
	/**
	 * Joins the newly created group and, on success, hands the id, name and tags back to the
	 * caller through the result intent.
	 */
	private void joinGroup(final String groupObjectId,GroupService groupService,
			final String groupName) {
		
		try{
			 //joining group 
			groupService
					.joinGroup(groupObjectId, new ParseResponseListener() {

						@Override
						public void notifyParseResult(boolean requestSucceeded) {
							try {
								// A failed join (GroupService shows its error) returns no group.
								if (!requestSucceeded) {
									dismissProgressDialog();
									return;
								}
								Intent data = new Intent();
								data.putExtra("add_group_object_id",
										groupObjectId);
								// The tags extra is added only when at least one tag was parsed.
								if (tagStrings != null && tagStrings.size() > 0) {
									data.putStringArrayListExtra(
											"group_tags",
											(ArrayList<String>) tagStrings);
								}

								data.putExtra("group_name", groupName);
								setResult(RESULT_OK, data);
								// finish only schedules the activity to close, so the dialog
								// dismiss after it still runs.
								finish();
								dismissProgressDialog();
							} catch (Exception e) {
								ChatLogger.logHandledException(e);
								dismissProgressDialog();
							}

						}
					});
		}catch(Exception e){
			ChatLogger.logHandledException(e);
		}
	

	}
	
	/**
	 * Show group already exist message dialog.
	 */
	private void groupExistDialog(){
		
		try{
			 // The dialog cannot be cancelled by back or outside taps; only OK closes it.
			 AlertDialog.Builder builder = new AlertDialog.Builder(AddGroupChannelActivity.this);			 
				builder.setMessage("Group name is exist try another name")
		    	       .setCancelable(false)
		    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	               
		    	        	   dialog.dismiss();
		    	           }
		    	       });
				 
		    	AlertDialog alert = builder.create();
		    	alert.show();
		}catch(Exception e){
			ChatLogger.logHandledException(e);
		}
		
	}
	
	private void addChannelDialog(String title,
			String message) {
		// Keeps the dialog so dismissProgressDialog can close it later from a callback.
		progressDialog = Utilities.progressDialogShow(AddGroupChannelActivity.this, title,
				message);

	}

	
   /**
    * Creates the current user's chat list entry for the group with a zero counter and empty last
    * message; a save failure is only logged.
    */
   public static void addNewGroupChat(String groupID){
	   
	   try{
		   ChatItem chatItem=new ChatItem();
		   chatItem.setGroupId(groupID);
		   chatItem.setLastUser(ParseUser.getCurrentUser());
		   chatItem.setUSER(ParseUser.getCurrentUser());
		   chatItem.setCOUNTER(0);
		   chatItem.setLastMessage("");
		   chatItem.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e!=null){
					ChatLogger.logHandledException(e);
				}
				
			}
		});
		   
	   }catch(Exception e){
		   ChatLogger.logHandledException(e);
	   }
	   
   }
   /**
    * Drops exact, case-sensitive duplicates through a HashSet, so the returned order is not the
    * input order; if copying throws, the input list is returned unchanged.
    */
   private List<String> removeDuplication(List<String> list){
	   List<String> tempArrayList=list;
	   try{
		   Set<String> hs = new HashSet<String>();
           hs.addAll(list);
           tempArrayList=new ArrayList<String>(hs);
	   }catch(Exception e){
		   ChatLogger.logHandledException(e);
	   }
       return tempArrayList;   
   }
   /**
    * dismiss the progress bar.
    */
	private void dismissProgressDialog() {
		try {
			// Null until addChannelDialog has run once, as on the offline and validation paths.
			if(progressDialog!=null){
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}catch(Exception e){
			ChatLogger.logHandledException(e);
		}
	}

	
}
