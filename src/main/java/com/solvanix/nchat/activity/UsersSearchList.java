/*
 * Lets the user pick people from a searchable list and returns their ids to the calling screen,
 * either for forwarding or after adding them to a group. onCreate reads the launch extras, builds
 * the toolbar, loads the starting list through the user service and attaches a text watcher that
 * runs server searches one at a time. The adapter and the search callbacks share inflatedUsers,
 * whose contents each finished search replaces, while taps in the adapter toggle entries in
 * selectedUsers. The toolbar's done button turns selectedUsers into result ids and finishes the
 * activity.
 */
package com.solvanix.nchat.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.adapter.UserSearchListAdapter;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.services.GroupService;
import com.solvanix.nchat.services.IUserService;
import com.solvanix.nchat.services.Listeners.ParseUserListListener;
import com.solvanix.nchat.services.Listeners.ParseUserSelectedListener;
import com.solvanix.nchat.services.UserService;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsersSearchList extends AppCompatActivity {
    private ListView usersLV;
    /**
     * Users currently ticked in the list; read by the done button and emptied in onDestroy.
     */
    public List<ParseUser> selectedUsers = new ArrayList<ParseUser>();
    private UserSearchListAdapter userSearchListAdapter;
    /**
     * Backing list handed to the adapter; the starting load and each finished search rewrite it in
     * place and notify the adapter, so the adapter never needs a new list.
     */
    private List<ParseUser> inflatedUsers = new ArrayList<ParseUser>();
    private String title;
    /**
     * Ids from the group_members_ids extra, passed unchanged to the starting load and to every
     * search request.
     */
    private List<String> groupMembers = new ArrayList<>();
    /**
     * Null until getUsers assigns it; the text watcher skips searching while it is null.
     */
    private IUserService userService;
    private String receiverId;
    /**
     * Set from the forward extra; when true the done button returns forwardIds and skips the group
     * join, even if receiver_id was also given.
     */
    private boolean forward = false;
    private EditText etSearch;
    /**
     * Queue of typed texts: the entry being searched stays at its head, and any entry added after
     * it means a newer text is waiting.
     */
    private List<CharSequence> searchList = new ArrayList<CharSequence>();
    /**
     * False from the moment a search starts until a response arrives with nothing newer queued;
     * while false, keystrokes are only queued.
     */
    private boolean searchFinished = true;
    /**
     * Created only when the starting load begins online, and dismissed in that load's callback.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.search_list);
            // Each extra is read only if present, so missing ones keep the field defaults: null
            // title, empty member ids, null receiver and forward false.
            final Intent intent = getIntent();
            if (intent.hasExtra("title"))
                this.title = intent.getStringExtra("title");
            if (intent.hasExtra("group_members_ids"))
                this.groupMembers.addAll(intent.getStringArrayListExtra("group_members_ids"));
            if (intent.hasExtra("receiver_id"))
                this.receiverId = intent.getStringExtra("receiver_id");
            if (intent.hasExtra("forward"))
                this.forward = intent.getBooleanExtra("forward", false);

            // Runs after the title is read, because getToolbar writes title into the toolbar text.
            getToolbar();
            usersLV = (ListView) findViewById(R.id.users_list);
            etSearch = (EditText) findViewById(R.id.et_search);
            // Also sets userService, which the text watcher below needs before it will search.
            getUsers();
            etSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        if (userService != null) {
                            // Offline keystrokes are neither searched nor queued.
                            if (userService.isConnectingToInternet()) {
                                // A request starts only for the first keystroke or when none is in
                                // flight; otherwise the running search's callback picks up the
                                // queued text.
                                if (searchList.isEmpty() || searchFinished == true) {
                                    searchFinished = false;
                                    searchUsers(s);
                                }

                                // add the entered search character to the
                                // searchList to update the search after the current search is
                                // finished
                                searchList.add(s);
                            }
                        }
                    } catch (Exception e) {
                        ChatLogger.logHandledException(e);
                    }
                }
            });
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

    }

    /**
     * Sends one search and, in its callback, either chains to the newest queued text or publishes
     * the results. Example: typing a, ab, abc quickly searches a with the queue at [a, ab, abc];
     * that response sees three entries, searches abc and trims the queue to [abc]; the next
     * response sees one entry, fills inflatedUsers and sets searchFinished.
     */
    private void searchUsers(CharSequence s) {
        try {
            userService.searchUsersSreachsScr(s.toString(), new ParseUserListListener() {

                @Override
                public void notifyUsersListRetrieved(List<ParseUser> userList) {

                    // if the searchList has different characters, search before them
                    if (searchList.size() > 1) {

                        // this will be similar to calling this same function again again till
                        // you reach the search target
                        searchUsers(searchList.get(searchList.size() - 1));
                        // The queue keeps only the entry just searched, so keystrokes made while
                        // the follow-up runs are queued behind it instead of starting another
                        // request.
                        searchList.subList(0, searchList.size() - 1).clear();
                    } else {
                        inflatedUsers.clear();
                        inflatedUsers.addAll(userList);
                        // The adapter is created only by the starting load's callback; results
                        // arriving before it stay in inflatedUsers, and that callback then wraps
                        // them.
                        if (userSearchListAdapter != null)
                            userSearchListAdapter.notifyDataSetChanged();
                        searchFinished = true;
                    }
                }
            }, groupMembers);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

    }


    /**
     * Fetches the starting list and creates the adapter with its selection listener. Offline it
     * only shows a toast, leaving no adapter and no progress dialog. Only a missing resource is
     * caught here; other exceptions reach the handler in onCreate.
     */
    private void getUsers() {
        try {
            userService = UserService.getInstance(UsersSearchList.this);
            if (userService.isConnectingToInternet()) {
                showProgressDialog();
                userService.getUsersListSerachScr(new ParseUserListListener() {

                    @Override
                    public void notifyUsersListRetrieved(List<ParseUser> userList) {
                        // Once a search has been typed, the list holds its results instead.
                        if (searchList.isEmpty())
                            inflatedUsers.addAll(userList);
                        // Built on inflatedUsers itself, so later searches show up by rewriting
                        // that list.
                        userSearchListAdapter = new UserSearchListAdapter(UsersSearchList.this, inflatedUsers, new ParseUserSelectedListener() {

                            @Override
                            public void notifyUserSelected(ParseUser selectedParseUser) {
                                try {
                                    // Toggles selection: a user already present is removed by
                                    // object id, every matching entry, and any other user is
                                    // appended.
                                    if (Utilities.checkParseUserExistanceInOnlist(selectedParseUser, selectedUsers)) {

                                        // An iterator lets entries be removed while walking the
                                        // list without a ConcurrentModificationException.
                                        Iterator<ParseUser> iter = selectedUsers.iterator();

                                        while (iter.hasNext()) {
                                            ParseUser user = iter.next();

                                            if (user.getObjectId().equals(selectedParseUser.getObjectId()))
                                                iter.remove();
                                        }


                                    } else {
                                        selectedUsers.add(selectedParseUser);
                                    }


                                } catch (Exception e) {
                                    ChatLogger.logHandledException(e);
                                }

                            }
                        });
                        usersLV.setAdapter(userSearchListAdapter);
                        // showProgressDialog ran before this request was sent, so the dialog
                        // exists here.
                        progressDialog.dismiss();
                    }

                }, groupMembers);
            } else {
                Toast.makeText(UsersSearchList.this, getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        } catch (Resources.NotFoundException e) {
            ChatLogger.logHandledException(e);
        }


    }

    /**
     * Keeps the dialog in a field so the starting load's callback can dismiss it.
     */
    private void showProgressDialog() {
        progressDialog = Utilities.progressDialogShow(UsersSearchList.this, "Loading users", "Loading users, please wait");
    }


    /**
     * Inflates the toolbar into container_toolbar and wires its done and back buttons. The title
     * view is filled only when a title extra was given; otherwise the layout's own text stays.
     */
    private void getToolbar() {
        try {
            Toolbar inflatedToolbar = (Toolbar) getLayoutInflater().inflate(R.layout.search_users_toolbar, null);
            LinearLayout toolbarContainerLayout = (LinearLayout) findViewById(R.id.container_toolbar);
            if (title != null) {
                TextView titleTv = (TextView) inflatedToolbar.findViewById(R.id.group_name);
                titleTv.setText(title);
            }


            ImageView addButtonView = (ImageView) inflatedToolbar.findViewById(R.id.add_users_done);
            addButtonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        GroupService groupService = GroupService.getInstance(UsersSearchList.this, null);

                        // While offline, done only shows a toast and keeps both the selection and
                        // the screen.
                        if (groupService.isConnectingToInternet()) {
                            if (selectedUsers != null && selectedUsers.size() > 0) {
                                final List<String> selectedUsersIds = new ArrayList<String>();

                                for (ParseUser user : selectedUsers)
                                    selectedUsersIds.add(user.getObjectId());
                                // Forward mode takes precedence over receiver_id: ids are returned
                                // as forwardIds and nobody is joined.
                                if (forward) {
                                    Intent data = new Intent();
                                    // The cast holds because selectedUsersIds was created as an
                                    // ArrayList.
                                    data.putStringArrayListExtra("forwardIds", (ArrayList<String>) selectedUsersIds);
                                    setResult(RESULT_OK, data);
                                } else if (receiverId != null && !receiverId.isEmpty()) {

                                    // The users join the group first, then chat items are created
                                    // for them, and then the caller is told the added ids. The join
                                    // gets a copy: onDestroy clears selectedUsers before it answers.
                                    groupService.joinGroupOrChannel(receiverId, new ArrayList<>(selectedUsers));

                                    // addNewChatItems builds its items synchronously before finish
                                    // is called, so the later clear in onDestroy does not affect
                                    // them.
                                    addNewChatItems(selectedUsers);

                                    Intent data = new Intent();
                                    data.putStringArrayListExtra("addedIds", (ArrayList<String>) selectedUsersIds);

                                    setResult(RESULT_OK, data);


                                }
                                // Also runs when neither forward nor receiver_id applies; then no
                                // result is set and the caller receives RESULT_CANCELED.
                                finish();
                            } else if (selectedUsers == null || selectedUsers.isEmpty()) {
                                Toast.makeText(UsersSearchList.this, "you didn't select contacts to add",
                                        Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            Toast.makeText(UsersSearchList.this, getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        ChatLogger.logHandledException(e);
                    }
                }
            });

            ImageView cancelImgView = (ImageView) inflatedToolbar.findViewById(R.id.search_users_back_view);
            cancelImgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // Leaves without setResult, so the caller gets RESULT_CANCELED and no ids.
                        finish();
                    } catch (Exception exce) {
                        ChatLogger.logHandledException(exce);
                    }
                }
            });
            toolbarContainerLayout.addView(inflatedToolbar);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }


    }

    /**
     * Creates one ChatItem per user for the group receiverId, with counter 0, an empty last
     * message and the current user as last user, then saves them all in one background batch. Save
     * errors are only logged, and nothing waits for the save.
     */
    private void addNewChatItems(List<ParseUser> parseUsers) {
        try {
            final List<ChatItem> chatItems = new ArrayList<>();
            ChatItem chatItem;
            for (ParseUser user : parseUsers) {
                chatItem = new ChatItem();
                chatItem.setCOUNTER(0);
                chatItem.setLastMessage("");
                chatItem.setGroupId(receiverId);
                chatItem.setUSER(user);
                chatItem.setLastUser(ParseUser.getCurrentUser());
                chatItems.add(chatItem);
            }
            // An empty user list sends no save request.
            if (chatItems.size() > 0) {
                ChatItem.saveAllInBackground(chatItems, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null)
                            ChatLogger.logHandledException(e);
                    }
                });
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Clears the selection after the superclass teardown; anything still holding this same list
     * sees it empty afterwards.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            selectedUsers.clear();

        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

}
