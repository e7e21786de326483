/*
 * Shows one page of an info window: a text passed in through the arguments, two attribution links,
 * and a button whose label and action depend on Prefs.isPremium(). On a click, a premium user gets
 * the full text and the button is hidden. Otherwise the click goes to the MarkerCallbacks set
 * through setListener, or shows a toast if none was set. The listener lives only in a field, so it
 * must be set again on any new instance before a non-premium click can reach it.
 */
package com.beldario.appid1028.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.MarkerCallbacks;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.Prefs;

public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {

    private MarkerCallbacks listener;
    private TextView pageText;
    private Button unblockButton;

    /**
     * The text goes into the arguments bundle rather than a field, so onCreateView can read it
     * back under the key "text" even after the fragment is re-created.
     */
    public static InfoWindowPagerFragment newInstance(String text) {
        LogUtils.debug("InfoWindowPagerFragment", "newInstance");
        InfoWindowPagerFragment infoWindowPagerFragment = new InfoWindowPagerFragment();

        Bundle args = new Bundle();
        args.putString("text", text);
        infoWindowPagerFragment.setArguments(args);
        return infoWindowPagerFragment;
    }

    /**
     * Not stored in the arguments, so a fragment re-created by the system has a null listener
     * until this is called again.
     */
    public void setListener(MarkerCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("InfoWindowPagerFragment", "onCreateView");

        View view = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);
        pageText = (TextView) view.findViewById(R.id.infowindow_fragment_pager_tv);
        Bundle bundle = getArguments();
        // A null bundle means the fragment was built without newInstance, and the text view keeps
        // whatever the layout gave it.
        if (bundle != null) {
            pageText.setText(bundle.getString("text"));
        }

        TextView license1 = (TextView) view.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView license2 = (TextView) view.findViewById(R.id.infowindow_fragment_pager_license_2);
        // Html.fromHtml turns the anchor into a link span, but taps only open it with
        // LinkMovementMethod installed; without it the link would be drawn but not clickable.
        license1.setMovementMethod(LinkMovementMethod.getInstance());
        license1.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\">Wikipedia</a>"));
        license2.setMovementMethod(LinkMovementMethod.getInstance());
        license2.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>"));

        unblockButton = (Button) view.findViewById(R.id.infowindow_fragment_pager_unblock);
        // Only the label is chosen here; onClick checks isPremium again at click time, so the
        // action follows the status at the moment of the tap.
        if (Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else {
            unblockButton.setText(getString(R.string.get_full_version));
        }
        unblockButton.setOnClickListener(this);

        return view;
    }

    /**
     * Integer.MAX_VALUE lifts whatever line cap the text view had, and hiding the button stops a
     * second expand.
     */
    private void expandText() {
        pageText.setMaxLines(Integer.MAX_VALUE);

        unblockButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.infowindow_fragment_pager_unblock) {
            if (Prefs.isPremium()) {
                expandText();
            } else if (listener != null) {
                listener.showPremiumPrompt(0);
            } else {
                Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
            }
        }
    }
}
