/*
 * A retained host fragment that shows an app's modules as tabs: a ViewPager bound to a TabLayout,
 * with each page built from a module Bundle whose class name is turned into a fragment class and
 * instantiated. The activity, reached through EABaseActivityInterface, supplies the module
 * bundles, colours, icon assets, screen tracking and the home arrow. setBundles takes out a
 * settings module and marks a shop tab; when there are more than five modules, it puts a More
 * module at index 4 and moves the rest into bundlesPast4. Tab 4 can then switch between the More
 * page and one of those overflow modules through setFourthFragment, and back or home presses first
 * return it to More. The tab list, overflow list, settings bundle, tab-4 choice and current page
 * go into saved state and are rebuilt in onCreate.
 */
package com.solberen.android.easyapp.base.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class EABaseFragment extends Fragment implements EAOnBackOnHomeButtonListener {

    /**
     * Item id for the Settings menu entry; onOptionsItemSelected recognises the item by its title,
     * not by this id.
     */
    private static final int OPTIONS_SETTINGS_ID = 1;
    private static final String PARCEL_BASE_FRAGMENT_INDEX = "basefragindex";
    /**
     * Prefix for the per-tab keys: tab i is saved under this prefix plus i, for example
     * "bundlesList0", and the count goes under the LENGTH key.
     */
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES = "bundlesList";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH = "bundlesListSize";
    private static final String PARCEL_SETTINGS_MODULE = "settings";
    private static final String PARCEL_MORE_BUNDLES = "moreBundles";
    private static final String PARCEL_FRAGMENT_FOUR = "fragmentFour";
    /**
     * Prefix for building a fragment class name: this package, then the bundle's moduleClassName,
     * then "Fragment".
     */
    static final String MODULE_FRAGMENT_PACKAGE = "com.solberen.android.easyapp.modules.fragments.";
    /**
     * The hosting activity, cast in onAttach; any host activity must implement
     * EABaseActivityInterface or the cast fails.
     */
    private EABaseActivityInterface mBaseActivityProvider;
    private ViewPager mViewPager;
    /**
     * Page to open once the view exists; onViewCreated applies it only when it is above 0.
     */
    private int mGoToPageWhenViewCreates = 0;
    private TabLayoutPagerAdapter tabLayoutPagerAdapter;
    private TabLayout tabLayout;
    private Bundle mSettingsBundle;
    /**
     * Scratch bitmaps that setBundles overwrites for each tab with that tab's scaled icon.
     */
    private Bitmap resizedIconBitmap, resizedIconBitmap2;
    /**
     * Both colours come from app settings in onCreate: the tint colours the tab bar, and the
     * button colour marks the selected tab's text and icon.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    /**
     * Set by setBundles when a module has both icon and title "Shop"; homeIndex is then one less
     * than that module's index.
     */
    private boolean hasStore; //if has shop
    private boolean hasMore; //if has more
    private int homeIndex;
    /**
     * Both maps are keyed by tab index: tabIcons holds the grey icons for unselected tabs and
     * tabIconsActive the button-coloured icons for the selected tab.
     */
    private HashMap<Integer, BitmapDrawable> tabIcons = new HashMap<Integer, BitmapDrawable>();
    private HashMap<Integer, BitmapDrawable> tabIconsActive = new HashMap<Integer, BitmapDrawable>();
    /**
     * Modules past the fifth tab, in their original order; the More page gets them, and tab 4 can
     * show any one of them.
     */
    private LinkedList<Bundle> bundlesPast4 = new LinkedList<Bundle>();
    /**
     * What tab 4 shows: "EAMoreModule" means the More page; any other value is a module class name
     * or identifier from the overflow list.
     */
    private String fragmentFourString = "EAMoreModule";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The retained instance is attached again to each new activity.
        mBaseActivityProvider = (EABaseActivityInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once for each instance, and its fields
        // survive configuration changes; the saved-state branch below runs only when a new
        // instance is rebuilt from saved state.
        setRetainInstance(true);

        mBaseActivityProvider = (EABaseActivityInterface) getActivity();
        // Needed so that onPrepareOptionsMenu runs and can add Settings and the current page's
        // items.
        setHasOptionsMenu(true);

        //nav bar colours
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        // Made here so that setBundles can sort the modules and build the icons before any view
        // exists; onCreateView replaces it but keeps its bundle list.
        tabLayoutPagerAdapter = new TabLayoutPagerAdapter(getChildFragmentManager());
        //tab bundles
        if (savedInstanceState == null) {
            // setBundles changes this list in place: it removes the settings module, inserts More
            // and moves the overflow out.
            ArrayList<Bundle> tabModules = mBaseActivityProvider.getModuleBundles();
            tabLayoutPagerAdapter.setBundles(tabModules);
        } else {
            //get the bundles of tabs
            int bundleSize = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH);
            // The saved list has already been through setBundles, so it holds at most five tabs,
            // with More at index 4 if there was overflow, and no settings module.
            ArrayList<Bundle> bundles = new ArrayList<>();
            for (int i = 0; i < bundleSize; i++) {
                // Reads "bundlesList0", "bundlesList1" and so on, up to the saved count.
                bundles.add(savedInstanceState.getParcelable(PARCEL_BASE_FRAGMENT_BUNDLES + i));
            }
            // The overflow modules were moved out of the tab list before it was saved, so they
            // are restored on their own, before setBundles picks the More tab's icon.
            ArrayList<Bundle> pastBundles = savedInstanceState.getParcelableArrayList(PARCEL_MORE_BUNDLES);
            bundlesPast4.addAll(pastBundles);
            // Set from the overflow list because setBundles sets hasMore only when it gets more
            // than five bundles, and the saved list never has that many.
            hasMore = !bundlesPast4.isEmpty();
            fragmentFourString = savedInstanceState.getString(PARCEL_FRAGMENT_FOUR);
            // Running setBundles again finds the shop, sets homeIndex and rebuilds the icon maps,
            // but adds no second More tab.
            tabLayoutPagerAdapter.setBundles(bundles);
            // Restored here because setBundles finds no settings module in the saved list; this
            // overwrites whatever it set.
            mSettingsBundle = savedInstanceState.getBundle(PARCEL_SETTINGS_MODULE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_tablayout, container, false);

        // A retained instance gets a new child FragmentManager each time it is attached, so the
        // pager gets an adapter on the current one, with the same tabs.
        ArrayList<Bundle> tabBundles = tabLayoutPagerAdapter.mBundles;
        tabLayoutPagerAdapter = new TabLayoutPagerAdapter(getChildFragmentManager());
        // The list is reused without calling setBundles again, so the icons already in tabIcons
        // still match the tab indexes.
        tabLayoutPagerAdapter.mBundles = tabBundles;

        //get view pager
        mViewPager = view.findViewById(R.id.tablayout_viewpager);
        // Keeps one page on each side alive. FragmentPagerAdapter tags each page
        // "android:switcher:<pager id>:<position>", and the lookups below depend on that tag.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(tabLayoutPagerAdapter);

        //get tab layout
        tabLayout = view.findViewById(R.id.tablayout_widget);
        tabLayout.setBackgroundColor(navbarTintColor);

        // A white tint uses the border drawable as it is; any other tint is multiplied into it, so
        // the border takes that colour.
        if (navbarTintColor == Color.WHITE) {
            tabLayout.setBackgroundResource(R.drawable.tablayout_border_top);
        } else {
            Drawable borderTop = getResources().getDrawable(R.drawable.tablayout_border_top);
            borderTop.setColorFilter(new PorterDuffColorFilter(navbarTintColor, PorterDuff.Mode.MULTIPLY));
            tabLayout.setBackground(borderTop);
        }
        // Unselected tab text uses the same grey as the unselected icons built in setBundles.
        tabLayout.setTabTextColors(Color.parseColor("#B6B6B6"), navbarButtonColor);
        //this connects the view pager
        tabLayout.setupWithViewPager(mViewPager);

        // This sets the tab icons too.
        tabLayoutPagerAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // The index saved in onSaveInstanceState; if the key is missing, getInt returns 0, the
            // first tab.
            int previousPage = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_INDEX);
            mViewPager.setCurrentItem(previousPage);
        }

        // A pending positive target overrides the restored page.
        if (mGoToPageWhenViewCreates > 0) {
            mViewPager.setCurrentItem(mGoToPageWhenViewCreates);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated follows onCreateView, so each new pager gets its own listener.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Rebuilds the menu so onPrepareOptionsMenu adds the items of the page just
                // selected.
                getActivity().supportInvalidateOptionsMenu();
                // Finds the selected page by the tag FragmentPagerAdapter gave it; the cast
                // expects every page to be an EAUIFragment.
                final EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                        + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
                currentFragment.onPageSelected();

                // Only pages with a non-empty fragment path get the icon swap and the screen
                // report.
                if (currentFragment.getFragmentPath() != null && currentFragment.getFragmentPath().length() > 0) {
                    //change tab icon on select
                    tabLayout.getTabAt(position).setIcon(tabIconsActive.get(position));

                    // tabIcons.size() is taken as the tab count; every tab but the selected one
                    // goes back to its grey icon.
                    for (int i = 0; i < tabIcons.size(); i++) {
                        if (i != position && tabLayout != null && tabLayout.getTabAt(i) != null) {
                            tabLayout.getTabAt(i).setIcon(tabIcons.get(i));
                        }
                    }
                    // Reports the page to the activity's tracker, using its fragment path as the
                    // screen name.
                    mBaseActivityProvider.sendTrackerScreen(currentFragment.getFragmentPath());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //settings bundle
        outState.putBundle(PARCEL_SETTINGS_MODULE, mSettingsBundle);
        //overflow modules and what tab 4 shows
        outState.putParcelableArrayList(PARCEL_MORE_BUNDLES, new ArrayList<>(bundlesPast4));
        // Saved so that a rebuilt instance shows the same page at tab 4, whether More or an
        // overflow module.
        outState.putString(PARCEL_FRAGMENT_FOUR, fragmentFourString);

        //current fragment
        if (mViewPager != null) {
            // The pager is null if no view was ever made; the key is then absent, and a restore
            // reads page 0.
            outState.putInt(PARCEL_BASE_FRAGMENT_INDEX, mViewPager.getCurrentItem());
        }

        //get the tab layout bundles
        outState.putInt(PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH, tabLayoutPagerAdapter.mBundles.size());
        // Each bundle goes under its own key; onCreate reads them back in order using the saved
        // count.
        for (int i = 0; i < tabLayoutPagerAdapter.mBundles.size(); i++) {
            outState.putParcelable(PARCEL_BASE_FRAGMENT_BUNDLES + i, tabLayoutPagerAdapter.mBundles.get(i));
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        boolean handled = false;

        // Tab 4 is the More position. If it shows an overflow module instead of More, back returns
        // it to More and uses up the press.
        if (hasMore && mViewPager.getCurrentItem() == 4 && !fragmentFourString.equals("EAMoreModule")) {
            tabLayoutPagerAdapter.setFourthFragment("EAMoreModule");
            handled = true;
        } else {

            // Otherwise the current page may handle back itself; false lets the activity handle
            // it.
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                    + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());

            if (currentFragment instanceof EAOnBackOnHomeButtonListener){
                handled = ((EAOnBackOnHomeButtonListener)currentFragment).onBackButtonPressed();
            }else{
                handled = false;
            }

        }

        return handled;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Cleared on each call so that items do not pile up when the menu is invalidated; Settings
        // goes first, then the current page's items.
        menu.clear();
        //add the default option to access settings
        menu.add(Menu.NONE, EABaseFragment.OPTIONS_SETTINGS_ID, Menu.NONE, "Settings");

        // Before the view exists, the menu holds only Settings.
        if(mViewPager!=null){
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                    + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());

            //add the options menu items from the current fragment
            if (currentFragment != null) {
                currentFragment.addOptionsMenuItems(menu, navbarTintColor);
            }
        }
    }

    @Override
    public boolean onHomeButtonPressed() {
        if(mViewPager!=null) {
            // Home works like back: it first returns tab 4 from an overflow module to More.
            if (hasMore && mViewPager.getCurrentItem() == 4 && !fragmentFourString.equals("EAMoreModule")) {
                tabLayoutPagerAdapter.setFourthFragment("EAMoreModule");
                return true;
            } else {

                EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                        + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());

                if (currentFragment instanceof EAOnBackOnHomeButtonListener) {
                    return ((EAOnBackOnHomeButtonListener) currentFragment).onHomeButtonPressed();
                }


            }

        }

        // Reached when there is no view, or when the current page does not handle home.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //if this is a settings item, we need to open the settings bundle
        if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase("Settings")) {

            // Any item titled "Settings", in any case, opens the settings module. The method
            // returns true for every item, so each item that reaches it is reported as handled.
            if (mSettingsBundle != null) {
                mBaseActivityProvider.loadSettingsFragment(mSettingsBundle);
            } else {
                //no settings module was provided, so use a dummy one
                Bundle dummyBundle = new Bundle();
                // Used when setBundles found no settings module: a bundle that names the settings
                // module class so the activity can load it.
                dummyBundle.putString("fragmentPath", "Settings");
                dummyBundle.putString("moduleClassName", "EASettingsModule");
                dummyBundle.putString("moduleIdentifier", "EASettingsModule509999");
                dummyBundle.putString("moduleID", "50");
                dummyBundle.putString("moduleTitle", "Settings");
                mBaseActivityProvider.loadSettingsFragment(dummyBundle);
            }

        }
        return true;
    }

    public TabLayoutPagerAdapter getTabLayoutPagerAdapter() {
        return tabLayoutPagerAdapter;
    }

    public void setCurrentPageToPosition(int position) {
        if(mViewPager!=null) {
            // Switches without animation; nothing happens before the view exists.
            mViewPager.setCurrentItem(position, false);

        }
    }

    /**
     * Builds the pager's pages from mBundles. Position 4 is special when overflow exists: it shows
     * either the More page or the module that setFourthFragment chose, and it shares
     * fragmentFourString, bundlesPast4 and the icon maps with the outer fragment.
     */
    public class TabLayoutPagerAdapter extends FragmentPagerAdapter {

        /**
         * Set by setBundles or copied over in onCreateView; while it is null, the pager has no
         * pages.
         */
        private ArrayList<Bundle> mBundles;
        /**
         * The page for tab 4, made in getItem or setFourthFragment.
         */
        private Fragment fourthFragment;

        public TabLayoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public TabLayout getTablayout() {
            return tabLayout;
        }

        @Override
        public int getCount() {
            return mBundles != null ? mBundles.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mBundles != null ? mBundles.get(position).getString("moduleTitle") : "No Title.";
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with the position's tag is in
            // the manager, which is why setFourthFragment first removes the tab-4 page.
            Fragment fragment = null;

            if (mBundles != null) {
                Bundle bundle = mBundles.get(position);
                if (bundle != null) {
                    //if this is the more tab
                    if ((hasMore && position == 4)) {
                        // Returns the fragment prepared by setFourthFragment and shows the home
                        // arrow so the user can go back to More.
                        if (!fragmentFourString.equals("EAMoreModule")) {
                            mBaseActivityProvider.homeButtonShowArrow();
                            fragment = fourthFragment;
                        } else {
                            // The More page gets the overflow bundles under "extraBundles";
                            // LinkedList is Serializable.
                            bundle.putSerializable("extraBundles", bundlesPast4);

                            // For example, "EAMoreModule" resolves to
                            // com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment.
                            String moduleClassName = MODULE_FRAGMENT_PACKAGE + bundle.getString("moduleClassName") + "Fragment";
                            fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, bundle);
                            // Hides the home arrow while tab 4 shows the More page.
                            mBaseActivityProvider.homeButtonHideArrow();

                            fragment = fourthFragment;
                        }

                    } else {
                        // Every other tab gets a new fragment from its bundle on each call.
                        String moduleClassName = MODULE_FRAGMENT_PACKAGE + bundle.getString("moduleClassName") + "Fragment";
                        fragment = Fragment.instantiate(getActivity(), moduleClassName, bundle);
                    }


                }
            }

            return fragment;

        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // The TabLayout has just rebuilt its tabs without icons, so they are set again here.
            // tabIcons is keyed by tab index and its size stands for the tab count, so the keys must
            // run 0 to n-1 without gaps.
            for (int i = 0; i < tabIcons.size(); i++) {
                // The null check covers having more icons than tabs.
                if (tabLayout.getTabAt(i) != null) {
                    tabLayout.getTabAt(i).setIcon(tabIcons.get(i));
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Called for each live page on notifyDataSetChanged. POSITION_NONE makes the pager
            // destroy the page and ask getItem again; POSITION_UNCHANGED keeps it. The local
            // starts as POSITION_NONE, so the early return gives POSITION_NONE.
            int i = POSITION_NONE;

            for (Bundle b : bundlesPast4) {
                if (object instanceof EAMoreModuleFragment) {
                    // A More page is dropped while tab 4 is set to an overflow module matched by
                    // class name or identifier.
                    if (fragmentFourString.equals(b.get("moduleClassName")) || fragmentFourString.equals(b.get("moduleIdentifier"))) {

                        return i;
                    }
                }
            }
            //if is the more tab
            if ((hasMore && mViewPager.getCurrentItem() == 4 && !(object instanceof EAMoreModuleFragment) && fragmentFourString.equals("EAMoreModule"))
                    || (hasMore && mViewPager.getCurrentItem() == 4 && (object instanceof EAMoreModuleFragment) && !fragmentFourString.equals("EAMoreModule"))) {

                i = POSITION_NONE;
            } else {
                i = POSITION_UNCHANGED;
            }
            return i;
        }

        public void setFourthFragment(String fourth) {
            // Same as the two-argument form, with no extra string.
            setFourthFragment(fourth, null);
        }

        public void setFourthFragment(String fourth, String extra) {
            // Stored first, so that getItem and getItemPosition see the new choice during the
            // notify below.
            fragmentFourString = fourth;
            // The class name used for More and for modules not found in the overflow list.
            String moduleClassName = MODULE_FRAGMENT_PACKAGE + fragmentFourString + "Fragment";

            if (!fragmentFourString.equals("EAMoreModule")) {
                boolean found = false;
                // An overflow module matches by its class name or by its identifier.
                for (Bundle b : bundlesPast4) {
                    String bundleClassName = b.getString("moduleClassName");
                    if (bundleClassName != null && (bundleClassName.equals(fragmentFourString) || fragmentFourString.equals(b.getString("moduleIdentifier")))) {
                        found = true;

                        // commitNow removes the old page at once, so the pager finds nothing under
                        // tab 4's tag and calls getItem, which returns fourthFragment.
                        removeFourthPage();

                        fourthFragment = Fragment.instantiate(getActivity(), MODULE_FRAGMENT_PACKAGE + bundleClassName + "Fragment", b);
                        tabLayoutPagerAdapter.notifyDataSetChanged();
                        // Switches to tab 4 without animation, then tells the new page it was
                        // selected.
                        setCurrentPageToPosition(4);
                        ((EAUIFragment) fourthFragment).onPageSelected();
                        break;
                    }
                }

                if (!found) {
                    // When nothing matches, a bundle is built for the named module, so any module
                    // class name can be shown at tab 4.
                    removeFourthPage();

                    Bundle bundle = new Bundle();
                    bundle.putString("moduleClassName", fourth);
                    bundle.putString("moduleIdentifier", fourth + "614");
                    bundle.putString("moduleID", "61");
                    // Title, icon and path are the name with "EA" and "Module" removed, for
                    // example "EASettingsModule" becomes "Settings".
                    bundle.putString("moduleTitle", fourth.replace("EA", "").replace("Module", ""));
                    bundle.putString("moduleIcon", fourth.replace("EA", "").replace("Module", ""));
                    bundle.putString("fragmentPath", fourth.replace("EA", "").replace("Module", ""));
                    bundle.putString("EAModuleOrder", String.valueOf(4));

                    // The caller's extra string goes in under "extra" only when one is given.
                    if (extra != null)
                        bundle.putString("extra", extra);

                    fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, bundle);

                    tabLayoutPagerAdapter.notifyDataSetChanged();
                    ((EAUIFragment) fourthFragment).onPageSelected();
                    // Here the page is told it is selected before the pager switches to it.
                    setCurrentPageToPosition(4);
                }
            } else {

                removeFourthPage();

                // Returning to More uses the More bundle that setBundles put at index 4. The
                // current page is not changed.
                fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, mBundles.get(4));

                tabLayoutPagerAdapter.notifyDataSetChanged();
                ((EAUIFragment) fourthFragment).onPageSelected();

            }
        }

        /**
         * Takes the page that the pager holds under tab 4's tag out of the child manager at once.
         */
        private void removeFourthPage() {
            // The tag has the same form that FragmentPagerAdapter gives the page at position 4.
            Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":4");
            if (page != null) {
                getChildFragmentManager().beginTransaction().remove(page).commitNow();
            }
        }

        //if it has store or not
        public boolean hasStore() {
            return hasStore;
        }

        /**
         * Works in this order: find the settings module and the shop, rename the tab before the
         * shop to "Home", remove settings, insert More, move the overflow into bundlesPast4, then
         * build each tab's two icons. For example, with seven plain modules, More goes in at index
         * 4 to make eight, and the loop moves the three entries past index 4 into bundlesPast4,
         * leaving four modules and More.
         */
        public void setBundles(ArrayList<Bundle> bundles) {
            Bundle settingsModule = null;

            if (bundles.size() > 0) {
                bundles.get(0).putBoolean("mShouldUpdateAbsStyle", true);
            }

            //find the settings module and the shop
            int count = 0;
            for (Bundle module : bundles) {
                String className = module.getString("moduleClassName");
                String moduleID = module.getString("moduleID");
                String moduleTitle = module.getString("moduleTitle");
                String moduleIcon = module.getString("moduleIcon");

                //if this is a settings module, which should not be added as the tab
                if (className != null && className.equalsIgnoreCase("EASettingsModule")) {
                    settingsModule = module;
                }
                // A shop needs both the icon and the title to be exactly "Shop".
                if (moduleIcon != null && moduleIcon.equals("Shop") && moduleTitle != null && moduleTitle.equals("Shop")) {
                    hasStore = true;
                    homeIndex = count - 1; //home is always before shop
                }
                count++;
            }
            if (hasStore) {
                //change title
                bundles.get(homeIndex).putString("moduleTitle", "Home");
            }


            //remove settings module if present and save it in the member
            if (settingsModule != null) {
                // Removed by reference, so tab indexes after it move down by one.
                bundles.remove(settingsModule);
                mSettingsBundle = settingsModule;
            }
            //if more than 5 tabs, insert the more module and move the excess into it
            if (bundles.size() > 5) {
                hasMore = true;
                Bundle bundle = new Bundle();
                bundle.putString("moduleClassName", "EAMoreModule");
                // Uses the moduleID of the bundle at homeIndex, which is 0 unless a shop was
                // found.
                bundle.putString("moduleIdentifier", "EAMoreModule" + bundles.get(homeIndex).getString("moduleID") + "4");
                bundle.putString("moduleID", bundles.get(homeIndex).getString("moduleID"));
                bundle.putString("moduleTitle", "More");
                bundle.putString("moduleIcon", "More");
                bundle.putString("fragmentPath", "More");
                bundle.putString("EAModuleOrder", String.valueOf(4));

                // More always takes tab position 4, the position that back, home and getItem
                // check.
                bundles.add(4, bundle);

            }
            if (hasMore) {
                // Each pass takes whatever is now at index 5, so the moved modules keep their
                // order.
                while (!(bundles.size() <= 5)) {
                    // Moved modules are marked as coming from More and set to always show the home
                    // arrow.
                    bundles.get(5).putString("fromMore", "true");
                    bundles.get(5).putBoolean("mAlwaysShowHomeArrow", true);
                    bundlesPast4.add(bundles.get(5)); //add excess here
                    bundles.remove(bundles.get(5));
                }
            }

            mBundles = bundles;


            for (int i = 0; i < mBundles.size(); i++) {
                //add icon to tab
                Bitmap iconBitmap = null;

                // This condition means the tab is neither the shop tab (homeIndex + 1 when there
                // is a shop) nor the More tab (4 when there is overflow); those two use built-in
                // drawables below.
                if ((hasStore && i != homeIndex + 1 && hasMore && i != 4) || (hasStore && i != homeIndex + 1 && !hasMore)
                        || (!hasStore && !hasMore) || (!hasStore && hasMore && i != 4)) {
                    //look for the icon
                    String smallPng = "icons/" + mBundles.get(i).getString("moduleIcon");
                    String medPng = smallPng.substring(0, smallPng.lastIndexOf(".")) + "@2x.png";
                    String largePng = smallPng.substring(0, smallPng.lastIndexOf(".")) + "@3x.png";

                    //try large png first
                    iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(),
                            largePng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());

                    // The largest file found is used. The scale factors bring all three to about
                    // the same size: icons 30, 20 and 10 px wide become 32 px, since 30*1.07=32.1,
                    // 20*1.6=32 and 10*3.2=32.
                    if (iconBitmap != null) {
                        iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(),
                                largePng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());
                        resizedIconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 1.07), (int) (iconBitmap.getHeight() * 1.07), false);
                        resizedIconBitmap2 = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 1.07), (int) (iconBitmap.getHeight() * 1.07), false);

                    } else {
                        //look for medium png
                        iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(),
                                medPng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());

                        if (iconBitmap != null) {
                            iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(),
                                    medPng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());
                            resizedIconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 1.6), (int) (iconBitmap.getHeight() * 1.6), false);
                            resizedIconBitmap2 = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 1.6), (int) (iconBitmap.getHeight() * 1.6), false);

                        } else {
                            //look for small png
                            iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(),
                                    smallPng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());
                            resizedIconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 3.2), (int) (iconBitmap.getHeight() * 3.2), false);
                            resizedIconBitmap2 = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 3.2), (int) (iconBitmap.getHeight() * 3.2), false);

                        }
                    }

                    // makeBlack returns a new bitmap each time, and changeColor recolours it in
                    // place, so the grey and coloured icons are separate bitmaps.
                    Bitmap greyedBitmap = changeColor(makeBlack(resizedIconBitmap), Color.parseColor("#B6B6B6"));
                    Bitmap coloredBitmap = changeColor(makeBlack(resizedIconBitmap), navbarButtonColor);
                    BitmapDrawable iconBitmapDrawableGray = new BitmapDrawable(getContext().getResources(), greyedBitmap);
                    BitmapDrawable iconBitmapDrawableColored = new BitmapDrawable(getContext().getResources(), coloredBitmap);
                    tabIcons.put(i, iconBitmapDrawableGray);
                    tabIconsActive.put(i, iconBitmapDrawableColored);
                }

                //if shop, set shop icon
                else if (hasStore && i == homeIndex + 1) {
                    // The shop tab uses a built-in bag drawable scaled to 90%.
                    iconBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.shop_bag);
                    resizedIconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * .9), (int) (iconBitmap.getHeight() * .9), false);
                    resizedIconBitmap2 = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * .9), (int) (iconBitmap.getHeight() * .9), false);
                    Bitmap greyedBitmap = changeColor(makeBlack(resizedIconBitmap), Color.parseColor("#B6B6B6"));
                    Bitmap coloredBitmap = changeColor(makeBlack(resizedIconBitmap2), navbarButtonColor);
                    BitmapDrawable iconBitmapDrawableGray = new BitmapDrawable(getContext().getResources(), greyedBitmap);
                    BitmapDrawable iconBitmapDrawableColored = new BitmapDrawable(getContext().getResources(), coloredBitmap);
                    tabIcons.put(i, iconBitmapDrawableGray);
                    tabIconsActive.put(i, iconBitmapDrawableColored);
                }
                //if more, set more icon
                else if (hasMore && i == 4) {
                    // The More tab uses a built-in drawable, scaled like an @3x icon.
                    iconBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.more);
                    resizedIconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 1.07), (int) (iconBitmap.getHeight() * 1.07), false);
                    resizedIconBitmap2 = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 1.07), (int) (iconBitmap.getHeight() * 1.07), false);
                    Bitmap greyedBitmap = changeColor(makeBlack(resizedIconBitmap), Color.parseColor("#B6B6B6"));
                    Bitmap coloredBitmap = changeColor(makeBlack(resizedIconBitmap2), navbarButtonColor);
                    BitmapDrawable iconBitmapDrawable = new BitmapDrawable(getContext().getResources(), greyedBitmap);
                    BitmapDrawable iconBitmapDrawableDark = new BitmapDrawable(getContext().getResources(), coloredBitmap);
                    tabIcons.put(i, iconBitmapDrawable);
                    tabIconsActive.put(i, iconBitmapDrawableDark);
                }
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this for the current page, so every call gives the selected tab the
            // active icon and the other tabs the grey one.
            super.setPrimaryItem(container, position, object);
            //selected tab gets the active icon, the others the grey one
            for (int i = 0; i < tabIcons.size(); i++) {
                if (i != position) {
                    tabLayout.getTabAt(i).setIcon(tabIcons.get(i));
                } else {
                    tabLayout.getTabAt(position).setIcon(tabIconsActive.get(position));
                }
            }


        }

    }

    /**
     * Returns a new ARGB_8888 bitmap. Pixels with alpha 0 stay 0, which is transparent because the
     * new array starts zeroed. Other pixels become opaque white if their weighted brightness is
     * above 0.4 and opaque black otherwise, and their alpha is dropped.
     */
    private Bitmap makeBlack(Bitmap src) {

        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // color information
        int A, R, G, B;
        float lum;

        int W = Color.WHITE;
        int K = Color.BLACK;
        int[] inpixels = new int[width * height];
        int[] oupixels = new int[width * height];
        src.getPixels(inpixels, 0, width, 0, 0, width, height);
        int point = 0;
        for (int pix : inpixels) {
            // extract each color component from source pixels
            A = (pix & 0xff000000) >> 24;

            // The shift is arithmetic and gives a negative value for alpha 128 and up, but A is
            // only tested against zero.
            if (A != 0) {
                R = (pix >> 16) & 0xff;
                G = (pix >> 8) & 0xff;
                B = pix & 0xff;

                // weighted brightness of the pixel, thresholded to white or black
                lum = 0.2126F * R / 255.0F + 0.7152F * G / 255.0F + 0.0722F
                        * B / 255.0F;

                // For example, pure red (255,0,0) scores 0.2126 and turns black, while pure green
                // scores 0.7152 and turns white.
                if (lum > 0.4) {
                    oupixels[point] = W;
                } else {
                    oupixels[point] = K;
                }
            }

            point++;
        }

        bmOut.setPixels(oupixels, 0, width, 0, 0, width, height);
        return bmOut;
    }

    /**
     * Recolours the bitmap in place and returns that same bitmap, so it must be mutable; the
     * bitmaps from makeBlack are.
     */
    private Bitmap changeColor(Bitmap myBitmap, int color) {
        int[] allpixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];

        myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0,
                myBitmap.getWidth(), myBitmap.getHeight());

        for (int i = 0; i < allpixels.length; i++) {
            // Only opaque black (Color.BLACK) matches, so white and transparent pixels keep their
            // value and only the dark parts of the icon take the colour.
            if (allpixels[i] == Color.BLACK) {
                allpixels[i] = color;
            }
        }
        myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0,
                myBitmap.getWidth(), myBitmap.getHeight());
        return myBitmap;
    }
}
