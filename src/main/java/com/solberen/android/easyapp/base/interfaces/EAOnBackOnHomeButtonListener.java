package com.solberen.android.easyapp.base.interfaces;

/**
 * Takes the back key and the action bar's up button before the activity does. Each returns true
 * when it handled the press.
 */
public interface EAOnBackOnHomeButtonListener {

    boolean onBackButtonPressed();

    boolean onHomeButtonPressed();
}
