package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Scanner;

/**
 * One virtual app, read from rootDirectory/app.json in the assets: its id, its app-wide settings
 * and its modules, ordered by EAModuleOrder.
 */
public class EAVirtualApp {

    private final JSONObject mApp;
    private final ArrayList<JSONObject> mModules = new ArrayList<>();

    public EAVirtualApp(Context context, String rootDirectory) {
        try (InputStream stream = context.getAssets().open(rootDirectory + "/app.json")) {
            mApp = new JSONObject(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
            JSONArray modules = mApp.getJSONArray("modules");
            for (int i = 0; i < modules.length(); i++) {
                mModules.add(modules.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + rootDirectory + "/app.json", e);
        }
        Collections.sort(mModules, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.parseInt(a.optString("EAModuleOrder", "0")) - Integer.parseInt(b.optString("EAModuleOrder", "0"));
            }
        });
    }

    public String getVirtualAppID() {
        return mApp.optString("virtualAppID");
    }

    /**
     * The setting of the module with this class name and identifier, or with both null the
     * app-wide setting. Null where there is none.
     */
    public String getModuleAppSetting(String moduleClassName, String moduleIdentifier, String key) {
        if (moduleClassName == null && moduleIdentifier == null) {
            return mApp.optJSONObject("settings").optString(key, null);
        }
        for (JSONObject module : mModules) {
            if (module.optString("moduleClassName").equals(moduleClassName) && module.optString("moduleIdentifier").equals(moduleIdentifier)) {
                return module.optString(key, null);
            }
        }
        return null;
    }

    /**
     * A new list with one Bundle a module, each of its keys a String.
     */
    public ArrayList<Bundle> getModuleBundles() {
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (JSONObject module : mModules) {
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = module.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, module.optString(key));
            }
            bundles.add(bundle);
        }
        return bundles;
    }

    /**
     * A "#RRGGBB" setting as a colour int.
     */
    public static int getColorFromAppSetting(String setting) {
        return Color.parseColor(setting);
    }
}
