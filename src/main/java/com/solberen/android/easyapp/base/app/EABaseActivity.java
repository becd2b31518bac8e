package com.solberen.android.easyapp.base.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

import java.util.ArrayList;

/**
 * The launcher activity: reads the virtual app and shows its modules as tabs in EABaseFragment.
 */
public class EABaseActivity extends AppCompatActivity implements EABaseActivityInterface {

    private static final String ROOT_RESOURCE_DIRECTORY = "EasyApp";
    private static final String BASE_FRAGMENT_TAG = "baseFragment";
    private EAVirtualApp mVirtualApp;
    private final EAAssetManager mAssetManager = new EAAssetManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When Android restores the activity, super.onCreate already runs EABaseFragment.onCreate,
        // which asks for the virtual app.
        mVirtualApp = new EAVirtualApp(this, ROOT_RESOURCE_DIRECTORY);
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EABaseFragment(), BASE_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public EAVirtualApp getCurrentVirtualApp() {
        return mVirtualApp;
    }

    @Override
    public ArrayList<Bundle> getModuleBundles() {
        return mVirtualApp.getModuleBundles();
    }

    @Override
    public EAAssetManager getAssetManager() {
        return mAssetManager;
    }

    @Override
    public String getRootResourceDirectory() {
        return ROOT_RESOURCE_DIRECTORY;
    }

    /**
     * Stand-in for the analytics tracker, which can't be had here: logs the screen's path under
     * the tag "EATracker".
     */
    @Override
    public void sendTrackerScreen(String path) {
        Log.i("EATracker", path);
    }

    /**
     * Shows the page that the bundle's moduleClassName names in place of the tabs; back returns
     * to them.
     */
    @Override
    public void loadSettingsFragment(Bundle bundle) {
        Fragment settings = Fragment.instantiate(this, EABaseFragment.MODULE_FRAGMENT_PACKAGE + bundle.getString("moduleClassName") + "Fragment", bundle);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settings).addToBackStack(null).commit();
    }

    @Override
    public void homeButtonShowArrow() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void homeButtonHideArrow() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * EABaseFragment while it shows, or null.
     */
    private EABaseFragment getShownBaseFragment() {
        EABaseFragment baseFragment = (EABaseFragment) getSupportFragmentManager().findFragmentByTag(BASE_FRAGMENT_TAG);
        return baseFragment != null && baseFragment.isAdded() ? baseFragment : null;
    }

    @Override
    public void onBackPressed() {
        EABaseFragment baseFragment = getShownBaseFragment();
        if (baseFragment == null || !baseFragment.onBackButtonPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        EABaseFragment baseFragment = getShownBaseFragment();
        if (item.getItemId() == android.R.id.home && baseFragment != null && baseFragment.onHomeButtonPressed()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
