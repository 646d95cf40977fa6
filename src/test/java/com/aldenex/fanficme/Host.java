/*
 * Drives MainActivity under Robolectric for the tests. start() brings up the FanFictionSite and
 * the billing binder before the activity is built. The other helpers tap real views or
 * adapter-built rows, then call settle() or until() so that worker threads get real time and the
 * main looper runs what they post. The static fields site and billing are shared by every helper
 * and test in the process, and each start() replaces them. login() does the browser's part by
 * reading the form the login screen loaded and the doLogin arguments it issued.
 */
package com.aldenex.fanficme;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import org.robolectric.Robolectric;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

import standin.FanFictionSite;

/**
 * Plays the host's part for the start and the tests: starts the stand-in site, registers the
 * stand-in billing service for the app's BIND intent, starts MainActivity and lets its worker
 * threads and main looper run.
 */
public class Host {
    /**
     * Set by start() and null before it; tests read its captchas, stories and lists and toggle its
     * outage flag.
     */
    static FanFictionSite site;
    /**
     * Replaced on every start(); tests mark products bought on it and read lastBuyRequest from it.
     */
    static InAppBillingStandIn billing;

    /**
     * The binder must be registered before setup() runs the activity's lifecycle, so that the
     * activity's bind for this intent is answered with billing.
     */
    static MainActivity start() throws Exception {
        site = FanFictionSite.start();
        billing = new InAppBillingStandIn();
        // The action and package must match the app's bind intent exactly, or the shadow won't
        // hand back billing for it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // setup() runs the lifecycle through resume and makes the activity visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first requests that start-up sent reach the site and their results show.
        settle();
        return activity;
    }

