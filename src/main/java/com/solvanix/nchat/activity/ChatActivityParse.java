/*
 * Runs a one-to-one chat screen: it reads the receiver id from the launching intent, takes the
 * signed-in Parse user as sender, wires the message list and send controls, then looks up the
 * receiver before building a query for the 50 newest messages of the pair's group. Fetching runs
 * as a polling loop: each query result replaces the whole list and posts the next fetch through a
 * handler, and onPause and onResume stop and restart it through the paused flag. Text, images,
 * videos and forwarded messages all go through the message service with one shared callback, which
 * on success updates recent contacts, notifies the receiver and refreshes group chat items. A long
 * press enters an action mode whose selection drives copy, delete and forward, and forwarding
 * round-trips through a user picker started with request code 555.
 */
package com.solvanix.nchat.activity;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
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
import com.solvanix.nchat.services.IMessageService;
import com.solvanix.nchat.services.IUserService;
import com.solvanix.nchat.services.Listeners.MessageSent;
import com.solvanix.nchat.services.Listeners.ParseUserListListener;
import com.solvanix.nchat.services.MessageService;
import com.solvanix.nchat.services.UserService;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChatActivityParse extends AppCompatActivity {

    /**
     * Non-null only while message selection mode is active. Clicks and back() test it to choose
     * between selection behaviour and normal behaviour, and onDestroyActionMode sets it back to
     * null.
     */
    public  ActionMode actionMode;
    private ImageButton attachFile;
    /**
     * The adapter holds this same list, so it is only changed in place (clear, addAll, add(0,
     * ...), remove) and never reassigned after setUpMessage. Index 0 is the newest message.
     */
    private ArrayList<ChatMessage> messagesList;
    private TextView btn_send_message;
    private EditText et_message;
    private String messageText;
    private ParseUser currentUser;
    private RecyclerView lv_chat;
    private MessagesAdapter messagesAdapter;
    /**
     * Object id of the current Parse user. It stays null when nobody is signed in, and it is
     * combined with receiverId by Utilities.getGroupID to name the conversation.
     */
    private String senderId;
    private String receiverId;
    /**
     * Stays null until the receiver lookup succeeds. Until then getMessages throws inside its try,
     * and its catch posts the next poll, so polling retries every 500 ms until the query exists.
     */
    private ParseQuery query;
    private String title;
    /**
     * Shared by the text, image, video and forward send paths.
     */
    private MessageSent messageSent;
    private NotificationManager mNotifyManager;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted polls run there.
     */
    private Handler handler = new Handler();
    /**
     * With the descending createdAt ordering, this limit yields the 50 newest messages of the
     * group.
     */
    private final int CHAT_MESSAGES_TO_GET = 50;
    /**
     * Delay in milliseconds passed to postDelayed between the end of one fetch and the start of
     * the next.
     */
    private final int MESSAGES_REFRESH_INTERVAL = 500;
    // True from onPause to onResume: no poll is posted meanwhile.
    private boolean paused = false;
    /**
     * Stays null until retrieveUsers returns at least one user. queryIntialization starts a lookup
     * only while it is still null.
     */
    private ParseUser receiver = null;
    /**
     * Set when the intent merely carries "is_notification", whatever its value. back() then opens
     * the home screen first when Utilities.homeActivityIsAlife is false.
     */
    private boolean isNotification = false;
    public ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Snapshot of the messages chosen for forwarding. It has to outlive the trip to the user
     * picker, because forwardMessages reads it when the picker's result arrives.
     */
    private List<ChatMessage> selectedMessages = new ArrayList<>();
    /**
     * Built by toggleSelection. Each text is prefixed with a space, so selecting "hi" and then
     * "yo" gives " hi yo".
     */
    private String copyMessage = "";
    /**
     * Limits addToRecent for this chat's receiver to the first successful send per screen
     * instance. Forward targets other than the receiver are added on every send.
     */
    private boolean recentAdded = false;
    /**
     * Progress notification builder handed to sendImage and sendVideo together with
     * mNotifyManager.
     */
    private NotificationCompat.Builder mBuilder;
    private IMessageService messageService;
    private IUserService userService;
    /**
     * Empty until the receiver lookup replaces it with the retrieved users. Typed, image and video
     * messages are sent to whatever list it holds at that moment.
     */
    private List<ParseUser> receiverList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any exception in setup is logged, and the remaining steps of onCreate are skipped.
        try {
            //We hide the soft keyboard if it is showing
            setContentView(R.layout.activity_chat);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Obtained before startWithCurrentUser, because that method calls navigateToLogin on
            // it when nobody is signed in.
            messageService = MessageService.getInstance(this);

            //we get the receiver id
            Intent intent = getIntent();
            receiverId = intent.getStringExtra("receiver_id");
            title = intent.getStringExtra("title");
            // Only the presence of the extra is tested.
            if (intent.hasExtra("is_notification")) {
                isNotification = true;
            }
            // Runs after the extras are read, because the toolbar shows title.
            getToolbar();
            App.chatActivityResumed(receiverId);
            // Must precede queryIntialization and resetUnreadMessages, since both use senderId. It
            // also creates messagesList and the adapter that getMessages fills.
            startWithCurrentUser();

            // The returned query is ignored. The field is assigned inside the lookup callback,
            // which then fetches at once.
            queryIntialization();
            // Starts a self-rescheduling chain: each finished or failed fetch posts the next one
            // 500 ms later unless the screen is paused, so at most one request per chain is
            // outstanding.
            startPolling();

            //Notification
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
            mBuilder.setContentTitle("nchat");
            mBuilder.setAutoCancel(false);

            // Failures are ignored. Only the first user of the returned list is passed on, and
            // forwarding sends one-user lists, so each forwarded copy reports its own target.
            messageSent = new MessageSent() {
                @Override
                public void messageSent(boolean messageSentSuccess, ChatMessage message, List<ParseUser> receiverList) {
                    if (messageSentSuccess) {
                        messageSuccessfullySent(message, receiverList.get(0));
                    }
                }
            };

          // Clears the unread count of this pair's group, using the same group id that the query
          // and outgoing messages use.
          messageService.resetUnreadMessages(Utilities.getGroupID(receiverId, senderId));
        }
        catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * For a user other than this chat's receiver (a forward target), adds to recent on every
     * success; for the receiver, only once per screen. It then sends a push to that user and
     * refreshes the group chat items with the message text.
     */
    private void messageSuccessfullySent(ChatMessage message, ParseUser receiver) {
        try {
            if (!receiver.getObjectId().equals(receiverId)) {
                messageService.addToRecent(receiver);
            } else if (!recentAdded) {
                messageService.addToRecent(receiver);
                recentAdded = true;
            }
            ParseNotificationManager.sendUserNotification(message, receiver);
            messageService.getGroupChatItems(message.getGroupId(), message.getText(), true, receiver);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Replaces the default title with the custom bar layout. The name view is filled only when
     * title is non-empty, the add-users button is hidden, and the back image routes through
     * back(). A missing view id throws, and the exception is caught and logged.
     */
    private void getToolbar() {
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setCustomView(R.layout.layout_action_bar_title);

                //We add the user name to the title
                if (title != null && !title.equals("")) {
                    TextView titleTxtView = (TextView) toolbar.findViewById(R.id.chat_with_name);
                    titleTxtView.setText(title);
                }

                Button addUsers = (Button) toolbar.findViewById(R.id.add_users);
                addUsers.setVisibility(View.GONE);

                ImageView backImgView = (ImageView) toolbar.findViewById(R.id.add_users_back_view);
                backImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            back();
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void onBackPressed() {
       back();
    }

    /**
     * While selection mode is active, a back press only ends it (onDestroyActionMode then clears
     * the selection). Otherwise the screen finishes, first opening the home screen when it was
     * started from a notification and home is not alive.
     */
    private void back(){
        try {
            if (actionMode != null) {
                actionMode.finish();
            } else {
                if (isNotification && !Utilities.homeActivityIsAlife) {
                    messageService.navigateToHome();
                }
                finish();
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * With no signed-in user, it navigates to login and skips setUpMessage, so the views, list and
     * adapter remain null.
     */
    private void startWithCurrentUser() {
        try {
            currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                senderId = currentUser.getObjectId();
                setUpMessage();
            } else {
                messageService.navigateToLogin();
            }
        }
        catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    private void setUpMessage() {
        try {
            //we get the views from the layout
            et_message = (EditText) findViewById(R.id.et_message);
            // Colors the send button blue while the field has text and grey when it is empty. It
            // refers to btn_send_message, which is assigned below, and that works because the
            // watcher only fires on later edits.
            et_message.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s != null && s.length() > 0) {
                        btn_send_message.setTextColor(getResources().getColor(R.color.blue));
                    } else {
                        btn_send_message.setTextColor(getResources().getColor(R.color.white_grey));
                    }
                }
            });

            //the button is to send the chat message
            btn_send_message = (TextView) findViewById(R.id.btn_send_message);

            //the recycler view is to show the messages
            lv_chat = (RecyclerView) findViewById(R.id.lv_chat);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // Reverse layout draws position 0 at the bottom. With the newest-first list from the
            // query, the latest message therefore sits at the bottom and older ones stack above
            // it.
            layoutManager.setReverseLayout(true);
            lv_chat.setLayoutManager(layoutManager);

            messagesList = new ArrayList<>();
            final MessageClickListener messageClickListener = new MessageClickListener() {
                @Override
                public void onClick(int pos) {
                    // Outside selection mode, a tap opens the message through the adapter. In
                    // selection mode it toggles the row, but only while something is already
                    // selected.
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
                    // A long press starts selection mode if needed and always toggles the pressed
                    // row, so in an active mode it behaves like a tap.
                    if (actionMode == null) {
                        actionMode = startSupportActionMode(actionModeCallback);
                    }
                    toggleSelection(pos);
                }
            };

            messagesAdapter = new MessagesAdapter(this, senderId, messagesList, messageClickListener);
            lv_chat.setAdapter(messagesAdapter);
            lv_chat.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The list itself carries no position tag, so a long press on its empty area
                    // does nothing.
                    if (v.getTag() == null) {
                        return false;
                    }
                    int pos = (Integer) v.getTag();
                    messageClickListener.onLongClick(pos);
                    return true;
                }
            });

            btn_send_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Trimmed first, so whitespace-only input sends nothing and the field
                        // keeps its content.
                        messageText = et_message.getText().toString().trim();
                        if (!messageText.equals("")) {
                            if (et_message != null) {
                                et_message.setText("");
                            }

                            String groupId = Utilities.getGroupID(receiverId, senderId);
                            // A null media argument marks a plain text message; the forward path
                            // passes a picture or video here instead.
                            ChatMessage item = messageService.createChatMessage(null, false, messageText, groupId);
                            messageService.sendMessage(messageSent, item, receiverList);
                            // Shown immediately as the newest (first) message for feedback; the
                            // next poll replaces it with the server copy.
                            messagesList.add(0, item);
                            messagesAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });

            attachFile = (ImageButton) findViewById(R.id.attach_btn);
            // Delegates to Utilities with this activity. The chosen photo, video or camera result
            // comes back through onActivityResult.
            attachFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.attachBtnClicked(ChatActivityParse.this);
                }
            });
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * After toggling, a count of zero ends the action mode, and onDestroyActionMode clears the
     * selection. Otherwise the count becomes the mode title, and the copy text and copy item are
     * rebuilt from the whole selection.
     */
    public void toggleSelection(int position) {
        try {
            messagesAdapter.toggleSelection(position);
            int count = messagesAdapter.getSelectedItemCount();
            if (count != 0) {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
                List<Integer> selectedItems = messagesAdapter.getSelectedItems();
                boolean copyVisable = false;
                // rebuild the copy text from the current selection
                copyMessage = "";
                // Copy stays visible only while every selected message is text. Example: text "a"
                // plus text "b" gives " a b" with copy shown; selecting an image as well empties
                // the text and hides copy.
                for (Integer i : selectedItems) {
                    ChatMessage message = messagesAdapter.getMessageByPosition(i);
                    if (message != null && message.getPicture() == null && message.getVideo() == null) {
                        copyMessage += " " + message.getText();
                        copyVisable = true;
                    } else {
                        copyMessage = "";
                        copyVisable = false;
                        break;
                    }
                }
                actionMode.getMenu().findItem(R.id.action_copy).setVisible(copyVisable);
            } else {
                actionMode.finish();
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Runs the query in the background and replaces the whole list with the result, which also
     * drops any locally added message the server has not returned. Every outcome (success, query
     * error, exception in the callback or exception while starting the query) calls startPolling
     * exactly once, which keeps the chain going.
     */
    public void getMessages() {
        try {
            query.findInBackground(new FindCallback<ChatMessage>() {
                @Override
                public void done(List<ChatMessage> objects, ParseException e) {
                    if (e == null) {
                        try {
                            // The list is cleared and refilled in place, because the adapter holds
                            // this same list object.
                            messagesList.clear();
                            messagesList.addAll(objects);
                            messagesAdapter.notifyDataSetChanged();
                        }
                        catch (Exception ex) {
                            // polling is restarted in finally
                            ChatLogger.logHandledException(ex);
                        }
                        finally {
                            startPolling();
                        }
                    }
                    else {
                        // A failed query is not retried at once; the next attempt waits for the
                        // usual interval.
                        startPolling();
                    }
                }
            });
        }
        catch (Exception ex) {
            // Also reached while query is still null, before the receiver lookup has finished.
            startPolling();
        }
    }

    @NonNull
    private ParseQuery queryIntialization() {
        try {
            // Only while the receiver is unknown: it looks up the receiver by id, stores the
            // result as receiverList, and builds the query. A null or empty result leaves the
            // query null, so the polls keep failing and retrying.
            if (receiver == null) {
                if (userService == null) {
                    userService = UserService.getInstance(this);
                }

                List<String> list = new ArrayList<>();
                list.add(receiverId);
              userService.retrieveUsers(list, new ParseUserListListener() {
                @Override public void notifyUsersListRetrieved(List<ParseUser> userList) {
                  try {
                    if (userList != null && !userList.isEmpty()) {
                      receiverList = userList;
                      receiver = userList.get(0);
                      // Messages written by either participant are matched, so both sides of the
                      // conversation appear in one list.
                      ParseUser[] participators = { receiver, ParseUser.getCurrentUser() };
                      query = ParseQuery.getQuery(ChatMessage.class);
                      query.setLimit(CHAT_MESSAGES_TO_GET);
                      query.orderByDescending("createdAt");
                      String groupId = Utilities.getGroupID(receiverId, senderId);
                      query.whereContainedIn("user", Arrays.asList(participators));
                      query.whereEqualTo("groupId", groupId);
                      // Fetches immediately instead of waiting for the next poll, so messages show
                      // as soon as the query exists.
                      getMessages();
                    }
                  } catch (Exception e) {
                    ChatLogger.logHandledException(e);
                  }
                }
              });
            }
        }
        catch (Exception e){
            ChatLogger.logHandledException(e);
        }
        // Usually still null here, since the field is only set inside the lookup callback.
        return query;
    }

    /**
     * Posts the runnable unless the screen is paused. Each call adds another pending run to the
     * handler.
     */
    private void startPolling() {
        if (!paused) {
            handler.postDelayed(refreshMessages, MESSAGES_REFRESH_INTERVAL);
        }
    }

    /**
     * Kept as one instance, so that removeCallbacks in onPause can drop every pending post of it
     * at once.
     */
    private Runnable refreshMessages = new Runnable() {

        @Override
        public void run() {
            try {
                getMessages();
            } catch (Exception ex) {
                ChatLogger.logHandledException(ex);
            }
        }
    };

    @Override
    protected void onResume() {
        try {
            App.chatActivityResumed(receiverId);
            // The flag is cleared before posting, because startPolling posts nothing while paused
            // is true.
            paused = false;
            startPolling();
            super.onResume();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    protected void onPause() {
        try {
            // Removes pending runs. A fetch already in flight calls startPolling when it finishes,
            // which posts nothing while paused; onResume starts polling again.
            paused = true;
            handler.removeCallbacks(refreshMessages);
            App.chatActivityPaused();
            super.onPause();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Canceled or failed results are ignored.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    // A photo taken or picked sends an image, a picked video sends a video; all go to
                    // the current group and receiverList.
                    case Utilities.GALLERY_REQUEST:
                       messageService.sendImage(data, messageSent, receiverList, Utilities.getGroupID(receiverId, senderId), mNotifyManager, mBuilder);
                        break;

                    case Utilities.VIDEO_REQUEST:
                        messageService.sendVideo(data, messageSent, Utilities.getGroupID(receiverId, senderId),receiverList, mNotifyManager, mBuilder);
                        break;

                    case Utilities.CAMERA_REQUEST:
                       messageService.sendImage(data, messageSent, receiverList, Utilities.getGroupID(receiverId, senderId), mNotifyManager, mBuilder);
                        break;

                    // Request code used by the forward action when it starts the user picker.
                    case 555:
                        forwardMessages(data);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Reads the "forwardIds" list from the picker result and looks those users up. It then sends
     * every selected message to every user as a new message in that user's group with the sender;
     * for example, 2 messages to 3 users make 6 sends. Pictures are created with true and videos
     * with false as the second argument, as in the calls below.
     */
    private void forwardMessages(final Intent data) {
        try {
            if (data.hasExtra("forwardIds")) {
                final List<String> forwardToUsersIds = data.getStringArrayListExtra("forwardIds");
                if (forwardToUsersIds != null && forwardToUsersIds.size() > 0) {

                    if (userService == null) {
                        userService = UserService.getInstance(this);
                    }

                    userService.retrieveUsers(forwardToUsersIds, new ParseUserListListener() {
                        @Override
                        public void notifyUsersListRetrieved(List<ParseUser> userList) {
                            try {
                                if (userList != null && !userList.isEmpty()) {
                                    // selectedMessages is not cleared here; it is only cleared the
                                    // next time forward is chosen.
                                    for (ChatMessage message : selectedMessages) {
                                        if (message != null) {
                                            for (ParseUser user : userList) {
                                                List<ParseUser> parseUsers = new ArrayList<>();
                                                parseUsers.add(user);

                                                ChatMessage item = null;
                                                if (message.getPicture() != null) {
                                                    item = messageService.createChatMessage(message.getPicture(), true, message.getText(), Utilities.getGroupID(user.getObjectId(), senderId));
                                                    messageService.sendMessage(messageSent, item, parseUsers);
                                                } else if (message.getVideo() != null) {
                                                    item = messageService.createChatMessage(message.getVideo(), false, message.getText(), Utilities.getGroupID(user.getObjectId(), senderId));
                                                    messageService.sendMessage(messageSent, item, parseUsers);
                                                } else {
                                                    item = messageService.createChatMessage(null, false, message.getText(), Utilities.getGroupID(user.getObjectId(), senderId));
                                                    messageService.sendMessage(messageSent, item, parseUsers);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                ChatLogger.logHandledException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the copy, delete and forward items for selection mode.
            mode.getMenuInflater().inflate(R.menu.menu_message_actionmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed; toggleSelection
            // sets the copy item's visibility directly instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            try {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        try {
                            List<Integer> selectedItems = messagesAdapter.getSelectedItems();
                            List<ChatMessage> messageList = new ArrayList<>();
                            // From the last row up, so each removal leaves the positions still to
                            // come in place.
                            Collections.reverse(selectedItems);
                            for (Integer i : selectedItems) {
                                // Each row goes from the list at once. The server copy is deleted
                                // in the background below.
                                messagesAdapter.notifyItemRemoved(i);
                                // The message is read from the adapter at position i before it is
                                // removed from the shared list, so the right row is collected for
                                // deletion.
                                ChatMessage message = messagesAdapter.getMessageByPosition(i);
                                if (message != null) {
                                    messageList.add(message);
                                }
                                messagesList.remove((int) i);
                            }
                            // Deletes the collected messages on the server in the background, and
                            // finishing the mode clears the selection.
                            ChatMessage.deleteAllInBackground(messageList);
                            mode.finish();
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                        return true;
                    case R.id.action_copy:
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // The clipboard receives the text exactly as built, including the leading
                        // space, and it is then cleared.
                        ClipData clip = ClipData.newPlainText("label", copyMessage);
                        clipboard.setPrimaryClip(clip);
                        copyMessage = "";
                        mode.finish();
                        return true;

                    case R.id.action_forward:
                        // The snapshot is rebuilt from the current selection before the picker
                        // opens, because the adapter's selection is cleared when the mode
                        // finishes.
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

                        // The picker receives both member ids and the forward flag. Its result
                        // returns with code 555 to onActivityResult, which calls forwardMessages.
                        Intent intent = new Intent(ChatActivityParse.this, UsersSearchList.class);
                        intent.putExtra("title", ParseUser.getCurrentUser().getUsername());
                        intent.putExtra("forward", true);
                        List<String> memberIds = new ArrayList<>();
                        memberIds.add(receiverId);
                        memberIds.add(ParseUser.getCurrentUser().getObjectId());
                        intent.putStringArrayListExtra("group_members_ids", (ArrayList<String>) memberIds);
                        startActivityForResult(intent, 555);

                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            } catch (Exception e) {
                ChatLogger.logHandledException(e);
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs after every finish call and after the mode is dismissed. It clears the
            // adapter's selection and resets actionMode, so the next long press starts a fresh
            // mode.
            messagesAdapter.clearSelection();
            actionMode = null;
        }
    }
}
