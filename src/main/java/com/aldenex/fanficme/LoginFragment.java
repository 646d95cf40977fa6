/*
 * Logs a user in by loading the remote login page into a WebView created in code and submitting
 * its form with injected JavaScript. onCreateView prefills the stored email and starts LoadLogin,
 * which first tests the saved cookies and hands over to the account screen if they are valid.
 * Otherwise it clears WebView cookies, downloads the page and parses out a captcha. It then tags
 * the captcha input, form and remember-me checkbox with ids, inserts a doLogin script and loads
 * the result into the WebView. The login button saves the email and runs DoLogin, which calls that
 * script through a javascript: URL; the host activity must implement both listener interfaces, and
 * onDestroy interrupts both threads.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class LoginFragment extends Fragment {

    /**
     * Both listeners are the host activity itself, cast in onAttach and set to null in onDetach.
     */
    private LoginFragmentListener mListener;
    private GeneralListener generalListener;
    private Activity activity;

    private ImageView captchaImage;
    /**
     * Filled by LoadLogin from the parsed page; stays null when the page could not be fetched,
     * which the captcha display step checks.
     */
    private CaptchaModel captcha;


    /**
     * Created in onCreateView only when online; LoadLogin loads the rewritten page into it and
     * DoLogin runs the form script in it, both on the UI thread.
     */
    private WebView webView;

    // Threads
    private Thread loadLoginThread;
    /**
     * Kept so onDestroy can interrupt them; each button press replaces the DoLogin thread
     * reference with a new thread.
     */
    private Thread doLoginThread;

    public LoginFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Update action bar title
        generalListener.updateActionBarTitle(getString(R.string.title_login));

        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_login, container, false);

        // Find views
        final EditText email = (EditText) returnView.findViewById(R.id.edittext_email);
        // Final so the click listener can read their contents at the moment the button is pressed.
        final EditText password = (EditText) returnView.findViewById(R.id.edittext_password);
        final EditText captchaText = (EditText) returnView.findViewById(R.id.edittext_captcha);

        TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_login_noconnection);
        Button loginButton = (Button) returnView.findViewById(R.id.button_login);
        captchaImage = (ImageView) returnView.findViewById(R.id.imageview_login_captcha);
        LinearLayout mainLayout = (LinearLayout) returnView.findViewById(R.id.layout_login_main);

        // If no internet connection, show error message. Otherwise do stuff.
        if (!FanFicAccountUtils.isNetworkReady(activity)) {
            noInternet.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        } else {
            noInternet.setVisibility(View.GONE);

            // Populate email item from preferences
            email.setText(activity.getPreferences(Context.MODE_PRIVATE).
                    getString(activity.getString(R.string.stored_username), ""));

            // Set on-click listener for login button
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("LoginFragment:onCreateView", "Login button clicked.");

                    generalListener.showProgressDialog();

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The email field only provides the window token; the keyboard is hidden for
                    // the whole window.
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);

                    // Remember username
                    SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString(activity.getString(R.string.stored_username), email.getText().toString());
                    // commit writes synchronously, so the address is stored before the login
                    // thread starts.
                    editor.commit();

                    // Pass details to WebView to submit form
                    DoLogin doLogin = new DoLogin();
                    // Values are read at each press, so corrections made after a failed attempt
                    // are used on the next press.
                    doLogin.setData(email.getText().toString(), password.getText().toString(), captchaText.getText().toString());
                    doLoginThread = new Thread(doLogin);
                    doLoginThread.start();
                }
            });

            // Create WebView to store and submit login form.
            webView = new WebView(activity);

            // Start loading the login page.
            loadLoginThread = new Thread(new LoadLogin());
            // The page load runs on its own thread because it does network I/O; the WebView is
            // touched only through runOnUiThread.
            loadLoginThread.start();
        }

        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        // These casts throw ClassCastException when the activity does not implement both
        // interfaces.
        mListener = (LoginFragmentListener) activity;
        generalListener = (GeneralListener) activity;
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mListener = null;
        generalListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Interrupting stops later steps that check the flag; a request already in progress runs
        // to its end.
        if (loadLoginThread != null) loadLoginThread.interrupt();
        if (doLoginThread != null) doLoginThread.interrupt();
        super.onDestroy();
    }

    /**
     * Implemented by the host activity: goToAccount when the saved cookies are valid, badCaptcha
     * when the page yields no captcha image.
     */
    public interface LoginFragmentListener {
        void goToAccount();
        void badCaptcha();
    }

    /**
     * Runs on a worker thread and ends in one of three ways: the account screen when the cookies
     * are valid, badCaptcha when there is no image, or the rewritten page loaded into the WebView
     * with the captcha image shown.
     */
    private class LoadLogin implements Runnable {

        /**
         * Holds the raw page, rewritten step by step, and is read later by the UI-thread runnable
         * that loads it into the WebView.
         */
        String loginPage;

        public void run() {
            generalListener.showProgressDialog();

            // Validity is tested with a store built from the two saved cookie values, with missing
            // ones as empty strings, scoped to the cookie domain.
            if (FanFicAccountUtils.loginCookiesValid(new BasicCookieStore() {{
                addCookie(new BasicClientCookie(activity.getString(R.string.login_cookie_1), activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_1), "")) {{
                    setDomain(activity.getString(R.string.login_cookie_domain));
                }});
                addCookie(new BasicClientCookie(activity.getString(R.string.login_cookie_2), activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_2), "")) {{
                    setDomain(activity.getString(R.string.login_cookie_domain));
                }});
            }}, getResources())) {
                // When the fragment was destroyed in the meantime, neither the navigation nor the
                // dialog dismissal happens.
                if (!Thread.currentThread().isInterrupted()) {
                    mListener.goToAccount();
                    generalListener.dismissProgressDialog();
                }
            } else {

                // Clear cookies
                CookieManager.getInstance().removeAllCookie();

                try {

                    if (!Thread.currentThread().isInterrupted()) {
                        // WebView cookies were just removed, so the form submitted later starts a
                        // fresh session.
                        HttpClient httpClient = new DefaultHttpClient();  //  Create a new client.
                        HttpResponse response = httpClient.execute(
                                new HttpGet(new URI(getString(R.string.fanfiction_login_url)))); //  Contact server to request login page.

                        // If fanfiction refuses connection
                        int responseCode = response.getStatusLine().getStatusCode();
                        // Any status other than 200 or 302 shows two long toasts and finishes the
                        // activity.
                        if (responseCode != 200 && responseCode != 302 && !Thread.currentThread().isInterrupted()) {
                            generalListener.dismissProgressDialog();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!Thread.interrupted()) {
                                        Log.e("LoginFragment:LoadLogin", "Connection to fanfiction refused. Toasting and killing app.");
                                        // Tell user
                                        Toast.makeText(activity, R.string.toast_fanfiction_connection_refused_1, Toast.LENGTH_LONG).show();
                                        Toast.makeText(activity, R.string.toast_fanfiction_connection_refused_2, Toast.LENGTH_LONG).show();

                                        // Kill app
                                        getActivity().finish();
                                    }
                                }
                            });
                        }

                        // Lines are joined without breaks, so each tag prefix searched for below
                        // must sit on a single line of the original page to be found.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                        loginPage = "";
                        String temp;
                        while ((temp = bufferedReader.readLine()) != null) {
                            loginPage += temp;
                        }
                        httpClient.getConnectionManager().shutdown();

                        // Parse page
                        captcha = FanFicParser.getCaptcha(loginPage, activity.getResources());

                    }

                    // A parsed captcha with no image is reported through badCaptcha on the UI
                    // thread, after the progress dialog is dismissed, and the WebView is never
                    // loaded.
                    if (!Thread.currentThread().isInterrupted() && captcha.getImage() == null) {
                        if (!Thread.currentThread().isInterrupted()) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.badCaptcha();
                            }
                        });
                        generalListener.dismissProgressDialog();
                        return;
                    }

                    // Each rewrite finds the first occurrence of a fixed tag prefix and splices
                    // text right after it, for example <input type=checkbox name=remember> becomes
                    // <input type=checkbox name=remember id='rememberCheckbox' >. The ids match
                    // those the injected script looks up. These searches are case-sensitive and
                    // assume each prefix is present.
                    if (!Thread.currentThread().isInterrupted()) {

                        // Prepare HTML page for javascript insertion.

                        // Add id to captcha text input
                        loginPage = loginPage.substring(0, loginPage.indexOf("<input type=text name='captcha'") + "<input type=text name='captcha'".length())
                                + " id='captchaText' "
                                + loginPage.substring(loginPage.indexOf("<input type=text name='captcha'") + "<input type=text name='captcha'".length());

                        // Add id to form
                        loginPage = loginPage.substring(0, loginPage.indexOf("<form method=post") + "<form method=post".length())
                                + " id='loginForm' action='https://m.fanfiction.net/m/login.php' "
                                + loginPage.substring(loginPage.indexOf("<form method=post") + "<form method=post".length());

                        // Add id to "remember me" checkbox
                        loginPage = loginPage.substring(0, loginPage.indexOf("<input type=checkbox name=remember") + "<input type=checkbox name=remember".length())
                                + " id='rememberCheckbox' "
                                + loginPage.substring(loginPage.indexOf("<input type=checkbox name=remember") + "<input type=checkbox name=remember".length());

                        // Add JavaScript

                        // Prepare strings to allow for safer substring indexing
                        String loginPageLower = loginPage.toLowerCase();

                        // The body tag is located in a lowercased copy so its case does not
                        // matter, and that offset is applied to the original. The script fills the
                        // page's own email and password fields by id, sets the captcha, ticks
                        // remember-me and submits the tagged form.
                        loginPage = loginPage.substring(0, loginPageLower.indexOf("<body id=top>") + "<body id=top>".length())
                                + "<script>function doLogin(email, password, captchaText) {" +
                                "document.getElementById('email').value = email;" +
                                "document.getElementById('password').value = password;" +
                                "document.getElementById('captchaText').value = captchaText;" +
                                "document.getElementById('rememberCheckbox').checked = true;" +
                                "document.getElementById('loginForm').submit();" +
                                "}</script>"
                                + loginPage.substring(loginPageLower.indexOf("<body id=top>") +
                                "<body id=top>".length());
                    }

                    if (!Thread.currentThread().isInterrupted()) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // WebView must be used on the UI thread; JavaScript has to be
                                // enabled here for the later doLogin call to run.
                                webView.setWebViewClient(new LoginWebViewClient(activity));
                                webView.getSettings().setJavaScriptEnabled(true);

                                webView.loadData(loginPage, "text/html", "UTF-8");
                            }
                        });
                    }

                } catch (IOException e) {
                    Log.e("LoginFragment:LoadLogin", "Failed to load login.");

                    e.printStackTrace();

                    if (!Thread.currentThread().isInterrupted()) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1, Toast.LENGTH_LONG).show();
                                Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_2, Toast.LENGTH_LONG).show();

                                // A failed page download shows two long toasts and ends the
                                // activity instead of leaving a login form that cannot work.
                                activity.finish(); // close app.
                            }
                        });
                    }

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // Load captcha.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Captcha is missing when the login page could not be loaded
                        if (captcha != null) {
                            captchaImage.setImageBitmap(captcha.getImage());
                        }
                    }
                });

                // Also reached after an IOException or URISyntaxException, so the dialog closes
                // after a failure too.
                generalListener.dismissProgressDialog();
            }
        }

    }

    /**
     * Submits the login by calling the injected doLogin in the WebView; setData must run before
     * the thread starts, and the WebView must already hold the rewritten page.
     */
    private class DoLogin implements Runnable {

        private String email;
        private String password;
        private String captchaText;
        private String javascriptCall;

        @Override
        public void run() {
            // Worked example: email user, password it's\x and captcha abc give
            // javascript:doLogin('user','it\'s\\x','abc'), so the quote stays inside its string.
            javascriptCall = "javascript:doLogin('" + escapeForJavascript(email) + "','" + escapeForJavascript(password) + "','" + escapeForJavascript(captchaText) + "')";

            // Thread.interrupted clears the flag as it reads it; nothing later in this method
            // checks it again.
            if (!Thread.interrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(javascriptCall);
                    }
                });
            }
        }

        // Escapes a value for use inside a single-quoted JavaScript string
        private String escapeForJavascript(String value) {
            // null passes through, and the string concatenation in run then writes the text null
            // into the call.
            if (value == null) return null;
            // Backslashes are doubled first; escaping quotes first would make the backslashes
            // added for quotes get doubled too.
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }

        public void setData(String email, String password, String captchaText) {
            this.email = email;
            this.password = password;
            this.captchaText = captchaText;
        }
    }
}
