/*
 * EABaseActivity implements it: the host hands out the parsed virtual app, module bundles, asset
 * reader and asset root directory, and acts on screen paths to track, settings bundles to open and
 * up-arrow changes.
 */
package com.solberen.android.easyapp.base.interfaces;

import android.os.Bundle;

import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

import java.util.ArrayList;

/**
 * What the activity that hosts EABaseFragment gives it.
 */
public interface EABaseActivityInterface {

    EAVirtualApp getCurrentVirtualApp();

    ArrayList<Bundle> getModuleBundles();

    EAAssetManager getAssetManager();

    String getRootResourceDirectory();

    void sendTrackerScreen(String path);

    void loadSettingsFragment(Bundle bundle);

    void homeButtonShowArrow();

    void homeButtonHideArrow();
}
