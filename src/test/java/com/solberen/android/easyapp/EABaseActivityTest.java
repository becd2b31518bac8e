/*
 * Drives EABaseActivity under Robolectric with the app.json in its assets and checks what a user
 * would see: tabs, selected icon colour, page text, title, tracker log, settings, back and up,
 * recreation and restore after process death. Helpers act as a user would, then idle the main
 * looper and draw the window so transactions and layout finish before each assertion. Each test
 * builds its own activities.
 */
package com.solberen.android.easyapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseActivity;
import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EASettingsModuleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EABaseActivityTest {

    /**
     * iconCenter must equal one of these exactly: GREY for a tab that is not selected,
     * BUTTON_COLOR for the selected one.
     */
    private static final int GREY = Color.parseColor("#B6B6B6");
    private static final int BUTTON_COLOR = Color.parseColor("#1E88E5");

    /** The shipped app without its settings module. */
    public static class NoSettingsActivity extends EABaseActivity {
        @Override
        public ArrayList<Bundle> getModuleBundles() {
            // EAVirtualApp builds a new list on each call, so removing from it changes only what
            // this override returns, not the parsed modules.
            ArrayList<Bundle> bundles = super.getModuleBundles();
            // Modules are sorted by EAModuleOrder, so the last bundle has the highest order; the
            // test relies on that one being the settings module.
            bundles.remove(bundles.size() - 1);
            return bundles;
        }
    }

    /** Runs what is queued, then draws the window, as the screen would. */
    private static void show(EABaseActivity activity) {
        // The first idle runs queued fragment transactions and posted work; the draw renders views
        // as on screen, and the second idle runs what drawing posted.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws when width or height is zero, so the window must already have
        // a size when show is called.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TabLayout tabs(EABaseActivity activity) {
        return activity.findViewById(R.id.tablayout_widget);
    }

    private static EABaseFragment base(EABaseActivity activity) {
        return (EABaseFragment) activity.getSupportFragmentManager().findFragmentByTag("baseFragment");
    }

    /** The page that the pager shows. */
    private static Fragment page(EABaseActivity activity) {
        int current = tabs(activity).getSelectedTabPosition();
        // FragmentPagerAdapter tags each page it adds with the pager id and item id; the selected
        // position serves as that id, giving null for a page not yet made.
        return base(activity).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + current);
    }

    /** The text of a page that is laid out on the screen. */
    private static String pageText(Fragment page) {
        // Fails unless the page's view is shown and laid out, so a page that exists but sits off
        // screen or unmeasured cannot pass.
        assertTrue(page.getView().isShown() && page.getView().getWidth() > 0);
        return ((TextView) page.getView()).getText().toString();
    }

    private static int iconCenter(TabLayout.Tab tab) {
        // Works only for BitmapDrawable icons; the middle pixel is what separates the selected
        // colour from GREY in the assertions.
        Bitmap icon = ((BitmapDrawable) tab.getIcon()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static void selectTab(EABaseActivity activity, int position) {
        tabs(activity).getTabAt(position).select();
        show(activity);
    }

    private static void chooseSettings(EABaseActivity activity) {
        // Item 1 is the Settings entry, as choosingATabShowsItsPageAndReportsIt checks; the idle
        // then runs the fragment replace that opening settings commits.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsUpArrow(EABaseActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static void tapMoreItem(EABaseActivity activity, int position) {
        ListView list = (ListView) page(activity).getView();
        // getChildAt counts from the first visible row, so it matches position only while the list
        // shows its top.
        list.performItemClick(list.getChildAt(position), position, position);
        show(activity);
    }

    @Test
    public void opensOnFiveTabsWithIconsOverTheFirstPage() {
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        show(activity);

        TabLayout tabs = tabs(activity);
        String[] titles = {"Home", "Shop", "Offers", "Contact", "More"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(i == 0 ? BUTTON_COLOR : GREY, iconCenter(tabs.getTabAt(i)));
        }
        // Home's module has no extra, so its page shows the title alone.
        assertEquals("Home", pageText(page(activity)));
    }

    @Test
    public void choosingATabShowsItsPageAndReportsIt() {
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        show(activity);
        // Drops the startup log so entry 0 under EATracker is the one the tab change sent.
        ShadowLog.clear();

        selectTab(activity, 2);

        assertEquals("Offers", pageText(page(activity)));
        assertEquals("Offers", activity.getTitle().toString());
        assertEquals(BUTTON_COLOR, iconCenter(tabs(activity).getTabAt(2)));
        assertEquals(GREY, iconCenter(tabs(activity).getTabAt(0)));
        // sendTrackerScreen writes the path it is given as the message; for this page the expected
        // path is the title.
        assertEquals("Offers", ShadowLog.getLogsForTag("EATracker").get(0).msg);
        assertEquals("Settings", shadowOf(activity).getOptionsMenu().findItem(1).getTitle().toString());
    }

    @Test
    public void settingsOpensFromTheMenuAndBackReturnsToTheTabs() {
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        show(activity);

        chooseSettings(activity);
        // Opening settings replaces the base fragment in android.R.id.content, so the settings
        // page is found by that id, its arguments the settings module's bundle.
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(settings instanceof EASettingsModuleFragment);
        assertEquals("EASettingsModule7", settings.getArguments().getString("moduleIdentifier"));

        // The base fragment is no longer added, so onBackPressed skips it and the default handling
        // pops the replace off the back stack instead of finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(base(activity).isVisible());
        assertFalse(activity.isFinishing());

        // Without a settings module in app.json the dummy one opens.
        EABaseActivity noSettings = Robolectric.buildActivity(NoSettingsActivity.class).setup().get();
        // This activity lacks the settings bundle, yet opening settings still yields a page, with
        // its own identifier and only the title as text.
        show(noSettings);
        chooseSettings(noSettings);
        settings = noSettings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("EASettingsModule509999", settings.getArguments().getString("moduleIdentifier"));
        assertEquals("Settings", pageText(settings));
    }

    @Test
    public void backOnTheFirstTabLeavesTheApp() {
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        show(activity);

        // Expects the base fragment not to take back on its first tab, so super.onBackPressed
        // finishes the activity with nothing on the back stack.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreTabOpensEachModuleAndBackAndUpReturnToTheList() {
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        show(activity);
        selectTab(activity, 4);
        ListView list = (ListView) page(activity).getView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Events", list.getAdapter().getItem(0));
        assertEquals("About", list.getAdapter().getItem(1));
        int tabBarHeight = tabs(activity).getHeight();

        String[] titles = {"Events", "About"};
        for (int i = 0; i < titles.length; i++) {
            tapMoreItem(activity, i);
            // Each tap puts the module's page into tab 4, titles the activity with it, shows the
            // up arrow and keeps the More tab's icon.
            assertEquals(titles[i], pageText(page(activity)));
            assertEquals(titles[i], activity.getTitle().toString());
            assertTrue(showsUpArrow(activity));
            assertEquals(tabBarHeight, tabs(activity).getHeight());
            assertNotNull(tabs(activity).getTabAt(4).getIcon());

            // Back after the first, the up button after the second.
            if (i == 0) {
                // Back arrives through onBackPressed and up through onOptionsItemSelected with
                // android.R.id.home; either must return tab 4 to the More list.
                activity.onBackPressed();
            } else {
                shadowOf(activity).clickMenuItem(android.R.id.home);
            }
            show(activity);
            assertTrue(page(activity) instanceof EAMoreModuleFragment);
            assertFalse(showsUpArrow(activity));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void moduleMadeByNameShowsItsExtra() {
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        show(activity);

        // Tab 4 has not been made yet.
        base(activity).getTabLayoutPagerAdapter().setFourthFragment("EASettingsModule", "hello");
        show(activity);

        assertEquals(4, tabs(activity).getSelectedTabPosition());
        assertEquals("Settings\nhello", pageText(page(activity)));
        assertEquals("Settings", activity.getTitle().toString());

        // An overflow module by its identifier, from tab 3 while the More page waits beside it.
        activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        show(activity);
        selectTab(activity, 3);
        base(activity).getTabLayoutPagerAdapter().setFourthFragment("EATextModule6");
        show(activity);
        assertEquals("About", pageText(page(activity)));
    }

    @Test
    public void rotationKeepsThePageAndSettings() {
        ActivityController<EABaseActivity> controller = Robolectric.buildActivity(EABaseActivity.class).setup();
        show(controller.get());
        selectTab(controller.get(), 2);

        // recreate hands saved state to the new activity, so onCreate adds no second base fragment
        // and the pager returns to tab 2.
        controller.recreate();
        EABaseActivity activity = controller.get();
        show(activity);

        assertEquals(2, tabs(activity).getSelectedTabPosition());
        assertEquals("Offers", pageText(page(activity)));
        assertEquals(BUTTON_COLOR, iconCenter(tabs(activity).getTabAt(2)));
        chooseSettings(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof EASettingsModuleFragment);
    }

    /** Saves the activity, passes the state through a Parcel and starts a new activity with it. */
    private static EABaseActivity killAndRestore(ActivityController<EABaseActivity> controller) {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Flattening through a Parcel turns saved values into what a new process would read, such
        // as the More page's list coming back as another List type.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(EABaseActivity.class.getClassLoader());
        parcel.recycle();
        // The old activity ends before the new one starts from the restored Bundle, as after
        // process death.
        controller.pause().stop().destroy();
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup(restored).get();
        show(activity);
        return activity;
    }

    @Test
    public void restoreAfterTheProcessWasKilledBringsTheTabsBack() {
        ActivityController<EABaseActivity> controller = Robolectric.buildActivity(EABaseActivity.class).setup();
        show(controller.get());
        selectTab(controller.get(), 3);

        EABaseActivity activity = killAndRestore(controller);

        TabLayout tabs = tabs(activity);
        assertEquals(5, tabs.getTabCount());
        assertEquals("More", tabs.getTabAt(4).getText().toString());
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 3 ? BUTTON_COLOR : GREY, iconCenter(tabs.getTabAt(i)));
        }
        assertEquals("Contact", pageText(page(activity)));
        selectTab(activity, 4);
        tapMoreItem(activity, 1);
        assertEquals("About", pageText(page(activity)));

        // Killed while tab 4 showed a module from the list: back returns to the list.
        controller = Robolectric.buildActivity(EABaseActivity.class).setup();
        show(controller.get());
        selectTab(controller.get(), 4);
        tapMoreItem(controller.get(), 0);

        // The module tab 4 showed returns with the restore, and back must go to the More list
        // rather than leave the app.
        activity = killAndRestore(controller);
        assertEquals("Events", pageText(page(activity)));
        activity.onBackPressed();
        show(activity);
        assertTrue(page(activity) instanceof EAMoreModuleFragment);
        assertFalse(activity.isFinishing());
    }
}
