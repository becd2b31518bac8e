package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a virtual app's files from the assets.
 */
public class EAAssetManager {

    /**
     * Decodes the asset rootDirectory/virtualAppID/path, or returns null where there is none.
     */
    public Bitmap getImageFileAsBitmap(Context context, String rootDirectory, String path, String virtualAppID) {
        try (InputStream stream = context.getAssets().open(rootDirectory + "/" + virtualAppID + "/" + path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }
}
