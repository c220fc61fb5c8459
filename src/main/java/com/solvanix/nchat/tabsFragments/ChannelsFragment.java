/*
 * Shows channels in a two-column staggered grid and switches between two modes read from the
 * shared preference channels_side_menu_navigation: all channels, loaded in pages as the user
 * scrolls, or only the user's own channels. Every load follows the same chain: a group service
 * call returns groups with their ParseObjects, chat items are fetched for the ids, members are
 * fetched for each group, and inflateGroups routes the finished batch into the lists and hands it
 * to the adapter through notifyAdapter. Each Group list is kept beside a ParseObject list with the
 * same index, and the adapter's intermediary is given both. Boolean flags shared by the scroll
 * listener, the load callbacks and search guard against starting a second page load, sync or
 * search while one is pending. Search filters loaded channels locally or asks the service, and it
 * queues texts typed while a search runs.
 */
package com.solvanix.nchat.tabsFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.activity.HomeActivity;
import com.solvanix.nchat.headerfooterrecyclerview.IRecyclerViewInterface;
import com.solvanix.nchat.headerfooterrecyclerview.RecycleViewerItem;
import com.solvanix.nchat.headerfooterrecyclerview.RecyclerViewHeaderFooterAdapter;
import com.solvanix.nchat.listeners.GroupSelectedListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.manager.SharedPreferencesManager;
import com.solvanix.nchat.model.ChatItem;
import com.solvanix.nchat.model.Group;
import com.solvanix.nchat.services.Listeners.ChatItemsRetrieved;
import com.solvanix.nchat.services.Listeners.GroupMembersListener;
import com.solvanix.nchat.services.Listeners.RetrieveGroupsListener;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelsFragment extends BaseFragment {
    /**
     * Own-channels mode list; myGroupsListParseObjs holds the ParseObject for each entry at the
     * same index, which updateMyGroups relies on when it filters.
     */
    private List<Group> myGroupsList = new ArrayList<>();
    /**
     * All-channels list, grown page by page; groupsListParseObjs is its index-matched ParseObject
     * list, and allGroupsLoaded and searchInExistingGroups read both by index.
     */
    private List<Group> groupsList = new ArrayList<>();
    private List<ParseObject> myGroupsListParseObjs = new ArrayList<>();
    private List<ParseObject> groupsListParseObjs = new ArrayList<>();
    public static final String ADD_GROUP_OBJECT_ID = "add_group_object_id";
    /**
     * Count of member responses received for the current batch; getGroupsMembers resets it to 0
     * before sending requests.
     */
    private int downloadedGroupsMembers;
    private String addedGroupParseObjId = "";
    private StaggeredGridLayoutManager gaggeredGridLayoutManager;
    private RecyclerViewHeaderFooterAdapter groupsAdapter;
    private ProgressDialog progressDialog;
    private int[] lastScrollPositions;
    /**
     * Chat items from the latest getChatItems call; getGroupsMembers replaces the reference and
     * inflateGroups attaches them to each batch.
     */
    private List<ChatItem> chatItems = new ArrayList<>();
    /**
     * Ids of the paged channels loaded so far, passed to getGroups for each page; a first portion
     * clears it before adding its own ids.
     */
    private List<String> groupsIds = new ArrayList<>();
    /**
     * Ids of own channels fetched by loadGroupsFromWeb; each fetch appends, and syncPreviousGroups
     * merges them with groupsIds.
     */
    private List<String> myGroupsIds = new ArrayList<>();
    /**
     * Ids of the current remote search result, used only to fetch its chat items.
     */
    private List<String> searchGroupsIds = new ArrayList<>();
    /**
     * Server ids of channels the user asked to join from this fragment; a later tap on one of them
     * opens the chat instead of showing the join dialog again.
     */
    private List<String> requestedGroupsIds = new ArrayList<>();
    /**
     * Union of groupsIds and myGroupsIds built by syncPreviousGroups; as a set it drops duplicate
     * ids.
     */
    private Set<String> groupsSet;
    private RecyclerView recyclerView;
    /**
     * Filtered results of a local search, with index-matched ParseObjects in
     * searchParseObjectsList; both are cleared and refilled on each search.
     */
    private List<Group> searchGroupsList = new ArrayList<>();
    private List<ParseObject> searchParseObjectsList = new ArrayList<>();
    /**
     * True while a sync batch or a non-first page is pending; the scroll listener and
     * onHiddenChanged start no new work while it is set.
     */
    private boolean syncInProgress = false;
    /**
     * Stays true until a page returns fewer than 20 groups; once false, scrolling loads no more
     * pages and updateGroups searches locally.
     */
    private boolean loadeMore = true;
    /**
     * True while a remote search result is shown; it stops scroll paging and makes inflateGroups
     * show a batch on its own.
     */
    private boolean searchMode = false;
    /**
     * Texts passed to update since the current search started; the remote search callback reruns
     * with the last one when more than one is queued.
     */
    private List<String> searchList = new ArrayList<>();
    /**
     * False while a search is pending; update starts a new search only when this is true or the
     * queue is empty.
     */
    private boolean searchFinished = true;
    /**
     * True from the moment a scroll page is requested until inflateGroups appends it or the
     * offline branch of loadParseGroups gives up.
     */
    private boolean scrollLoading = false;
    /**
     * Item source of the adapter, created in graoupAdapterInit; notifyAdapter swaps the lists it
     * shows.
     */
    private IRecyclerViewInterface mIntermediary;

    /**
     * Builds the grid, attaches paging on scroll, creates the helper tools if groupService is
     * still null, then loads the list of the current mode. Any exception is logged and the
     * inflated view is still returned, so the screen can come up without a list.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        try {
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            // Two columns laid out vertically; the same manager is later handed to the
            // header/footer adapter.
            gaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            initRecycleViewer(gaggeredGridLayoutManager, recyclerView);
            // Load the next page of channels when the list is scrolled to the bottom
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Paging applies only in all-channels mode, outside search, with no sync
                    // pending, more pages left, no page already in flight and the grid at its end.
                    if (!SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                        if (!searchMode) {
                            if (!syncInProgress) {
                                if (loadeMore) {
                                    if (!scrollLoading) {
                                        if (bottomReached(recyclerView, lastScrollPositions)) {
                                            // Footer spinner for the page being fetched;
                                            // loadParseGroups removes it when a page is short or
                                            // the device is offline.
                                            groupsAdapter.addFooter(loadingView);
                                            // Set before the task starts so that later scroll
                                            // events cannot start a second page load.
                                            // inflateGroups clears it, or loadParseGroups
                                            // when offline.
                                            scrollLoading = true;
                                            // The task calls loadParseGroups(false) from a
                                            // background thread.
                                            new getMoreGroupsAsync().execute();
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            });
            // groupService must exist before refreshList, since both loaders call it.
            if(groupService==null){
                initHelperTools();
            }
            refreshList(true);
            registerAddGroupButtonClick(view);
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
        return view;

    }

    /**
     * Chooses the loader by mode: own channels come from getMyGroups, all channels from
     * loadParseGroups with the given firstPortion flag.
     */
    private void refreshList(boolean firstPortion) {
        try {
            if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                getMyGroups();
            } else {
                loadParseGroups(firstPortion);
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Wires the add button to addNewGorupOChannel(true); a failure during the lookup or the click
     * is logged rather than thrown.
     */
    private void registerAddGroupButtonClick(View fragView) {
        try {
            ImageView addGroupView = (ImageView) fragView.findViewById(R.id.fragment_groups_add_group_view);
            addGroupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        addNewGorupOChannel(true);
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });
        } catch (Exception ex) {
        ChatLogger.logHandledException(ex);
    }
    }

    /**
     * Handles only RESULT_OK results. Request 777 with an addedIds extra passes the list of the
     * current mode to membersAddedToGroupChannel; request 1234 adds a new channel. Each case logs
     * its own exception so one failure does not reach the outer handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 777:
                        try {
                            if (data.hasExtra("addedIds")) {
                                if (!SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                                    membersAddedToGroupChannel(data, groupsList, groupsAdapter, mIntermediary);
                                } else {
                                    membersAddedToGroupChannel(data, myGroupsList, groupsAdapter, mIntermediary);

                                }

                            }
                        } catch (Exception e) {
                            ChatLogger.logHandledException(e);
                        }
                        break;
                    case 1234:
                        try {
                            addNewChannel(data);
                        } catch (Exception e) {
                            ChatLogger.logHandledException(e);
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Builds the group from the result data and, if it has a server id, appends it to each list
     * that already has entries, leaving empty lists untouched. The intermediary is pointed at the
     * list of the current mode before the adapter is refreshed.
     */
    private void addNewChannel(Intent data) {
        try {
            Group addedGroup = getGroup(data, false, addedGroupParseObjId);
            if (addedGroup.getServerId() != null) {
                // Each list gets the channel's ParseObject at the same index.
                if (groupsList != null && groupsList.size() > 0) {
                    groupsList.add(addedGroup);
                    // The ParseObject from createWithoutData carries only the Group class and
                    // object id, not fetched fields.
                    groupsListParseObjs.add(ParseObject.createWithoutData("Group", addedGroup.getServerId()));
                }
                if (myGroupsList != null && myGroupsList.size() > 0) {
                    myGroupsList.add(addedGroup);
                    myGroupsListParseObjs.add(ParseObject.createWithoutData("Group", addedGroup.getServerId()));
                }
                if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                    mIntermediary.setGroupList(myGroupsList);
                } else {
                    mIntermediary.setGroupList(groupsList);
                }

                groupsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Registers with HomeActivity as an observer each time the fragment resumes; if the host is
     * another activity the cast throws and the exception is logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            ((HomeActivity) getActivity()).addObserver(this);

        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * With firstPortion true a progress dialog is shown and the id list is replaced when the
     * result arrives. With false, syncInProgress blocks scroll paging until inflateGroups clears
     * it. When offline nothing is requested, paging is free again and a toast is shown.
     */
    private void loadParseGroups(boolean firstPortion) {
        try {
            if (firstPortion) {
                dismissProgressDialog();
                showProgressDialog("Loading Channels, please wait");
            } else {
                syncInProgress = true;
            }
            // Passes the ids loaded so far; the callback then fetches chat items for all of them
            // but members only for this page.
            if (groupService.isConnectingToInternet()) {
                groupService.getGroups(groupsIds, true, new RetrieveGroupsListener() {
                    @Override
                    public void notifyGroupsListRetrieved(List<Group> groups, List<ParseObject> parseObjectsList) {
                        try {
                            // A page smaller than 20 means there is nothing more to load
                            if (groups.size() < 20) {
                                loadeMore = false;
                                if (groupsAdapter != null) {
                                    groupsAdapter.removeFooter(loadingView);
                                }
                            }
                            // A first portion restarts paging, so ids from earlier pages are
                            // dropped before this page's ids are added. For example, with 40 ids
                            // held and a fresh page of 20, groupsIds ends with those 20.
                            if (firstPortion) {
                                groupsIds.clear();
                            }
                            groupsIds.addAll(getIds(groups));
                            getChatItems(groupsIds, new ChatItemsRetrieved() {
                                @Override
                                public void notifyChatItems(List<ChatItem> retrievedChatItems) {
                                    getGroupsMembers(retrievedChatItems, groups, parseObjectsList, firstPortion);
                                }
                            });

                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });

            } else {
                // A scroll page runs on getMoreGroupsAsync's thread, so the screen is updated on
                // the UI thread. Its flags and footer spinner are cleared, so scrolling can request
                // the page again.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (!firstPortion) {
                            syncInProgress = false;
                            scrollLoading = false;
                            groupsAdapter.removeFooter(loadingView);
                        }
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                    }
                });
            }

        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Requests members for each group, pairing groups.get(i) with parseObjectsList.get(i), so both
     * lists must have the same length. inflateGroups runs once, when the last response arrives.
     * An empty groups list needs no request and is inflated at once.
     */
    private void getGroupsMembers(final List<ChatItem> retrievedChatItems, final List<Group> groups, final List<ParseObject> parseObjectsList, final boolean firstPortion) {
        try {
            // The old list is emptied and then replaced; a null result keeps the previous items.
            if (chatItems != null && retrievedChatItems != null) {
                chatItems.clear();
                chatItems = retrievedChatItems;
            }

            downloadedGroupsMembers = 0;
            if (groups.isEmpty())
                inflateGroups(groups, firstPortion, parseObjectsList);
            // With three groups the callbacks raise the counter to 1, 2 and 3, and only the third
            // calls inflateGroups, in whatever order the responses arrive.
            for (int i = 0; i < groups.size(); i++) {

                groupService.getGroupMembers(groups.get(i), parseObjectsList.get(i), new GroupMembersListener() {
                    @Override
                    public void notifyGroupMembersReturned(Group group, String groupId, List<ParseUser> retrievedMembers) {
                        try {
                            // Inflate only once the members of every group have been returned
                            downloadedGroupsMembers++;
                            if (downloadedGroupsMembers == groups.size()) {
                                inflateGroups(groups, firstPortion, parseObjectsList);
                            }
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

    /**
     * Routes a finished batch. In search mode the batch alone is shown. A scroll page is appended
     * to the paged lists. A sync batch is merged into both lists through syncMyGroups. A first
     * portion is shown as is and, in all-channels mode, also replaces the paged lists.
     */
    private void inflateGroups(List<Group> groups, boolean firstPortion, List<ParseObject> parseObjectsList) {
        try {
            // Chat items are attached before any branch, so every display path gets them.
            if (chatItems.size() > 0) {
                setChatItemsToList(groups, chatItems);
            }
            if (searchMode) {
                notifyAdapter(groups, parseObjectsList);
                groupsAdapter.removeHeader(loadingView);
                searchFinished = true;
            } else {
                if (!firstPortion) {
                    // A scroll page is appended in place; both lists grow by the same batch so
                    // their indexes stay matched.
                    if (scrollLoading) {
                        groupsList.addAll(groups);
                        groupsListParseObjs.addAll(parseObjectsList);
                    } else {
                        // Reached when the batch is neither a scroll page nor a first portion, as
                        // with syncPreviousGroups.
                        syncMyGroups(groupsList, groups);
                        syncMyGroups(myGroupsList, groups);

                    }
                    notifyAdapter(groupsList, groupsListParseObjs);
                } else {
                    // In own-channels mode the paged lists are left as they are and only the
                    // display changes.
                    if (!SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                        // A first portion starts the paged lists anew, as it did groupsIds.
                        groupsList.clear();
                        groupsListParseObjs.clear();
                        groupsList.addAll(groups);
                        groupsListParseObjs.addAll(parseObjectsList);
                    }
                    // The adapter is built on the first portion that finds it missing, bound to
                    // the paged lists.
                    if (groupsAdapter == null) {
                        graoupAdapterInit();

                    }
                    notifyAdapter(groups, parseObjectsList);
                    dismissProgressDialog();
                }
                if (searchMode) {
                    groupsAdapter.removeHeader(loadingView);
                    searchFinished = true;
                }
                // Both in-flight flags are cleared here, which lets the scroll listener request
                // the next page.
                if (syncInProgress) {
                    syncInProgress = false;
                }
                if (scrollLoading) {
                    scrollLoading = false;
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Creates the intermediary over the paged lists, routes a tapped group to groupSelected, and
     * wraps it in a header/footer adapter that shares the grid's layout manager.
     */
    private void graoupAdapterInit() {
        try {
            mIntermediary = new RecycleViewerItem(getActivity(), groupsList, groupsListParseObjs, new GroupSelectedListener() {
                @Override
                public void onGroupSelected(boolean isMember, Group selectedGroup) {
                    groupSelected(selectedGroup, isMember);
                }
            });

            groupsAdapter = new RecyclerViewHeaderFooterAdapter(gaggeredGridLayoutManager, mIntermediary);
            recyclerView.setAdapter(groupsAdapter);
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Points the intermediary at a pair of index-matched lists and redraws. If mIntermediary or
     * groupsAdapter is still null, the exception is logged and the display is not changed.
     */
    private void notifyAdapter(List<Group> groups, List<ParseObject> parseObjectsList) {
        try {
            mIntermediary.setGroupList(groups);
            mIntermediary.setDisplayParseObjectsList(parseObjectsList);
            groupsAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Keeps the dialog in progressDialog so dismissProgressDialog can close it later; the title is
     * fixed and only the message varies.
     */
    private void showProgressDialog(String message) {
        progressDialog = Utilities.progressDialogShow(getActivity(), "Loading Channels", message);
    }

    /**
     * Does nothing when no dialog was created or it is not showing.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }


    /**
     * Acts only on public groups: clears the unread count, then opens the chat for members or for
     * channels already requested here, and otherwise asks to join.
     */
    private void groupSelected(Group group, boolean isMember) {
        try {
            if (group != null) {
                if (group.isPublic()) {
                    group.setUnReadMessagesCount(0);
                    groupsAdapter.notifyDataSetChanged();
                    if (isMember) {
                        navigateToGroupChat(group, true);
                    } else {
                        if (Utilities.checkStringExistanceInList(group.getServerId(), requestedGroupsIds)) {
                            navigateToGroupChat(group, true);
                        } else {
                            sendRequest(group);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user must choose Ok or the
     * cancel button.
     */
    private void sendRequest(final Group group) {
        try {
            AlertDialog.Builder joinGroupDialog = new AlertDialog.Builder(getActivity());
            joinGroupDialog.setMessage(getActivity().getResources().getString(R.string.layout_join_channel_request_message));
            joinGroupDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (groupService.isConnectingToInternet()) {
                            // Online: calls GroupInvitation with the group and current user ids,
                            // opens the chat, adds the group chat and records the id so
                            // groupSelected skips this dialog next time.
                            groupService.GroupInvitation(group.getServerId(), ParseUser.getCurrentUser().getObjectId(), true);
                            navigateToGroupChat(group, true);
                            addNewGroupChat(group.getServerId());
                            requestedGroupsIds.add(group.getServerId());
                            ((HomeActivity) getActivity()).closeSearchView();
                        } else {
                            // Offline, nothing is sent and the dialog still closes below.
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_LONG).show();

                        }
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });

            joinGroupDialog.setNegativeButton(getActivity().getResources().getString(R.string.layout_join_group_request_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            joinGroupDialog.setCancelable(false);
            joinGroupDialog.show();
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }


    @Override
    public void homeSelected() {
        super.homeSelected();
        try {
            // Reloads the list of the current mode.
            refreshList(true);
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Leaves search mode and restores the full list of the current mode; clearing searchList and
     * setting searchFinished lets the next text start a fresh search.
     */
    @Override
    public void cancelSearch() {
        super.cancelSearch();
        try {
            searchMode = false;
            searchFinished = true;
            searchList.clear();
            groupsAdapter.removeHeader(loadingView);
            if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                notifyAdapter(myGroupsList, myGroupsListParseObjs);
            } else {
                notifyAdapter(groupsList, groupsListParseObjs);
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Own-channels mode always filters locally. In all-channels mode an empty text ends the search
     * and other texts are queued. For example, typing a, ab, abc while the remote search for a
     * runs starts only that search and leaves a, ab, abc queued, so its callback reruns with abc.
     */
    @Override
    public void update(String searchText) {
        super.update(searchText);
        try {

            if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                updateMyGroups(searchText);
            } else {
                if (searchText.isEmpty()) {
                    cancelSearch();
                } else {
                    // Start a new search only if none is running; queued texts are handled when it returns
                    if (searchList.isEmpty() || searchFinished) {
                        searchFinished = false;
                        updateGroups(searchText);
                    }
                    searchList.add(searchText);
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Case-insensitive substring match on the names of own channels, skipping null names.
     * groupsIndex advances for every group so each match keeps its ParseObject: with names Books,
     * null, Cooking and text ok, entries 0 and 2 are kept. An empty own list leaves the display
     * unchanged.
     */
    private void updateMyGroups(String searchedText) {
        try {
            if (myGroupsList != null && myGroupsList.size() > 0) {
                int groupsIndex = 0;
                if (searchGroupsList != null && searchParseObjectsList != null) {
                    searchGroupsList.clear();
                    searchParseObjectsList.clear();
                }
                for (Group group : myGroupsList) {
                    if (group.getName() != null) {
                        if (group.getName().toLowerCase().contains(searchedText.toLowerCase())) {
                            searchGroupsList.add(group);
                            searchParseObjectsList.add(myGroupsListParseObjs.get(groupsIndex));
                        }
                    }
                    groupsIndex++;
                }
                notifyAdapter(searchGroupsList, searchParseObjectsList);
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Searches locally once every page is loaded; otherwise, online, it empties the grid, enters
     * search mode and shows a header spinner while the service searches. Offline it falls back to
     * the loaded channels and shows a toast.
     */
    private void updateGroups(final String searchedText) {
        try {
            if (groupsList != null && groupsList.size() > 0 && !loadeMore) {
                searchInExistingGroups(searchedText);
            } else {
                if (groupService.isConnectingToInternet()) {
                    notifyAdapter(new ArrayList<Group>(), new ArrayList<ParseObject>());
                    searchMode = true;
                    groupsAdapter.addHeader(loadingView);
                    groupsAdapter.removeFooter(loadingView);
                    groupService.searchGroups(searchedText, true, new RetrieveGroupsListener() {
                        @Override
                        public void notifyGroupsListRetrieved(final List<Group> groups, final List<ParseObject> parseObjectsList) {
                            try {
                                // More than one queued text means this result is stale, so the
                                // search reruns with the newest text and the queue is emptied; the
                                // stale result is dropped.
                                if (searchList.size() > 1) {
                                    updateGroups(searchList.get(searchList.size() - 1));
                                    searchList.clear();
                                } else {
                                    searchGroupsIds.clear();
                                    searchGroupsIds.addAll(getIds(groups));
                                    getChatItems(searchGroupsIds, new ChatItemsRetrieved() {
                                        @Override
                                        public void notifyChatItems(List<ChatItem> retrievedChatItems) {
                                            // firstPortion false with searchMode set sends the
                                            // batch to the search branch of inflateGroups, which
                                            // removes the spinner and marks the search finished.
                                            getGroupsMembers(retrievedChatItems, groups, parseObjectsList, false);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ChatLogger.logHandledException(ex);
                            }
                        }
                    });
                } else {
                    searchInExistingGroups(searchedText);
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Same filter over the paged list; a ParseObject is added only when that index exists in
     * groupsListParseObjs. It finishes at once, so searchFinished is set here.
     */
    private void searchInExistingGroups(String searchedText) {
        int groupsIndex = 0;
        try {
            if (searchGroupsList != null && searchParseObjectsList != null) {
                searchGroupsList.clear();
                searchParseObjectsList.clear();
            }
            for (Group group : groupsList) {
                if (group.getName() != null) {
                    if (group.getName().toLowerCase().contains(searchedText.toLowerCase())) {
                        searchGroupsList.add(group);
                        if (groupsListParseObjs != null && groupsListParseObjs.size() > groupsIndex) {
                            searchParseObjectsList.add(groupsListParseObjs.get(groupsIndex));
                        }

                    }
                }
                groupsIndex++;
            }
            notifyAdapter(searchGroupsList, searchParseObjectsList);
            searchFinished = true;
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Own channels are not paged, so the footer spinner is removed. Cached own channels are shown
     * at once; otherwise they are filtered from the paged list when all pages are in, or fetched
     * from the service.
     */
    public void getMyGroups() {
        try {
            if (groupsAdapter != null) {
                groupsAdapter.removeFooter(loadingView);
            }
            if (myGroupsList != null && myGroupsList.size() > 0) {
                notifyAdapter(myGroupsList, myGroupsListParseObjs);
            } else {
                if (groupsList != null && groupsList.size() > 0 && !loadeMore) {
                    allGroupsLoaded();
                } else {
                    loadGroupsFromWeb();
                }
            }

        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Online, shows a dialog and asks getMyGroups for the user's channels. A non-empty result is
     * appended to the own lists and ids, then goes through chat items and members with
     * firstPortion true, so inflateGroups shows it and closes the dialog. Offline, only a short
     * toast appears.
     */
    private void loadGroupsFromWeb() {
        try {
            if (groupService.isConnectingToInternet()) {
                showProgressDialog("Loading My Channels, please wait");
                getMyGroups(true, groupService, new RetrieveGroupsListener() {
                    @Override
                    public void notifyGroupsListRetrieved(final List<Group> groups, final List<ParseObject> parseObjectsList) {
                        try {
                            // An empty result is shown and the dialog closed here.
                            if (groups.isEmpty()) {
                                notifyAdapter(groups, parseObjectsList);
                                dismissProgressDialog();
                            } else {
                                myGroupsList.addAll(groups);
                                myGroupsListParseObjs.addAll(parseObjectsList);
                                myGroupsIds.addAll(getIds(groups));
                                // Chat items are fetched for all own ids gathered so far, while
                                // members are fetched only for this result.
                                getChatItems(myGroupsIds, new ChatItemsRetrieved() {
                                    @Override
                                    public void notifyChatItems(List<ChatItem> retrievedChatItems) {
                                        getGroupsMembers(retrievedChatItems, groups, parseObjectsList, true);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    // All channels are already loaded, so the user's own channels are filtered locally
    private void allGroupsLoaded() {
        try {
            // New list objects replace the old ones, and notifyAdapter then hands them to the
            // intermediary.
            myGroupsList = new ArrayList<>();
            myGroupsListParseObjs = new ArrayList<>();
            for (int i = 0; i < groupsList.size(); i++) {
                Group group = groupsList.get(i);
                if (group.getAdmin() != null) {
                    // Own channels are those whose admin has the current Parse user's id.
                    if (group.getAdmin().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                        myGroupsList.add(group);
                        // A ParseObject is copied only when index i exists in groupsListParseObjs.
                        if (i < groupsListParseObjs.size()) {
                            myGroupsListParseObjs.add(groupsListParseObjs.get(i));
                        }
                    }
                }
            }
            notifyAdapter(myGroupsList, myGroupsListParseObjs);
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Online, re-fetches every channel seen so far in one call. The set merges both id lists
     * without duplicates: groupsIds a, b and myGroupsIds b, c give a, b, c in no fixed order.
     * syncInProgress stays true until inflateGroups handles the batch; offline nothing happens and
     * the flag is left as it was.
     */
    private void syncPreviousGroups() {
        try {
            if (groupService.isConnectingToInternet()) {
                syncInProgress = true;
                if (groupsSet != null) {
                    groupsSet.clear();
                }
                groupsSet = new HashSet<String>(groupsIds);

                if (myGroupsIds != null) {
                    if (myGroupsIds.size() > 0) {
                        groupsSet.addAll(myGroupsIds);
                    }
                }

                groupService.getGroupsSync(true, new ArrayList<String>(groupsSet), new RetrieveGroupsListener() {
                    @Override
                    public void notifyGroupsListRetrieved(final List<Group> groups, final List<ParseObject> parseObjectsList) {
                        try {
                            // Chat items are fetched for the same id set, then the batch goes to
                            // inflateGroups with firstPortion false, reaching its merge branch
                            // when no scroll page is pending.
                            getChatItems(new ArrayList<String>(groupsSet), new ChatItemsRetrieved() {
                                @Override
                                public void notifyChatItems(List<ChatItem> retrievedChatItems) {
                                    getGroupsMembers(retrievedChatItems, groups, parseObjectsList, false);
                                }
                            });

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

    /**
     * Runs syncPreviousGroups from doInBackground; the pre- and post-execute hooks only call their
     * super methods.
     */
    private class SyncDataAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            syncPreviousGroups();
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    /**
     * On show, re-registers as an observer and reloads the list of the mode: own channels through
     * getMyGroups; loaded paged channels are redisplayed when the adapter count differs from
     * groupsList, then synced unless a sync is pending; an empty paged list gets a first load. On
     * hide, it unregisters and leaves the preference false, so the next show uses all-channels
     * mode.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            super.onHiddenChanged(hidden);
            if (!hidden) {
                ((HomeActivity) getActivity()).addObserver(this);
                if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                    getMyGroups();
                } else {
                    if (groupsList != null && groupsList.size() > 0) {

                        if (groupsAdapter.getItemCount() == groupsList.size()) {
                            if (!syncInProgress) {
                                new SyncDataAsync().execute();
                            }
                        } else {
                            notifyAdapter(groupsList, groupsListParseObjs);
                            if (!syncInProgress) {
                                new SyncDataAsync().execute();
                            }
                        }
                    } else {
                        loadParseGroups(true);
                    }
                }
            } else {
                ((HomeActivity) getActivity()).removeObserver(this);
                if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("channels_side_menu_navigation")) {
                    SharedPreferencesManager.getInstance(getActivity()).setSideMenuNavigation("channels_side_menu_navigation", false);
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }


    /**
     * Requests the next page with loadParseGroups(false) from a background thread, which is why
     * that method's offline branch posts its UI work to the UI thread.
     */
    private class getMoreGroupsAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadParseGroups(false);
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
