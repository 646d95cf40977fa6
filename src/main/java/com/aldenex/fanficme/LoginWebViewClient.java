package com.aldenex.fanficme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Handles the login WebView. The Activity passed in must implement both LoginWebViewClientListener
 * and GeneralListener, or the constructor throws ClassCastException.
 */
public class LoginWebViewClient extends WebViewClient {
	private LoginWebViewClientListener mListener;
	private GeneralListener generalListener;
	private Activity activity;

	public LoginWebViewClient(Activity activity) {
		mListener = (LoginWebViewClientListener)activity;
		generalListener= (GeneralListener)activity;
		this.activity=activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The link is loaded here, so the WebView is told not to load it a second time.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, final String url) {
		Log.i("LoginWebViewClient:onPageFinished","Page finished loading.");
		Log.i("LoginWebViewClient:onPageFinished","url:"+url);
		// The cookie check and validation run on a new thread. Toasts and goToAccount are posted
		// back with runOnUiThread, while the listener calls made here run on this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String cookieString=CookieManager.getInstance().getCookie(
						activity.getResources().getString(R.string.login_cookie_sitename));

				// A null cookie string on any page other than the login URL means login is still
				// in progress. Nothing happens then, and the progress dialog stays up.
				if (cookieString==null) {
					Log.e("LoginWebViewClient:onPageFinished","cookieString was null.");

					//Might be back at the login page (login failed)
					//Or still logging in
					if (url.equals(activity.getResources().getString(R.string.fanfiction_login_url))) {
						Log.d("LoginWebViewClient:onPageFinished","Back at login.php.");
						//Back at login.php
						//Login failed
						//Delete stored credentials and
						//Alert user the login failed
						mListener.deleteStoredCredentials();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity,activity.getResources().getString(R.string.status_login_fail),Toast.LENGTH_SHORT).show();
							}
						});
						mListener.refreshLogin();
						// Only the back-at-login path dismisses the dialog in the null branch.
						generalListener.dismissProgressDialog();
					}

				} else {//Got a non-null cookie string
					if ((cookieString.contains(activity.getResources().getString(R.string.login_cookie_1)))&&
							(cookieString.contains(activity.getResources().getString(R.string.login_cookie_2)))) {
						//Cookies found
						//Store the cookies for future use and check that the login was a success
						final SharedPreferences storedPrefs=activity.getPreferences(Activity.MODE_PRIVATE);
						SharedPreferences.Editor mEditor=storedPrefs.edit();

						// Entries after the first keep a leading space, e.g. "a=1; b=2" gives
						// "a=1" and " b=2". That is why the matching uses contains with "name="
						// rather than an exact compare.
						String[] cookies=cookieString.split("[;]");
						for (String cookie:cookies) {
							if (cookie.contains(activity.getResources().getString(R.string.login_cookie_1)+"=")) {
								//Split at the first = and get cookie_1 from the second split part
								String[] nameValuePairs=cookie.split("[=]", 2);

								//Put the value in the SharedPreferences storage
								mEditor.putString(activity.getResources().getString(R.string.login_cookie_1),
										nameValuePairs[1]);

							} else if (cookie.contains(activity.getResources().getString(R.string.login_cookie_2)+"=")) {
								//Split at the first = and get cookie_2 from the second split part
								String[] nameValuePairs=cookie.split("[=]", 2);

								//Put the value in the SharedPreferences storage
								mEditor.putString(activity.getResources().getString(R.string.login_cookie_2),
										nameValuePairs[1]);
							}
						}
						//Save the cookies to storage;
						mEditor.commit();


						//Build a cookie store from the saved cookies
						BasicCookieStore storedCookieStore=new BasicCookieStore() {{
							// Each cookie is given the configured domain so the store can attach
							// it to requests for that site.
							addCookie(new BasicClientCookie(activity.getResources().getString(R.string.login_cookie_1),
									storedPrefs.getString(activity.getResources().getString(R.string.login_cookie_1), "")) {{
										setDomain(activity.getResources().getString(R.string.login_cookie_domain));
									}});
							addCookie(new BasicClientCookie(activity.getResources().getString(R.string.login_cookie_2),
									storedPrefs.getString(activity.getResources().getString(R.string.login_cookie_2), "")) {{
										setDomain(activity.getResources().getString(R.string.login_cookie_domain));
									}});
						}};

						//Check whether the saved cookies are valid
						if (FanFicAccountUtils.loginCookiesValid(storedCookieStore, activity.getResources())) {
							//Toast the success
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity,activity.getResources().getString(R.string.status_login_success),Toast.LENGTH_SHORT).show();
									mListener.goToAccount();
								}
							});
						} else {
							// Validation failed: clear the saved credentials and return to a fresh
							// login.
							mListener.deleteStoredCredentials();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity,activity.getResources().getString(R.string.status_login_fail),Toast.LENGTH_SHORT).show();
								}
							});//End run on ui thread
							mListener.refreshLogin();
						}//End else

					} else {//End if cookies found
						mListener.deleteStoredCredentials();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity,activity.getResources().getString(R.string.status_login_fail),Toast.LENGTH_SHORT).show();
							}
						});
						mListener.refreshLogin();
					}
					// Runs for every non-null cookie result, whether it succeeded or failed.
					generalListener.dismissProgressDialog();
				}
			}//End thread run()
		}).start();
	}

	/**
	 * Implemented by the hosting Activity. It is called from the background thread, except
	 * goToAccount, which runs on the UI thread.
	 */
	public interface LoginWebViewClientListener {
		void deleteStoredCredentials();
		void refreshLogin();
		void goToAccount();
	}

}
