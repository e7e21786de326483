/*
 * Its constructor does all the work: it builds a view intent for the link and shows the system
 * chooser, or a toast when nothing can open it.
 */
package com.beldario.appid1028.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the link in an app the user chooses; title and type may be null (the system's title, any
 * type).
 */
public class IntentChooser {

    public IntentChooser(Context context, String link, String title, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type == null) {
            intent.setData(Uri.parse(link));
        } else {
            intent.setDataAndType(Uri.parse(link), type);
        }
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            // A context that is not an activity can only start an activity in a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the link or type.
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }
}
