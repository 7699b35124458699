/*
 * Hosts the app's main screen: a navigation drawer, an action bar with a notification counter, a
 * fragment container managed by FFXFragmentManager, and an AdView banner. onCreate wires these in
 * a fixed order. The fragment manager and the Jump callback exist before analyseIntent runs, so a
 * shared image, a notification id or a "Container" extra can switch fragments straight away.
 * Fragment switches made here go through changeFragment, or onBackPressed when going back. Both
 * set the drawer margins, action bar visibility and title, and the ad area for the fragment being
 * shown. Listeners on the user object, the notification event manager and a broadcast receiver
 * keep the drawer, the counter and the banner in step, and onDestroy removes them.
 */
package net.draveza.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.infonline.lib.IOLSession;

import java.io.IOException;
import java.lang.reflect.Field;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.analytics.Mixpanel;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.dialogs.RemoveAdHintDialog;
import net.draveza.dialogs.ZendeskDialog;
import net.draveza.eventmanagers.NotificationEventManager;
import net.draveza.fragments.ActivityFeed;
import net.draveza.fragments.BaseFragment;
import net.draveza.fragments.Discover;
import net.draveza.fragments.FriendFinder;
import net.draveza.fragments.Gallery;
import net.draveza.fragments.Notifications;
import net.draveza.fragments.OutfitComments;
import net.draveza.fragments.OutfitOverview;
import net.draveza.fragments.Profile;
import net.draveza.fragments.Search;
import net.draveza.fragments.Shopping;
import net.draveza.fragments.Test;
import net.draveza.fragments.UploadOutfit;
import net.draveza.fragments.UserInterests;
import net.draveza.fragments.Users;
import net.draveza.fragments.Webview;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.inappbilling.GooglePlayBillingRemoveAds;
import net.draveza.inappbilling.GooglePlayBillingService;
import net.draveza.managers.FFXFragmentManager;
import net.draveza.managers.NotificationManager;
import net.draveza.notification.PushNotifitication;
import net.draveza.objects.ApiError;
import net.draveza.objects.FFXUser;
import net.draveza.objects.Notification;
import net.draveza.thirdparty.ExternalBitmapFactory;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.utils.UpdateTimer;
import net.draveza.utils.Updater;
import net.draveza.views.NavigationMenu;
import net.draveza.views.Views;

public class MainActivity extends BaseActivity {

    /**
     * View id passed to FFXFragmentManager as the place where fragments are shown.
     */
    private static final int CONTAINER_LAYOUT_ID = R.id.fragment_container;
    /**
     * Computed once, when the class is first loaded. setViewParameter uses it as a top margin to
     * move the drawer or its profile section below the overlaid action bar.
     */
    private static final int ACTIONBAR_HEIGHT = Device.getActionBarHeight();

