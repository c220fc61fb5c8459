/*
 * Shows groups in a two-column staggered grid in one of two modes, chosen by the shared preference
 * flag "groups_side_menu_navigation": every group, loaded in pages of up to 20, or only the user's
 * own groups. Each load follows one path: a groupService fetch, then getChatItems for the fetched
 * ids, then getGroupsMembers, which counts member replies before inflateGroups merges the result
 * and notifyAdapter pushes it to the grid. Every group list is kept index-aligned with a
 * ParseObject list of the same length, and notifyAdapter always sets both together. The flags
 * syncInProgress, scrollLoading, loadeMore, searchMode and searchFinished link scroll paging,
 * background sync and search text arriving through update. Tapping a private group the user is not
 * a member of opens a join-request flow instead of the chat.
 */
package com.solvanix.nchat.tabsFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import com.solvanix.nchat.model.GroupJoiningRequest;
import com.solvanix.nchat.services.Listeners.ChatItemsRetrieved;
import com.solvanix.nchat.services.Listeners.GroupMembersListener;
import com.solvanix.nchat.services.Listeners.ParseResponseListener;
import com.solvanix.nchat.services.Listeners.RetrieveGroupsListener;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupsFragment extends BaseFragment{

    /**
     * Created only in graoupAdapterInit, which inflateGroups calls on the first full-load result;
     * the scroll listener, search and cancelSearch all call it directly after that.
     */
    private RecyclerViewHeaderFooterAdapter mAdapter;
    /**
     * Holds the list the grid currently shows; notifyAdapter replaces its group list and
     * ParseObject list together, so the two stay paired by index.
     */
    private IRecyclerViewInterface mIntermediary;
    /**
     * Every page loaded in all-groups mode, in load order; index i matches groupsListParseObjs
     * index i.
     */
    private List<Group> groupsList = new ArrayList<>();
    /**
     * Cached groups for my-groups mode; index i matches myGroupsListParseObjs index i; getMyGroups
     * shows it instead of fetching again.
     */
    private List<Group> myGroupsList = new ArrayList<>();
    private List< ParseObject> myGroupsListParseObjs = new ArrayList<>();
    private List< ParseObject> groupsListParseObjs = new ArrayList<>();
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager gaggeredGridLayoutManager;
    private String addedGroupParseObjId = "";
    /**
     * Replaced by each getGroupsMembers call with the retrieved chat items, then read by
     * inflateGroups for the same load.
     */
    private List<ChatItem> chatItems = new ArrayList<>();
    /**
     * Ids of every all-groups page loaded so far; each page request passes it to getGroups, and a
     * full load clears it first so it then holds only the new page's ids.
     */
    private List<String> groupsIds = new ArrayList<>();
    /**
     * Ids fetched by loadMyGroupsFromWeb; syncPreviousGroups merges them into its sync request.
     */
    private List<String> myGroupsIds = new ArrayList<>();
    /**
     * Ids of the latest server search result, rebuilt on each result before its chat items are
     * requested.
     */
    private List<String> searchGroupsIds = new ArrayList<>();
    /**
     * Ids of groups this fragment has sent a join request for; groupClicked shows the pending
     * dialog for these even when checkJoinRequestExistance reports no request.
     */
    private List<String> requestedGroupsIds = new ArrayList<>();

    /**
     * Filtered results built by updateMyGroups and searchInExistingGroups, kept index-aligned with
     * searchParseObjectsList.
     */
    private List<Group> searchGroupsList = new ArrayList<>();
    private List< ParseObject> searchParseObjectsList = new ArrayList<>();
    /**
     * True while a page load or a background sync is running; scroll paging is blocked until
     * inflateGroups clears it, or loadParseGroups when offline.
     */
    private boolean syncInProgress =false;
    /**
     * Stays true until a page returns fewer than 20 groups; once false, scroll paging stops,
     * search filters the loaded groups locally, and getMyGroups can derive my groups from
     * groupsList.
     */
    private boolean loadeMore =true;
    /**
     * Set when a server search starts; while it is true inflateGroups shows results without
     * merging them into groupsList, and scroll paging is blocked. cancelSearch clears it.
     */
    private boolean searchMode =false;
    /**
     * Every search text received since the last server search began; the result callback reruns
     * the search with the last entry when more than one is queued.
     */
    private List<String> searchList = new ArrayList<>();
    /**
     * False while a server search is pending; update starts a new search only when this is true or
     * no text is queued.
     */
    private boolean searchFinished = true;
    /**
     * Count of member replies for the current getGroupsMembers call, reset at the start of each
     * call.
     */
    private int downloadedGroupsMembers;
    /**
     * Union of groupsIds and myGroupsIds, so a group in both is requested once by
     * syncPreviousGroups.
     */
    private Set<String> groupsSet;
    /**
     * Passed to bottomReached on every scroll event.
     */
    private int[] lastScrollPositions ;
    /**
     * Set when a scroll-triggered page load starts, so repeated onScrolled calls do not start more
     * loads; inflateGroups resets it, or loadParseGroups when offline.
     */
    private boolean scrollLoading = false;


    /**
     * A public no-argument constructor is what Android uses to recreate a fragment.
     */
    public GroupsFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        try {
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

            // Two columns, scrolling vertically.
            gaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

            initRecycleViewer(gaggeredGridLayoutManager, recyclerView);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // load the next page of groups when scrolling reaches the bottom
                    if (!SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                        // Paging runs only in all-groups mode, outside a search, with no sync
                        // running, while pages remain, and with no page load already started.
                        if(!searchMode && !syncInProgress)
                            if (loadeMore && !scrollLoading)
                                if (bottomReached(recyclerView, lastScrollPositions)) {
                                    // The footer spinner is added before the load starts.
                                    // loadParseGroups removes it once a short page shows the end
                                    // was reached, or at once when offline.
                                    mAdapter.addFooter(loadingView);
                                    scrollLoading = true;
                                    // The task calls loadParseGroups(false), so no progress dialog
                                    // is shown and syncInProgress is set for the length of the
                                    // page load.
                                    new getMoreGroupsAsync().execute();
                                }
                    }
                }
            });

            // groupService must exist before refreshList, since every load path calls it.
            if (groupService == null)
                initHelperTools();

            // First load with the progress dialog; in all-groups mode this is a full load that
            // replaces the stored list.
            refreshList(true);

            registerAddGroupButtonClick(view);

        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
        return view;
    }

    /**
     * Picks the loader for the current mode; showDialog applies only to all-groups mode, where
     * true means a full reload and false a background load.
     */
    private void refreshList(boolean showDialog) {
        try {
            if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                getMyGroups();
            } else {
                loadParseGroups(showDialog);
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    private void registerAddGroupButtonClick(View fragView) {
        try {
            ImageView addGroupView = (ImageView) fragView.findViewById(R.id.fragment_groups_add_group_view);

            addGroupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Called with false; its result returns through onActivityResult.
                        addNewGorupOChannel(false);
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
     * Handles request code 1234: the group comes from the returned intent and is added only when
     * it has a server id. A group is appended only to lists that already hold groups; an empty
     * list is left for its next full load to fill.
     */
    private void addNewGroup(Intent data) {
        try {
            Group group = getGroup(data, false, addedGroupParseObjId);
            if (group.getServerId() != null) {
                // Each list gets the group's ParseObject at the same index.
                if (groupsList != null && groupsList.size() > 0) {
                    groupsList.add(group);
                    groupsListParseObjs.add(ParseObject.createWithoutData("Group", group.getServerId()));
                }
                if (myGroupsList != null && myGroupsList.size() > 0) {
                    myGroupsList.add(group);
                    myGroupsListParseObjs.add(ParseObject.createWithoutData("Group", group.getServerId()));
                }
                // Whichever list belongs to the current mode is put back on the grid, with the new
                // group at its end.
                if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                    mIntermediary.setGroupList(myGroupsList);
                } else {
                    mIntermediary.setGroupList(groupsList);
                }
                mAdapter.notifyDataSetChanged();
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only successful results are handled; cancelled or failed results leave the lists
            // unchanged.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 1234:
                        try {
                            addNewGroup(data);
                        }catch(Exception ex){
                            ChatLogger.logHandledException(ex);
                        }
                        break;
                    case 777:
                        try {
                            // Request code 777 is handled only when the intent carries "addedIds";
                            // the list passed is the one for the current mode.
                            if (data.hasExtra("addedIds")) {
                                if (!SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                                    membersAddedToGroupChannel(data, groupsList, mAdapter, mIntermediary);
                                } else {
                                    membersAddedToGroupChannel(data, myGroupsList, mAdapter, mIntermediary);
                                }
                            }
                        }catch(Exception ex){
                            ChatLogger.logHandledException(ex);
                        }
                        break;
                    default:
                        break;
                }
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers with HomeActivity's observers; onHiddenChanged removes it when the fragment is
        // hidden and adds it back when shown.
        try {
            ((HomeActivity) getActivity()).addObserver(this);
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Loads one page of all groups. With isShowDialog true it is a full reload under a progress
     * dialog that replaces groupsIds and groupsList; with false it is a page or sync load that
     * appends. Online results go through getChatItems and getGroupsMembers to inflateGroups.
     */
    private void loadParseGroups(final boolean isShowDialog) {
        try {
            if (isShowDialog) {
                dismissProgressDialog();
                showProgresDialog("Loading groups", "Loading groups, please wait");
            } else {
                syncInProgress = true;
            }
            if (groupService.isConnectingToInternet()) {
                groupService.getGroups(groupsIds,false, new RetrieveGroupsListener() {
                    @Override
                    public void notifyGroupsListRetrieved(final List<Group> groupList, final List<ParseObject> groupsListParseObj) {
                        try {
                            // Pages hold up to 20 groups, so a shorter page marks the end: for
                            // example 13 groups sets loadeMore to false and removes the footer
                            // spinner, and scrolling requests no more pages.
                            if (groupList.size() < 20) {
                                loadeMore = false;
                                if (mAdapter != null)
                                    mAdapter.removeFooter(loadingView);
                            }

                            // Without the clear, a page load appends, so groupsIds grows 20, 40,
                            // 60 as pages arrive; getChatItems then receives every loaded id, not
                            // only this page's.
                            if (isShowDialog)
                                groupsIds.clear();
                            groupsIds.addAll(getIds(groupList));
                            getChatItems(groupsIds, new ChatItemsRetrieved() {
                                @Override
                                public void notifyChatItems(List<ChatItem> chatItems) {
                                    getGroupsMembers(chatItems, groupList, groupsListParseObj, isShowDialog);
                                }
                            });
                        } catch (Exception ex) {
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });
            } else {
                // A page load runs on getMoreGroupsAsync's thread, so the screen is updated on the
                // UI thread. Its flags and footer spinner are cleared, so scrolling can request the
                // page again.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (!isShowDialog) {
                            syncInProgress = false;
                            scrollLoading = false;
                            mAdapter.removeFooter(loadingView);
                        }
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Requests the members of every group and counts the replies; inflateGroups runs only when the
     * count reaches groupList.size(). Example: 5 groups means inflation after the fifth reply.
     * groupList and groupsListParseObj must be the same length and index-aligned. An empty
     * groupList needs no request and is inflated at once.
     */
    private void getGroupsMembers(final List<ChatItem> retrievedChatItems, final List<Group> groupList, final List<ParseObject> groupsListParseObj, final boolean isShowDialog) {
        try {
            // The field is replaced only when both lists are non-null; otherwise the previous chat
            // items stay for inflateGroups.
            if(chatItems !=null && retrievedChatItems !=null) {
                chatItems.clear();
                chatItems = retrievedChatItems;
            }
            downloadedGroupsMembers = 0;
            // No member request is made for an empty list, so no reply would arrive; inflating
            // here still clears the flags and dismisses the dialog.
            if (groupList.isEmpty())
                inflateGroups(groupList, isShowDialog, groupsListParseObj);
            for (int i = 0; i < groupList.size(); i++) {
                // Fetches the members of each group with its ParseObject at the same index, which
                // is why the two lists must be aligned.
                groupService.getGroupMembers(groupList.get(i), groupsListParseObj.get(i), new GroupMembersListener() {
                    @Override
                    public void notifyGroupMembersReturned(Group group, String groupId, List<ParseUser> groupMembersList) {
                        try {
                            downloadedGroupsMembers++;
                            // inflate once the members of every group have been downloaded
                            if (downloadedGroupsMembers == groupList.size()) {
                                inflateGroups(groupList, isShowDialog, groupsListParseObj);
                            }
                        }catch(Exception ex){
                            ChatLogger.logHandledException(ex);
                        }

                    }
                });
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Merges a finished load into the fragment's lists and shows it. There are three cases: a
     * search result is only displayed; a background load is appended as a page when scrollLoading
     * is set, or otherwise passed to syncMyGroups as a sync; a full load replaces groupsList in
     * all-groups mode and closes the dialog.
     */
    private void inflateGroups(List<Group> groupList, boolean isShowDialog, List<ParseObject> groupsListParseObj) {
        try {
            // Skipped when the load returned no chat items.
            if (chatItems.size() > 0) {
                setChatItemsToList(groupList, chatItems);
            }
            // Search results are displayed but not stored, so cancelSearch can put the full list
            // back; searchFinished lets the next queued text start a search.
            if (searchMode) {
                notifyAdapter(groupList, groupsListParseObj);
                mAdapter.removeHeader(loadingView);
                searchFinished = true;
            } else {
                if (!isShowDialog) {
                    // scrollLoading tells a page load, which appends, from a sync of already
                    // loaded groups, which updates both cached lists with the fresh groups.
                    if(scrollLoading){
                        groupsList.addAll(groupList);
                        groupsListParseObjs.addAll(groupsListParseObj);
                    }else {
                        syncMyGroups(groupsList, groupList);
                        syncMyGroups(myGroupsList, groupList);
                    }
                    // After either a page load or a sync the whole groupsList is shown, not only
                    // the received groups.
                    notifyAdapter(groupsList, groupsListParseObjs);
                } else {
                    // A full load in all-groups mode also stores the page in place of the groups
                    // loaded before, as it did groupsIds. The adapter is created on the first
                    // result, and only the received page is displayed.
                    if (!SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                        groupsList.clear();
                        groupsListParseObjs.clear();
                        groupsList.addAll(groupList);
                        groupsListParseObjs.addAll(groupsListParseObj);
                    }
                    if (mAdapter == null)
                        graoupAdapterInit();
                    // Shows the received groups; in all-groups mode this equals groupsList after
                    // the replacement, and in my-groups mode it is the list loadMyGroupsFromWeb
                    // has just appended to myGroupsList.
                    notifyAdapter(groupList, groupsListParseObj);
                    dismissProgressDialog();
                }
                if (searchMode) {
                    mAdapter.removeHeader(loadingView);
                    searchFinished =true;
                }
                // Clearing both flags lets scrolling and the next sync start again.
                if(syncInProgress)
                    syncInProgress =false;
                if(scrollLoading)
                    scrollLoading=false;
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    private void graoupAdapterInit() {
        try {
            // The intermediary starts on groupsList and its ParseObjects, and each tap on a group
            // reaches groupClicked with the membership flag.
            mIntermediary = new RecycleViewerItem(getActivity(), groupsList, groupsListParseObjs, new GroupSelectedListener() {
                @Override
                public void onGroupSelected(boolean isMember, Group group) {
                    groupClicked(group, isMember);
                }
            });
            // The header/footer adapter wraps the intermediary; the loading spinner is added and
            // removed through it as header or footer.
            mAdapter = new RecyclerViewHeaderFooterAdapter(gaggeredGridLayoutManager, mIntermediary);
            recyclerView.setAdapter(mAdapter);
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Both lists are set before the refresh so the grid never pairs a group with a ParseObject
     * from another list.
     */
    private void notifyAdapter(List<Group> groupList, List<ParseObject> groupsListParseObj) {
        try {
            mIntermediary.setGroupList(groupList);
            mIntermediary.setDisplayParseObjectsList(groupsListParseObj);
            mAdapter.notifyDataSetChanged();
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    private void showProgresDialog(String tittle , String message) {
        // Only the latest dialog is kept, so loadParseGroups dismisses the current one before
        // showing another.
        progressDialog = Utilities.progressDialogShow(getActivity(), tittle, message);
    }

    /**
     * Does nothing when no dialog exists or it is no longer showing.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Acts only on a non-null group whose isPublic() is false. A non-member in all-groups mode
     * goes through the join-request check; members, and every tap in my-groups mode, open the chat
     * with the unread count reset to zero.
     */
    private void groupClicked(final Group selectedGroup, boolean isMember) {
        try {
            if (selectedGroup != null && !selectedGroup.isPublic()) {
                if (!isMember && !SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                    if (groupService.isConnectingToInternet()) {
                        showProgresDialog("" , "Loading");
                        // The ParseObject is looked up by server id in the list on screen, so taps
                        // work on search results as well as full lists.
                        final ParseObject selectedGroupObject = Utilities.findObjectById(selectedGroup.getServerId(), mIntermediary.getDisplayParseObjectsList());
                        groupService.checkJoinRequestExistance(selectedGroupObject, new ParseResponseListener() {
                            @Override
                            public void notifyParseResult(boolean requestExists) {
                                try {
                                    dismissProgressDialog();
                                    // Either a request on the server or one recorded by this
                                    // fragment leads to the pending dialog; only when neither
                                    // exists is the user offered to send one.
                                    if (requestExists) {
                                        pendingRequestDialog();
                                    } else {
                                        if(Utilities.checkStringExistanceInList(selectedGroup.getServerId(), requestedGroupsIds))
                                            pendingRequestDialog();
                                        else
                                            sendRequestDialog(selectedGroupObject);
                                    }
                                }catch(Resources.NotFoundException ex){
                                    dismissProgressDialog();
                                    ChatLogger.logHandledException(ex);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                    }
                } else {
                    selectedGroup.setUnReadMessagesCount(0);
                    mAdapter.notifyDataSetChanged();
                    navigateToGroupChat(selectedGroup, false);
                }
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Asks the user to confirm a join request; the dialog cannot be dismissed without choosing a
     * button. On confirmation, the request pairs the group with the current user, is sent through
     * groupService, and the group's id goes into requestedGroupsIds, so later taps show the
     * pending dialog.
     */
    private void sendRequestDialog(final ParseObject selectedGroup) {
        try {
            AlertDialog.Builder joinGroupDialog = new AlertDialog.Builder(getActivity());
            joinGroupDialog.setMessage(getActivity().getResources().getString(R.string.layout_join_group_request_message));

            joinGroupDialog.setPositiveButton(getActivity().getResources().getString((R.string.layout_join_group_request_request)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (groupService.isConnectingToInternet()) {
                            GroupJoiningRequest groupJoiningRequest = new GroupJoiningRequest();
                            if (selectedGroup != null) {
                                groupJoiningRequest.setGroup(selectedGroup);
                            }
                            groupJoiningRequest.setUser(ParseUser.getCurrentUser());
                            groupService.sendJoinGroup(groupJoiningRequest);
                            requestedGroupsIds.add(selectedGroup.getObjectId());
                        } else
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        ChatLogger.logHandledException(ex);
                        dialog.dismiss();
                    }
                }
            });

            joinGroupDialog.setNegativeButton(getActivity().getResources().getString((R.string.layout_join_group_request_cancel)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            joinGroupDialog.setCancelable(false);
            joinGroupDialog.show();
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Tells the user a join request is already pending; only the OK button closes it.
     */
    private void pendingRequestDialog() {
        try {
            AlertDialog.Builder joinGroupDialog = new AlertDialog.Builder(getActivity());
            joinGroupDialog.setMessage(getActivity().getResources().getString(R.string.layout_join_group_pendind_request_message));

            joinGroupDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            joinGroupDialog.setCancelable(false);
            joinGroupDialog.show();
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void homeSelected() {
        super.homeSelected();
        // Selecting home reloads the list of the current mode, all groups with the progress dialog.
        try {refreshList(true);
        }catch(Exception ex){
        ChatLogger.logHandledException(ex);
    }
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        try {
            searchMode = false;
            searchFinished = true;
            searchList.clear();
            mAdapter.removeHeader(loadingView);
            if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation"))
                notifyAdapter(myGroupsList, myGroupsListParseObjs);
            else
                notifyAdapter(groupsList, groupsListParseObjs);
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void update(String data) {
        super.update(data);
        try {
            if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                updateMyGroups(data);
            } else {
                if(data.isEmpty()){
                    cancelSearch();
                } else {
                    if(searchList.isEmpty() || searchFinished) {
                        searchFinished = false;
                        updateGroups(data);
                    }
                    searchList.add(data);
                }
            }
        } catch (Exception ex) {
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Keeps the groups whose name contains the text, ignoring case, and shows them; groupsIndex
     * picks the ParseObject at the same position. Example: "club" matches "Chess Club". With no
     * cached groups the display is left as it is.
     */
    private void updateMyGroups(String data) {
        try {
            if (myGroupsList != null && myGroupsList.size() > 0) {
                int groupsIndex = 0;
                if (searchGroupsList != null && searchParseObjectsList != null) {
                    searchGroupsList.clear();
                    searchParseObjectsList.clear();
                }
                for (Group group : myGroupsList) {
                    if (group.getName() != null && group.getName().toLowerCase().contains(data.toLowerCase())) { //search by name
                        searchGroupsList.add(group);
                        searchParseObjectsList.add(myGroupsListParseObjs.get(groupsIndex));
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
     * When every page is loaded, the loaded groups are filtered locally. Otherwise, when online,
     * the grid is emptied, a header spinner is shown and the server is searched; when offline, the
     * groups loaded so far are filtered and a network error toast is shown.
     */
    private void updateGroups(final String data) {
        try {
            if (groupsList != null && groupsList.size() > 0&& !loadeMore) {
                searchInExistingGroups(data);
            } else {
            if (groupService.isConnectingToInternet()) {
                notifyAdapter(new ArrayList<Group>(), new ArrayList<ParseObject>());
                searchMode = true;
                mAdapter.addHeader(loadingView);
                // The paging footer is taken down so only the search spinner shows during the
                // search.
                mAdapter.removeFooter(loadingView);
                    groupService.searchGroups(data, false, new RetrieveGroupsListener() {
                        @Override
                        public void notifyGroupsListRetrieved(final List<Group> groupList, final List<ParseObject> groupsListParseObj) {
                            try {
                                // newer search texts arrived meanwhile: search only for the latest one
                                if(searchList.size() > 1) {
                                    updateGroups(searchList.get(searchList.size() - 1));
                                    searchList.clear();
                                }else {
                                    // The result ids replace the previous search's ids; with
                                    // searchMode already true, inflateGroups will display these
                                    // results without storing them.
                                    searchGroupsIds.clear();
                                    searchGroupsIds.addAll(getIds(groupList));
                                    getChatItems(searchGroupsIds, new ChatItemsRetrieved() {
                                        @Override
                                        public void notifyChatItems(List<ChatItem> chatItems) {
                                            getGroupsMembers(chatItems, groupList, groupsListParseObj, false);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ChatLogger.logHandledException(ex);
                            }
                        }
                    });
            } else {
                searchInExistingGroups(data);
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
        }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Same filter as updateMyGroups over groupsList; the bound check skips a ParseObject when that
     * list is shorter. searchFinished is set at once, since nothing asynchronous runs.
     */
    private void searchInExistingGroups(String data) {
        try {
            int groupsIndex = 0;
            if (searchGroupsList != null && searchParseObjectsList != null) {
                searchGroupsList.clear();
                searchParseObjectsList.clear();
            }
            for (Group group : groupsList) {
                if (group.getName() != null && group.getName().toLowerCase().contains(data.toLowerCase())) { //search by name
                    searchGroupsList.add(group);
                    if(groupsListParseObjs != null && groupsListParseObjs.size() > groupsIndex)
                        searchParseObjectsList.add(groupsListParseObjs.get(groupsIndex));
                }
                groupsIndex++;
            }
            notifyAdapter(searchGroupsList, searchParseObjectsList);
            searchFinished = true;
        }catch (Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Entry point for my-groups mode. It removes any paging footer, then shows the cache if
     * present, derives the list from groupsList when every page is loaded, and otherwise fetches
     * from the web.
     */
    public void getMyGroups() {
        try {
            if(mAdapter != null)
                mAdapter.removeFooter(loadingView);
            if (myGroupsList != null && myGroupsList.size() > 0) {
                notifyAdapter(myGroupsList, myGroupsListParseObjs);
            }else if(groupsList != null && groupsList.size() > 0 && !loadeMore){
                allGroupsLoaded();
            }
            else {
                loadMyGroupsFromWeb();
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    private void loadMyGroupsFromWeb() {
        try {
            if (groupService.isConnectingToInternet()) {
                // A dialog is shown only when online; offline shows only the toast.
                showProgresDialog("Loading Groups", "Loading My Groups, please wait");
                getMyGroups(false, groupService, new RetrieveGroupsListener() {
                    @Override
                    public void notifyGroupsListRetrieved(final List<Group> groupList, final List<ParseObject> groupsListParseObj) {
                        // An empty result is displayed and the dialog dismissed here.
                        if (groupList.isEmpty()) {
                            notifyAdapter(groupList, groupsListParseObj);
                            dismissProgressDialog();
                        } else {
                            // A non-empty result is appended to the cache and its ids, then goes
                            // through the chat-item and member chain with isShowDialog true, so
                            // inflateGroups closes the dialog; in this mode it leaves groupsList
                            // alone.
                            myGroupsList.addAll(groupList);
                            myGroupsListParseObjs.addAll(groupsListParseObj);
                            myGroupsIds.addAll(getIds(groupList));
                            getChatItems(myGroupsIds, new ChatItemsRetrieved() {
                                @Override
                                public void notifyChatItems(List<ChatItem> chatItems) {
                                    getGroupsMembers(chatItems, groupList, groupsListParseObj, true);
                                }
                            });
                        }
                    }
                });
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Rebuilds my groups from scratch by keeping each loaded group whose admin's object id matches
     * the current user's. getMyGroups calls this only once loadeMore is false, so every page has
     * been checked. The bound check skips a ParseObject when that list is shorter.
     */
    private void allGroupsLoaded() {
        try {
            myGroupsList = new ArrayList<>();
            myGroupsListParseObjs = new ArrayList<>();
            // my groups are the loaded groups administered by the current user
            for (int i=0;i<groupsList.size();i++) {
                Group group = groupsList.get(i);
                if (group.getAdmin() != null && group.getAdmin().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    myGroupsList.add(group);
                    if (i<groupsListParseObjs.size())
                        myGroupsListParseObjs.add(groupsListParseObjs.get(i));
                }
            }
            notifyAdapter(myGroupsList, myGroupsListParseObjs);
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    /**
     * Refreshes every group already loaded in either mode. Example: groupsIds [a, b] and
     * myGroupsIds [b, c] give the set {a, b, c}, so three groups are requested. The result reaches
     * inflateGroups with isShowDialog false and scrollLoading false, so both cached lists are
     * synced. Offline, nothing runs and syncInProgress is left as it was.
     */
    private void syncPreviousGroups() {
        try {
            if(groupService.isConnectingToInternet()) {
                syncInProgress = true;
                if(groupsSet != null)
                    groupsSet.clear();
                groupsSet = new HashSet<>(groupsIds);
                if (myGroupsIds != null && myGroupsIds.size() > 0)
                    groupsSet.addAll(myGroupsIds);
                groupService.getGroupsSync(false, new ArrayList<>(groupsSet), new RetrieveGroupsListener() {
                    @Override
                    public void notifyGroupsListRetrieved(final List<Group> groupList, final List<ParseObject> groupsListParseObj) {
                        try {
                            getChatItems(new ArrayList<>(groupsSet), new ChatItemsRetrieved() {
                                @Override
                                public void notifyChatItems(List<ChatItem> chatItems) {
                                    getGroupsMembers(chatItems, groupList, groupsListParseObj, false);
                                }
                            });
                        }catch(Exception ex){
                            ChatLogger.logHandledException(ex);
                        }
                    }
                });
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            super.onHiddenChanged(hidden);
            if (!hidden) {
                ((HomeActivity) getActivity()).addObserver(this);
                if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation")) {
                    getMyGroups();
                } else if (groupsList != null && groupsList.size() > 0) {
                    // A count different from groupsList's size means the grid is showing another
                    // list, such as search results or my groups, so groupsList is put back before
                    // the sync.
                    if (mAdapter.getItemCount() == groupsList.size()) {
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
                        // Nothing is loaded yet, so a full load with the dialog runs.
                        loadParseGroups(true);
                }
            } else {
                ((HomeActivity) getActivity()).removeObserver(this);
                if (SharedPreferencesManager.getInstance(getActivity()).getSideMenuNavigation("groups_side_menu_navigation"))
                    SharedPreferencesManager.getInstance(getActivity()).setSideMenuNavigation("groups_side_menu_navigation", false);
            }
        }catch(Exception ex){
            ChatLogger.logHandledException(ex);
        }


    }

    /**
     * Runs loadParseGroups(false) from doInBackground for scroll paging; onPreExecute and
     * onPostExecute add nothing beyond the base calls.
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

    /**
     * Runs syncPreviousGroups from doInBackground; onHiddenChanged starts it only when
     * syncInProgress is false.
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
}
