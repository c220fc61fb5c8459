/*
 * Dialog-styled activity that shows an incoming group join request and lets the receiver accept or
 * reject it. onCreate reads the request id and alert text from the launching intent. Both buttons
 * and the back key then look the request up by id in the background. Accepting adds the sender to
 * the group's group_users relation, creates an empty ChatItem for the group and notifies the
 * sender; rejecting only notifies. Either path then deletes the sender's requests for that group,
 * using selectedUser and selectedGroup, which the lookup callback fills in.
 */
package com.solvanix.nchat.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.nchat.R;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.model.GroupJoiningRequest;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

/**
 * NotificationDialog.
 * Notification dialog class which displays up the notifications (user requests).
 */
public class NotificationDialog extends FragmentActivity {

	private String joinRequestID;
	private String requestingMeg;
	private ParseUser selectedUser;
	private Group selectedGroup;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.layout_join_group_request);
			// ColorDrawable(0) is fully transparent, so only the layout's own views show.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));

			TextView messageTextView = (TextView) findViewById(R.id.layout_join_group_request_message_text_view);


			// getExtras returns null when the intent carries none. The resulting
			// NullPointerException is caught below and the message text is left unset.
			Bundle extras = getIntent().getExtras();
			joinRequestID = extras.getString("requested_id");
			requestingMeg=extras.getString("alert");
			messageTextView.setText(requestingMeg);

		} catch (Exception e) {

			ChatLogger.logHandledException(e);
		}
	}

	public void onAcceptButtonClicked(View view)
	{
		try {
			// acceptRequest only starts the lookup. cancelNotification and finish run before its
			// callback, which still relies on requestingMeg and the selected fields.
			acceptRequest();
			cancelNotification();
			finish();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	private void acceptRequest()
	{
		try {
			ParseQuery<GroupJoiningRequest> query=ParseQuery.getQuery(GroupJoiningRequest.class);
			query.whereEqualTo("objectId", joinRequestID);
			query.getFirstInBackground(new GetCallback<GroupJoiningRequest>() {
				@Override
				public void done(GroupJoiningRequest object, ParseException e) {
					// Only a successful lookup continues; a lookup error is shown to the admin.
					if(e==null)
					{
						try {
							selectedUser=object.getUser();
							selectedGroup=(Group) object.getGroup();
							// Takes the text after the first "group" in the alert, so "sam request
							// to join groupHikers" gives "Hikers". An alert without "group" throws
							// here, the catch below logs it, and nothing after this line runs.
							String groupName=requestingMeg.split("group", 2)[1];
							ParseNotificationManager.sendNotification("Your Request to group "+groupName+ " was accepted", selectedUser);
							
							// Adds the sender to the group's group_users relation. The change
							// reaches the server only once the group is saved on the next line.
							ParseRelation relation=object.getGroup().getRelation("group_users");
							relation.add(selectedUser);
							object.getGroup().saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException e) {
									if(e!=null)
									{
										ChatLogger.logHandledException(e);
									}									
								}
							});
							// Creates an empty chat entry for the joined group. It is owned by the
							// new member, with the accepting user as last user, and is saved
							// without waiting.
							ChatItem chatItem=new ChatItem();
							chatItem.setCOUNTER(0);
							chatItem.setLastMessage("");
							chatItem.setGroupId(object.getGroup().getObjectId());
							chatItem.setUSER(selectedUser);
							chatItem.setLastUser(ParseUser.getCurrentUser());
							chatItem.saveInBackground();
							// Runs inside the lookup callback because it needs selectedUser and
							// selectedGroup, which are set above.
							deleteDuplicatedRequests();

						} catch (Exception e2) {
							ChatLogger.logHandledException(e2);
						}
					}
					else
						Toast.makeText(NotificationDialog.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});

		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}

	}

	@Override
	public void onBackPressed() {
		// The back key counts as a rejection, so closing the dialog this way still notifies the
		// sender and deletes the requests.
		reject();
		super.onBackPressed();
	}

	// deletes the remaining join requests of the selected user for the selected group
	private void deleteDuplicatedRequests()
	{
		try
		{
			ParseQuery<GroupJoiningRequest> usersRequestsQuery = ParseQuery.getQuery(GroupJoiningRequest.class);
			// Matches every request from this user for this group, including the one just handled,
			// so the handled request is removed as well.
			usersRequestsQuery.whereEqualTo("sender", selectedUser);
			usersRequestsQuery.whereEqualTo("group", selectedGroup);
			usersRequestsQuery.findInBackground(new FindCallback<GroupJoiningRequest>() {
				
				@Override
				public void done(List<GroupJoiningRequest> result, ParseException e) {
					if (e==null)
					{
						for(GroupJoiningRequest groupJoiningRequest:result)
						{
							groupJoiningRequest.deleteInBackground();
						}
					}

					
				}
			});
		}
		catch(Exception e)
		{
			ChatLogger.logHandledException(e);
		}
	}

	private void cancelNotification()
	{
		try
		{
			NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the notification posted with the request id as tag and id 0. A notification
			// with a different tag or id stays showing.
			mManager.cancel(joinRequestID, 0);
		}
		catch (Exception e) {
			ChatLogger.logHandledException(e);

		}

	}
	public void onRejectButtonClicked(View view)
	{
		try {
			reject();
			finish();

		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}

	}

	private void reject()
	{
		try {

			ParseQuery<GroupJoiningRequest> query=ParseQuery.getQuery(GroupJoiningRequest.class);
			query.whereEqualTo("objectId", joinRequestID);
			query.getFirstInBackground(new GetCallback<GroupJoiningRequest>() {
				@Override
				public void done(GroupJoiningRequest object, ParseException e) {
					// When the object is null and there is no error, nothing happens. An error
					// alone is shown as a toast.
					if(object!=null & e==null)
					{
						try {
							selectedUser=object.getUser();
							selectedGroup=(Group) object.getGroup();
							deleteDuplicatedRequests();
							String groupName=requestingMeg.split("group", 2)[1];
							ParseNotificationManager.sendNotification("Your Request to group "+groupName+ " was rejected", selectedUser);
						} catch (Exception e2) {
							ChatLogger.logHandledException(e2);
						}
					}
					else if(e!=null)
						Toast.makeText(NotificationDialog.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			// Called right after the query starts, not in its callback, so the notification is
			// cleared even when the lookup fails.
			cancelNotification();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}

	}
}
