/*
 * Robolectric tests that drive MainActivity through login, the My Account pages and the favourite
 * helpers in FanFicAccountUtils. The Host helper starts the activity, clicks drawer items, reads
 * fragment fields and waits, with until and settle, for background threads to finish. Host.site
 * holds switches such as captchaOutage that are shared across tests, so a test that sets one
 * clears it again in finally.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Login, My Account and the account helpers, against the stand-in site.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {

    @Test
    public void loginWrongThenRightThenStoredCookies() throws Exception {
        MainActivity activity = Host.start();
        // Host.login returns the login screen used for the attempt. Waiting until the screen
        // changes shows that a failed attempt swaps in a fresh LoginFragment rather than reusing
        // the old one.
        Object failedLogin = Host.login(activity, "page@example.com", "wrong");
        Host.until(() -> Host.screen(activity) != failedLogin);
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginFragment.class, Host.screen(activity).getClass());
        assertNotSame(failedLogin, Host.screen(activity));
        // The injected script ticks "remember me" before it submits the form.
        String page = shadowOf((WebView) Host.field(failedLogin, "webView")).getLastLoadData().data;
        assertTrue(page.indexOf(".checked = true") < page.indexOf(".submit()"));

        Host.login(activity, "page@example.com", "secret3");
        Host.until(() -> "My Account".equals(Host.title(activity)));
        assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());

        // Leaving the account item and coming back checks that, with login cookies stored, drawer
        // item 0 opens My Account directly.
        Host.drawer(activity, 1);
        Host.drawer(activity, 0);
        Host.until(() -> Host.screen(activity) instanceof MyAccountFragment);
        assertEquals("My Account", Host.title(activity));
    }

    @Test
    public void captchaThatCannotLoadFourTimesGoesToCategories() throws Exception {
        MainActivity activity = Host.start();
        // Set before the drawer click so that every captcha load fails while the login screen
        // retries.
        Host.site.captchaOutage = true;
        try {
            Host.drawer(activity, 0);
            Host.until(() -> Host.screen(activity) instanceof CategoriesListFragment);
            Host.settle();
            assertEquals("Couldn't load the login captcha. Please try again later.", ShadowToast.getTextOfLatestToast());
            assertEquals(CategoriesListFragment.class, Host.screen(activity).getClass());
            // After giving up, the progress dialog shown during the captcha attempts must also be
            // dismissed.
            assertFalse(((ProgressDialog) Host.field(activity, "progressDialog")).isShowing());
        } finally {
            Host.site.captchaOutage = false;
        }
    }

    @Test
    public void myAccountListsAndOpenAnAuthor() throws Exception {
        MainActivity activity = Host.start();
        // Pages 0 and 2 hold story lists and pages 1 and 3 hold author lists, so each index pairs
        // a pager page with its ListView id.
        int[] lists = {R.id.listview_favourite_followed_stories, R.id.listview_favourite_followed_authors,
                R.id.listview_favourite_followed_stories, R.id.listview_favourite_followed_authors};
        // Without a valid login, as when the stored cookies have expired, the lists show empty.
        activity.goToAccount();
        Host.settle();
        // Before login, only the first two pages are checked. Each must end up visible with an
        // empty adapter.
        for (int page = 0; page < 2; page++) {
            ListView list = (ListView) Host.page(activity, R.id.viewpager_fragment_my_account, page).findViewById(lists[page]);
            Host.until(() -> list.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(0, list.getAdapter().getCount());
        }

        Host.login(activity, "page@example.com", "secret3");
        Host.until(() -> "My Account".equals(Host.title(activity)));
        // Expected list sizes per page, as held by Host.site for this account.
        int[] counts = {3, 2, 2, 1};
        for (int page = 0; page < 4; page++) {
            ListView list = (ListView) Host.page(activity, R.id.viewpager_fragment_my_account, page).findViewById(lists[page]);
            // Also waits for a non-empty adapter, because the list can become visible before its
            // download has filled it.
            Host.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
            assertEquals(counts[page], list.getAdapter().getCount());
        }
        ListView authors = (ListView) Host.page(activity, R.id.viewpager_fragment_my_account, 1).findViewById(lists[1]);
        assertEquals(Arrays.asList("Quill Writer", "Ink Dreamer"), Host.texts(authors, R.id.textview_favourite_followed_author_author));
        // Clicking the first author row must open an AuthorFragment whose title is that author's
        // name.
        Host.row(authors, 0).performClick();
        Host.until(() -> "Quill Writer".equals(Host.title(activity)));
        assertEquals(AuthorFragment.class, Host.screen(activity).getClass());
    }

    /**
     * Builds the same two-cookie store that ToggleFavourite builds, but from explicit values, so a
     * test can pair a real user cookie with a forged session.
     */
    static CookieStore cookies(Context context, String user, String session) {
        BasicCookieStore store = new BasicCookieStore();
        for (String[] cookie : new String[][] {{context.getString(R.string.login_cookie_1), user},
                {context.getString(R.string.login_cookie_2), session}}) {
            BasicClientCookie clientCookie = new BasicClientCookie(cookie[0], cookie[1]);
            clientCookie.setDomain(context.getString(R.string.login_cookie_domain));
            store.addCookie(clientCookie);
        }
        return store;
    }

    @Test
    public void accountHelpersWithValidAndInvalidCookies() throws Exception {
        MainActivity activity = Host.start();
        Host.login(activity, "moss@example.com", "secret4");
        Host.until(() -> "My Account".equals(Host.title(activity)));
        String user = activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_1), "");
        String session = activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_2), "");
        CookieStore valid = cookies(activity, user, session);
        // Same user cookie with a wrong session value. loginCookiesValid and addStoryToFavourites
        // must both reject it.
        CookieStore invalid = cookies(activity, user, "forged");

        assertTrue(FanFicAccountUtils.loginCookiesValid(valid, activity.getResources()));
        assertFalse(FanFicAccountUtils.loginCookiesValid(invalid, activity.getResources()));

        // Traces the toggle rules on story "1012". It starts unfavourited, then is added; a second
        // add still returns true; the first remove returns true, the second remove returns false,
        // and the story ends unfavourited.
        assertFalse(FanFicAccountUtils.isStoryFavourited(valid, "1012", activity));
        assertTrue(FanFicAccountUtils.addStoryToFavourites(valid, "1012", activity));
        assertTrue(FanFicAccountUtils.isStoryFavourited(valid, "1012", activity));
        assertTrue("already a favourite counts", FanFicAccountUtils.addStoryToFavourites(valid, "1012", activity));
        assertTrue(FanFicAccountUtils.removeStoryFromFavourites(valid, "1012", activity));
        assertFalse(FanFicAccountUtils.removeStoryFromFavourites(valid, "1012", activity));
        assertFalse(FanFicAccountUtils.isStoryFavourited(valid, "1012", activity));

        assertFalse(FanFicAccountUtils.addStoryToFavourites(invalid, "1012", activity));
        // A rejected favourite is expected to write its failure message to the log file named by
        // logfile_name in the app's files directory.
        File log = new File(activity.getFilesDir(), activity.getString(R.string.logfile_name));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Failed to favourite story."));
    }
}
