/*
 * Robolectric tests that run the app's ad paths end to end. They cover the mediated main-screen
 * banner, the extra ad page in the outfit gallery, the SDK's ad-size choice, the full-screen ad
 * activity and its commands, the banner and slider views with their placement checks, and the
 * alarm that schedules the notification ad service. Listener callbacks append to one shared events
 * list, and several tests compare its whole text with an expected sequence, so both order and
 * count matter. Because JUnit builds a new instance for each test, the list starts empty every
 * time. The helpers build each ad activity from the intent its starter recorded, send it back, and
 * search analytics hits.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.syromex.sdk.MotilityBannerView;
import com.syromex.sdk.MotilityServiceRequester;
import com.syromex.sdk.MotilitySliderView;
import com.syromex.sdk.api.IMotilityAdvertisementListener;
import com.syromex.sdk.data.MotilityPlacementValidation;
import com.syromex.sdk.data.MotilityServiceAccessType;
import com.syromex.sdk.service.AdvertisementService;
import com.syromex.sdk.utils.AdvertisementManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draveza.AppTestCase;
import net.draveza.R;
import net.draveza.admob.SmaatoCustomEvent;
import net.draveza.analytics.GoogleAnalyticsHelper;
import net.draveza.helper.AdHelper;
import net.draveza.standin.WebViewOnPhone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The ads. In the Alviro SDK's package, whose AdActivityPresenter is package-private. */
public class AdJobsTest extends AppTestCase {

    /**
     * Filled by motilityListener and creativeListener as "loaded"/"failed" or "<callback>
     * <reason>" entries in call order.
     */
    private final List<String> events = new ArrayList<String>();

    private final IMotilityAdvertisementListener motilityListener = new IMotilityAdvertisementListener() {
        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdFailed() {
            events.add("failed");
        }
    };

    // ---- the main screen's banner, mediated to the app's custom events
    @Test
    public void mainBannerIsFilledThroughTheCustomEventChain() throws Exception {
        signIn("anna.style", "secret123");
        // The pixel at (1,1) of the drawn bitmap shows which creative the banner rendered; the
        // success hit confirms the first network in the chain answered.
        assertEquals(Color.parseColor("#ff7f50"), pixel(bannerAdOnNewOutfits(MotilityBannerView.class)));
        assertTrue(hasAdHit("MotilityLoadingSuccess"));

        // Motility's ad server has no fill for this publisher: the next custom event in the chain fills the banner
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("net.draveza")
                .applicationInfo.metaData.putString("com.syromex.sdk.publisher_api_key", "unknown-publisher");
        // With the first network's key replaced in the manifest metadata, a fresh main screen must
        // end up holding the next network's view. Both a failure hit and a success hit are
        // required.
        bannerAdOnNewOutfits(AdView.class);
        assertTrue(hasAdHit("MotilityLoadingFailed") && hasAdHit("MadvertiseLoadingSuccess"));

        // The custom event is called directly, outside mediation, and delivered views are
        // collected here; the other listener callbacks are ignored.
        final List<View> received = new ArrayList<View>();
        new SmaatoCustomEvent().requestBannerAd(new CustomEventBannerListener() {
            public void onReceivedAd(View view) {
                received.add(view);
            }

            public void onFailedToReceiveAd() { }

            public void onClick() { }

            public void onPresentScreen() { }

            public void onDismissScreen() { }

            public void onLeaveApplication() { }
        }, Robolectric.buildActivity(Activity.class).setup().get(), "Smaato", null, AdSize.BANNER, null, null);
        // Exactly one view is expected, so a custom event delivering twice would fail.
        waitFor("Smaato banner", () -> received.size() == 1);
        assertTrue(hasAdHit("SmaatoLoadingSuccess"));
    }

