/*
 * Builds a rating prompt with five choices, each made of a localized star label and a number of
 * repeated emoji equal to its rating. The "later" button's text color comes from the "titleColor"
 * argument. Clicks go to the host's ScreenCallbacks, which onAttach casts and throws
 * ClassCastException for if it is missing. The fragment keeps no state besides that listener.
 */
package com.beldario.appid1028.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.ScreenCallbacks;

/**
 * Rating prompt with five choices and "later". Ratings 3 to 5 call openStorePage with the app's
 * package name, 1 and 2 call rateLow, and later calls closeRating. The host must implement
 * ScreenCallbacks.
 */
public class SetMarkFragment extends Fragment implements View.OnClickListener {

    private ScreenCallbacks listener;

    /**
     * The color travels in the arguments so onCreateView can read it back after re-creation.
     */
    public static SetMarkFragment newInstance(int titleColor) {
        SetMarkFragment setMarkFragment = new SetMarkFragment();

        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        setMarkFragment.setArguments(args);
        return setMarkFragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        try {
            this.listener = (ScreenCallbacks) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ScreenCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.set_mark, container, false);

        // Without arguments the color stays 0, a fully transparent ARGB value.
        int titleColor = 0;
        Bundle arguments = getArguments();
        if (arguments != null) {
            titleColor = arguments.getInt("titleColor");
        }
        Button later = (Button) root.findViewById(R.id.set_mark_later);
        later.setOnClickListener(this);
        later.setTextColor(titleColor);

        TextView view = (TextView) root.findViewById(R.id.set_mark_1);
        view.setOnClickListener(this);
        String text = getString(R.string.stars_1);
        String faces = "";
        // The loop count equals the rating, so choice 3 ends with a space and three copies of its
        // emoji after the stars_3 text.
        for (int i = 0; i < 1; i++) {
            // The code point lies above U+FFFF, so Character.toChars returns a surrogate pair and
            // new String joins the two chars into one emoji.
            faces += new String(Character.toChars(0x1F620));
        }
        text += (" " + faces);
        view.setText(text);

        TextView view2 = (TextView) root.findViewById(R.id.set_mark_2);
        view2.setOnClickListener(this);
        text = getString(R.string.stars_2);
        faces = "";
        for (int i = 0; i < 2; i++) {
            faces += new String(Character.toChars(0x1F632));
        }
        text += (" " + faces);
        view2.setText(text);

        TextView view3 = (TextView) root.findViewById(R.id.set_mark_3);
        view3.setOnClickListener(this);
        text = getString(R.string.stars_3);
        faces = "";
        for (int i = 0; i < 3; i++) {
            faces += new String(Character.toChars(0x1F61E));
        }
        text += (" " + faces);
        view3.setText(text);

        TextView view4 = (TextView) root.findViewById(R.id.set_mark_4);
        view4.setOnClickListener(this);
        text = getString(R.string.stars_4);
        faces = "";
        for (int i = 0; i < 4; i++) {
            faces += new String(Character.toChars(0x1F60A));
        }
        text += (" " + faces);
        view4.setText(text);

        TextView view5 = (TextView) root.findViewById(R.id.set_mark_5);
        view5.setOnClickListener(this);
        text = getString(R.string.stars_5);
        faces = "";
        for (int i = 0; i < 5; i++) {
            faces += new String(Character.toChars(0x1F60D));
        }
        text += (" " + faces);
        view5.setText(text);

        return root;
    }

    @Override
    public void onClick(View v) {
        // The three checks are separate ifs, but the ids do not overlap, so each click triggers at
        // most one callback.
        if (v.getId() == R.id.set_mark_5 || v.getId() == R.id.set_mark_4 || v.getId() == R.id.set_mark_3) {
            // The context's own package name is passed, so the host opens the store page for this
            // app.
            String appPackageName = getContext().getPackageName();
            listener.openStorePage(appPackageName);
        }

        if (v.getId() == R.id.set_mark_2 || v.getId() == R.id.set_mark_1) {
            listener.rateLow();
        }

        if (v.getId() == R.id.set_mark_later) {
            listener.closeRating();
        }
    }
}
