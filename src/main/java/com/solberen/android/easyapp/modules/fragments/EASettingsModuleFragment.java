package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.base.fragments.EAUIFragment;

/**
 * The settings page, opened from the options menu.
 */
public class EASettingsModuleFragment extends EAUIFragment {
}