    /** Lets worker threads finish their requests and runs what they post to the main looper. */
    static void settle() throws InterruptedException {
        // Fifteen rounds: 40 ms of real sleep gives worker threads wall time, and 50 ms of looper
        // time runs posted tasks and delayed ones due by then. In all that is at least 600 ms of
        // wall time and 750 ms of looper clock.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The fragment now in the container, which is the screen being shown.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * String.valueOf turns a null title into "null" instead of throwing, so comparisons fail
     * cleanly.
     */
    static String title(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Taps drawer row n, as the user does. */
    static void drawer(MainActivity activity, int n) throws InterruptedException {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // The row view is built fresh by the adapter, and both position and id are n.
        drawer.performItemClick(drawer.getAdapter().getView(n, null, drawer), n, n);
        settle();
    }

    /** Categories, Anime/Manga, Moon Knights: its stories list, newest first. */
    static ExpandableListView moonKnights(MainActivity activity) throws InterruptedException {
        ((ExpandableListView) activity.findViewById(R.id.listview_categories)).performItemClick(null, 1, 0);
        settle();
        ListView titles = (ListView) activity.findViewById(R.id.listview_titles);
        // The titles list fills only after the site answers, so wait for rows before tapping one.
        until(() -> titles.getAdapter().getCount() > 0);
        titles.performItemClick(row(titles, 0), 0, 0);
        settle();
        ExpandableListView stories = (ExpandableListView) activity.findViewById(R.id.listview_stories);
        // Likewise the stories list fills asynchronously; callers get it only once it has groups.
        until(() -> stories.getExpandableListAdapter().getGroupCount() > 0);
        return stories;
    }

    /** Taps the read icon of story n of a stories list. */
    static void read(MainActivity activity, ExpandableListView stories, int n) throws InterruptedException {
        // Builds a fresh group view with no convertView and clicks its read icon, which runs the
        // listener the adapter bound to that view.
        stories.getExpandableListAdapter().getGroupView(n, false, null, stories)
                .findViewById(R.id.imageview_stories_parent_item_read).performClick();
        settle();
    }

    /** The view of page n of a pager whose pages are fragments. */
    static View page(MainActivity activity, int pagerID, int n) {
        PagerAdapter adapter = ((ViewPager) activity.findViewById(pagerID)).getAdapter();
        // Only these two adapter types are handled; any other adapter throws ClassCastException.
        // getView() is null if the fragment has no view yet.
        return (adapter instanceof FragmentPagerAdapter ? ((FragmentPagerAdapter) adapter).getItem(n)
                : ((FragmentStatePagerAdapter) adapter).getItem(n)).getView();
    }

    /** The view of row n of a list, laid out by its adapter. */
    static View row(AbsListView list, int n) {
        // A new row built with a null convertView, not the one on screen, so state set on it
        // doesn't reach the list.
        return list.getAdapter().getView(n, null, list);
    }

    /** Texts of the given text view in every row of the list. */
    static List<String> texts(AbsListView list, int textViewID) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without the view, such as a footer, are skipped, so the result can be shorter
            // than getCount().
            View view = row(list, i).findViewById(textViewID);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * Logs in through the login screen: fills in the fields, taps the button, and plays the
     * browser's part that the WebView can't play under Robolectric: it submits the loaded form with
     * the values of the doLogin call, hands the site's cookies to CookieManager, and calls the
     * WebViewClient's onPageFinished with the URL the browser ends on.
     */
    static Fragment login(MainActivity activity, String email, String password) throws Exception {
        // Drawer row 0 opens the login screen that screen() then returns.
        drawer(activity, 0);
        Fragment loginScreen = screen(activity);
        // Reads the fragment's private WebView by reflection.
        WebView webView = (WebView) field(loginScreen, "webView");
        // The form arrives through loadData, so getLastLoadData stays null until the fragment has
        // fetched and loaded it.
        until(() -> shadowOf(webView).getLastLoadData() != null);
        String form = shadowOf(webView).getLastLoadData().data;
        // Takes the hidden t field's value. The result of find() isn't checked, so a form without
        // it makes group(1) throw IllegalStateException.
        Matcher token = Pattern.compile("name=t value='(\\w+)'").matcher(form);
        token.find();
        ((EditText) activity.findViewById(R.id.edittext_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
        ((EditText) activity.findViewById(R.id.edittext_captcha)).setText(site.captchas.get(token.group(1)));
        activity.findViewById(R.id.button_login).performClick();
        // The login button submits by loading a javascript:doLogin(...) URL, so wait for that URL.
        until(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:doLogin("));
        Matcher args = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(shadowOf(webView).getLastLoadedUrl());
        String[] values = new String[3];
        // The first three arguments are taken, in order, as email, password and captcha. If there
        // are fewer, the rest stay null.
        for (int i = 0; i < 3 && args.find(); i++) values[i] = args.group(1).replace("\\'", "'").replace("\\\\", "\\");
        String loginUrl = activity.getString(R.string.fanfiction_login_url);
        // Posts straight to the app's login URL, as the browser would submit the form.
        HttpURLConnection post = (HttpURLConnection) new URL(loginUrl).openConnection();
        post.setDoOutput(true);
        // Writing the body after setDoOutput(true) makes this a POST, with the form fields
        // URL-encoded and remember=1 added.
        post.getOutputStream().write(("t=" + token.group(1) + "&email=" + enc(values[0]) + "&password=" + enc(values[1])
                + "&captcha=" + enc(values[2]) + "&remember=1").getBytes("UTF-8"));
        // Reading the headers completes the request. Only Set-Cookie values are copied, whatever
        // the case of the header name.
        for (Map.Entry<String, List<String>> header : post.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) {
                // Each cookie goes to CookieManager under the app's cookie site name, where the
                // app's later requests can find it.
                CookieManager.getInstance().setCookie(activity.getString(R.string.login_cookie_sitename), cookie);
            }
        }
        // The body isn't needed; closing the stream ends the exchange.
        post.getInputStream().close();
        // Ends as the browser would after the post, on the login URL, so the app's client reacts
        // to a finished login.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loginUrl);
        settle();
        return loginScreen;
    }

    /**
     * Form encoding in UTF-8; a space becomes '+'.
     */
    static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, and throws
     * NoSuchFieldException otherwise.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Settles until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of at least 40 ms is about ten seconds, stopping early once the
        // condition holds. A condition that never holds isn't reported here; the caller's
        // assertions catch it.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Always settles afterwards, so work triggered by the same event also finishes.
        settle();
    }
}