    /**
     * Kept current by the drawer toggle's open and close callbacks. onBackPressed and menu item
     * clicks read it to decide whether to close the drawer first.
     */
    private boolean mDrawerMenuOpen;
    private DrawerLayout mNavigationDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private NavigationMenu mNavigationMenu;
    /**
     * Set only in onCreateOptionsMenu. Until the menu is built, this and mNotificationItem are
     * null, and setNotificationsUnreadCount does nothing.
     */
    private TextView mNotificationsUnreadCount;
    private MenuItem mNotificationItem;
    /**
     * Always this activity. Anonymous listeners use it for dialogs, toasts and explicit intents.
     */
    private Context mContext;
    //Ad
    private AdView mAdMobBannerView;
    /**
     * Bound to the main looper so delayed ad loads run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    //Dialog
    private ZendeskDialog mZendeskSupportDialog;
    //Broadcast receiver
    private BroadcastReceiver mBroadcastReceiver;
    //Manager
    private FFXFragmentManager mFFXFragmentManager;

    //Listener
    private FFXUser.UserDataChangedListener mUserDataChangedListener;
    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private NotificationEventManager.NotificationEventListener mNotificationListener;

    public MainActivity() {
        mDrawerMenuOpen = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Request window feature
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // The overlay feature requested just above must come before setContentView. With it, the
        // action bar floats over the content, which is why setViewParameter offsets views by
        // ACTIONBAR_HEIGHT.
        setContentView(R.layout.activity_main_activity);

        mContext = this;

        // Must exist before initFragmentHandling and analyseIntent, because both can lead to
        // changeFragment, which uses it immediately.
        mFFXFragmentManager = new FFXFragmentManager(this, CONTAINER_LAYOUT_ID);

        Device.fixScreenOrientation(this);

        // Installs the Jump callback before analyseIntent, so Jump.intoUploadOutfit inside it
        // already reaches changeFragment.
        initFragmentHandling();
        // initViews must run before initViewListeners, which dereferences mNavigationDrawerLayout
        // without a null check.
        initViews();
        initViewListeners();
        initActionBar();
        initUserDataChangedListener();
        initNotificationListener();
        registerBroadcastReceiver();
        // Runs after initViews because disableBannerAds needs the banner view to have been looked
        // up.
        checkForRemovedAds();

        // May start the Start activity and finish this one when the user is logged out and shared
        // an image.
        analyseIntent(getIntent());

        initPushNotifications();
        initUpdater();

        // Announces that the app's main screen is running, to any receiver registered for
        // ACTION_INSIDE_APP.
        sendInsideAppBroadcast();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // When the system recreates this activity from saved state, the screen is not rebuilt. An
        // analytics event tagged with the device name is recorded and the activity finishes.
        super.onRestoreInstanceState(savedInstanceState);
        GoogleAnalyticsTasks.trackBug("ReCreate", "ActivityReCreated_" + Device.getDeviceName());
        finish();
    }

    /**
     * Picks one of three paths. If a stored check already says ads were removed, the banner is
     * disabled at once. If no check has been made and billing is available, the purchase is
     * queried asynchronously. Otherwise a "remove ads" hint counter is advanced on each call, and
     * the hint dialog is shown once when it exceeds 10.
     */
    private void checkForRemovedAds() {
        if(FFXStreetStyleApp.getUser_2().hasCheckedForRemoveAds() && FFXStreetStyleApp.getUser_2().hasRemoveAdsEnabled())
        {
            disableBannerAds();
        }
        else if(!FFXStreetStyleApp.getUser_2().hasCheckedForRemoveAds() && GooglePlayBillingService.isAvailable()){
            GooglePlayBillingRemoveAds remove = new GooglePlayBillingRemoveAds(this);
            remove.hasPurchasedRemoveAdsLifetime(new GooglePlayBillingRemoveAds.HasRemovedAdsResultListener() {
                @Override
                public void onHasRemovedAdsLifetime(boolean hasRemovedAdsLifetime) {
                    //Set bool
                    FFXStreetStyleApp.getUser_2().setRemoveAdsEnabled(hasRemovedAdsLifetime);
                    // A buyer never needs the hint, so it is marked as shown to suppress it for
                    // good.
                    if(hasRemovedAdsLifetime)
                    {
                        FFXSharedPreferences.saveBoolean("RemoveAdsHintAlreadyShown",true);
                    }else if(!hasRemovedAdsLifetime && !FFXSharedPreferences.getBoolean("RemoveAdsHintAlreadyShown",false))
                    {
                        // Non-buyers see the hint sooner on this path. For example, with the
                        // counter at 3 it is incremented to 4, and on the next call 4 > 3 shows
                        // the dialog and sets the shown flag.
                        if(FFXSharedPreferences.getInt("RemoveAdsHintCounter") > 3)
                        {
                            RemoveAdHintDialog dlg = new RemoveAdHintDialog(mContext);
                            dlg.show();
                            FFXSharedPreferences.saveBoolean("RemoveAdsHintAlreadyShown",true);
                        }else {
                            FFXSharedPreferences.saveInt("RemoveAdsHintCounter", FFXSharedPreferences.getInt("RemoveAdsHintCounter")+1);
                        }
                    }
                }

                // Connection and API failures are ignored. No flag is stored and the counter does
                // not move, so the query is tried again on the next onCreate.
                @Override
                public void onGooglePlayConnectionFailed() {}

                @Override
                public void onDravezaApiError(ApiError error) {}
            },true);
        }else if(!FFXSharedPreferences.getBoolean("RemoveAdsHintAlreadyShown",false))
        {
            // Reached when the purchase check already ran without removing ads, or when billing is
            // unavailable. Here the hint waits for a higher count: it appears once the counter
            // exceeds 10, after which the shown flag stops all further counting.
            if(FFXSharedPreferences.getInt("RemoveAdsHintCounter") > 10)
            {
                RemoveAdHintDialog dlg = new RemoveAdHintDialog(mContext);
                dlg.show();
                FFXSharedPreferences.saveBoolean("RemoveAdsHintAlreadyShown",true);
            }else {
                FFXSharedPreferences.saveInt("RemoveAdsHintCounter", FFXSharedPreferences.getInt("RemoveAdsHintCounter")+1);
            }
        }

    }

