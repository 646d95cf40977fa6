/*
 * Lets the user pick a light or dark theme and saves it to the activity's private preferences as
 * the spinner position, 0 or 1. onAttach stores the activity, onCreate enables the options menu,
 * and onCreateOptionsMenu adds save and cancel actions that onOptionsItemSelected handles. Saving
 * a changed theme offers to restart the app, and both actions pop this fragment off the back
 * stack.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsFragment extends Fragment {
	private Activity activity;
	private Spinner themeSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView=inflater.inflate(R.layout.fragment_settings, container, false);
		SharedPreferences prefs=activity.getPreferences(Context.MODE_PRIVATE);
		
		themeSpinner=(Spinner)returnView.findViewById(R.id.spinner_settings_theme);
		NameValueSpinnerAdapter themeAdapter=
				new NameValueSpinnerAdapter(activity, new ArrayList<NameValuePair>() {{
					add(new BasicNameValuePair("Light","0"));
					add(new BasicNameValuePair("Dark","1"));
				}});
		themeSpinner.setAdapter(themeAdapter);
		// The stored value is used as a list position, so 0 selects Light and 1 selects Dark. With
		// nothing stored, it defaults to 0.
		themeSpinner.setSelection(prefs.getInt(getString(R.string.setting_theme), 0));

		return returnView;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Without this call, the fragment's onCreateOptionsMenu is never called and the save and
    	// cancel actions do not appear.
    	setHasOptionsMenu(true);
       	super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {  	 
    	// Orders 1 and 2 place save before cancel.
    	MenuItem itemSave=menu.add(0,R.id.action_save_settings_changes, 1, R.string.action_save_settings_changes);
    	MenuItem itemCancel=menu.add(0,R.id.action_cancel_settings_changes, 2, R.string.action_cancel_settings_changes);
 
        itemSave.setIcon(R.drawable.ic_action_accept);
        itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        itemCancel.setIcon(R.drawable.ic_action_cancel);
        itemCancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
 
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save_settings_changes:
            	SharedPreferences.Editor editor=activity.getPreferences(Context.MODE_PRIVATE).edit();
            	editor.putInt(getString(R.string.setting_theme), themeSpinner.getSelectedItemPosition());
            	
            	//Get the currently selected theme. If it has changed, then prompt to restart. If not, just commit and pop fragment off stack.
            	int selectedTheme=activity.getPreferences(Context.MODE_PRIVATE).getInt(getString(R.string.setting_theme), 0);
            	// The put above has not been committed yet, so the read just before this still
            	// returns the previously saved theme. For example, with 0 stored and Dark chosen,
            	// 1 != 0, so the restart prompt appears.
            	if (themeSpinner.getSelectedItemPosition()!=selectedTheme) {
            		editor.commit();
            		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
            		builder.setTitle(getString(R.string.title_restart_required));
            		builder.setMessage(getString(R.string.message_restart_required));
            		builder.setPositiveButton(R.string.label_restart, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent startApp=new Intent(activity.getApplicationContext(), MainActivity.class);
							// FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
							// request code, so this launch intent is the one that gets scheduled.
							PendingIntent pending=PendingIntent.getActivity(activity.getApplicationContext(), 98521, startApp, PendingIntent.FLAG_CANCEL_CURRENT);
							AlarmManager alarmManager=(AlarmManager)(activity.getSystemService(Context.ALARM_SERVICE));
							// The launch is scheduled 250 ms ahead and then the process is ended,
							// so the main activity comes back in a fresh process that reads the
							// new theme.
							alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+250, pending);
							System.exit(0);
						}
            		});
            		builder.show();
            	} else {
            		editor.commit();
            	}
            	((ActionBarActivity)activity).getSupportFragmentManager().popBackStack();
                // Save is handled on both branches, and the fragment is popped in either case,
                // even while the restart dialog is still showing.
                return true;
            // Cancelling pops the fragment without putting or committing anything, so the stored
            // theme is unchanged.
            case R.id.action_cancel_settings_changes:
            	((ActionBarActivity)activity).getSupportFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	@Override
	public void onAttach(Activity activity) {
		// The activity is kept for preferences, dialogs, system services and the fragment manager,
		// all of which the handlers here reach through it.
		this.activity=activity;
		super.onAttach(activity);
	}
}
