/*
 * Shows a group's chat screen backed by Parse: it works out the group's other members, fetches
 * their user objects as the recipient list, then repeatedly fetches the latest 50 messages into a
 * reverse-laid-out RecyclerView. When opened from a notification, it first reads the group's flags
 * and members through GroupService and calls startUp from that callback; otherwise the intent
 * supplies them and startUp runs at once. A send puts the message in the local list right away and
 * hands it to the message service, and each successful send triggers a push notification. A long
 * press starts an action mode whose selection drives copy, forward (through a user picker) and
 * delete. Members added through the add-members picker extend the recipient list and are reported
 * back to the caller when the screen is left.
 */
package com.solvanix.nchat.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.adapter.MessagesAdapter;
import com.solvanix.nchat.listeners.MessageClickListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatMessage;
import com.solvanix.nchat.notification.ParseNotificationManager;
import com.solvanix.nchat.services.GroupService;
import com.solvanix.nchat.services.IMessageService;
import com.solvanix.nchat.services.IUserService;
import com.solvanix.nchat.services.Listeners.MessageSent;
import com.solvanix.nchat.services.Listeners.ParseUserListListener;
import com.solvanix.nchat.services.Listeners.RetrieveObjectsListener;
import com.solvanix.nchat.services.MessageService;
import com.solvanix.nchat.services.UserService;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GroupChatActivityParse extends AppCompatActivity {

    /**
     * Created while the activity is built on the main thread, so refreshMessages runs on that
     * thread and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Upper bound per fetch; the shown list is replaced by at most this many messages, so older
     * ones drop out of view.
     */
    private final int CHAT_MESSAGES_TO_GET = 50;
    /**
     * Delay in milliseconds between the end of one fetch and the start of the next.
     */
    private final int MESSAGES_REFRESH_INTERVAL = 500;
    /**
     * True from onPause to onResume: no poll is posted meanwhile.
     */
    private boolean paused = false;
    /**
     * Set by the "is_notification" extra; members then come from the server rather than the
     * intent, and back() may route to the home screen.
     */
    private boolean isNotification = false;
    /**
     * Recipients for outgoing messages: the group's other members. Filled asynchronously by
     * retrieveUsers and extended by the add-members picker; it stays null until the lookup
     * returns.
     */
    private List<ParseUser> users = null;
    private TextView btn_send_message;
    private EditText et_message;
    private RecyclerView lv_chat;
    /**
     * Backing list of the adapter; getMessages clears and refills this same instance, so the
     * adapter never needs a new reference.
     */
    private ArrayList<ChatMessage> messagesList;
    private MessagesAdapter messagesAdapter;
    private IMessageService messageService;
    private ParseUser currentUser;
    /**
     * Group object id from the "receiver_id" extra; it keys the message query, the unread reset,
     * the installation's "groups" value and the outgoing messages.
     */
    private String groupId;
    /**
     * Current user's object id; also combined with a recipient's id to build the conversation id
     * of forwarded messages.
     */
    private String senderId;
    private String messageText;
    /**
     * Becomes true just before startUp runs: at once on a normal launch, after the member lookup
     * on a notification launch. onResume restarts polling only when it is set.
     */
    private boolean chatLoaded = false;
    private ImageButton attachFile;
    private String title;
    /**
     * Ids from the most recent add-members result, handed back to the caller as "addedIds" on
     * leaving.
     */
    private List<String> addedMembers;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Passed to every send; only successful sends reach messageSuccessfullySent.
     */
    private MessageSent messageSent;
    /**
     * Messages picked for forwarding. Kept here because the action mode, and with it the adapter
     * selection, ends before the picker returns.
     */
    private List<ChatMessage> selectedMessages = new ArrayList<>();
    /**
     * Non-null only while the selection mode is active; onDestroyActionMode sets it back to null.
     */
    public ActionMode actionMode;
    public ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Text of the selected text-only messages, rebuilt on every selection change and emptied after
     * a copy.
     */
    private String copyMessage = "";
    /**
     * Ids of the group's other members; the current user's id is always filtered out.
     */
    private ArrayList<String> groupMembersIds;
    private boolean isChannel = false;
    private boolean isAdmin = false;
    private Button addContactsBtn;
    private IUserService userService;


    /**
     * Runnable that polls for new messages on a timer
     */
    private Runnable refreshMessages = new Runnable() {
        @Override
        public void run() {

            // The runnable does not repost itself; getMessages schedules the next run once its
            // query finishes or fails.
            try {
                getMessages();
            } catch (Exception ex) {
                ChatLogger.logHandledException(ex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_chat);
            // Keeps the soft keyboard closed when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            messageService = MessageService.getInstance(GroupChatActivityParse.this);

            Intent intent = getIntent();

            groupId = intent.getStringExtra("receiver_id");
            title = intent.getStringExtra("title");

            if (intent.hasExtra("is_notification")) {
                isNotification = true;
                // On this path the list's layout manager is set here; setUpMessage only builds one
                // when lv_chat is still null.
                lv_chat = (RecyclerView) findViewById(R.id.lv_chat);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                // The query orders newest first, so index 0 is the newest message, and reverse
                // layout draws index 0 at the bottom, just above the input.
                mLayoutManager.setReverseLayout(true);
                lv_chat.setLayoutManager(mLayoutManager);
                // startUp is deferred to the member lookup's callback.
                getGroupMembers(intent);

            } else {
                chatLoaded = true;
                isChannel = intent.getBooleanExtra("isChannel", false);
                // A channel never reads "isAdmin", so isAdmin stays false for it.
                if (!isChannel) {
                    isAdmin = intent.getBooleanExtra("isAdmin", false);
                }

                startUp(intent);
            }

            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Handed to the image and video senders; it uses the system upload icon and is not
            // cleared when tapped.
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle("nchat")
                    .setAutoCancel(false);

            // Assigned after startUp has run, but it is only read by send clicks and activity
            // results, which come later.
            messageSent = new MessageSent() {
                @Override
                public void messageSent(boolean success, ChatMessage message, List<ParseUser> users) {
                    if (success) {
                        messageSuccessfullySent(message, users);
                    }
                }
            };
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Reads the group object synchronously for its flags, then loads members asynchronously and
     * starts the chat in that callback. When the connection check fails nothing more happens here,
     * so chatLoaded stays false and onResume does not poll.
     */
    private void getGroupMembers(final Intent intent) {
        try {
            GroupService groupService = GroupService.getInstance(GroupChatActivityParse.this, null);
            if (groupService.isConnectingToInternet()) {
                // Stays on screen until the member callback dismisses it.
                final ProgressDialog pd = Utilities.progressDialogShow(GroupChatActivityParse.this, "", "loading");
                ParseObject groupParseObject = groupService.getGroup(groupId);
                if (groupParseObject != null) {

                    // Each flag is overwritten only when the group object has that key; otherwise
                    // the false default stays.
                    if (groupParseObject.has("parse_group_is_public")) {
                        isChannel = groupParseObject.getBoolean("parse_group_is_public");
                    }
                    if (groupParseObject.has("groupOwner")) {
                        // The user is admin when the group owner's object id equals the current
                        // user's.
                        isAdmin = ((ParseUser) groupParseObject.get("groupOwner")).getObjectId().equals(ParseUser.getCurrentUser().getObjectId());
                    }
                }

                groupService.getGroupMembers(groupId, new RetrieveObjectsListener() {
                    @Override
                    public void notifyObjectListRetrieved(List<ParseObject> groupsListParseObj) {
                        // The member ids are kept only when a non-empty member list arrives. With
                        // none (or a failed lookup) the chat still starts and the dialog closes.
                        if (groupsListParseObj != null && groupsListParseObj.size() > 0) {
                            groupMembersIds = new ArrayList<>();
                            for (ParseObject user : groupsListParseObj) {
                                // Drops the current user; for members [A, me, B] the list becomes
                                // [A, B].
                                if (!user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                                    groupMembersIds.add(user.getObjectId());
                                }
                            }
                        }
                        // Set before startUp so that a later onResume also restarts polling.
                        chatLoaded = true;
                        startUp(intent);
                        pd.dismiss();
                    }
                });
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Opens the user search with the group id, its title and the current member ids; the chosen
     * ids come back under request code 666 in onActivityResult.
     */
    private void addContacts() {
        try {
            Intent intent = new Intent(GroupChatActivityParse.this, UsersSearchList.class);
            if (title != null && !title.isEmpty()) {
                intent.putExtra("title", title);
            }
            intent.putExtra("receiver_id", groupId);
            // Members are passed only when some are known; an empty or null list sends no extra.
            if (groupMembersIds != null && groupMembersIds.size() > 0) {
                intent.putStringArrayListExtra("group_members_ids", groupMembersIds);
            }
            startActivityForResult(intent, 666);
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Builds the member id list when the intent provides it, starts the asynchronous user lookup,
     * then sets up the toolbar, the installation's group, the unread count, the message list and
     * the polling, in that order.
     */
    private void startUp(Intent intent) {
        try {
            // A notification launch already filtered its ids in getGroupMembers and carries no
            // such extra use.
            if (!isNotification && intent.hasExtra("group_members_ids")) {
                groupMembersIds = intent.getStringArrayListExtra("group_members_ids");
				/*
					remove current user as group member.
				 */
                Iterator<String> iter = groupMembersIds.iterator();
                while (iter.hasNext()) {
                    String userId = iter.next();
                    if (userId.equals(ParseUser.getCurrentUser().getObjectId())) {
                        iter.remove();
                    }
                }
            }

            /*
                    Getting all other members from the group except for current user, so that
                    group messages can be sent to them.
                 */
            if (groupMembersIds != null && groupMembersIds.size() > 0) {
                // Created lazily, and shared with the picker results in onActivityResult.
                if (userService == null) {
                    userService = UserService.getInstance(GroupChatActivityParse.this);
                }
                // The callback may arrive after the first sends, which then go out with users
                // still null.
                userService.retrieveUsers(groupMembersIds, new ParseUserListListener() {
                    @Override
                    public void notifyUsersListRetrieved(List<ParseUser> userList) {
                        users = userList;
                    }
                });
            }

            // Reported again in every onResume; onPause reports the pause.
            App.chatActivityResumed(groupId);

            getToolbar();
            joinGroup();
            // Clears this group's unread count once the chat is opened.
            messageService.resetUnreadMessages(groupId);
            // Builds the list and input and runs the first fetch; startPolling below then queues
            // one more fetch.
            startWithCurrentUser();
            startPolling();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    private void getToolbar() {
        try {
            // Find the toolbar view inside the activity layout
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Sets the Toolbar to act as the ActionBar for this Activity window.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // The plain title is emptied because the custom view below shows the name.
                getSupportActionBar().setTitle("");
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setCustomView(R.layout.layout_action_bar_title);

                addContactsBtn = (Button) toolbar.findViewById(R.id.add_users);
                // A channel leaves the button as the layout defines it; otherwise only the admin
                // sees it, and INVISIBLE still keeps its space in the bar.
                if (!isChannel) {
                    if (isAdmin) {
                        addContactsBtn.setVisibility(View.VISIBLE);
                    } else {
                        addContactsBtn.setVisibility(View.INVISIBLE);
                    }
                }
                // The click listener is attached whether or not the button is visible.
                addContactsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addContacts();
                    }
                });
                TextView chatWithNameTV = (TextView) toolbar.findViewById(R.id.chat_with_name);
                chatWithNameTV.setText(title);
                ImageView backImgView = (ImageView) toolbar.findViewById(R.id.add_users_back_view);
                backImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            back();
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * An open selection mode is closed first; only a press with no selection leaves the screen.
     */
    private void back() {
        if (actionMode != null) {
            actionMode.finish();
        } else {
            Intent data = null;
            // A notification launch with no live home screen goes to home before finishing, so the
            // user does not drop out of the app.
            if (isNotification && !Utilities.homeActivityIsAlife) {
                messageService.navigateToHome();
            } else {
                // Reports added members with RESULT_OK; without additions no result is set, so the
                // caller gets the default RESULT_CANCELED.
                if (addedMembers != null && addedMembers.size() > 0) {
                    data = new Intent();
                    data.putStringArrayListExtra("addedIds", (ArrayList<String>) addedMembers);
                    data.putExtra("receiver_id", groupId);
                    setResult(RESULT_OK, data);
                }
            }
            finish();
        }
    }

    private void joinGroup() {
        try {
            // Save the current installation to a group
            ParseInstallation installation = ParseInstallation
                    .getCurrentInstallation();
            // put replaces the previous value, so the installation's "groups" key holds only the
            // group opened most recently.
            installation.put("groups", groupId);
            installation.saveInBackground();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    protected void onResume() {

        try {
            App.chatActivityResumed(groupId);
            paused = false;
            // A notification launch still waiting for members does not poll yet; its startUp
            // begins polling itself.
            if (chatLoaded) {
                startPolling();
            }

            super.onResume();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    protected void onPause() {

        try {
            /*
                    stops the runnable for getting messages; a fetch still in flight posts no
                    next one while paused
                */
            paused = true;
            // removeCallbacks drops every pending post of the runnable, however many are queued.
            handler.removeCallbacks(refreshMessages);

            App.chatActivityPaused();

            super.onPause();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * With no logged-in user, sends to login; otherwise setUpMessage must come before getMessages,
     * because the fetch callback fills messagesList and notifies the adapter created there.
     */
    private void startWithCurrentUser() {
        try {
            currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                senderId = currentUser.getObjectId();

                setUpMessage();
                getMessages();
            } else {
                messageService.navigateToLogin();
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    private void setUpMessage() {
        try {
            et_message = (EditText) findViewById(R.id.et_message);
            et_message.addTextChangedListener(new TextWatcher() {

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                // The send control turns blue while there is text and grey when the field is
                // empty.
                public void afterTextChanged(Editable s) {
                    if (s != null && s.length() > 0) {
                        btn_send_message.setTextColor(getResources().getColor(R.color.blue));
                    } else {
                        btn_send_message.setTextColor(getResources().getColor(R.color.white_grey));
                    }
                }
            });
            // Looked up after the watcher is added, which is fine because the watcher only fires
            // on later edits.
            btn_send_message = (TextView) findViewById(R.id.btn_send_message);
            // Null on a normal launch, since only the notification path builds the list earlier.
            if (lv_chat == null) {
                lv_chat = (RecyclerView) findViewById(R.id.lv_chat);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mLayoutManager.setReverseLayout(true);
                lv_chat.setLayoutManager(mLayoutManager);
            }
            messagesList = new ArrayList<>();
            messagesAdapter = new MessagesAdapter(GroupChatActivityParse.this, senderId, messagesList, new MessageClickListener() {
                @Override
                public void onClick(int pos) {
                    // Outside selection mode a tap opens the message; inside it, a tap toggles
                    // that row while anything is selected.
                    if (actionMode == null) {
                        messagesAdapter.messageNavigation(messagesList.get(pos));
                    } else {
                        if (messagesAdapter.getSelectedItemCount() > 0) {
                            toggleSelection(pos);
                        }
                    }
                }

                @Override
                public void onLongClick(int pos) {
                    // The first long press starts selection mode; every long press toggles its
                    // row.
                    if (actionMode == null) {
                        actionMode = startSupportActionMode(actionModeCallback);
                    }
                    toggleSelection(pos);
                }
            });
            lv_chat.setAdapter(messagesAdapter);

            btn_send_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageText = et_message.getText().toString().trim();

                    // Whitespace-only input is ignored and the field is left as it is.
                    if (!messageText.equals("")) {

                        et_message.setText("");

                        // A text message: no media, media flag false, addressed to this group.
                        ChatMessage message = messageService.createChatMessage(null, false, messageText, groupId);

                        messageService.sendMessage(messageSent, message, users);

                        // The message goes first (newest) in the local list so it shows before the
                        // server has it. The next poll replaces the whole list with server data.
                        messagesList.add(0, message);
                        messagesAdapter.notifyDataSetChanged();
                    }
                }
            });

            attachFile = (ImageButton) findViewById(R.id.attach_btn);
            attachFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen media comes back through onActivityResult as a video, camera or
                    // gallery request.
                    Utilities.attachBtnClicked(GroupChatActivityParse.this);
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Handles a confirmed send in one of two ways. A message in this group notifies the members
     * under the group title and refreshes this group's chat item. Any other group id, as a
     * forwarded message has, is a one-to-one send: the single recipient in users is added to
     * recents, and the notification carries the sender's username.
     */
    private void messageSuccessfullySent(ChatMessage message, List<ParseUser> users) {

        if (groupId.equals(message.getGroupId())) {
            ParseNotificationManager.sendGroupNotification(message, title, users);

            messageService.getGroupChatItems(groupId, message.getText(), true, null);

        } else {
            ParseNotificationManager.sendGroupNotification(message, ParseUser.getCurrentUser().getUsername(), users);

            // Forwards send with a one-user list, so index 0 is that recipient.
            messageService.addToRecent(users.get(0));

            messageService.getGroupChatItems(message.getGroupId(), message.getText(), false, users.get(0));
        }
    }

    public void toggleSelection(int position) {
        try {
            messagesAdapter.toggleSelection(position);
            int count = messagesAdapter.getSelectedItemCount();

            if (count == 0) {
                // With nothing left selected, the mode ends, and onDestroyActionMode clears the
                // selection.
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
                // Copy is offered only when every selected message is plain text. Any picture,
                // video or missing row hides it and empties the text.
                boolean visible = false;
                // rebuild the copied text from the current selection
                copyMessage = "";
                List<Integer> selectedItems = messagesAdapter.getSelectedItems();
                for (Integer i : selectedItems) {
                    ChatMessage message = messagesAdapter.getMessageByPosition(i);
                    if (message == null || message.getPicture() != null || message.getVideo() != null) {
                        visible = false;
                        copyMessage = "";
                        break;
                    } else {
                        // Each text gets a leading space, in the order getSelectedItems returns:
                        // selecting "hi" then "yo" gives " hi yo".
                        copyMessage = copyMessage + " " + message.getText();
                        visible = true;
                    }
                }
                actionMode.getMenu().findItem(R.id.action_copy).setVisible(visible);
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_message_actionmode, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not rebuilt here; toggleSelection changes the copy item's visibility
            // directly.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean returnVal = false;
            try {
                switch (item.getItemId()) {
                    case R.id.action_copy:

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Puts the gathered text on the clipboard as plain text.
                        ClipData clip = ClipData.newPlainText("label", copyMessage);
                        clipboard.setPrimaryClip(clip);
                        copyMessage = "";

                        mode.finish();

                        returnVal = true;
                        break;

                    case R.id.action_forward:
                        forwardMessages(mode);
                        returnVal = true;
                        break;

                    case R.id.action_delete:
                        deleteMessages(mode);
                        returnVal = true;
                        break;

                    default:
                        returnVal = false;
                }
            } catch (Exception ex) {
                ChatLogger.logHandledException(ex);
            }
            return returnVal;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and the mode so that taps go back to opening messages.
            messagesAdapter.clearSelection();
            actionMode = null;
        }
    }

    /**
     * Retrieves recent chat messages for the group over Parse
     */
    public void getMessages() {

        try {
            ParseQuery<ChatMessage> query = ParseQuery.getQuery(ChatMessage.class);

            query.setLimit(CHAT_MESSAGES_TO_GET);
            // Newest first, so the limit keeps the latest messages, not the oldest.
            query.orderByDescending("createdAt");  // most recent messages first

            query.whereEqualTo("groupId", groupId);

            query.findInBackground(new FindCallback<ChatMessage>() {

                @Override
                public void done(List<ChatMessage> messages, ParseException e) {
                    try {
                        if (e == null) {
                            // On success the list is replaced wholesale with server data; on error
                            // the current list stays as it is.
                            messagesList.clear();
                            messagesList.addAll(messages);
                            messagesAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    } finally {
                        // Reschedules whether the fetch succeeded, failed or threw while updating
                        // the list.
                        startPolling();
                    }
                }
            });
        } catch (Exception ex) {
            // Keeps the polling going even when building or starting the query throws.
            startPolling();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Cancelled results of every request code are ignored.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {

                    // Request codes: a picked video sends a video, a photo taken or picked sends an
                    // image, 555 is the forward picker and 666 is the add-members picker.
                    case Utilities.VIDEO_REQUEST: {
                        // Media goes to the current recipient list, with progress shown through
                        // the upload notification.
                        messageService.sendVideo(data, messageSent, groupId, users, mNotifyManager, mBuilder);
                        break;
                    }
                    case Utilities.CAMERA_REQUEST:
                    case Utilities.GALLERY_REQUEST: {
                        messageService.sendImage(data, messageSent, users, groupId, mNotifyManager, mBuilder);
                        break;
                    }
                    case 555: {
                        try {
                            // Forwarding needs the chosen ids; a result without them does nothing.
                            if (data.hasExtra("forwardIds")) {
                                List<String> forwardToUsersIds = data.getStringArrayListExtra("forwardIds");
                                if (forwardToUsersIds != null && forwardToUsersIds.size() > 0) {
                                    if (userService == null) {
                                        userService = UserService.getInstance(GroupChatActivityParse.this);
                                    }
                                    userService.retrieveUsers(forwardToUsersIds, new ParseUserListListener() {
                                        @Override
                                        public void notifyUsersListRetrieved(List<ParseUser> userList) {
                                            if (userList != null && userList.size() > 0) {
                                                // Each selected message goes to each chosen user as
                                                // a separate send in their one-to-one conversation:
                                                // 2 messages to 3 users gives 6 sends.
                                                for (ChatMessage forwardMessage : selectedMessages) {
                                                    if (forwardMessage != null) {
                                                        for (ParseUser user : userList) {
                                                            ChatMessage message;
                                                            List<ParseUser> sendTo = new ArrayList<>();
                                                            sendTo.add(user);
                                                            // A picture is created with the media flag true, a
                                                            // video with false, and text with no media.
                                                            if (forwardMessage.getPicture() != null) {
                                                                message = messageService.createChatMessage(forwardMessage.getPicture(), true, forwardMessage.getText(), Utilities.getGroupID(user.getObjectId(), senderId));
                                                                messageService.sendMessage(messageSent, message, sendTo);
                                                            } else if (forwardMessage.getVideo() != null) {
                                                                message = messageService.createChatMessage(forwardMessage.getVideo(), false, forwardMessage.getText(), Utilities.getGroupID(user.getObjectId(), senderId));
                                                                messageService.sendMessage(messageSent, message, sendTo);
                                                            } else {
                                                                message = messageService.createChatMessage(null, false, forwardMessage.getText(), Utilities.getGroupID(user.getObjectId(), senderId));
                                                                messageService.sendMessage(messageSent, message, sendTo);
                                                            }

                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    });
                                }

                            }
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                        break;
                    }
                    case 666: {
                        try {
                            if (data.hasExtra("addedIds")) {
                                List<String> addedUsersIds = data.getStringArrayListExtra("addedIds");
                                if (addedUsersIds != null && addedUsersIds.size() > 0) {
                                    // Holds only the latest result's ids; an earlier addition in
                                    // the same visit is replaced.
                                    addedMembers = addedUsersIds;
                                    if (userService == null) {
                                        userService = UserService.getInstance(GroupChatActivityParse.this);
                                    }
                                    userService.retrieveUsers(addedUsersIds, new ParseUserListListener() {
                                        @Override
                                        public void notifyUsersListRetrieved(List<ParseUser> userList) {
                                            if (userList != null && userList.size() > 0) {
                                                // New users are appended to the existing recipients,
                                                // or become the list when the first lookup has not
                                                // returned yet.
                                                if (users != null) {
                                                    users.addAll(userList);
                                                } else {
                                                    users = userList;
                                                }
                                            }
                                        }
                                    });

                                }

                            }
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Posts one poll after the interval, unless the screen is paused. Each call adds another
     * pending post.
     */
    private void startPolling() {
        if (!paused) {
            handler.postDelayed(refreshMessages, MESSAGES_REFRESH_INTERVAL);
        }
    }

    private void forwardMessages(ActionMode mode) {

        try {
            // Drops any earlier forward selection before collecting the current one.
            if (!selectedMessages.isEmpty()) {
                selectedMessages.clear();
            }
            List<Integer> selectedItemsForward = messagesAdapter.getSelectedItems();
            for (Integer i : selectedItemsForward) {
                ChatMessage message = messagesAdapter.getMessageByPosition(i);
                if (message != null) {
                    selectedMessages.add(message);
                }
            }
            Intent intent = new Intent(GroupChatActivityParse.this, UsersSearchList.class);
            intent.putExtra("title", ParseUser.getCurrentUser().getUsername());
            intent.putExtra("forward", true);
            // A copy, so groupMembersIds itself does not gain the current user's id.
            List<String> memberIds = new ArrayList<>();
            memberIds.addAll(groupMembersIds);
            memberIds.add(ParseUser.getCurrentUser().getObjectId());
            intent.putStringArrayListExtra("group_members_ids", (ArrayList<String>) memberIds);
            startActivityForResult(intent, 555);

            // The mode ends after the picker starts; selectedMessages still holds the messages for
            // the result.
            mode.finish();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }

    }

    /**
     * Takes the selected messages off the displayed list at once and deletes them on the server in
     * the background. The rows go from the last one up, so each removal leaves the positions still
     * to come in place.
     */
    private void deleteMessages(ActionMode mode) {
        try {
            List<Integer> selectedItems = messagesAdapter.getSelectedItems();
            List<ChatMessage> messageList = new ArrayList<>();
            Collections.reverse(selectedItems);
            for (Integer i : selectedItems) {
                messagesAdapter.notifyItemRemoved(i);
                // Read before the removal below, so it returns the row being deleted.
                ChatMessage message = messagesAdapter.getMessageByPosition(i);
                if (message != null) {
                    messageList.add(message);
                }
                messagesList.remove((int) i);
            }
            // The server delete runs in the background; later fetches show the server's state.
            ChatMessage.deleteAllInBackground(messageList);
            mode.finish();

        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }

    }


}
