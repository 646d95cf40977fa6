/*
 * Runs the app's single activity: it builds a navigation drawer, then swaps full-screen fragments
 * into R.id.container as the fragments and list adapters call back through the listener interfaces
 * it implements. onCreate sets up the state those callbacks share: the category table, the SQL
 * helper, the billing service binding and a progress dialog. Most screen changes are committed
 * straight away and pushed onto the back stack. Opening the account screen while paused is held in
 * onResumeRunnables until onResume. Donations go out through the billing service, and a result
 * code of 1 restarts the whole process.
 */
package com.aldenex.fanficme;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class MainActivity extends ActionBarActivity implements GeneralListener,
        LoginFragment.LoginFragmentListener, CategoriesListFragment.CategoriesFragmentListener,
        TitlesListFragment.TitlesFragmentListener, StoriesListAdapter.StoriesListAdapterListener,
        CrossoverOneFragment.CrossoverOneFragmentListener,
        CrossoverTwoFragment.CrossoverTwoFragmentListener,
        LoginWebViewClient.LoginWebViewClientListener,
        FavouriteFollowedStoriesListAdapter.FavouriteFollowedStoriesListAdapterListener,
        FavouriteFollowedAuthorsListAdapter.FavouriteFollowedAuthorsListAdapterListener,
        AuthorFavouritedAuthorsListFragment.AuthorFavouritedAuthorsListFragmentListener,
        SavedStoriesListAdapter.SavedStoriesListAdapterListener,
        StoryFragment.StoryFragmentListener, DonationListAdapter.DonationListAdapterListener {

    /**
     * One dialog, created in onCreate and shared by every caller of showProgressDialog and
     * dismissProgressDialog, so a single flag-like state decides whether it is up.
     */
    private ProgressDialog progressDialog;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Holds work deferred while the activity is paused; only goToAccount pushes onto it and only
     * onResume drains it.
     */
    private Stack<Runnable> onResumeRunnables;
    /**
     * Set in onPause and cleared in onResume; goToAccount reads it to decide whether committing
     * now is allowed.
     */
    private boolean paused;

    /**
     * Built once per activity instance in onCreate; categoryNavigate indexes into it with the
     * positions the categories list reports.
     */
    private CategoriesData categoriesData;

    private class CategoryItem {
        public String name;
        public String url;

        public CategoryItem(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Counts captcha failures reported through badCaptcha over the life of this activity instance.
     */
    private int badCaptchas;

    private FanFicSQLHelper fanFicSQLHelper;

    /**
     * Set by goFullscreen and cleared by exitFullscreen; onBackPressed reads it so that back
     * leaves fullscreen before it pops any fragment.
     */
    private boolean isFullscreen;

    /**
     * Filled in asynchronously when the billing connection is made and reset to null on
     * disconnect, so it can still be null right after onCreate.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Pairs each category's display name with its listing URL, in two parallel groups. The name
     * lists are built from the data lists in the same order, so position i in fanficList names
     * fanficData.get(i), and the same holds for the crossover pair. It calls getString, so it can
     * only be built once the activity has resources, which is why onCreate constructs it.
     */
    private class CategoriesData {
        public List<String> fanficList = new ArrayList<String>();
        public List<String> crossoverList = new ArrayList<String>();
        public List<CategoryItem> fanficData = new ArrayList<CategoryItem>();
        public List<CategoryItem> crossoverData;
        public List<String> headersList;
        private HashMap<String, List<String>> childrenList;

        public CategoriesData() {
            fanficData.add(new CategoryItem(getString(R.string.cat_animemanga), getString(R.string.fanfic_animemanga_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_books), getString(R.string.fanfic_books_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_cartoons), getString(R.string.fanfic_cartoons_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_comics), getString(R.string.fanfic_comics_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_games), getString(R.string.fanfic_games_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_misc), getString(R.string.fanfic_misc_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_movies), getString(R.string.fanfic_movies_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_playsmusicals), getString(R.string.fanfic_playsmusicals_url)));
            fanficData.add(new CategoryItem(getString(R.string.cat_tv_shows), getString(R.string.fanfic_tv_shows_url)));

            crossoverData = new ArrayList<CategoryItem>();
            crossoverData.add(new CategoryItem(getString(R.string.cat_animemanga), getString(R.string.cross_animemanga_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_books), getString(R.string.cross_books_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_cartoons), getString(R.string.cross_cartoons_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_comics), getString(R.string.cross_comics_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_games), getString(R.string.cross_games_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_misc), getString(R.string.cross_misc_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_movies), getString(R.string.cross_movies_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_playsmusicals), getString(R.string.cross_playsmusicals_url)));
            crossoverData.add(new CategoryItem(getString(R.string.cat_tv_shows), getString(R.string.cross_tv_shows_url)));

            for(CategoryItem item : fanficData) fanficList.add(item.name);
            for(CategoryItem item : crossoverData) crossoverList.add(item.name);

            headersList = new ArrayList<String>();
            headersList.add(getString(R.string.group_fanfic));
            headersList.add(getString(R.string.group_cross));

            // Keys are the header strings, so the two group labels must differ or the second put
            // overwrites the first group's children.
            childrenList = new HashMap<String, List<String>>();
            childrenList.put(headersList.get(0), fanficList);
            childrenList.put(headersList.get(1), crossoverList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivity.onCreate", "Called.");

        badCaptchas = 0;

        //Set theme from preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // A stored theme value of 1 selects dark Holo; 0, the default, and any other value keep
        // the manifest theme. setTheme runs before super.onCreate and setContentView so the views
        // inflate with it.
        switch(preferences.getInt(getString(R.string.setting_theme), 0)) {
            case 1:
                Log.d("MainActivity.onCreate", "Setting theme to holo.");
                setTheme(android.R.style.Theme_Holo);
                break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Everything below runs for a fresh and a recreated activity alike, since a new instance
        // needs its helper, billing binding, drawer and categories data. Only the first screen is
        // left to the fragments that a recreated activity restores.
        Log.d("MainActivity.onCreate", savedInstanceState == null ? "New activity." : "Recreated activity.");

        // Created fresh here, so work deferred by a previous instance is not carried into a
        // recreated activity.
        onResumeRunnables = new Stack<Runnable>();

        // Opened for writing once here and closed in onDestroy; getSQLHelper hands out this same
        // instance.
        fanFicSQLHelper = new FanFicSQLHelper(this);
        fanFicSQLHelper.openWriteableDatabase();

        //Setup Billing Service
        Log.d("MainActivity.onCreate", "Creating mServiceConn");
        // The connection callbacks arrive on the main thread after bindService returns, so every
        // reader of mService must allow for null.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        Log.d("MainActivity.onCreate", "Binding mServiceConn");
        // BIND_AUTO_CREATE starts the service if needed. mService is filled in asynchronously
        // by the connection above, not by this call. A service intent must be explicit, so it
        // names the billing service's package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

        //Setup Categories Data
        categoriesData = new CategoriesData();

        //Build the loading dialog
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.label_loading));
        progressDialog.setMessage(getString(R.string.label_loading) + "...");
        progressDialog.setCancelable(false);

        //Build the drawer list
        ArrayList<DrawerListItemModel> drawerListData = new ArrayList<DrawerListItemModel>();
        // The same theme value chosen above picks dark-theme icons for value 1 and light-theme
        // icons otherwise. The order of these five entries is the position numbering
        // drawerNavigate switches on.
        if (preferences.getInt(getString(R.string.setting_theme), 0) == 1) {
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_person_holo_dark, getString(R.string.label_my_account)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_view_as_list_holo_dark, getString(R.string.label_categories)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_save_holo_dark, getString(R.string.label_my_saved_stories)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_search_holo_dark, getString(R.string.label_search)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_favorite_holo_dark, getString(R.string.label_donate)));
        } else {
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_person_holo_light, getString(R.string.label_my_account)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_view_as_list_holo_light, getString(R.string.label_categories)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_save_holo_light, getString(R.string.label_my_saved_stories)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_search_holo_light, getString(R.string.label_search)));
            drawerListData.add(new DrawerListItemModel(R.drawable.ic_action_favorite_holo_light, getString(R.string.label_donate)));
        }
        drawerList = (ListView) drawerLayout.findViewById(R.id.drawer_list);
        switch(preferences.getInt(getString(R.string.setting_theme), 0)) {
            case 1:
                // Colours are opaque ARGB: a near-black background under the dark theme and white
                // under any other.
                drawerList.setBackgroundColor(0xff111111);
                break;

            default:
                drawerList.setBackgroundColor(0xffffffff);
        }
        DrawerListAdapter listAdapter = new DrawerListAdapter(this, drawerListData);
        drawerList.setAdapter(listAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        //Build the drawer buttons
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };
        // The home button must be enabled for the drawer icon in the action bar to receive taps,
        // which onOptionsItemSelected then forwards to the toggle.
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //Start with categories fragment
        if (savedInstanceState == null)
            drawerNavigate(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toggle is asked first so that a tap on the home button opens or closes the drawer,
        // rather than reaching the settings check or super.
        if (drawerToggle.onOptionsItemSelected(item))
            result = true;
        else if (item.getItemId() == R.id.action_settings) {
            //Show settings
            Log.d("MainActivity.onOptionsItemSelected", "Showing settings.");
            // Settings is pushed onto the back stack like the other screens, so back returns to
            // whatever screen was showing.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SettingsFragment settingsFragment = new SettingsFragment();
            transaction.replace(R.id.container, settingsFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d("MainActivity.onPostCreate", "Called.");
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the drawer indicator matches whether the restored drawer is
        // open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onPause(){
        Log.d("MainActivity.onPause", "Activity paused.");
        // Set before super so that any callback arriving during pausing already sees the activity
        // as paused.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("MainActivity.onResume", "Activity resumed.");
        super.onResume();
        // Cleared before draining so that anything pushed while draining commits at once instead
        // of waiting for the next resume.
        paused = false;
        // Each pop starts a new thread, and that thread posts its work back to the UI thread. Pop
        // order is newest first, but the order in which the posted commits run depends on thread
        // scheduling.
        while (!onResumeRunnables.isEmpty()) {
            Log.d("MainActivity", "onResume: Running runnable from onResumeRunnablesStack");
            Runnable runThis = onResumeRunnables.pop();
            new Thread(runThis).start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        Log.d("MainActivity", "Activity killed.");
        super.onDestroy();
        // Unbinds only when a connection has been delivered and not since lost.
        if(mService != null)
            unbindService(mServiceConn);
        if(fanFicSQLHelper != null)
            fanFicSQLHelper.closeDatabase();
    }

    @Override
    public void onBackPressed() {
        // While fullscreen, back only restores the status bar and action bar; a second press then
        // does the normal back navigation.
        if(isFullscreen)
        exitFullscreen();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity.onActivityResult", "resultCode=" + resultCode);
        // Only result code 1 shows the dialog. The request code is not checked, and any other
        // result is ignored silently.
        if(resultCode == 1) {
            Log.d("MainActivity.onActivityResult", "Donation successful.");

            //Show success dialog and restart
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_success);
            builder.setMessage(R.string.message_thanks_for_donating);
            builder.setPositiveButton(R.string.label_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restarts the app: the alarm fires the activity intent 250 ms from now, and
                    // System.exit ends this process before that. FLAG_CANCEL_CURRENT replaces any
                    // pending intent already registered under the same request code.
                    Intent startApp = new Intent(getApplicationContext(), MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 98521, startApp, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 250, pendingIntent);
                    System.exit(0);
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void donate(String productID) {
        try {
            Log.d("MainActivity.donate", "Sending donation intent.");
            // Calls version 3 of the billing API for a one-time "inapp" product with no developer
            // payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    productID, "inapp", null);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A RESPONSE_CODE of 0 is billing's success code. Any other code returns without
            // showing anything to the user.
            if(response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The purchase screen's outcome returns through onActivityResult with request code
                // 1001.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            }
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
        catch(IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goToAccount() {
        Log.d("MainActivity.goToAccount", "Beginning transaction.");
        // Final because the deferred runnable below commits this same transaction object later.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MyAccountFragment myAccountFragment = new MyAccountFragment();
        myAccountFragment.setData(getResources());
        transaction.replace(R.id.container, myAccountFragment);
        transaction.addToBackStack(null);
        // Fragment transactions committed after the activity has saved its state throw
        // IllegalStateException, so while paused the commit is queued for onResume instead.
        if(!paused) {
            Log.d("MainActivity.goToAccount", "Going to account.");
            transaction.commit();
        }
        else {
            Log.d("MainActivity.goToAccount", "Activity has been paused. Adding transaction to onResumeRunnables stack.");
            onResumeRunnables.push(new Runnable() {
                @Override
                public void run() {
                    // onResume runs this on a new thread, and fragment commits belong on the UI
                    // thread, hence the second hop through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("onResumeRunnables", "Going to account.");
                            transaction.commit();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void refreshLogin() {
        Log.d("MainActivity.refreshLogin", "Refreshing login.");
        // Unlike the other screens this replace is not added to the back stack, so repeated
        // captcha refreshes do not pile up login entries.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        LoginFragment loginFragment = new LoginFragment();
        transaction.replace(R.id.container, loginFragment);
        transaction.commit();
    }

    @Override
    public void badCaptcha() {
        badCaptchas++;
        // badCaptchas is only reset in onCreate, so the toast and the jump to categories fire on
        // the fourth call and every call after it. Only below that does the login refresh.
        if (badCaptchas > 3) {
            Toast.makeText(this, R.string.toast_bad_captchas, Toast.LENGTH_SHORT).show();
            Log.e("MainActivity.badCaptcha", "Failed to load captcha 3 times.");
            drawerNavigate(1);
            return;
        }

        refreshLogin();
    }

    @Override
    public void categoryNavigate(int itemCategory, int itemPosition) {
        String categoryURL;
        String newActionBarTitle;
        switch (itemCategory) {
            case 0:
                categoryURL = categoriesData.fanficData.get(itemPosition).url;
                newActionBarTitle = categoriesData.fanficData.get(itemPosition).name;
                try {
                    // A URL that fails URI parsing is only logged, and the screen stays where it
                    // was.
                    showTitles(new URI(categoryURL), newActionBarTitle);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                categoryURL = categoriesData.crossoverData.get(itemPosition).url;
                newActionBarTitle = categoriesData.crossoverData.get(itemPosition).name;
                try {
                    showCrossovers(new URI(categoryURL), newActionBarTitle);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void showTitles(URI categoryURL, String newActionBarTitle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TitlesListFragment titlesListFragment = new TitlesListFragment();
        titlesListFragment.setData(categoryURL, newActionBarTitle);
        transaction.replace(R.id.container, titlesListFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * First step of the crossover chain: CrossoverOneFragment lists categories and calls back into
     * showCrossoverTwo, which then calls showStories.
     */
    public void showCrossovers(URI categoryURL, String newActionBarTitle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CrossoverOneFragment crossoverOneFragment = new CrossoverOneFragment();
        crossoverOneFragment.setData(categoryURL, newActionBarTitle);
        transaction.replace(R.id.container, crossoverOneFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void showCrossoverTwo(URI crossoverURL, String newActionBarTitle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CrossoverTwoFragment crossoverTwoFragment = new CrossoverTwoFragment();
        crossoverTwoFragment.setData(crossoverURL, newActionBarTitle);
        transaction.replace(R.id.container, crossoverTwoFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void showStories(URI titleURL, String newActionBarTitle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StoriesListFragment storiesListFragment = new StoriesListFragment();
        storiesListFragment.setData(titleURL, newActionBarTitle);
        transaction.replace(R.id.container, storiesListFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void showAuthor(URI authorURI) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AuthorFragment authorFragment = new AuthorFragment();
        // The author fragment receives the activity's Resources at creation, as MyAccountFragment
        // does in goToAccount.
        authorFragment.setData(authorURI, getResources());
        transaction.replace(R.id.container, authorFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Positions follow the order of drawerListData in onCreate: 0 login/account, 1 categories, 2
     * saved stories, 3 search, 4 donate. Any other position only marks the list row and closes the
     * drawer.
     */
    public void drawerNavigate(int position) {
        // Marks the row as checked even when the call comes from code rather than a tap, such as
        // the start-up call in onCreate and the fallback in badCaptcha.
        drawerList.setItemChecked(position, true);

        switch (position) {
            case 0:
                // Declared in the first case, so by Java scoping it stays visible in the later
                // cases, which assign it afresh.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                LoginFragment loginFragment = new LoginFragment();
                transaction.replace(R.id.container, loginFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            case 1:
                transaction = getSupportFragmentManager().beginTransaction();
                CategoriesListFragment categoriesListFragment = new CategoriesListFragment();
                categoriesListFragment.setData(categoriesData.headersList, categoriesData.childrenList);
                transaction.replace(R.id.container, categoriesListFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            case 2:
                transaction = getSupportFragmentManager().beginTransaction();
                SavedStoriesFragment savedStoriesFragment = new SavedStoriesFragment();
                // Saved stories read from the same open helper that onCreate made, not from a new
                // one.
                savedStoriesFragment.setData(fanFicSQLHelper);
                transaction.replace(R.id.container, savedStoriesFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            case 3:
                transaction = getSupportFragmentManager().beginTransaction();
                SearchFragment searchFragment = new SearchFragment();
                transaction.replace(R.id.container, searchFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            case 4:
                transaction = getSupportFragmentManager().beginTransaction();
                DonateFragment donateFragment = new DonateFragment();
                // Passes whatever mService holds at this moment, so the donate screen can receive
                // null if the billing connection has not been made yet.
                donateFragment.setData(mService);
                transaction.replace(R.id.container, donateFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }

        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public void showProgressDialog() {
        // Posted to the UI thread so that background loaders can call this. The isShowing check
        // makes repeated calls harmless.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
    }

    @Override
    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check makes a dismiss without a matching show a no-op.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    @Override
    public void updateActionBarTitle(String newTitle) {
        Log.d("MainActivity.updateActionBarTitle", "New title:" + newTitle);
        getSupportActionBar().setTitle(newTitle);
    }

    @Override
    public void showStory(String title, String storyID, String authorID) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StoryFragment storyFragment = new StoryFragment();
        // The story screen gets the billing service and the shared SQL helper along with its
        // identifiers.
        storyFragment.setData(title, storyID, authorID, mService, fanFicSQLHelper);
        transaction.replace(R.id.container, storyFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void showReviews(String storyID) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StoryReviewsFragment storyReviewsFragment = new StoryReviewsFragment();
        storyReviewsFragment.setData(storyID);
        transaction.replace(R.id.container, storyReviewsFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void deleteStoredCredentials() {
        // Uses the same activity-private preferences file that holds the theme setting. apply
        // writes to disk asynchronously.
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.remove(getString(R.string.stored_username));
        editor.remove(getString(R.string.stored_password));
        editor.apply();
    }

    @Override
    public void goFullscreen() {
        // Below API 16 only the window fullscreen flag is set and the action bar stays. From 16
        // on, the status bar is hidden through system UI visibility and the action bar is hidden
        // as well.
        if (Build.VERSION.SDK_INT < 16) {
            //Use the deprecated way for pre-JellyBean
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {//Use the new way for JellyBean and beyond
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = getSupportActionBar();

            actionBar.hide();
        }
        isFullscreen = true;
    }

    public void exitFullscreen() {
        // Mirrors goFullscreen branch for branch, so each API level undoes exactly what it set.
        if (Build.VERSION.SDK_INT < 16) {
            //Use the deprecated way for pre-JellyBean
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {//Use the new way for JellyBean and beyond
            View decorView = getWindow().getDecorView();
            // Show the status bar again.
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = getSupportActionBar();

            actionBar.show();
        }
        isFullscreen = false;
    }

    @Override
    public FanFicSQLHelper getSQLHelper() {
        // Recreates and opens the helper only when the field is null, and otherwise returns the
        // one opened in onCreate.
        if(fanFicSQLHelper == null) {
            fanFicSQLHelper = new FanFicSQLHelper(this);
            fanFicSQLHelper.openWriteableDatabase();
        }
        return fanFicSQLHelper;
    }

    /**
     * Routes drawer taps to drawerNavigate. The row position is the same number the switch there
     * uses.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            drawerNavigate(position);
        }
    }
}
