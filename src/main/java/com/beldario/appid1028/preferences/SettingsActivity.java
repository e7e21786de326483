/*
 * A settings screen whose switches write straight to Prefs and whose rows start region data
 * updates. onCreate loads the current values into the switches and the style label and attaches
 * one click handler. onClick routes each row to the style dialog, updateDatabase or updateMap.
 * Both updates end by starting another screen and finishing this one. fromService is read once
 * from the intent and passed on, so a run opened from a notification can continue to the map.
 */
package com.beldario.appid1028.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.activities.SubActivity;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.start.StartActivity;
import com.beldario.appid1028.tools.StylesHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Settings: miles, turn-by-turn navigation, map style and personalised ads, and the updates of the
 * region's data (a fresh POI database through StartActivity, a fresh offline map through the map
 * screen's download). The update notifications open it with "is_from_service".
 */
public class SettingsActivity extends SubActivity implements View.OnClickListener {

    private Helper helper;
    /**
     * True when the screen was opened from an update notification; updateDatabase forwards it to
     * StartActivity.
     */
    private boolean fromService;
    private TextView styleValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        helper = new Helper(this);
        fromService = getIntent().getBooleanExtra("is_from_service", false);
        // savedInstanceState is null only on the first creation, so a rotation does not log the
        // opening a second time.
        if (fromService && savedInstanceState == null) {
            sendEvent("notification", "open settings");
        }

        bindSwitch(R.id.settings_miles, Prefs.isMiles());
        bindSwitch(R.id.settings_turn, Prefs.isTurnEnabled());
        bindSwitch(R.id.settings_tailor_ads, Prefs.isTailorAds());
        styleValue = (TextView) findViewById(R.id.settings_style_value);
        // The label shows the saved style's name without surrounding spaces; the style dialog
        // keeps it in step.
        styleValue.setText(StylesHelper.styleNames[StylesHelper.getSavedStyle()].toString().trim());
        findViewById(R.id.settings_style).setOnClickListener(this);
        findViewById(R.id.settings_update_db).setOnClickListener(this);
        findViewById(R.id.settings_update_map).setOnClickListener(this);
    }

    /**
     * Every switch shares one listener that picks the preference by view id. Any id other than
     * miles or turn goes to the ads setting, so only these three ids may be bound here.
     */
    private void bindSwitch(int id, boolean checked) {
        Switch view = (Switch) findViewById(id);
        // The value is set before the listener is attached, so loading the stored value does not
        // write it back.
        view.setChecked(checked);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (button.getId() == R.id.settings_miles) {
                    Prefs.setIsMiles(isChecked);
                } else if (button.getId() == R.id.settings_turn) {
                    Prefs.setIsTurnEnabled(isChecked);
                } else {
                    Prefs.setTailorAds(isChecked);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.settings_style) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.screens_map_style)
                    .setSingleChoiceItems(StylesHelper.styleNames, StylesHelper.getSavedStyle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index is the style code: 0 auto, 1 low, 2 high.
                            Prefs.setMapStyle(which);
                            styleValue.setText(StylesHelper.styleNames[which].toString().trim());
                            dialog.dismiss();
                        }
                    }).show();
        } else if (view.getId() == R.id.settings_update_db) {
            updateDatabase();
        } else if (view.getId() == R.id.settings_update_map) {
            updateMap();
        }
    }

    /**
     * As the catalogue's download footer: with room for it, the flag makes StartActivity download
     * the database again; from a notification it then opens the map.
     */
    private void updateDatabase() {
        if (helper.isHaveFreeSpaceForDb(myPreferencesManager)) {
            sendEvent("settings", "update", "database");
            // This is the flag StartActivity reads. It stays 1 until a successful database
            // download sets it back to 0.
            myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", fromService);
            startActivity(intent);
            finish();
        } else {
            // Both sizes are divided twice by 1024 for the message, so 52,428,800 shows as 50.
            Toast.makeText(this, getString(R.string.screens_no_space,
                    helper.getFreeSpaceOnStorage() / 1024 / 1024, helper.getDbSize(myPreferencesManager) / 1024 / 1024),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the installed offline map (its -gh folder and any archive) and opens the map screen
     * anew, which then offers the download.
     */
    private void updateMap() {
        sendEvent("settings", "update", "offline map");
        // Strips the archive suffix to get the base name: "city.zip" gives "city", so both the -gh
        // folder and the archive are found.
        String mapName = myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
        // An empty name skips the deletes, which would otherwise build paths from the folder
        // alone.
        if (!mapName.isEmpty()) {
            FileUtils.deleteQuietly(new File(helper.getMobotexFolder() + mapName + "-gh"));
            FileUtils.deleteQuietly(new File(helper.getMobotexFolder() + mapName + ".zip"));
        }
        Toast.makeText(this, getString(R.string.screens_map_removed), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, SearchGlActivity.class);
        // CLEAR_TOP reuses a map screen already in the stack and removes the screens above it;
        // finish() then closes this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("refresh_map", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void setActionBarTitle() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.screens_settings));
        }
    }

    @Override
    public void setTag() {
        TAG = "SettingsActivity";
    }
}
