/*
 * Shows a horizontal strip of recent contacts and a grid of other users with unread-message
 * badges, and opens a chat when a card is tapped. On a first view with a network connection it
 * reads the device location, asking the user to turn on location if it is off. It stores that
 * location on the current Parse user, then fetches nearby users, recent contact ids and chat items
 * in nested callbacks that end by drawing the strip and the grid. Scrolling to the grid's end
 * loads more nearby users over a growing distance, or more search results while the search box has
 * text. Search text arrives through update and cancelSearch, which swap the grid's backing list
 * between results and a saved copy, while the flags syncInProgress, loadingMoreRunnig and
 * searchFinished keep the asynchronous loads from overlapping.
 */
package com.solvanix.nchat.tabsFragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.ChatActivityParse;
import com.solvanix.nchat.activity.HomeActivity;
import com.solvanix.nchat.adapter.UsersGridViewAdapter;
import com.solvanix.nchat.listeners.SearchObserver;
import com.solvanix.nchat.listeners.UserSelectedListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.User;
import com.solvanix.nchat.services.IUserService;
import com.solvanix.nchat.services.Listeners.ChatItemsRetrieved;
import com.solvanix.nchat.services.Listeners.ParseUserListListener;
import com.solvanix.nchat.services.Listeners.RecentUsersListener;
import com.solvanix.nchat.services.Listeners.UsersListListener;
import com.solvanix.nchat.services.UserService;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import im.delight.android.location.SimpleLocation;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsersFragment extends SearchObserver {

    /**
     * Request code for the system location settings screen; onActivityResult matches it so that
     * returning from that screen runs checkGPS again.
     */
    private static final int GPS_REQ = 500;

    /**
     * Set in onViewCreated. onHiddenChanged, searchForMoreUsers and GetLocationAsync.onPostExecute
     * read this field, so they depend on onViewCreated having run first.
     */
    private IUserService userService;

    /**
     * Grid contents without search results. cancelSearch rebuilds inflatingUsers from it. It is
     * filled on the first load, replaced on a refresh and appended to by loadMoreItems.
     */
    private List<User> lastInflatedUsersCopy = new ArrayList<User>();
    /**
     * Ids of strip contacts and listed users. It is passed to getNearestUsersList and turned into
     * group ids for fetching chat items. Nothing ever clears it, so ids can repeat across
     * refreshes.
     */
    private List<String> usersIdsList = new ArrayList<String>();
    /**
     * Latest chat items from retreiveChatItems. createCard reads unread counters from them, so it
     * must be set before cards are built.
     */
    private List<ChatItem> chatItems = new ArrayList<ChatItem>();
    /**
     * Size cap for the recent contacts strip. Recent users past the 20th are shown at the front of
     * the grid instead.
     */
    private final int MAX_RECENT_CONTACT_NO = 20;

    // Dialogs
    private ProgressDialog progressDialog;
    /**
     * Kept after the first showSettingsAlert so that checkGPS can show the same dialog again
     * instead of building a new one.
     */
    private AlertDialog.Builder alertDialog;

    private LinearLayout peopleLayout;
    /**
     * Null until gridInit runs. onViewCreated uses null to tell a first load from a return to an
     * already built grid.
     */
    private UsersGridViewAdapter usersGridViewAdapter;
    /**
     * The list the grid adapter draws from, since gridInit hands this same object to the adapter.
     * Most changes edit it in place and then call notifyDataSetChanged.
     */
    private List<User> inflatingUsers = new ArrayList<User>();
    /**
     * True while a scroll-triggered nearby-users request is waiting for its reply.
     */
    private boolean loadingMoreRunnig = false;
    /**
     * Set when a load returned fewer than 50 users. While it is set, each further scroll load
     * widens distance by DISTANCE_INTERVAL.
     */
    private boolean increaseDis = false;
    private final int DISTANCE_INTERVAL = 100;
    /**
     * Search distance for scroll loads. It starts at 100 and grows in steps of 100 while below
     * 3800: from 3700 it reaches 3800 and stops there. The first load passes 0.0f instead of this
     * field.
     */
    private int distance = 100;
    private SimpleLocation location;
    /**
     * Null when location services are off. Otherwise it is the point that getLocation refines and
     * onPostExecute saves.
     */
    private ParseGeoPoint geoPoint;

    /**
     * Users drawn in the strip: the first 20 of recentUsersList, as a subList view when there are
     * more, or the whole list otherwise. userSelected inserts new picks at its front.
     */
    private List<User> myRecentContats;
    /**
     * All recent contacts except the current user, kept in the order the recent-contacts call
     * returned them.
     */
    private List<User> recentUsersList;

    /**
     * Root view kept from onViewCreated, used for findViewById in gridInit and
     * inflateRecentUsersList.
     */
    private View fragmentView;
    /**
     * Search texts entered while a search request is pending. searchUser uses the last one to
     * rerun with the newest text.
     */
    private List<String> searchList = new ArrayList<>();
    /**
     * Ids of users added to the grid from search results. They are passed to searchUsersSreachsScr
     * on each further page and cleared by cancelSearch.
     */
    private List<String> searchListUsersIds = new ArrayList<>();
    /**
     * False while a search request is pending. onScroll will not load more until it is true again.
     */
    private boolean searchFinished = true;
    private boolean syncInProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stays null when inflation throws, so the fragment is left without a view and the error
        // is only logged.
        View rootView = null;
        try {

            rootView = inflater.inflate(R.layout.activity_users, container,
                    false);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume. onHiddenChanged and onDestroy remove it, and a failed
        // cast to HomeActivity is only logged.
        try {
            ((HomeActivity)getActivity()).addObserver(this);
       } catch (Exception e){
            ChatLogger.logHandledException(e);

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While hidden the fragment stops observing. When shown again it re-registers and
        // refreshes without a dialog (showDialog false).
        if (hidden) {
            ((HomeActivity) getActivity()).removeObserver(this);
        } else {
            ((HomeActivity) getActivity()).addObserver(this);
            // syncInProgress stops a second refresh from starting while one is running. It is set
            // here and cleared when the refresh's chat items arrive or its recent-users query fails.
            if (userService.isConnectingToInternet() && !syncInProgress) {
                syncInProgress = true;
                getRecentContactsList(userService, false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            fragmentView = view;
            userService = UserService.getInstance(getActivity());
            // A null adapter means the grid was never built, so the location-then-load chain
            // starts. Otherwise the earlier grid and its lists are kept as they are and the view
            // is just made visible.
            if (usersGridViewAdapter == null) {
                if (userService.isConnectingToInternet()) {
                    checkGPS();
                } else {
                    // Offline first view: any loading dialog is closed and a toast is shown. No
                    // grid is built here, so a later refresh from onHiddenChanged builds it
                    // through gridInit.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                fragmentView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Function to get user location
     */
    private ParseGeoPoint getUserLocation() {
        // Returns null when location services are off. Otherwise it returns a point made from
        // SimpleLocation's coordinates, which getLocation treats as no fix when both are 0.0. Any
        // exception also gives null.
        ParseGeoPoint point = null;
        try {
            location = new SimpleLocation(getActivity());
            // check if GPS enabled
            if (!location.hasLocationEnabled()) {
                point = null;
            } else {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                point = new ParseGeoPoint(latitude, longitude);
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
        return point;
    }

    private void showSettingsAlert() {
        try {
            // Not cancelable, so the user must choose either Settings or Cancel.
            alertDialog = new AlertDialog.Builder(
                    getActivity()).setCancelable(false);
            // Setting Dialog Title

            alertDialog.setTitle("GPS is settings");

            // Setting Dialog Message

            alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

            // On pressing Settings button

            alertDialog.setPositiveButton("Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings for a result. On return,
                            // onActivityResult runs checkGPS again.
                            dialog.cancel();
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, GPS_REQ);
                        }
                    });

            // on pressing cancel button

            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the host activity.
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });

            // Showing Alert Message
            alertDialog.show();
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location settings request is handled. checkGPS reads the location again and
        // either starts loading or shows the settings dialog again.
        if (requestCode == GPS_REQ) {
            try {
                checkGPS();
            } catch (Exception e) {
                ChatLogger.logHandledException(e);
            }
        }
    }

    /**
     * A non-null point starts GetLocationAsync, which waits for a fix, saves it and loads users. A
     * null point means location is off, so the settings dialog is shown. The builder is reused
     * once it exists.
     */
    private void checkGPS() throws ParseException {
        geoPoint = getUserLocation();
        if (geoPoint != null) {
            new GetLocationAsync().execute();
        } else {
            if (alertDialog != null) {
                alertDialog.show();
            } else {
                showSettingsAlert();
            }
        }
    }

    private void getLocation() {
        try {
            // A point of exactly (0.0, 0.0) counts as "no fix yet". A fresh SimpleLocation is read
            // once a second until either coordinate is nonzero. A user with a stored location waits
            // 10 seconds at most; without a fix by then the point stays (0.0, 0.0) and the stored
            // location is used. This runs in GetLocationAsync.doInBackground, off the UI thread.
            boolean hasStoredLocation = ParseUser.getCurrentUser().has("CurrentLocation");
            // Read once before the loop, which assumes a non-null geoPoint. checkGPS only starts
            // the task after getUserLocation returned a point.
            int waitedSeconds = 0;
            // Trace with a stored location: the checks see waitedSeconds 0 through 9 and pass,
            // then see 10 and stop, giving 10 reads. The first pass skips the sleep because
            // waitedSeconds is 1 there, so there are 9 one-second sleeps. Without a stored
            // location only a nonzero coordinate ends the loop.
            while (geoPoint.getLatitude() == 0.0
                    && geoPoint.getLongitude() == 0.0 && (waitedSeconds++ < 10 || !hasStoredLocation)) {
                if (waitedSeconds > 1) {
                    Thread.sleep(1000);
                }
                location = new SimpleLocation(getActivity());
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                geoPoint = new ParseGeoPoint(latitude, longitude);
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

    }

    @Override
    public void onDestroy() {
        // Stops receiving search updates. A failed cast is logged.
        super.onDestroy();
        try {
            ((HomeActivity)getActivity()).removeObserver(this);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);

        }
    }

    /**
     * Nested callback chain: nearby users at distance 0.0f, then recent contact ids, then a query
     * for those users, then inflateAllUsersList. showDialog is true on the first load from
     * GetLocationAsync and false on a refresh from onHiddenChanged, and it selects the mode of
     * inflateAllUsersList.
     */
    public void getRecentContactsList(final IUserService userService, final boolean showDialog) {

        try {

            if (showDialog) {
                showProgressDialog("Loading users", "Loading users, please wait");
            }
            // The first nearby request uses a distance of 0.0f, not the distance field that scroll
            // loads grow.
            userService.getNearestUsersList(usersIdsList, 0.0f, new UsersListListener() {
                @Override
                public void notifyUsersListRetrieved(final List<User> userList) {
                    try {

                        userService.getRecentContacts(new RecentUsersListener() {
                            @Override
                            public void notifyRecentUsersReceived(List<String> recentUsersIdsList) {
                                try {
                                    //removing current user from recent user list
                                    Iterator<String> iter = recentUsersIdsList.iterator();
                                    while (iter.hasNext()) {
                                        String userId = iter.next();
                                        if (userId.equals(ParseUser.getCurrentUser().getObjectId())) {
                                            iter.remove();
                                        }
                                    }
                                    recentUsersList = new ArrayList<User>();
                                    // find() blocks until the results arrive and runs inside the
                                    // recent-contacts callback. An empty id list gives no users,
                                    // leaving recentUsersList empty.
                                    ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                                    userQuery.whereContainedIn("objectId", recentUsersIdsList);
                                    List<ParseUser> recentParseUsersObjList = userQuery.find();
                                    if (recentParseUsersObjList != null && recentParseUsersObjList.size() > 0) {
                                        // Query results are not tied to the order of the id list,
                                        // so each id is looked up again to keep the order the
                                        // recent-contacts call returned. An id with no user (a
                                        // deleted account) is skipped.
                                        List<ParseUser> orderedRecentUsers = new ArrayList<ParseUser>();
                                        for (String userId : recentUsersIdsList) {
                                            // Example: ids [b, a, c] with results [a, b] give the
                                            // ordered list [b, a], and c is skipped because
                                            // getObjLoc returns -1.
                                            int userLoc = getObjLoc(userId, recentParseUsersObjList);
                                            if (userLoc != -1) {
                                                orderedRecentUsers.add(recentParseUsersObjList.get(userLoc));
                                            }
                                        }
                                        for (ParseUser user : orderedRecentUsers) {
                                            recentUsersList.add(userService.mapParseUserToUser(user));
                                        }
                                    }
                                    // Example: with 25 recent users, myRecentContats becomes a
                                    // view of the first 20. inflateAllUsersList then puts the
                                    // other 5 at the front of the grid.
                                    if (recentUsersList.size() > MAX_RECENT_CONTACT_NO) {
                                        myRecentContats = recentUsersList.subList(0, MAX_RECENT_CONTACT_NO);
                                    } else {
                                        myRecentContats = recentUsersList;
                                    }
                                    // Runs whether or not any recent users were found, so the grid
                                    // is still built with none.
                                    inflateAllUsersList(userList, showDialog);
                                } catch (Exception e) {
                                    // A failed recent-users query ends a refresh as well.
                                    syncInProgress = false;
                                    ChatLogger.logHandledException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ChatLogger.logHandledException(e);
                    }
                }
            });

        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    private void showProgressDialog(String title, String message) {
        // Replaces the field, so dismissProgressDialog and onPostExecute close only the most
        // recently shown dialog.
        progressDialog = Utilities.progressDialogShow(getActivity(), title, message);
    }

    /**
     * Linear scan that returns the index of the first user with the given object id, or -1 when
     * none matches.
     */
    private int getObjLoc(String id, List<ParseUser> list) {
        for (int i = 0; i < list.size(); i++) {
            ParseUser parseUser = list.get(i);
            if (parseUser.getObjectId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the grid list with search results while lastInflatedUsersCopy stays unchanged, so
     * cancelSearch can restore the earlier grid. It redraws only when the adapter exists.
     */
    private void inflateSearchList(List<User> usersList) {
        try {
            inflatingUsers.clear();
            // Contacts in the strip past the 20th are moved into the grid list ahead of the
            // results and dropped from the strip.
            if (myRecentContats != null && myRecentContats.size() > MAX_RECENT_CONTACT_NO) {
                inflatingUsers.addAll(myRecentContats.subList(MAX_RECENT_CONTACT_NO, myRecentContats.size()));
                myRecentContats.removeAll(myRecentContats.subList(MAX_RECENT_CONTACT_NO, myRecentContats.size()));
            }
            // Same threshold of 50 as in inflateAllUsersList: a short result makes the next scroll
            // load widen the distance.
            if (usersList.size() < 50) {
                increaseDis = true;
            } else {
                increaseDis = false;
            }
            inflatingUsers.addAll(usersList);
            if (myRecentContats != null && myRecentContats.size() > 0) {
                for (User user : myRecentContats) {
                    usersIdsList.add(user.getUserObjectId());
                }
            }
            // Result ids go to searchListUsersIds, which searchForMoreUsers sends with each later
            // page request.
            if (usersGridViewAdapter != null) {
                for (User user: usersList) {
                    searchListUsersIds.add(user.getUserObjectId());
                }
                usersGridViewAdapter.notifyDataSetChanged();
                searchFinished = true;
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Two modes. With showDialog true (first load) it builds the grid list from overflow recent
     * users plus the nearby users. With false (refresh) it rebuilds from the grid's current list.
     * Both then fetch chat items for every id in usersIdsList and draw the strip and the grid.
     */
    private void inflateAllUsersList(final List<User> usersList, final boolean showDialog) {

        try {
            final ParseUser currentUser = ParseUser.getCurrentUser();

            // An empty nearby list goes through here as well, so the first load still builds the
            // grid and a refresh still ends.
            if (usersList != null) {
                if (showDialog) {
                    //removing duplicate recent contacts
                    removeRecentFromUsersList(usersList);
                    inflatingUsers.clear();

                    // Recent users beyond the strip's 20 go first, so they lead the grid ahead of
                    // the nearby users.
                    if (recentUsersList != null && recentUsersList.size() > MAX_RECENT_CONTACT_NO) {
                        inflatingUsers.addAll(recentUsersList.subList(MAX_RECENT_CONTACT_NO, recentUsersList.size()));
                    }
                    if (usersList.size() < 50) {
                        increaseDis = true;
                    } else {
                        increaseDis = false;
                    }
                    inflatingUsers.addAll(usersList);
                    lastInflatedUsersCopy.addAll(inflatingUsers);
                    // Strip contact ids are added so that their chat items, and therefore their
                    // badges, are fetched as well.
                    if (recentUsersList != null && recentUsersList.size() > 0) {
                        for (User user : myRecentContats) {
                            usersIdsList.add(user.getUserObjectId());
                        }
                    }
                    // Each listed user's id goes into usersIdsList for the chat-item fetch, and
                    // the current user is dropped from the grid list.
                    Iterator<User> iter = inflatingUsers.iterator();
                    while (iter.hasNext()) {
                        User user = iter.next();
                        usersIdsList.add(user.getUserObjectId());
                        //Removing the current user from the list
                        if (user.getUserObjectId().equals(currentUser.getObjectId())) {
                            iter.remove();
                        }
                    }
                } else {
                    // Refresh mode: recent contacts are taken out of the current grid list,
                    // overflow recent users are put in front, and both the grid list and the saved
                    // copy are replaced with the result.
                    removeRecentFromUsersList(inflatingUsers);
                    List<User> conc = new ArrayList<>();
                    if (recentUsersList != null && recentUsersList.size() > MAX_RECENT_CONTACT_NO) {
                        conc.addAll(recentUsersList.subList(MAX_RECENT_CONTACT_NO, recentUsersList.size()));
                    }
                    conc.addAll(inflatingUsers);
                    inflatingUsers.clear();
                    lastInflatedUsersCopy.clear();
                    inflatingUsers.addAll(conc);
                    lastInflatedUsersCopy.addAll(conc);

                }
                //Group ids of the conversations with the listed users, used to get their chat items
                List<String> groupsIds = new ArrayList<String>();
                for (String userID : usersIdsList) {
                    groupsIds.add(Utilities.getGroupID(userID, currentUser
                            .getObjectId()));
                }
                userService.retreiveChatItems(groupsIds,
                        new ChatItemsRetrieved() {
                            @Override
                            public void notifyChatItems(
                                    List<ChatItem> chatItems) {
                                // Stored before the strip is drawn, because createCard reads badge
                                // counts from this field.
                                UsersFragment.this.chatItems = chatItems;
                                // The strip is redrawn from myRecentContats first. Grid users then
                                // get unread counts only where a chat item exists, and the others
                                // keep their earlier count.
                                inflateRecentUsersList(myRecentContats);
                                for (User user : inflatingUsers) {
                                    ChatItem chatItem = ChatItem
                                            .userExistInChatItems(
                                                    user.getUserObjectId(),
                                                    chatItems);
                                    if (chatItem != null) {
                                        user.setUnReadMessagesCount(chatItem
                                                .getCounter());
                                    }
                                }
                                // A refresh (showDialog false) with an existing adapter only
                                // redraws. The first load, or a refresh before the grid exists,
                                // goes through gridInit. Either way syncInProgress is released.
                                if (!showDialog && usersGridViewAdapter != null) {
                                    usersGridViewAdapter.notifyDataSetChanged();
                                } else {
                                    gridInit();
                                }
                                syncInProgress = false;
                            }
                        });
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

    }

    /**
     * Removes in place, from the given list, every user found in recentUsersList. Nothing changes
     * when recentUsersList is null or empty.
     */
    private void removeRecentFromUsersList(List<User> usersList) {
        try {
            if (recentUsersList != null && recentUsersList.size() > 0) {
                Iterator<User> it = usersList.iterator();
                while (it.hasNext()) {
                    User user = it.next();
                    if (checkUserExistanceInOnlist(user, recentUsersList)) {
                        it.remove();
                    }
                }
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private void gridInit() {
        try {
            float sepMargin = getActivity().getResources().getDimension(R.dimen.activity_people_grid_sep);
            // Sizes a grid card to a fifth of the screen width minus two separators. Example:
            // width 1080 px with an 8 px separator gives 216 - 16 = 200 px.
            float cardWidth = (getScreenWidth() / 5) - (2 * sepMargin);
            GridViewWithHeaderAndFooter cardGridView = (GridViewWithHeaderAndFooter) fragmentView.findViewById(R.id.activity_users_all_users_grid);

            View footerView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.footer_layout, null);
            cardGridView.addFooterView(footerView);
            // The adapter gets inflatingUsers itself, so later in-place edits to that list show up
            // after notifyDataSetChanged. A tap goes to userSelected.
            usersGridViewAdapter = new UsersGridViewAdapter(cardGridView, getActivity(), inflatingUsers, (int) cardWidth,
                    new UserSelectedListener() {
                        @Override
                        public void notifyUserSelected(User selectedUser) {
                            userSelected(selectedUser);
                        }
                    });
            cardGridView.setAdapter(usersGridViewAdapter);
            cardGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    try {
                        // The end is reached when the first visible index plus the visible count
                        // covers the total. Example: 40 items, first visible 32 and 8 visible
                        // gives 40 >= 40, so more are loaded.
                        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            // No load starts while a refresh or a search request is still waiting
                            // for its reply.
                            if (!syncInProgress && searchFinished) {
                                loadMoreItems();
                            }
                        }
                    } catch (Exception e) {
                        ChatLogger.logHandledException(e);
                    }
                }
            });
            // Closes the "Loading users" dialog opened by getRecentContactsList on the first load.
            dismissProgressDialog();
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private void loadMoreItems() {
        try {
            // While the search box holds text, scrolling fetches the next page of search results
            // instead of nearby users.
            if (((HomeActivity) getActivity()).searchView.getQuery() != null && ((HomeActivity) getActivity()).searchView.getQuery().length() > 0) {
                searchForMoreUsers();
            } else {
                // Blocks overlapping nearby-user requests. The flag is set before the request and
                // cleared in its callback, or at once when offline, where no request is made.
                if (!loadingMoreRunnig) {
                    loadingMoreRunnig = true;
                    // The distance widens only after a short load, and never past 3800.
                    if (increaseDis && distance < 3800) {
                        distance += DISTANCE_INTERVAL;
                    }
                    IUserService userService = UserService.getInstance(getActivity());
                    if (userService.isConnectingToInternet()) {
                        userService.getNearestUsersList(usersIdsList, distance, new UsersListListener() {
                            @Override
                            public void notifyUsersListRetrieved(List<User> userList) {
                                try {
                                    // An empty reply adds nothing, but the flag is still cleared
                                    // below so the next scroll can retry, with a wider distance if
                                    // increaseDis is set.
                                    if (!userList.isEmpty() && userList != null) {
                                        // Only a short reply sets increaseDis here. A reply of 50
                                        // or more leaves it as it was.
                                        if (userList.size() < 50) {
                                            increaseDis = true;
                                        }
                                        for (User user : userList) {
                                            usersIdsList.add(user.getUserObjectId());
                                        }
                                        // Appended to both the grid list and the saved copy, so
                                        // cancelling a search keeps these users.
                                        inflatingUsers.addAll(inflatingUsers.size(), userList);
                                        lastInflatedUsersCopy.addAll(lastInflatedUsersCopy.size(), userList);
                                        usersGridViewAdapter.setUsersList(inflatingUsers);
                                        usersGridViewAdapter.notifyDataSetChanged();
                                    }
                                    loadingMoreRunnig = false;
                                } catch (Exception e) {
                                    ChatLogger.logHandledException(e);
                                }

                            }
                        });
                    } else {
                        loadingMoreRunnig = false;
                    }
                }
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Fetches further results for the current query, passing the ids already shown. searchFinished
     * stays false until the reply arrives. Results are added to the grid list only, not to
     * lastInflatedUsersCopy, so cancelSearch drops them.
     */
    private void searchForMoreUsers() {
        try {
            searchFinished = false;
            userService.searchUsersSreachsScr(((HomeActivity) getActivity()).searchView.getQuery().toString(), new ParseUserListListener() {
                @Override
                public void notifyUsersListRetrieved(List<ParseUser> userList) {
                    if (userList.size() > 0) {
                        List<User> users = new ArrayList<User>();
                        for (ParseUser user : userList) {
                            users.add(userService.mapParseUserToUser(user));
                            searchListUsersIds.add(user.getObjectId());
                        }
                        inflatingUsers.addAll(users);
                        usersGridViewAdapter.notifyDataSetChanged();
                    }
                    searchFinished = true;
                }
            }, searchListUsersIds);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private void userSelected(User selectedUser) {
        try {
            // The chat screen opens first. The strip and the grid are updated after that, behind
            // it.
            navigateToDirectMessages(selectedUser.getUserObjectId(), selectedUser.getUserName());

            CardViewNative cardViewNative = createCard(selectedUser);
            cardViewNative.setTag(selectedUser.getUserObjectId());
            cardViewNative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //reset unread messages count
                    try {
                        // Tapping the new strip card hides its badge and opens the chat for the id
                        // stored in the card's tag.
                        TextView textView = (TextView) view
                                .findViewById(R.id.layout_all_users_card_content_unread_messages);
                        textView.setVisibility(View.INVISIBLE);


                        if (view.getTag() != null) {
                            String selectedUserId = view.getTag().toString();

                            navigateToDirectMessages(selectedUserId, selectedUser.getUserName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The strip holds 20 cards. When full, the card and the contact at index 19 are dropped
            // before the new one goes in at the front.
            if (myRecentContats.size() == MAX_RECENT_CONTACT_NO) {
                peopleLayout.removeViewAt(MAX_RECENT_CONTACT_NO - 1);
                myRecentContats.remove(MAX_RECENT_CONTACT_NO - 1);
            }
            peopleLayout.addView(cardViewNative, 0);
            myRecentContats.add(0, selectedUser);
            // Removes every grid entry with the selected user's id, since that user now sits in
            // the strip.
            Iterator<User> iter = inflatingUsers.iterator();
            while (iter.hasNext()) {
                User user = iter.next();
                if (user.getUserObjectId().equals(selectedUser.getUserObjectId())) {
                    iter.remove();
                }
            }

            usersGridViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private void navigateToDirectMessages(String receiverIdStr, String title) {
        try {

            Intent intentDirectChat = new Intent(getActivity(), ChatActivityParse.class);
            // ChatActivityParse receives the other user's id as "receiver_id" and the screen title
            // as "title".
            intentDirectChat.putExtra("receiver_id", receiverIdStr);
            intentDirectChat.putExtra("title", title);
            startActivity(intentDirectChat);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getScreenWidth() {
        // Screen width in pixels from Display.getSize, or 0 when reading it fails.
        int screenWidth = 0;
        try {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
        } catch (Exception ex) {
            Log.i(this.getClass().getSimpleName(), ex.getMessage());
        }
        return screenWidth;
    }

    private void inflateRecentUsersList(List<User> usersList) {
        try {

            // Looks up the strip on each call and stores it in peopleLayout, which userSelected
            // later edits, so this must run before any card is tapped.
            peopleLayout = (LinearLayout) fragmentView.findViewById(R.id.activity_people_close_friends_layout);
            // Clears the old cards so a refresh does not duplicate them. A null or empty list
            // leaves the strip empty.
            peopleLayout.removeAllViews();

            if (usersList != null && usersList.size() > 0) {
                for (User user : usersList) {
                    CardViewNative cardViewNative = createCard(user);
                    cardViewNative.setTag(user.getUserObjectId());
                    cardViewNative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                //reset unread messages count

                                TextView textView = (TextView) view
                                        .findViewById(R.id.layout_all_users_card_content_unread_messages);
                                textView.setVisibility(View.INVISIBLE);

                                if (view.getTag() != null) {
                                    String selectedUserId = view.getTag().toString();

                                    // Each listener captures its own user, so the chat title
                                    // matches the tapped card.
                                    navigateToDirectMessages(selectedUserId, user.getUserName());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    peopleLayout.addView(cardViewNative);
                }
            }

        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private boolean checkUserExistanceInOnlist(User myUser, List<User> onlinelist) {
        // Delegates to Utilities.checkUserExistanceInOnlist. Its matching rule is defined there.
        return Utilities.checkUserExistanceInOnlist(myUser, onlinelist);
    }

    private CardViewNative createCard(User user) {
        // The card view is returned even if a later step throws, in which case it may be only
        // partly filled.
        Card card = new Card(getActivity(), R.layout.card_content);
        CardViewNative cardView = new CardViewNative(getActivity());
        try {
            cardView.setCard(card);
            cardView.setTag(card);
            ImageView avatar = (ImageView) cardView.findViewById(R.id.avatarBG);
            // The avatar URL is loaded with the shared image loader and App.options. A missing
            // file, or a throw from displayImage, shows the placeholder icon on a grey background
            // instead.
            if (user.getAvatarFile() != null) {
                try {
                    ImageLoader.getInstance().displayImage(
                            user.getAvatarFile().getUrl(), avatar,
                            App.options);
                } catch (Exception e) {
                    avatar.setImageResource(R.drawable.bussiness_man_icon);
                    avatar.setBackgroundColor(getActivity().getResources().getColor(R.color.white_grey));
                    ChatLogger.logHandledException(e);
                }
            } else {
                avatar.setImageResource(R.drawable.bussiness_man_icon);
                avatar.setBackgroundColor(getResources().getColor(R.color.white_grey));
            }

            ImageView onlineImg = (ImageView) cardView.findViewById(R.id.online_status);
            if (user.isUserOline()) {
                onlineImg.setVisibility(View.VISIBLE);
            } else {
                onlineImg.setVisibility(View.GONE);
            }
            TextView userNameTextView = (TextView) cardView.findViewById(R.id.card_content_text_name);
            userNameTextView.setText(user.getUserName());

            TextView recentContactUnreadMessages = (TextView) cardView
                    .findViewById(R.id.layout_all_users_card_content_unread_messages);
            // The badge shows the counter only when a chat item exists with a counter above 0.
            // Otherwise it is INVISIBLE, which keeps its layout space.
            ChatItem chatItem = ChatItem.userExistInChatItems(user.getUserObjectId(), chatItems);
            if (chatItem != null) {
                if (chatItem.getCounter() > 0) {
                    recentContactUnreadMessages.setVisibility(View.VISIBLE);
                    recentContactUnreadMessages.setText(String.valueOf(chatItem
                            .getCounter()));
                } else {
                    recentContactUnreadMessages
                            .setVisibility(View.INVISIBLE);
                }
            } else {
                recentContactUnreadMessages.setVisibility(View.INVISIBLE);
            }

            // Makes the strip card square, with both sides set to recent_users_card_width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.recent_users_card_width),
                    (int) getResources().getDimension(R.dimen.recent_users_card_width));
            cardView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

        return cardView;
    }

    @Override
    public void update(String searchText) {
        super.update(searchText);
        try {
            IUserService userService = UserService.getInstance(getActivity());
            // Emptied text (also when HomeActivity closes the search) ends the search.
            if (searchText.isEmpty()) {
                cancelSearch();
            } else if (userService.isConnectingToInternet()) {
                // Trace: typing "a" starts a search and searchList becomes [a]. Typing "ab" before
                // the reply starts nothing and the list becomes [a, ab]. The first reply sees size
                // 2, searches "ab" and clears the list. The second reply sees size 0 and shows its
                // results.
                if (searchList.isEmpty() || searchFinished) {
                    searchFinished = false;
                    searchUser(searchText, userService);
                }
                searchList.add(searchText);
            } else {
                dismissProgressDialog();
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private void searchUser(final String searchText, final IUserService userService) {
        try {
            userService.searchUsers(searchText, new UsersListListener() {
                @Override
                public void notifyUsersListRetrieved(List<User> userList) {
                    try {
                        // A reply is dropped when newer text was queued; the last queued text is
                        // searched instead. Only a reply with at most one queued text reaches the
                        // grid.
                        if (searchList.size() > 1) {
                            searchUser(searchList.get(searchList.size() - 1), userService);
                            searchList.clear();
                        } else {
                            if (userList != null) {
                                inflateSearchList(userList);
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

    private void dismissProgressDialog() {
        try {
            // Does nothing when no dialog was shown or it is already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        try {
            // Clears all search state and refills the grid list from lastInflatedUsersCopy,
            // dropping both search results and further search pages.
            searchFinished = true;
            searchListUsersIds.clear();
            searchList.clear();
            inflatingUsers.clear();
            inflatingUsers.addAll(lastInflatedUsersCopy);
            usersGridViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    @Override
    public void homeSelected() {
        // Adds nothing beyond the parent's behavior.
        super.homeSelected();
    }

    /**
     * Async Class to Get Location
     */
    private class GetLocationAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog("Location", "loading location");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                getLocation();

            } catch (Exception e) {
                ChatLogger.logHandledException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                super.onPostExecute(result);

                // The location dialog is closed before getRecentContactsList opens the "Loading
                // users" dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ParseUser user = ParseUser.getCurrentUser();
                // Saves the fix on the current user under "CurrentLocation" before loading users,
                // so the load runs after the location is stored. Without a fix the stored location
                // is kept. A failed save is reported, and the users are loaded all the same.
                if (geoPoint.getLatitude() != 0.0 || geoPoint.getLongitude() != 0.0) {
                    user.put("CurrentLocation", geoPoint);

                    try {
                        user.save();
                    } catch (ParseException e) {
                        ChatLogger.logHandledException(e);
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                // geoPoint is non-null here because checkGPS only starts this task after getting a
                // point.
                Log.d("location", geoPoint.toString());

                // showDialog true selects first-load mode in inflateAllUsersList, which ends in
                // gridInit.
                getRecentContactsList(userService, true);
            } catch (Exception ex) {

            }
        }

    }
}
