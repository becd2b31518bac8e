/*
 * Launches EABaseActivity under Robolectric with native graphics, prints each tab's text with the
 * shown one marked, prints the shown page's class and text, then renders the window at 1080 by
 * 1920 and writes it to target/screen.png.
 */
package com.solberen.android.easyapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android would, prints its tabs and the page that shows, and
 * saves a picture of the screen to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EAStart {

    @Test
    public void start() throws Exception {
        EABaseActivity activity = Robolectric.buildActivity(EABaseActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tablayout_widget);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (shows)" : ""));
        }
        // The base fragment is found by the content id it was added to; its pager tags the shown
        // page by the selected tab position.
        Fragment base = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Fragment page = base.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + tabs.getSelectedTabPosition());
        // The cast holds for the first tab's page, a TextView from EAUIFragment; a More list page
        // would fail it.
        System.out.println("page: " + page.getClass().getSimpleName() + " \"" + ((TextView) page.getView()).getText() + "\"");

        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed size makes the picture independent of the default
        // display size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream throws if the target directory does not exist; PNG ignores the quality
        // argument.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
