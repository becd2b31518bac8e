package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.base.fragments.EAUIFragment;

/**
 * A plain page that shows its module's title.
 */
public class EATextModuleFragment extends EAUIFragment {
}