    /**
     * Jump keeps this interface in static state, so a navigation request from anywhere becomes
     * changeFragment on this activity. Each onCreate replaces it with one bound to the newest
     * instance.
     */
    private void initFragmentHandling() {
        //init interface for jump class
        Jump.setActivityInterface(new Jump.ActivityInterface() {
            @Override
            public void onChangeFragment(BaseFragment newFragment, String fragmentTag, String actionBarTitle) {
                changeFragment(newFragment,fragmentTag, actionBarTitle);
            }
        });
    }

    private void sendInsideAppBroadcast()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.draveza.ACTION_INSIDE_APP");
        sendBroadcast(broadcastIntent);

    }

    /**
     * Runs only for a logged-in user. Amazon device messaging is used when the build is an Amazon
     * release on a Kindle Fire with ADM available. Otherwise cloud messaging is used for a Google
     * Play build that is not a Samsung release. In every other case nothing registers. Also called
     * from the user listener when a login happens.
     */
    public void initPushNotifications()
    {
        if(FFXStreetStyleApp.getUser_2().isLoggedIn())
        {
            if(FFXStreetStyleApp.isAmazonRelease() && Device.isKindleFire() && Device.isADMAvailable())
            {
                PushNotifitication.registerForAmazonDeviceMessaging();
            }
            else if(!FFXStreetStyleApp.isSamsungRelease() && FFXStreetStyleApp.isGooglePlayRelease())
            {
                PushNotifitication.registerForGoolgeCloudMessaging();
            }

        }
    }

    /**
     * Refreshes user details, and relations and favourites when due, for a logged-in user only. It
     * then starts the notification timer that onDestroy stops.
     */
    public void initUpdater()
    {
        if(FFXStreetStyleApp.getUser_2().isLoggedIn())
        {
            Updater.updateUserDetails();
            Updater.updateUserRelationsIfItsTime();
            Updater.updateAllFavsIfItsTime();
            UpdateTimer.startNotificationUpdateTimer();
        }
    }

    /**
     * Any of these may be null if the layout lacks the id. Later code null-checks the banner and
     * the menu, but initViewListeners uses the drawer layout directly.
     */
    private void initViews() {

        mAdMobBannerView = (AdView)findViewById(R.id.banner_ad_view);
        mNavigationDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationMenu = (NavigationMenu) findViewById(R.id.left_drawer);

    }

    /**
     * Removes a previously registered listener first, so calling this again does not leave two
     * listeners that both react to each update.
     */
    private void initUserDataChangedListener() {

        if (mUserDataChangedListener != null) {
            FFXStreetStyleApp.getUser_2().removeUserDataChangedListener(mUserDataChangedListener);
        }

        mUserDataChangedListener = new FFXUser.UserDataChangedListener() {
            @Override
            public void onUpdate(final FFXUser user, int updateType) {

                // Update type 2 is a login, 3 a name change and 5 an image change, per the case
                // comments. Every other type is ignored. The view updates go through
                // runOnUiThread, so they reach the main thread whichever thread calls onUpdate.
                switch (updateType) {
                    //logged in
                    case 2:
                        initPushNotifications();
                        initUpdater();
                        break;
                    //name
                    case 3:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mNavigationMenu != null) {
                                    mNavigationMenu.setUserName(user.getName());
                                }
                            }
                        });
                        break;
                    //image
                    case 5:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mNavigationMenu != null) {
                                    mNavigationMenu.setProfileImage(user.getImageStandardURL());
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }

            }

        };
        FFXStreetStyleApp.getUser_2().addUserDataChangedListener(mUserDataChangedListener);
    }

    /**
     * The received, read and opened events recount the unread notifications through
     * NotificationManager. onUnreadNotifications passes its own count straight to the badge.
     */
    private void initNotificationListener() {
        mNotificationListener = new NotificationEventManager.NotificationEventListener() {
            @Override
            public void onNotificationReceived(Notification notification) {
                setNotificationsUnreadCount(NotificationManager.getUnreadedNotificationsCount());
            }

            @Override
            public void onNotificationRead(Notification notification) {
                setNotificationsUnreadCount(NotificationManager.getUnreadedNotificationsCount());
            }

            @Override
            public void onNotificationOpened(Notification notificaton) {
                setNotificationsUnreadCount(NotificationManager.getUnreadedNotificationsCount());
            }

            @Override
            public void onUnreadNotifications(int unreadCount) {
                setNotificationsUnreadCount(unreadCount);
            }
        };
        NotificationEventManager.addNotificationEventListener(mNotificationListener);

    }

    /**
     * A null title clears the action bar text to an empty string instead of leaving the previous
     * fragment's title.
     */
    private void setActionBarTitle(String fragmentName) {
        if (getActionBar() != null) {
            if (fragmentName != null) {
                getActionBar().setTitle(fragmentName);
            } else {
                getActionBar().setTitle("");
            }
        }
    }

    /**
     * Shows a new fragment and brings the surrounding chrome in line with it. For example, opening
     * the same profile again from a notification yields equal identifiers, so only the drawer
     * closes and the fragment stack stays unchanged.
     */
    private void changeFragment(BaseFragment newFragment, String fragmentTag, String actionBarTitle) {

        BaseFragment lastFragment = mFFXFragmentManager.getCurrentFragment();

        //Check if we open the same fragment on. Maybe by notification. Check it by fragment identifier. That method would return here ProfileFragment +PublicID
        if(lastFragment != null && lastFragment.getFragmentIdentifier().equals(newFragment.getFragmentIdentifier()))
        {
            closeNavigationDrawer();
            return;
        }

        // Replaces the fragment before the margin, title and ad changes that follow, which all
        // describe the new fragment.
        mFFXFragmentManager.showFragment(newFragment, fragmentTag,actionBarTitle);

        //change view parameter;
        setViewParameter(newFragment);

        // The action bar is shown for every fragment except Gallery. For Gallery its visibility is
        // left unchanged here.
        if (!(newFragment instanceof Gallery)) {
            showActionbar(true);
        }

        setActionBarTitle(actionBarTitle);
        closeNavigationDrawer();

        // Sets banner visibility first, then schedules an ad load. That load is throttled, and
        // skipped for users with removed ads.
        showAdArea(showAds(newFragment));
        loadNextAd();

    }

    /**
     * Time of the last real ad request. It is stamped when the runnable runs, not when it is
     * posted, so the throttle in loadNextAd counts from the actual load.
     */
    private long lastAdTime = 0;
    private Runnable loadAdsRunnable = new Runnable() {
        @Override
        public void run() {
            lastAdTime = System.currentTimeMillis();
            if (mAdMobBannerView != null)
                mAdMobBannerView.loadAd(new AdRequest.Builder().build());
        }
    };

    /**
     * Skipped only when the stored check confirms removed ads. Example: with lastAdTime at 0, a
     * change at t=0 posts a load that runs at about t=1000. A change at t=8000 gives 7000, not
     * over 10000, so no new ad is loaded. A change at t=12000 gives 11000 and posts one again.
     */
    private void loadNextAd() {
        if(!FFXStreetStyleApp.getUser_2().hasCheckedForRemoveAds() || !FFXStreetStyleApp.getUser_2().hasRemoveAdsEnabled()) {
            long now = System.currentTimeMillis();
            if (now - lastAdTime > 10000L && mHandler != null && loadAdsRunnable != null)
                mHandler.postDelayed(loadAdsRunnable, 1000);
        }
    }

    /**
     * Moves the drawer and its profile section so neither sits under the overlaid action bar. The
     * casts require the drawer layout's parent to be a FrameLayout and the profile section's
     * parent to be a RelativeLayout. Any other parent makes them throw ClassCastException.
     */
    private void setViewParameter(Fragment newFragment) {
        //nothing to do here
        if (mNavigationMenu == null ||
                mNavigationDrawerLayout == null ||
                mNavigationMenu.getProfileSectionView() == null ||
                newFragment == null) {
            return;
        }

        FrameLayout.LayoutParams navigationDrawerParam = (FrameLayout.LayoutParams) mNavigationDrawerLayout.getLayoutParams();
        RelativeLayout.LayoutParams profileDrawerParam = (RelativeLayout.LayoutParams) mNavigationMenu.getProfileSectionView().getLayoutParams();

        //gallery: drawer starts at the top, profile area below the action bar and header shown
        if (newFragment instanceof Gallery) {
            navigationDrawerParam.setMargins(0, 0, 0, 0);
            profileDrawerParam.setMargins(0, ACTIONBAR_HEIGHT, 0, 0);
            mNavigationMenu.showFFXHeaderLayout(true);
        } else {
            navigationDrawerParam.setMargins(0, ACTIONBAR_HEIGHT, 0, 0);
            profileDrawerParam.setMargins(0, 0, 0, 0);
            mNavigationMenu.showFFXHeaderLayout(false);
        }

        // Setting the changed params back on the views makes them lay out again with the new
        // margins.
        mNavigationDrawerLayout.setLayoutParams(navigationDrawerParam);
        mNavigationMenu.getProfileSectionView().setLayoutParams(profileDrawerParam);
    }

    private void closeNavigationDrawer() {
        if (mNavigationDrawerLayout != null) {
            mNavigationDrawerLayout.closeDrawers();
        }
    }

    /**
     * The toggle doubles as the drawer listener, so mDrawerMenuOpen follows every open and close.
     * The two string resources are passed as the toggle's open and close descriptions. Requires
     * mNavigationDrawerLayout to be non-null.
     */
    private void initViewListeners() {

        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mNavigationDrawerLayout, R.drawable.ic_drawer, R.string.ok, R.string.cancel) {
            public void onDrawerClosed(View view) {
                mDrawerMenuOpen = false;
            }

            public void onDrawerOpened(View view) {
                mDrawerMenuOpen = true;
                GoogleAnalyticsTasks.trackScreen("/navigation",true);
            }
        };

        mNavigationDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        if(mNavigationMenu != null)
        {
            // This listener only closes the drawer after an item is tapped, and only when the
            // drawer is open.
            mNavigationMenu.setOnItemClickListener(new NavigationMenu.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    if(mDrawerMenuOpen && mNavigationDrawerLayout != null) {
                        mNavigationDrawerLayout.closeDrawers();
                    }
                }
            });
        }
    }

    /**
     * Example: a count of 3 makes the badge visible with the text "3" and sets the item title to
     * the notifications string plus ": 3". A count of 0 makes the badge invisible but keeps its
     * space, and the title stays plain. Nothing happens before the menu exists.
     */
    public void setNotificationsUnreadCount(int count) {
        if (mNotificationsUnreadCount != null && mNotificationItem != null) {

            if (count == 0) {
                mNotificationsUnreadCount.setVisibility(View.INVISIBLE);
            } else {
                mNotificationsUnreadCount.setVisibility(View.VISIBLE);
            }
            mNotificationsUnreadCount.setText(count + "");
            String notificationName = getResources().getString(R.string.notifications);
            if (count != 0) {
                notificationName += ": " + count;
            }
            mNotificationItem.setTitle(notificationName);
        }
    }

    /**
     * GONE, rather than INVISIBLE, so the hidden banner frees its layout space for the content.
     */
    public void showAdArea(boolean show) {
        if (mAdMobBannerView != null) {
            if (show) {
                mAdMobBannerView.setVisibility(View.VISIBLE);
            } else {
                mAdMobBannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Destroys the banner and drops the reference. After this, the load runnable, onResume,
     * onPause and onDestroy all skip it, and nothing in this activity creates a new one.
     */
    public void disableBannerAds()
    {
        if(mAdMobBannerView != null)
        {
            mAdMobBannerView.setEnabled(false);
            mAdMobBannerView.destroy();
        }
        showAdArea(false);
        mAdMobBannerView = null;
    }

    /**
     * Sets up the action bar only when the window has one. It shows the title and enables the home
     * button, which the drawer toggle turns into the drawer indicator.
     */
    private void initActionBar() {
        if (getActionBar() != null) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);

            //This code part is a hack. It makes the device report that it has no permanent
            // menu button, so the overflow menu in the action bar will be shown
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // getDeclaredField throws NoSuchFieldException instead of returning null when the
                // field is absent. The empty catch then leaves the default menu-key behaviour in
                // place.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);

                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles three independent parts of an intent in order: a shared image, a notification id,
     * and a target container. Only the logged-out branches of the shared-image part return early
     * and finish the activity.
     */
    private void analyseIntent(Intent intent)
    {
        if(intent == null)
        {
            return;
        }

        //Receive images from other apps.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                Bundle bundle = new Bundle();
                Uri imageUri = (Uri) intent
                        .getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    ExternalBitmapFactory ebf = new ExternalBitmapFactory(
                            imageUri, getContentResolver());
                    try {
                        Bitmap bm = ebf.getBitmap();
                        // Both sides must be at least 400 pixels. For example, an 800x300 image
                        // fails on its height and takes the invalid-picture branch.
                        if (bm != null
                                && bm.getWidth() >= 400
                                && bm.getHeight() >= 400
                                ) {

                            // A logged-out user is sent to Start with the image URI so the upload
                            // can continue after sign-in. This activity finishes and the rest of
                            // the intent is skipped.
                            if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                                Intent newIntent = new Intent();
                                newIntent.setClass(mContext,
                                        Start.class);
                                newIntent.putExtra("ImageUri",
                                        imageUri.toString());
                                startActivity(newIntent);
                                finish();
                                return;
                            } else {
                                bundle.putString("ImageUri", imageUri.toString());
                                Jump.intoUploadOutfit(bundle);
                            }
                            // The bitmap was only needed for the size check. The upload receives
                            // the URI string, so the pixels can be released here.
                            bm.recycle();
                        } else {
                            Toast.makeText(
                                    mContext,
                                    R.string.selected_picture_is_invalid,
                                    Toast.LENGTH_LONG).show();

                            if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                                Intent newIntent = new Intent();
                                newIntent.setClass(mContext,
                                        Start.class);
                                startActivity(newIntent);
                                finish();
                                return;
                            }

                            // After an invalid image with nothing on the fragment stack, the
                            // intent is given a Container of "Activities". The container part
                            // below then opens the activity feed instead of leaving the screen
                            // empty.
                            if (!intent.hasExtra("Container")
                                    && mFFXFragmentManager != null
                                    && mFFXFragmentManager.getFragmentStack() != null
                                    && mFFXFragmentManager.getFragmentStack().isEmpty()) {
                                intent.putExtra("Container", "Activities");
                            }
                        }
                    } catch (IOException e) {
                        Toast.makeText(
                                mContext,
                                R.string.selected_picture_is_invalid,
                                Toast.LENGTH_LONG).show();

                        if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                            Intent newIntent = new Intent();
                            newIntent.setClass(mContext,
                                    Start.class);
                            startActivity(newIntent);
                            finish();
                            return;
                        }

                        // Same fallback as the invalid-size branch, applied when reading the image
                        // throws.
                        if (!intent.hasExtra("Container")
                                && mFFXFragmentManager != null
                                && mFFXFragmentManager.getFragmentStack() != null
                                && mFFXFragmentManager.getFragmentStack().isEmpty()) {
                            intent.putExtra("Container", "Activities");
                        }

                    }
                }
            }
        }

        //Notification
        if (intent.hasExtra("NotificationId")) {
            // A missing or unknown id yields -1 or no stored notification, and then nothing is
            // opened.
            Notification notification = NotificationManager.getNotification(intent.getIntExtra("NotificationId", -1));
            if (notification != null) {
                NotificationManager.openNotification(mContext, notification, true);
            }

        }

        //External
        if (intent.hasExtra("Container")) {
            // Each known container value selects one fragment. An unknown value leaves the
            // fragment null, so no switch happens. Some values also set a title resource.
            String ContainerType = intent.getStringExtra("Container");

            BaseFragment fragment = null;
            String actionbarTitle = "";
            if (ContainerType.equals("ContainerTypeOutfitComments")) {
                fragment = new OutfitComments();
                actionbarTitle = getResources().getString(R.string.comments);
            }

            if (ContainerType.equals("ContainerTypeProfile")) {
                fragment = new Profile();
            }

            if (ContainerType.equals("ContainerTypeGallery")) {
                fragment = new Gallery();
            }

            if (ContainerType.equals("ContainerTypeOutfitOverview")) {
                fragment = new OutfitOverview();
            }

            if (ContainerType.equals("ContainerTypeShopping")) {
                fragment = new Shopping();
            }

            if (ContainerType.equals("ContainerTypeUploadOutfit")) {
                fragment = new UploadOutfit();
            }

            if (ContainerType.equals("ContainerTypeWebView")) {
                fragment = new Webview();
            }
            if (ContainerType.equals("ContainerTypeSearch")) {
                fragment = new Search();
            }
            if (ContainerType.equals("ContainerTypeFriendFinder")) {
                fragment = new FriendFinder();
            }
            if (ContainerType.equals("ContainerTypeDiscover")) {
                fragment = new Discover();
            }
            if (ContainerType.equals("Test")) {
                fragment = new Test();
            }
            if (ContainerType.equals("Activities")) {
                fragment = new ActivityFeed();
                actionbarTitle = getResources().getString(R.string.menu_friend_stream);
            }
            if(ContainerType.equals("UserInterests"))
            {
                fragment = new UserInterests();
                actionbarTitle = getResources().getString(R.string.interests);
            }

            //pass actionbar title from other
            if(intent.hasExtra("ActionBarTitle"))
            {
                actionbarTitle = intent.getStringExtra("ActionBarTitle");
            }

            if (fragment != null) {
                // The whole extras bundle becomes the fragment's arguments, so the fragment reads
                // its own parameters from the same intent.
                fragment.setArguments(intent.getExtras());

                // A fresh unique tag is used on every call. Repeated opens are instead caught by
                // the identifier comparison in changeFragment.
                changeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),actionbarTitle);
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        analyseIntent(intent);
    }

    //Actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items with a custom action view get their clicks on that view and not through
        // onOptionsItemSelected. The click listener below forwards them there by hand.
        getMenuInflater().inflate(R.menu.container, menu);

        mNotificationItem = menu.findItem(R.id.menu_item_notifications);
        if (mNotificationItem != null) {
            mNotificationsUnreadCount = (TextView) mNotificationItem.getActionView().findViewById(R.id.notification_unread_count_tv);
            mNotificationItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(mNotificationItem);
                }
            });

            // Fills the badge right away, because notification events may have arrived before the
            // menu existed.
            setNotificationsUnreadCount(NotificationManager.getUnreadedNotificationsCount());
        }

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button, which opens or closes the drawer, before any menu id
        // is examined.
        if (mActionBarDrawerToggle != null && mActionBarDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        switch (item.getItemId()) {

            // Settings and notifications both need a logged-in user. Otherwise a not-authenticated
            // dialog is shown and the item counts as handled.
            case R.id.menu_item_settings:
                if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                    FFXDialogs.showNotAuthenticatedDialog(this);
                    return true;
                }
                Intent intent = new Intent();
                intent.setClass(mContext, Preferences.class);
                startActivity(intent);
                break;

            case R.id.menu_item_support:
                // The dialog is built once and reused. It is never shown while the activity is
                // finishing, since a dialog needs a live window.
                if(mContext != null && !isFinishing())
                {
                    if(mZendeskSupportDialog == null)
                    {
                        mZendeskSupportDialog = new ZendeskDialog(mContext);
                    }
                    GoogleAnalyticsTasks.trackScreen("/support/zendesk",true);
                    mZendeskSupportDialog.show();
                }
                break;

            case R.id.menu_item_notifications:
                if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                    FFXDialogs.showNotAuthenticatedDialog(this);
                    return true;
                }
                BaseFragment currentFragment = mFFXFragmentManager.getCurrentFragment();
                // Tapping notifications while they are already shown acts like back. Otherwise it
                // jumps to them, so repeated taps toggle between the two.
                if (currentFragment != null && currentFragment instanceof Notifications) {
                    onBackPressed();
                } else {
                    Jump.intoNotifications(null);
                }
                break;


            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // Undoes what onCreate and initUpdater registered: the analytics flush, the banner, the
        // broadcast receiver, the user and notification listeners, and the update timer. It then
        // drops view references so none outlive the activity.
        Mixpanel.flush();
        // Destroy the AdView.
        super.onDestroy();
        if (mAdMobBannerView != null) {
            mAdMobBannerView.destroy();
        }

        if(mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);

        Views.unbindDrawables(mNavigationDrawerLayout);

        if (mUserDataChangedListener != null) {
            FFXStreetStyleApp.getUser_2().removeUserDataChangedListener(mUserDataChangedListener);
        }
        if (mNotificationListener != null) {
            NotificationEventManager.removeNotificationEventListener(mNotificationListener);
        }
        mZendeskSupportDialog = null;

        // Stopped even when initUpdater never started it, which happens for a logged-out user.
        UpdateTimer.stopNotificationUpdateTimer();
        mNavigationDrawerLayout = null;
        mActionBarDrawerToggle = null;
        mNavigationMenu = null;
        mNotificationsUnreadCount = null;
        mNotificationItem = null;

        mAdMobBannerView = null;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The banner is paused in onPause and resumed here, and both skip it once disableBannerAds
        // has cleared it.
        if(mAdMobBannerView != null)
            mAdMobBannerView.resume();

    }

    /**
     * Register some receiver to logout, disable ads or for other global events
     */
    private void registerBroadcastReceiver()
    {
        // Logout and close-app both finish this activity. Remove-ads disables the banner only when
        // the "Enabled" extra is true. The receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.draveza.ACTION_LOGOUT");
        intentFilter.addAction("net.draveza.ACTION_CLOSE_APP");
        intentFilter.addAction("net.draveza.ACTION_REMOVE_ADS");

        mBroadcastReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("net.draveza.ACTION_LOGOUT")) {
                    finish();
                }
                if(intent.getAction().equals("net.draveza.ACTION_CLOSE_APP"))
                {
                    finish();
                }
                if(intent.getAction().equals("net.draveza.ACTION_REMOVE_ADS"))
                {
                    if(intent.getBooleanExtra("Enabled",false))
                        disableBannerAds();
                }

            }
        };

        registerReceiver(mBroadcastReceiver,intentFilter);
    }

    private void showActionbar(boolean show)
    {
        if(getActionBar() != null) {
            if(show)
            getActionBar().show();
            else
            getActionBar().hide();
        }
    }

    /**
     * On back button pressed. First, close navigation if navigation is open.
     * If navigation is closed it will try to pop a fragment from the backstack
     * and call the method onBecomeVisibleFromBackstack from fragment.
     * If the backstack is empty, the application is closed when back is pressed
     * twice in a short time; after the first press a toast is shown.
     */
    @Override
    public void onBackPressed() {

        // Back first closes an open drawer and does nothing else.
        if(mNavigationDrawerLayout != null && mDrawerMenuOpen)
        {
            closeNavigationDrawer();
            return;
        }

        // For the popped fragment this repeats what changeFragment does for a new one. Here
        // Gallery explicitly hides the action bar, and the title is the one the manager recorded
        // for that fragment.
        BaseFragment previousFragment = mFFXFragmentManager.popFragmentFromBackstack();
        //Pop next from backstack
        if(previousFragment != null)
        {

            previousFragment.onBecomeVisibleFromBackstack();
            setViewParameter(previousFragment);
            if(previousFragment instanceof Gallery)
            {
                showActionbar(false);
            }else {
                showActionbar(true);
            }
            showAdArea(showAds(previousFragment));
            setActionBarTitle(mFFXFragmentManager.getActionBarTitle(previousFragment));
        }else {
                leaveAppIfClickDoubleTimes();
        }
    }

    /**
     * Example: a Gallery that reports injected ads returns false, so the banner hides and ads are
     * not shown twice. Upload, interests and user-list fragments never show the banner. Null and
     * all other fragments do.
     */
    private boolean showAds(BaseFragment fragment)
    {
        if(fragment != null) {
            //no ads on upload, interests and user list fragments
            if (fragment instanceof UploadOutfit || fragment instanceof UserInterests
                     || fragment instanceof Users)
                return false;

            if(fragment instanceof Gallery)
            {
                    if(((Gallery)fragment).areAdsInjected())
                    return false;
            }
        }
        return true;
    }


    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always lands outside the 2000 ms window.
     */
    private long mLastBackPressedTime = 0;
    private void leaveAppIfClickDoubleTimes()
    {
        long currentBackPref = System.currentTimeMillis();
        // Example: presses at t=10000 and t=11500 differ by 1500, so the close-app broadcast goes
        // out and the activity finishes. A second press at t=12500 differs by 2500, so the toast
        // appears again and t=12500 becomes the new reference.
        if(currentBackPref - mLastBackPressedTime < 2000L) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.draveza.ACTION_CLOSE_APP");
            sendBroadcast(broadcastIntent);
            finish();
            return;
        }
        mLastBackPressedTime = currentBackPref;
        Toast toast = Toast.makeText(mContext, getResources().getString(R.string.click_again_to_exit), Toast.LENGTH_SHORT);
        // The toast sits at the bottom centre, raised by 10 density-independent pixels converted
        // to pixels.
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0, Device.getDP(10));
        toast.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop call in onStop, so the measurement session follows the activity's
        // visible lifetime.
        IOLSession.onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IOLSession.onActivityStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mAdMobBannerView != null)
            mAdMobBannerView.pause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing in onPostCreate, after any state restore, makes the drawer indicator match the
        // drawer's actual open state.
        if(mActionBarDrawerToggle != null)
            mActionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes passed on so it can update its indicator.
        if(mActionBarDrawerToggle != null)
            mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }



    /**
     * Gives fragments and other callers the activity's fragment manager. It is null only before
     * onCreate has run.
     */
    public FFXFragmentManager getFFXFragmentManger()
    {
        return mFFXFragmentManager;
    }
}
