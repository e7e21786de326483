/*
 * Drives the map download toolbar button. setType sets the state and the label, setOnMapDownload
 * supplies the callbacks, and setMyOnClickListener installs a click handler that reads both when
 * clicked. Clicks do nothing until callbacks are set.
 */
package com.beldario.appid1028.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.ActionCallbacks;
import com.beldario.appid1028.mode.MapModeResolver;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The download toolbar's button. In state "startDownload" a click starts the map install
 * (ActionCallbacks.startDownload); in state "cancel" it shows the percent and a click cancels the
 * download (cancelDownload) and re-arms the toolbar (updateDownloadToolbar).
 */
public class DownloadButton extends AppCompatButton {

    public static final String START_DOWNLOAD = "startDownload";
    public static final String CANCEL = "cancel";

    /**
     * The state the click handler acts on. It is START_DOWNLOAD until setType changes it.
     */
    private String type = START_DOWNLOAD;
    /**
     * False until setType runs, so a click before that treats the map as missing.
     */
    private boolean mapExists;
    private ActionCallbacks callbacks;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The colour of the screen's map mode, as MapModeResolver gives it.
     */
    public void setBackGround(int mode) {
        setBackgroundColor(new MapModeResolver(getContext()).getBackgroundColor());
        setTextColor(Color.WHITE);
    }

    public void setOnMapDownload(ActionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * "cancel" shows "Cancel 42%". "startDownload" shows Install when a main OBB file can be
     * unpacked, else Download.
     */
    public void setType(String type, int progress, boolean obbExists, boolean mapExists) {
        this.type = type;
        this.mapExists = mapExists;
        // Any type other than CANCEL is treated as the start state.
        if (CANCEL.equals(type)) {
            setText(getContext().getString(R.string.default_cancel) + " " + progress + "%");
        } else {
            setText(obbExists ? R.string.download_button_install : R.string.download_button_download);
        }
    }

    /**
     * mapFolder is the map's "-gh" folder. Before a new install, a folder left without its map
     * file (an interrupted unzip) is removed.
     */
    public void setMyOnClickListener(final Activity activity, final File mapFolder) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the activity is closing, so nothing starts or stops for
                // a screen that is going away.
                if (callbacks == null || activity.isFinishing()) {
                    return;
                }
                if (CANCEL.equals(type)) {
                    callbacks.cancelDownload();
                    callbacks.updateDownloadToolbar();
                } else {
                    // Deleting first lets the new install unpack into an empty folder. The folder
                    // is kept whenever setType reported the map as present.
                    if (!mapExists && mapFolder != null && mapFolder.isDirectory()) {
                        FileUtils.deleteQuietly(mapFolder);
                    }
                    callbacks.startDownload();
                }
            }
        });
    }
}
