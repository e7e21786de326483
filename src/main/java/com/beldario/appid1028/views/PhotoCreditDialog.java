/*
 * Builds an alert dialog that credits one photo. The message holds the author line, plus a licence
 * line when a licence is given. A positive button opens the original through AppPromoHelper only
 * when a URL is given, and a negative button closes the dialog.
 */
package com.beldario.appid1028.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.beldario.appid1028.R;
import com.beldario.appid1028.ads.AppPromoHelper;

/**
 * Credit of one photo: its author and licence (from the POI database's author table, see
 * InfoWindowFragment) and a button that opens the original.
 */
public class PhotoCreditDialog extends AlertDialog {

    public PhotoCreditDialog(final Context context, String author, String license, final String originalUrl) {
        super(context);
        setTitle(R.string.screens_photo_credit);
        String text = context.getString(R.string.screens_photo_author, author);
        // A null or empty licence adds no second line, so the message then holds only the author.
        if (license != null && !license.isEmpty()) {
            text += "\n" + context.getString(R.string.screens_photo_license, license);
        }
        setMessage(text);
        if (originalUrl != null && !originalUrl.isEmpty()) {
            setButton(BUTTON_POSITIVE, context.getString(R.string.screens_open_original), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AppPromoHelper().openLink(context, originalUrl);
                }
            });
        }
        // A null listener leaves the button with only the dialog's default dismiss.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.screens_close), (OnClickListener) null);
    }
}
