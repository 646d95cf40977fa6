/*
 * Checks the settings theme spinner through cancel and save, including what a newly built activity
 * shows afterwards, and the Donate list and a tap on it against InAppBillingStandIn. Each test
 * begins with Host.start(), so it gets fresh site and billing objects.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The theme setting and the Donate screen, against the stand-in billing service.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsDonateTest {

    /**
     * Reads the theme from the activity's private preferences, giving 0 when nothing was saved.
     * The tests treat 1 as the dark theme.
     */
    static int theme(MainActivity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(activity.getString(R.string.setting_theme), 0);
    }

    /**
     * Cancel must leave the stored theme at 0 and return to Categories. Save must store 1 and ask
     * for a restart. A later activity must start dark.
     */
    @Test
    public void themeCancelSaveAndDarkStart() throws Exception {
        MainActivity activity = Host.start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.settle();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_settings_theme);
        // Exactly two theme choices are offered.
        assertEquals(2, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.action_cancel_settings_changes);
        Host.settle();
        assertEquals(0, theme(activity));
        assertEquals(CategoriesListFragment.class, Host.screen(activity).getClass());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.settle();
        ((Spinner) activity.findViewById(R.id.spinner_settings_theme)).setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.action_save_settings_changes);
        Host.settle();
        // Saving stores the spinner position itself, so position 1 is stored as 1.
        assertEquals(1, theme(activity));
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals("Restart required", shadowOf(restart).getTitle().toString());

        // The app then starts in the dark theme.
        MainActivity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity reads the saved theme from the same preferences while it is created.
        Host.settle();
        assertEquals("Categories", Host.title(dark));
        // An opaque ARGB near-black on the drawer is the sign of the dark theme.
        assertEquals(0xff111111, ((ColorDrawable) dark.findViewById(R.id.drawer_list).getBackground()).getColor());
    }

    /**
     * Checks price order, bought state and that a tap ends at the refused buy request.
     */
    @Test
    public void donateListsProductsByPriceAndBuysNothing() throws Exception {
        MainActivity activity = Host.start();
        // Marked before Donate opens, so the purchases query the screen sends already lists it.
        Host.billing.markBought("donate_5");
        Host.drawer(activity, 4);
        ListView products = (ListView) activity.findViewById(R.id.listview_donate_options);
        // Waits for both visibility and rows, since the list can be filled before it is shown or
        // the reverse.
        Host.until(() -> products.getVisibility() == View.VISIBLE && products.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Donate $1", "Donate $2", "Donate $3", "Donate $4", "Donate $5", "Donate $10", "Donate $20"),
                Host.texts(products, R.id.textview_donation_listitem_label));
        assertEquals(Arrays.asList("Available", "Available", "Available", "Available", "Purchased", "Available", "Available"),
                Host.texts(products, R.id.textview_donation_listitem_purchased));
        // Row 5 is donate_10: 10 * 1000000 micros formatted with "$%.2f" as 10000000 / 1e6 gives
        // "$10.00".
        assertEquals("$10.00", Host.texts(products, R.id.textview_donation_listitem_price).get(5));

        // Tapping row 0 asks billing for donate_1. Because getBuyIntent answers with code 3, no
        // purchase screen is started, and the null next activity proves it.
        Host.row(products, 0).performClick();
        Host.settle();
        assertEquals("donate_1", Host.billing.lastBuyRequest);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
