/*
 * Runs the main screen: a three-tab widget switches between people, groups and channels fragments,
 * a navigation drawer mirrors those tabs and adds a profile entry and log-out, and a toolbar
 * search view passes query text to registered fragments. Tab changes and drawer picks both go
 * through addFragment, which hides every attached fragment and then shows, or lazily adds, the one
 * tagged for the index. Fragments register as SearchObserver instances through addObserver, and
 * query text, cancel and group or channel reloads are sent to that list. The searchOpened flag
 * makes opening and closing search repeatable without effect. The Parse user's onLine field is set
 * true on create and false on back-exit, destroy and log-out.
 */
package com.solvanix.nchat.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.nchat.App;
import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.adapter.NavigationDrawerAdapter;
import com.solvanix.nchat.listeners.SearchObserver;
import com.solvanix.nchat.listeners.SideMenuListener;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.manager.SharedPreferencesManager;
import com.solvanix.nchat.services.IUserService;
import com.solvanix.nchat.services.UserService;
import com.solvanix.nchat.tabsFragments.ChannelsFragment;
import com.solvanix.nchat.tabsFragments.GroupsFragment;
import com.solvanix.nchat.tabsFragments.SingleTabWidget;
import com.solvanix.nchat.tabsFragments.UsersFragment;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends ActionBarActivity {

    private FragmentTabHost mTabHost;
    private TextView homeToolbarTextView;
    private ImageView searchImgView;
    /**
     * Kept in step with searchOpened by openSearchView and closeSearchView, which show and hide
     * it.
     */
    public SearchView searchView;
    private ImageView searchIcon;
    private ImageView homeSearchIconImgView;
    private LinearLayout toolbarContainerLayout;
    private FragmentDrawer fragmentDrawer;
    private Toolbar toolbar;
    /**
     * Formatted with index + 1, so tab 0 uses the tag Fragment_1 and tab 2 uses Fragment_3;
     * addFragment finds an existing fragment by this tag instead of creating another.
     */
    private final String FRAGMENT_TAG_FORMAT = "Fragment_%s";
    /**
     * True between openSearchView and closeSearchView; each returns early when the flag already
     * has the value it would set, so repeated calls change nothing.
     */
    public boolean searchOpened = false;
    /**
     * Search listeners, at most one per concrete class (see addObserver); cleared in onDestroy.
     */
    private List<SearchObserver> observersList = new ArrayList<>();
    /**
     * Tab indexes 0, 1 and 2 match the createFragment cases and the first three drawer positions.
     */
    private SingleTabWidget tabWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_home);

            // This global flag is cleared again on back-exit and in onDestroy.
            Utilities.homeActivityIsAlife = true;

            setTabs();

            // Marks the Parse user online; setCurrentUserState skips the save when no user is
            // logged in.
            setCurrentUserState(true);

            // Runs before the view lookups under container_toolbar below, so the toolbar it
            // appends there, with its search icon, is already present when onCreate looks that
            // icon up by the same id.
            getToolbar();
            // Both navigation flags start false; picking Groups or Channels in the drawer sets the
            // matching flag to true.
            SharedPreferencesManager.getInstance(this).setSideMenuNavigation("channels_side_menu_navigation", false);
            SharedPreferencesManager.getInstance(this).setSideMenuNavigation("groups_side_menu_navigation", false);

            fragmentDrawer = (FragmentDrawer) getFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

            fragmentDrawer.setListener(new SideMenuListener() {

                @Override
                public void onUserProfileSelected() {
                    try {
                        Intent userProfileIntent = new Intent(HomeActivity.this, ProfileActivity.class);
                        startActivity(userProfileIntent);
                        closeSideMenu();
                    } catch (Exception exception) {
                        ChatLogger.logHandledException(exception);
                    }
                }

                @Override
                public void onSideMenuItemSelected(int itemPosition) {
                    try {
                        // The drawer list is disabled while the pick is handled and enabled again
                        // after the search is closed.
                        fragmentDrawer.recyclerView.setEnabled(false);
                        closeSideMenu();
                        switch (itemPosition) {
                            // Position 0 is the people tab; the tab is switched and its fragment
                            // shown only when it is not already current, so picking it again does
                            // nothing here.
                            case 0:
                                if (tabWidget.getCurrentTab() != 0) {
                                    tabWidget.setCurrentTab(0);
                                    addFragment(0);
                                }
                                break;
                            case 1:
                                SharedPreferencesManager.getInstance(HomeActivity.this).setSideMenuNavigation("groups_side_menu_navigation", true);
                                if (tabWidget.getCurrentTab() != 1) {
                                    tabWidget.setCurrentTab(1);
                                    addFragment(1);
                                }
                                // Runs even when the groups tab was already current, so picking
                                // Groups in the drawer always asks a registered GroupsFragment to
                                // reload.
                                notifyGetMyGroups();
                                break;
                            case 2:
                                SharedPreferencesManager.getInstance(HomeActivity.this).setSideMenuNavigation("channels_side_menu_navigation", true);
                                if (tabWidget.getCurrentTab() != 2) {
                                    tabWidget.setCurrentTab(2);
                                    addFragment(2);
                                }
                                notifyGetMyChannels();
                                break;
                            // Position 3 logs out; userLogout finishes this activity when online,
                            // or only shows a toast when offline.
                            case 3:
                                userLogout();
                                break;
                        }

                        // The drawer highlight follows the picked position, including 3.
                        changeSideMenuSelection(itemPosition);

                        // Any open search is closed after navigation, which also sends
                        // cancelSearch to the observers.
                        closeSearchView();
                        fragmentDrawer.recyclerView.setEnabled(true);
                    } catch (Exception e) {
                        ChatLogger.logHandledException(e);
                    }
                }
            });
            fragmentDrawer.setLoginUserData(HomeActivity.this);
            homeSearchIconImgView = (ImageView) findViewById(R.id.home_toolbar_search);

                /* search implement */

            toolbarContainerLayout = (LinearLayout) findViewById(R.id.container_toolbar);
            homeToolbarTextView = (TextView) toolbarContainerLayout.findViewById(R.id.home_toolbar_title);
            searchView = (SearchView) toolbarContainerLayout.findViewById(R.id.home_toolbar_search_view);
            searchImgView = (ImageView) toolbarContainerLayout.findViewById(R.id.home_toolbar_search);
            // search_mag_icon and search_src_text are ids of views inside the support SearchView's
            // own layout.
            searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            searchIcon.setImageResource(R.drawable.ic_action_search);
            // New RelativeLayout params pin the magnifier icon to the right edge, replacing its
            // previous params.
            RelativeLayout.LayoutParams searchViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            searchViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            searchIcon.setLayoutParams(searchViewParams);
            // The search view starts hidden; openSearchView shows it when the toolbar search icon
            // is tapped.
            searchView.setVisibility(View.GONE);

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    try {
                        closeSearchView();
                    } catch (Exception exception) {
                        ChatLogger.logHandledException(exception);
                    }
                    // Returning false lets SearchView run its own close handling after
                    // closeSearchView has reset the query and visibility.
                    return false;
                }
            });


            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    try {
                        // Each submitted query goes to every observer, and the drawer highlight is
                        // reset to position 0.
                        notifyObservers(query);
                        changeSideMenuSelection(0);
                    } catch (Exception exception) {
                        ChatLogger.logHandledException(exception);
                    }
                    // Returning false leaves the default submit handling to SearchView.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        // Every text change reaches the observers, including the empty string that
                        // closeSearchView's setQuery("", false) produces before cancelSearch is
                        // sent.
                        notifyObservers(newText);
                        changeSideMenuSelection(0);
                    } catch (Exception exception) {
                        ChatLogger.logHandledException(exception);
                    }
                    return false;
                }
            });


            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setHintTextColor(getResources().getColor(R.color.home_toolbar_search_hint_text));

            // Replace the search field's cursor drawable via reflection
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            // setAccessible is needed because the field is private in TextView; as this is the
            // last setup step, a missing field only skips the cursor change and is logged below.
            f.setAccessible(true);
            f.set(searchEditText, R.drawable.drawable_white_cursor);
        } catch (Exception e) {
            // Any failure during setup is logged and the steps after it are skipped; the activity
            // stays open.
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Logs out only while the device is reported online; offline, it shows a network-error toast
     * and changes nothing.
     */
    private void userLogout() {
        try {
            IUserService userService = UserService.getInstance(HomeActivity.this);
            if (userService.isConnectingToInternet()) {
                // The online flag is saved before userService.userLogout() runs: a save still
                // running at log-out would store the user as the current one again.
                ParseUser.getCurrentUser().put("onLine", false);
                ParseUser.getCurrentUser().save();
                userService.userLogout();

                // The installation loses its user link and is saved with saveEventually, which
                // Parse retries later if the save cannot run now.
                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                if (parseInstallation != null) {
                    parseInstallation.remove("user");
                    parseInstallation.saveEventually();
                }
                // Clears every notification this app has posted.
                NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyManager.cancelAll();
                Intent loginSignUpIntent = new Intent(HomeActivity.this, LoginSignUpActivity.class);
                startActivity(loginSignUpIntent);
                // finish removes this activity, so Back from the login screen does not return
                // here.
                finish();
            } else {
                Toast.makeText(HomeActivity.this, getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Writes onLine to the current Parse user without blocking; a null user is skipped, and a
     * failed save is not reported here.
     */
    private void setCurrentUserState(boolean state) {
        try {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                user.put("onLine", state);
                user.saveInBackground();
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Acts only while searchOpened is true: it clears the query, hides the search view, shows the
     * title and search icon again, and tells observers to cancel before resetting the flag.
     */
    public void closeSearchView() {
        try {
            if (searchOpened) {
                searchView.setQuery("", false);
                searchView.setVisibility(View.GONE);
                // homeSearchIconImgView and searchImgView are both looked up by
                // R.id.home_toolbar_search, so this restores the icon that openSearchView hid.
                homeSearchIconImgView.setVisibility(View.VISIBLE);
                homeToolbarTextView.setVisibility(View.VISIBLE);
                notifyCancelSearch();
                searchOpened = false;
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private void openSearchView() {
        try {
            if (!searchOpened) {
                searchView.setVisibility(View.VISIBLE);
                searchImgView.setVisibility(View.GONE);
                // setIconified(false) expands the view so its text field is shown.
                searchView.setIconified(false);
                homeToolbarTextView.setVisibility(View.GONE);
                searchOpened = true;
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }


    /**
     * Moves the drawer highlight; nothing happens while the drawer has no adapter.
     */
    private void changeSideMenuSelection(int selectedSideMenuItemPosition) {
        try {
            NavigationDrawerAdapter navigationDrawerAdapter = fragmentDrawer.getNavigationDrawerAdapter();
            if (navigationDrawerAdapter != null) {
                navigationDrawerAdapter.setSelectedItemPosition(selectedSideMenuItemPosition);
                navigationDrawerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }


    /**
     * Adds three tabs; a tab change resets the drawer's current item, shows that tab's fragment
     * and closes any open search.
     */
    private void setTabs() {
        try {
            tabWidget = (SingleTabWidget) findViewById(R.id.tabs);
            tabWidget.setDividerPadding(1);
            tabWidget.setLayout(R.layout.single_tab_indicator);
            tabWidget.addTab(0, "People");
            tabWidget.addTab(0, "Groups");
            tabWidget.addTab(0, "Channels");
            tabWidget.setOnTabChangedListener(new SingleTabWidget.OnTabChangedListener() {
                @Override
                public void onTabChanged(int index) {
                    fragmentDrawer.setCurrentItem(0);
                    addFragment(index);
                    closeSearchView();
                }
            });

            // Tab 0 is selected at start-up, and its fragment is added directly.
            tabWidget.setCurrentTab(0);
            addFragment(0);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Hides every fragment the support manager holds, then shows the one tagged for index, or
     * creates it and adds it to fragment_container, all in one commit. Example: index 1 looks for
     * Fragment_2; the first time it is absent, so a GroupsFragment is added; later calls only show
     * it, keeping its state.
     */
    public void addFragment(int index) {
        try {
            String tag = String.format(FRAGMENT_TAG_FORMAT, (index + 1));
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            List<Fragment> fragments = manager.getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    transaction.hide(f);
                }
            }

            Fragment fragment = manager.findFragmentByTag(tag);

            if (fragment == null) {
                fragment = createFragment(index);
                transaction.add(R.id.fragment_container, fragment, tag);
            } else
                transaction.show(fragment);
            // commit is asynchronous; the change is applied on a later pass of the main thread.
            transaction.commit();
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

    }

    /**
     * Index 0 gives UsersFragment, 1 GroupsFragment and 2 ChannelsFragment; any other index
     * reaches return null.
     */
    private Fragment createFragment(int index) {
        try {
            switch (index) {
                case 0:
                    return new UsersFragment();
                case 1:
                    return new GroupsFragment();
                case 2:
                    return new ChannelsFragment();
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }

        return null;
    }

    /**
     * Inflates home_toolbar without a parent and appends it to container_toolbar, then wires its
     * search icon to openSearchView and its menu icon to openSideMenu.
     */
    private void getToolbar() {
        try {
            Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.home_toolbar, null);
            LinearLayout toolbarContainerLayout = (LinearLayout) findViewById(R.id.container_toolbar);
            toolbarContainerLayout.addView(toolbar);

            ImageView homeSearchIconImgView = (ImageView) toolbarContainerLayout.findViewById(R.id.home_toolbar_search);
            homeSearchIconImgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        openSearchView();
                    } catch (Exception exc) {
                        ChatLogger.logHandledException(exc);
                    }
                }
            });


            ImageView homeToolbarMenu = (ImageView) toolbarContainerLayout.findViewById(R.id.home_toolbar_menu);
            homeToolbarMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        openSideMenu();
                    } catch (Exception ex) {
                        ChatLogger.logHandledException(ex);
                    }
                }
            });

        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * openSideMenu, closeSideMenu and isSideMenuOpened all address the Gravity.LEFT drawer of
     * drawer_layout.
     */
    private void openSideMenu() {
        try {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.openDrawer(Gravity.LEFT);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    private void closeSideMenu() {
        try {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(Gravity.LEFT);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Returns false when the lookup or check throws.
     */
    private boolean isSideMenuOpened() {
        boolean isSideMenuOpened = false;
        try {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            isSideMenuOpened = drawerLayout.isDrawerOpen(Gravity.LEFT);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
        return isSideMenuOpened;
    }

    /**
     * Duplicates are judged by concrete class name, not by instance: if a UsersFragment is already
     * listed, a second UsersFragment instance is ignored even though it is a different object.
     */
    public void addObserver(SearchObserver observerFragment) {
        boolean exist = false;
        try {
            for (SearchObserver mObserverFragment : observersList) {
                if (observerFragment.getClass().getName().equals(mObserverFragment.getClass().getName()))
                    exist = true;
            }
            if (!exist)
                observersList.add(observerFragment);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Removes by equals, so an instance that addObserver skipped as a duplicate is not found, and
     * the listed one stays.
     */
    public void removeObserver(SearchObserver observerFragment) {
        try {
            observersList.remove(observerFragment);
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Sends the text to each observer in registration order; if one throws, the rest of the loop
     * is skipped and the exception is logged.
     */
    public void notifyObservers(String searchStr) {
        try {
            for (SearchObserver observerFragment : observersList) {
                observerFragment.update(searchStr);
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Refreshes the drawer header only when the shared flags report a change; each flag is
     * cleared, so the refresh happens once per change.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Utilities.DATA_CHANGED) {
            fragmentDrawer.userEmailTextView.setText(ParseUser.getCurrentUser().getEmail());
            fragmentDrawer.userNameTextView.setText(ParseUser.getCurrentUser().getUsername());
            Utilities.DATA_CHANGED = false;
        }
        if (Utilities.PROFILE_CHANGED) {
            Utilities.PROFILE_CHANGED = false;
            // With no avatar file the bundled default image is used; otherwise the image loader
            // loads the file URL with the app's shared options.
            if (ParseUser.getCurrentUser().getParseFile("avatar") != null) {
                ImageLoader.getInstance().displayImage(ParseUser.getCurrentUser().getParseFile("avatar").getUrl(), fragmentDrawer.userProfileImgView, App.options);
            } else {
                fragmentDrawer.userProfileImgView.setImageResource(R.drawable.bussiness_man_icon);
            }
        }
    }

    /**
     * Only GroupsFragment observers are asked to reload.
     */
    public void notifyGetMyGroups() {
        try {
            for (SearchObserver observerFragment : observersList) {
                if (observerFragment instanceof GroupsFragment) {
                    ((GroupsFragment) observerFragment).getMyGroups();
                }
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Only ChannelsFragment observers are called, through their getMyGroups method.
     */
    public void notifyGetMyChannels() {
        try {
            for (SearchObserver observerFragment : observersList) {
                if (observerFragment instanceof ChannelsFragment) {
                    ((ChannelsFragment) observerFragment).getMyGroups();
                }
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Called from closeSearchView before searchOpened is reset.
     */
    public void notifyCancelSearch() {
        try {
            for (SearchObserver observerFragment : observersList) {
                observerFragment.cancelSearch();
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
        }
    }

    /**
     * Back first closes the drawer, then an open search; only when neither is open does it mark
     * the user offline and let the default Back handling finish the activity.
     */
    @Override
    public void onBackPressed() {
        try {


            LinearLayout tollbarLayout = (LinearLayout) findViewById(R.id.container_toolbar);
            // This lookup finds the same search view as the field; its visibility, not
            // searchOpened, decides whether Back closes the search.
            SearchView searchView = (SearchView) tollbarLayout.findViewById(R.id.home_toolbar_search_view);

            if (isSideMenuOpened()) {
                closeSideMenu();

            } else if (searchView.getVisibility() == View.VISIBLE) {
                closeSearchView();
            } else {
                setCurrentUserState(false);
                super.onBackPressed();
                Utilities.homeActivityIsAlife = false;
            }
        } catch (Exception e) {
            ChatLogger.logHandledException(e);
            // If anything above throws, the default Back handling still runs.
            super.onBackPressed();
        }
    }

    /**
     * Empties the observer list so it holds no fragments after destruction, and marks the user
     * offline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        observersList.clear();
        Utilities.homeActivityIsAlife = false;
        setCurrentUserState(false);
    }
}