    @Test
    public void bannerIsHiddenOnInterestsAndGoneAfterRemoveAds() throws Exception {
        signIn("ben.new", "secret123");
        Activity interests = startMain("UserInterests");
        // The interests screen keeps the banner out of its layout regardless of the remove-ads
        // state.
        assertEquals(View.GONE, interests.findViewById(R.id.banner_ad_view).getVisibility());

        Activity main = startMain("Activities");
        View banner = main.findViewById(R.id.banner_ad_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.sendBroadcast(new Intent("net.draveza.ACTION_REMOVE_ADS").putExtra("Enabled", false));
        // The pause lets the broadcast reach its receiver before visibility is checked;
        // Enabled=false must leave the banner as it is.
        settle(100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.sendBroadcast(new Intent("net.draveza.ACTION_REMOVE_ADS").putExtra("Enabled", true));
        settle(100);
        // Only Enabled=true hides the banner.
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---- the full-screen ad page in the gallery
    @Test
    public void galleryInsertsAlviroAdPageAfterTheLastOutfit() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        main.findViewById(R.id.drawerNewOutfitsLL).performClick();
        // The grid is asynchronous, so the test waits for the first loaded item before clicking it
        // to open the gallery.
        waitFor("outfit grid", () -> gridCount(main) > 0);
        android.widget.AdapterView<?> grid = ((com.handmark.pulltorefresh.library.PullToRefreshGridView)
                main.findViewById(R.id.outfit_gv)).getRefreshableView();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor("gallery", () -> main.findViewById(R.id.outfit_vp) != null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.outfit_vp);
        // The banner turning GONE marks the gallery as fully shown, with its adapter in place.
        waitFor("ad page", () -> pager.getAdapter() != null && main.findViewById(R.id.banner_ad_view).getVisibility() == View.GONE);
        net.draveza.adapter.GalleryPagerAdapter gallery = (net.draveza.adapter.GalleryPagerAdapter) pager.getAdapter();
        int total = gallery.getTotalResultsAvailable();
        assertTrue(total > 10);
        // One page more than the outfits, for the ad.
        assertEquals(total + 1, gallery.getCount());

        // swiping through: every outfit once, and the ad page only after the last one
        List<Integer> shown = new ArrayList<Integer>();
        List<Integer> adPages = new ArrayList<Integer>();
        // Every page is visited without animation. The ad page is recorded by index, and every
        // other page is mapped through getRealPosition to its outfit.
        for (int page = 0; page < gallery.getCount(); page++) {
            pager.setCurrentItem(page, false);
            settle(20);
            if (gallery.getAdPosition() != null && gallery.getAdPosition() == page) {
                adPages.add(page);
            } else {
                shown.add(gallery.getOutfit(gallery.getRealPosition(page)).getId());
            }
        }
        // The ad page index must equal total, so it sits right after the last outfit. For example,
        // 12 outfits give 13 pages with the ad at 12.
        assertEquals(List.of(total), adPages);
        List<Integer> listed = new ArrayList<Integer>();
        for (net.draveza.objects.Outfit outfit : gallery.getOutfits()) {
            listed.add(outfit.getId());
        }
        assertEquals(total, listed.size());
        // The same ids in the same order as the adapter's list show that no outfit is skipped,
        // repeated, or shifted by the ad page.
        assertEquals(listed, shown);
        View ad = find(pager, AdView.class, 0);
        // The AdView must be a direct child of the pager, that is, a page of its own.
        assertTrue(ad != null && ad.getParent() == pager);
        // The screen hit records the full-screen ad's path under the "&cd" key.
        assertTrue(hasHit("&cd", "/ads/fullscreen/alviro"));
        // The profile area is hidden, but still takes its space, while the gallery is shown.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.profile_area_ll).getVisibility());

        // From the app: the creative's link leaves through AdActivity (command 1) to the landing page
        WebView web = find(ad, WebView.class, 0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://adserver.example/alviro/ad?token=YOUR_ALVIRO_AD_TOKEN&"));
        // The first href in the page the WebView shadow holds is the creative's link.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(((WebViewOnPhone) shadowOf(web)).getPage());
        assertTrue(link.find());
        // The creative's client must take over the link, which starts AdActivity rather than
        // loading the link in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        ActivityController<AdActivity> open = next(main);
        Intent browser = shadowOf(open.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The activity's outgoing intent carries the landing address, not the href itself.
        assertEquals("http://adserver.example/ads/landing/ad-5", browser.getDataString());
        back(open);
    }

    @Test
    public void adSizeIsTheLargestSupportedSizeThatFitsElseTheDefault() throws Exception {
        // The size is cached in a static field, so the field is cleared by reflection before each
        // computation and again at the end, keeping the cache from leaking into other tests.
        java.lang.reflect.Field cache = AdHelper.class.getDeclaredField("fittedDimension");
        cache.setAccessible(true);
        cache.set(null, null);
        com.alviro.sdk.AdSize size = AdHelper.getAppropriateAdSize();
        // On the default test screen, a supported size that fits is expected.
        assertEquals(360, size.width);
        assertEquals(533, size.height);

        cache.set(null, null);
        RuntimeEnvironment.setQualifiers("w300dp-h400dp");
        size = AdHelper.getAppropriateAdSize();
        // On a 300x400 dp screen the expectation changes to 480x800, the default named in the
        // test's title.
        assertEquals(480, size.width);
        assertEquals(800, size.height);
        cache.set(null, null);
    }

    // ---- AdActivity and its commands, started through AdActivityPresenter
    @Test
    public void expandedCreativeRunsTheAdActivityCommands() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdCreativeView creative = new AdCreativeView(host, AdType.INLINE);
        creative.setAdListener(creativeListener);
        FrameLayout slot = (FrameLayout) host.findViewById(android.R.id.content);
        slot.addView(creative);
        AdCreativeViewExpander expander = new AdCreativeViewExpander(host);
        // Expanding starts AdActivity through the presenter; next() then builds that activity from
        // the recorded intent.
        expander.expand(creative, null, 300, 250, false);
        ActivityController<AdActivity> showing = next(host);
        AdActivity shown = showing.get();
        assertTrue(expander.isExpanded());
        // The creative's old spot is held by a placeholder while the creative itself lives in the
        // activity's content.
        assertTrue(slot.getChildAt(0) instanceof AdCreativeViewPlaceholder);
        assertTrue(creative.getParent() == ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0));

        WebView web = find(creative, WebView.class, 0);
        final WebView[] window = new WebView[1];
        // The handler receives the transport once the client sends the message, which shows that
        // onCreateWindow supplied a new WebView.
        Message request = Message.obtain(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                window[0] = ((WebView.WebViewTransport) msg.obj).getWebView();
            }
        });
        request.obj = web.new WebViewTransport();
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, request));
        // Opening a window starts a second AdActivity from the expanded one, seen as the
        // NEW_WINDOW events.
        ActivityController<AdActivity> windowed = next(shown);
        assertNotNull(window[0]);
        back(windowed);

        // A click on the creative's first TextView must finish the expanded activity. The pause
        // and settle that follow let the creative move back into its slot.
        find(creative, android.widget.TextView.class, 0).performClick();
        assertTrue(shown.isFinishing());
        showing.pause();
        settle(50);
        assertFalse(expander.isExpanded());
        assertTrue(creative.getParent() == slot);
        // The window activity is presented, left and dismissed inside the expand, which is
        // dismissed last.
        assertEquals("[present EXPAND, present NEW_WINDOW, leave NEW_WINDOW, dismiss NEW_WINDOW, dismiss EXPAND]",
                events.toString());
    }

    @Test
    public void calendarCommandInsertsTheEventAndUnknownCommandOrBadJsonFinishAtOnce() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdActivityPresenter presenter = new AdActivityPresenter(host);
        AdCreativeView creative = new AdCreativeView(host, AdType.INLINE);
        creative.setAdListener(creativeListener);
        presenter.setListener(creative);
        Bundle event = new Bundle();
        // A description and a start time are given, the description becoming the event title.
        event.putString(AdActivityCreateCalendarEvent.INTENT_EXTRA_CALENDAR_EVENT_JSON,
                "{\"description\":\"Sale\",\"location\":\"Shop\",\"start\":\"2026-05-01T10:00+02:00\"}");
        presenter.show(AdActivity.COMMAND_CREATE_CALENDAR_EVENT, event, AdCreativeView.Listener.Reason.CLICK);
        ActivityController<AdActivity> calendaring = next(host);
        AdActivity calendar = calendaring.get();
        // The calendar command leaves the app through an insert intent.
        Intent insert = shadowOf(calendar).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Sale", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1777622400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        back(calendaring);

        // Without a start time the command cannot run: the activity must finish during create and
        // start nothing.
        event.putString(AdActivityCreateCalendarEvent.INTENT_EXTRA_CALENDAR_EVENT_JSON, "{\"description\":\"Sale\"}");
        presenter.show(AdActivity.COMMAND_CREATE_CALENDAR_EVENT, event, AdCreativeView.Listener.Reason.CLICK);
        AdActivity bad = next(host).get();
        assertTrue(bad.isFinishing());
        assertNull(shadowOf(bad).getNextStartedActivity());

        // 7 is not a command AdActivity knows, so it also finishes at once.
        presenter.show(7, new Bundle(), AdCreativeView.Listener.Reason.CLICK);
        AdActivity unknown = next(host).get();
        assertTrue(unknown.isFinishing());
        // Only the valid calendar request reports leave; the two failed ones go straight from
        // present to dismiss.
        assertEquals("[present CLICK, leave CLICK, dismiss CLICK, present CLICK, dismiss CLICK, present CLICK, dismiss CLICK]", events.toString());

        AdActivity.assertManifestConfigurationIsValid(host);
    }

    // ---- MotilityBannerView
    @Test
    public void motilityBannerShowsSingleAndRotatingBannersAndTracksClicks() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MotilityBannerView banner = new MotilityBannerView(host);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(banner);
        // The listener is set before requesting, since load results arrive only through it.
        banner.initialize(motilityListener);
        banner.requestSingleBanner(null, null);
        waitFor("single banner", () -> events.size() == 1);
        assertEquals("loaded", events.get(0));
        assertEquals(Color.parseColor("#ff7f50"), pixel(banner));

        // A click must start a view intent on the application context, not on the host activity.
        banner.performClick();
        waitFor("click target", () -> shadowOf(host.getApplication()).peekNextStartedActivity() != null);
        Intent target = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("http://adserver.example/landing/ad-1", target.getDataString());

        banner.requestRotatingBanners(null, "page");
        waitFor("rotating banner", () -> events.size() == 2);
        assertEquals(Color.parseColor("#4682b4"), pixel(banner));
        // A repeat request for the same rotating placement must not bring a third callback within
        // half a second.
        banner.requestRotatingBanners(null, "page");
        settle(500);
        assertEquals(2, events.size());
        ((ViewGroup) banner.getParent()).removeView(banner);
    }

    @Test
    public void motilityBannerFailsWithoutAFittingAd() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An unknown publisher key makes the server answer with no fill, so the result is failed
        // and no drawable.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData
                .putString("com.syromex.sdk.publisher_api_key", "unknown-publisher");
        MotilityBannerView banner = new MotilityBannerView(host);
        banner.initialize(motilityListener);
        banner.requestSingleBanner(null, null);
        waitFor("answer", () -> events.size() == 1);
        assertEquals("failed", events.get(0));
        assertNull(banner.getDrawable());

        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData
                .remove("com.syromex.sdk.publisher_api_key");
        // With no key at all, the failure is reported synchronously: it is checked without
        // waiting.
        banner.requestSingleBanner(null, null);
        assertEquals("[failed, failed]", events.toString());
    }

    // ---- MotilitySliderView
    @Test
    public void motilitySliderLoadsTheAppSliderAndOpensItsLinksOutside() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MotilitySliderView slider = new MotilitySliderView(host);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(slider,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(host, 100)));
        slider.initialize(motilityListener);
        slider.requestAds(null, "page");
        // The slider stays GONE until an ad has loaded.
        assertEquals(View.GONE, slider.getVisibility());
        waitFor("slider ad", () -> events.size() == 1);
        assertEquals("[loaded]", events.toString());
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals("http://adserver.example/mot/show/ad-3", shadowOf(slider).getLastLoadedUrl());

        WebViewClient client = shadowOf(slider).getWebViewClient();
        // The slider's own page address loads inside the view. Other hosts, and the click-tracking
        // path, are opened outside, and the tracking path then leads to the landing intent.
        assertFalse(client.shouldOverrideUrlLoading(slider, "http://adserver.example/mot/appslider/ad-3"));
        assertTrue(client.shouldOverrideUrlLoading(slider, "http://example.org/elsewhere"));
        assertTrue(client.shouldOverrideUrlLoading(slider, "http://adserver.example/mot/turl/ad-3"));
        waitFor("click target", () -> shadowOf(host.getApplication()).peekNextStartedActivity() != null);
        assertEquals("http://adserver.example/landing/ad-3", shadowOf(host.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void sliderPlacementTooSmallOrTooFlatSendsNothingAndWarns() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MotilitySliderView slider = new MotilitySliderView(host);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(slider,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(host, 50)));
        slider.initialize(motilityListener);
        slider.requestAds(null, "page");
        // A placement that fails validation sends no request, so no callback arrives even after
        // waiting.
        settle(300);
        assertTrue(events.isEmpty());
        assertEquals(View.GONE, slider.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wrong-usage warning is shown as an alert dialog titled for the slider view.
        assertEquals("MotilitySliderView - wrong usage:", shadowOf(dialog).getTitle().toString());

        // 360 dp wide: 64 dp high is too flat for 1:5, 72 dp fits; wrap_content takes the minimum 320 x 64 dp
        MotilityPlacementValidation flat = AdvertisementManager.validateView(host, dp(host, 360), dp(host, 64), MotilityServiceAccessType.APPSLIDER);
        // 360x64 dp passes the minimum size but not the ratio, and the reported dp width is the
        // 320 minimum.
        assertTrue(flat.isWrongRatio() && !flat.isToSmall());
        assertEquals(320, flat.getDpWidth());
        MotilityPlacementValidation fits = AdvertisementManager.validateView(host, dp(host, 360), dp(host, 72), MotilityServiceAccessType.APPSLIDER);
        assertFalse(fits.isWrongRatio() || fits.isToSmall());
        // A fitting placement reports its own pixel width back.
        assertEquals(dp(host, 360), fits.getPxWidth());
        MotilityPlacementValidation wrap = AdvertisementManager.validateView(host, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, MotilityServiceAccessType.APPSLIDER);
        assertFalse(wrap.isWrongRatio() || wrap.isToSmall());
        assertEquals(64, wrap.getDpHeight());
        // A 300x50 dp small banner fails on size.
        assertTrue(AdvertisementManager.validateView(host, dp(host, 300), dp(host, 50), MotilityServiceAccessType.BANNERSMALL).isToSmall());
    }

    // ---- MotilityServiceRequester schedules AdvertisementService
    @Test
    public void serviceRequesterSchedulesTheNotificationAdService() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        long before = System.currentTimeMillis();
        // The count 2 maps to a 14-day repeat, per the table in the next test.
        new MotilityServiceRequester(host).initializeService(2, null, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(14 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The first trigger is at least a day away.
        assertTrue(alarm.getTriggerAtMs() >= before + AlarmManager.INTERVAL_DAY);
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AdvertisementService.class.getName(), start.getComponent().getClassName());

        // Starting the service with the alarm's own intent must post exactly one notification ad.
        Robolectric.buildService(AdvertisementService.class, start).create().startCommand(0, 1);
        NotificationManager notes = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification ad", () -> shadowOf(notes).size() == 1);
        assertEquals("Your weekly style digest",
                shadowOf(shadowOf(notes).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void serviceRepeatFollowsAdCountAndTestModeAndNeedsAnActivity() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
        // Indexed by ad count, so index 0 is never read by the loop: 1 gives 28 days, 2 gives 14,
        // 3 gives 10, and 4 and 5 give 7.
        long[] days = {0, 28, 14, 10, 7, 7};
        for (int count = 1; count <= 5; count++) {
            new MotilityServiceRequester(host).initializeService(count, null, null);
            // Each call reschedules, and the next scheduled alarm is checked for the latest
            // interval.
            assertEquals(days[count] * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        }
        MotilityServiceRequester test = new MotilityServiceRequester(host);
        test.enableTestMode();
        long before = System.currentTimeMillis();
        test.initializeService(3, null, null);
        // Test mode ignores the count: a fixed 120000 ms interval, with the first run less than 61
        // seconds away.
        assertEquals(120000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() < before + 61000L);

        new MotilityServiceRequester(host).initializeService(0, null, null);
        new MotilityServiceRequester(host.getApplication()).initializeService(1, null, null);
        // A count of 0, and a call with the application context rather than an activity, both
        // leave the test-mode alarm untouched, and only one alarm exists.
        assertEquals(120000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    // ---- helpers
    private final AdCreativeView.Listener creativeListener = new AdCreativeView.Listener() {
        // Each callback is logged with its reason, so the expected strings show which command
        // caused it.
        public void onAdCreativeViewPresentScreen(AdCreativeView sender, Reason reason) {
            events.add("present " + reason);
        }

        public void onAdCreativeViewDismissScreen(AdCreativeView sender, Reason reason) {
            events.add("dismiss " + reason);
        }

        public void onAdCreativeViewRefreshScreen(AdCreativeView sender, Reason reason) {
            events.add("refresh " + reason);
        }

        public void onAdCreativeViewLeaveApplication(AdCreativeView sender, Reason reason) {
            events.add("leave " + reason);
        }
    };

    /** MainActivity as Start opens it after a login, moved on to New outfits: the network's ad its banner comes to show. */
    private static <T extends View> T bannerAdOnNewOutfits(Class<T> network) {
        // The banner is checked after a second of idle time and a switch to New outfits. The test
        // waits until its first child is the requested network's view, then returns that view.
        Activity main = startMain("Activities");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.drawerNewOutfitsLL).performClick();
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.banner_ad_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        waitFor(network.getSimpleName() + " in the banner", () -> network.isInstance(banner.getChildAt(0)));
        return network.cast(banner.getChildAt(0));
    }

    /** The user leaves the activity and comes back: it finishes. */
    private static void back(ActivityController<AdActivity> activity) {
        // Pausing and resuming stands for leaving the app and returning, and AdActivity must
        // finish on the way back.
        activity.pause().resume();
        assertTrue(activity.get().isFinishing());
        // A final pause and settle let the dismiss callbacks run before the caller checks events.
        activity.pause();
        settle(50);
    }

    /** The activity the presenter asked for, created from its intent as the system would. */
    private static ActivityController<AdActivity> next(Activity starter) {
        // Takes the starter's next recorded intent, which must target AdActivity.
        Intent intent = shadowOf(starter).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AdActivity> activity = Robolectric.buildActivity(AdActivity.class, intent).create();
        // Create alone is enough for commands that fail validation, since the activity is already
        // finishing; otherwise the full visible lifecycle runs.
        if (!activity.get().isFinishing()) {
            activity.start().postCreate(null).resume().visible();
        }
        settle(50);
        return activity;
    }

    private static int pixel(MotilityBannerView banner) {
        // Reads pixel (1,1) of the banner's bitmap; this needs a BitmapDrawable to be set.
        return ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(1, 1);
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest pixel. For example, density 0.75 with 50 dp gives 37.5 + 0.5 = 38.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int gridCount(Activity main) {
        // Returns 0 while the grid is not yet in the layout, so waitFor can poll before the screen
        // appears.
        View grid = main.findViewById(R.id.outfit_gv);
        return grid == null ? 0 : ((com.handmark.pulltorefresh.library.PullToRefreshGridView) grid).getRefreshableView().getCount();
    }

    private static boolean hasAdHit(String label) {
        // Ad results are looked up by their event label, the "&el" key of a hit.
        return hasHit("&el", label);
    }

    private static boolean hasHit(String key, String value) {
        // Any single matching hit among everything the tracker recorded is enough.
        for (Map<String, String> hit : GoogleAnalyticsHelper.getTracker().getHits()) {
            if (value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }
}
