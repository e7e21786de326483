/*
 * Turn-by-turn navigation panel that starts in a prepare state and switches to live hints when Go
 * is pressed. The host activity must implement NavigationListener, which supplies the route
 * instructions and the current location, decides whether the user is on the route, and speaks
 * announcements. On each updateLocation call it finds the instruction for the position and
 * measures the distance to that instruction's first point and the route still ahead. It then
 * either shows the reload panel or refreshes the hint text, icon and distances. Two sets make each
 * instruction speak at most once per distance band, and the started flag survives re-creation
 * through onSaveInstanceState and restoreState.
 */
package com.beldario.appid1028.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.NavigationListener;
import com.beldario.appid1028.helper.DirectionsLang;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.holder.NavigatorViews;

import java.util.HashSet;
import java.util.Locale;

public class NavigatorFragment extends Fragment implements View.OnClickListener {

    private NavigatorViews views;
    /**
     * Gates updateLocation; it becomes true on the Go click or is read back from the saved state
     * in restoreState.
     */
    private boolean started = false;
    private NavigationListener listener;
    /**
     * The last position given to updateLocation, stored even when nothing is shown; the reload
     * click needs it to be non-null.
     */
    private Location location;
    /**
     * Holds instructions already spoken within 75 m; preAnnounced holds those spoken in the 250 to
     * 350 m band. Neither set is saved, and restoreState clears both.
     */
    private HashSet<Instruction> announced = new HashSet<>();
    private HashSet<Instruction> preAnnounced = new HashSet<>();

    /**
     * Navigation state lives in the arguments: restoreState shows distance with two decimals and
     * the km abbreviation exactly as given, with no /1000 as formatDistance uses.
     */
    public static NavigatorFragment newInstance(double distance, int titleColor, int statusBarHeight) {
        NavigatorFragment navigatorFragment = new NavigatorFragment();

        Bundle args = new Bundle();
        args.putDouble("distance", distance);
        args.putInt("titleColor", titleColor);
        args.putInt("statusBarHeight", statusBarHeight);
        navigatorFragment.setArguments(args);
        return navigatorFragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        // The host is captured here, before onCreateView, so restoreState and startNavigation can
        // call it during view creation.
        super.onAttach(context);
        try {
            this.listener = (NavigationListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.navigator, container, false);

        Button go = (Button) root.findViewById(R.id.navigator_go);
        go.setOnClickListener(this);
        Button cancel = (Button) root.findViewById(R.id.navigator_cancel);
        cancel.setOnClickListener(this);
        LinearLayout prepareRoot = (LinearLayout) root.findViewById(R.id.navigator_prepare_root);
        FrameLayout hintsRoot = (FrameLayout) root.findViewById(R.id.navigator_hints_root);
        TextView totalDistance = (TextView) root.findViewById(R.id.navigator_total_distance);
        TextView nextHintDistance = (TextView) root.findViewById(R.id.navigator_next_hint_dist);
        TextView nextHintTv = (TextView) root.findViewById(R.id.navigator_next_hint_text);
        ProgressBar nextHintLoader = (ProgressBar) root.findViewById(R.id.navigator_next_hint_loader);

        ImageButton exit = (ImageButton) root.findViewById(R.id.navigator_close);
        exit.setOnClickListener(this);
        Button reload = (Button) root.findViewById(R.id.navigator_reload);
        reload.setOnClickListener(this);
        LinearLayout reloadRoot = (LinearLayout) root.findViewById(R.id.navigator_reload_root);

        LinearLayout navigatorRoot = (LinearLayout) root.findViewById(R.id.navigator_root);
        ImageView hintIv = (ImageView) root.findViewById(R.id.navigator_hint_iv);
        TextView infoDistance = (TextView) root.findViewById(R.id.navigator_info_distance);
        // The holder must exist before restoreState below, which writes into its views.
        views = new NavigatorViews(go, cancel, prepareRoot, hintsRoot, totalDistance, nextHintDistance, nextHintTv, nextHintLoader,
                navigatorRoot, reloadRoot, hintIv, infoDistance);

        // On first creation savedInstanceState is null, so only the arguments are applied and
        // navigation stays in the prepare state.
        restoreState(savedInstanceState);

        return root;
    }

    public void updateLocation(Location location) {
        // Stored before the started check, so the reload button can use a location that arrived
        // before navigation began.
        this.location = location;

        InstructionList instructions = listener.getInstructions();
        if (!started) {
            return;
        }
        if (instructions == null || instructions.isEmpty()) {
            return;
        }
        if (location == null) {
            return;
        }
        // 3000 is the limit handed to the instruction lookup; a null result leaves the current
        // hint on screen unchanged.
        Instruction instruction = instructions.find(location.getLatitude(), location.getLongitude(), 3000);
        if (instruction == null) {
            return;
        }
        // Example: a turn point 120 m away with 500 m and 800 m of instructions from it onward
        // gives 120 and 1420 m remaining.
        float distanceToTurn = distanceToTurn(instruction, location);
        double distance = remainingDistance(instruction, instructions, distanceToTurn);

        LogUtils.debug("NavigatorFragment", "instruction: " + instruction.toString());
        LogUtils.debug("NavigatorFragment", "sign: " + instruction.getSign());

        // When off the route only the reload panel changes; the hint, distances and announcements
        // are left as they were until the user is back on the route.
        if (!listener.isOnRoute(location)) {
            views.reloadRoot.setVisibility(View.VISIBLE);
        } else {
            views.reloadRoot.setVisibility(View.GONE);

            String text = instruction.getTurnDescription(new DirectionsLang(getContext()));
            showInstruction(text, distanceToTurn, instruction, distance);
        }
    }

    // Distance to the current turn plus the lengths of this and all following instructions
    private double remainingDistance(Instruction instruction, InstructionList instructions, float distanceToTurn) {
        boolean reached = false;
        // The sum starts from the distance to the turn. The matched instruction and every one
        // after it are added, e.g. 50 + 200 + 300 = 550 for lengths 100, 200, 300 matched at the
        // second. If no item equals the instruction, the result is just distanceToTurn.
        double distance = distanceToTurn;
        for (Instruction item : instructions) {
            if (item.equals(instruction)) {
                reached = true;
            }
            if (reached) {
                distance += item.getDistance();
            }
        }

        return distance;
    }

    private float distanceToTurn(Instruction instruction, Location location) {
        // Location.distanceTo gives meters to the instruction's first point. An empty point list
        // returns -1, which showInstruction treats as below 75 m.
        if (instruction.getPoints().size() > 0) {
            Location toLocation = new Location("toLocation");
            toLocation.setLatitude(instruction.getPoints().getLatitude(0));
            toLocation.setLongitude(instruction.getPoints().getLongitude(0));

            return toLocation.distanceTo(location);
        } else {
            return -1;
        }
    }

    private void showInstruction(String instructionText, double distanceToTurn, Instruction instruction, double distance) {
        views.nextHintLoader.setVisibility(View.GONE);
        views.nextHintText.setText(instructionText);
        views.nextHintDistance.setVisibility(View.VISIBLE);
        // The hint distance and the remaining total use the same formatter, so both switch to km
        // above 1000 m.
        views.nextHintDistance.setText(formatDistance(distanceToTurn));
        views.infoDistance.setText(formatDistance(distance));

        views.hintIcon.setImageDrawable(getTurnIcon(instruction.getSign()));

        // Under 75 m the instruction is spoken once, and sign 4 also calls closeNavigatorFragment.
        if (distanceToTurn < 75 && !announced.contains(instruction)) {
            // The instruction is added before speaking, so later updates inside 75 m find it in
            // the set and stay silent.
            announced.add(instruction);
            listener.announce(instructionText);
            if (instruction.getSign() == Instruction.FINISH) {
                listener.closeNavigatorFragment();
            }
        }
        // Announce once in advance, roughly 300 m before the turn
        if ((distanceToTurn > 250 && distanceToTurn < 350) && !preAnnounced.contains(instruction)) {
            // The band is open at both ends: 300 m speaks once, a later 260 m is skipped because
            // the instruction is already in the set, and exactly 250 or 350 m never speaks.
            preAnnounced.add(instruction);
            // Only for Russian does a fixed Russian phrase naming the 300 m come before the text;
            // other languages hear the instruction alone.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                listener.announce("Через 300 метров " + instructionText);
            } else {
                listener.announce(instructionText);
            }
        }
    }

    /**
     * Only the seven turn and straight-on signs get an icon; any other sign, including FINISH,
     * returns null, so setImageDrawable clears the icon.
     */
    private Drawable getTurnIcon(int sign) {
        Drawable drawable = null;
        switch (sign) {
            case Instruction.TURN_SHARP_LEFT:
                drawable = getResources().getDrawable(R.drawable.sharp_left);
                break;
            case Instruction.TURN_LEFT:
                drawable = getResources().getDrawable(R.drawable.left);
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                drawable = getResources().getDrawable(R.drawable.slight_left);
                break;
            case Instruction.CONTINUE_ON_STREET:
                drawable = getResources().getDrawable(R.drawable.ahead);
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                drawable = getResources().getDrawable(R.drawable.slight_right);
                break;
            case Instruction.TURN_RIGHT:
                drawable = getResources().getDrawable(R.drawable.right);
                break;
            case Instruction.TURN_SHARP_RIGHT:
                drawable = getResources().getDrawable(R.drawable.sharp_right);
                break;
            default:
                break;
        }

        return drawable;
    }

    private String formatDistance(double distance) {
        // The cutoff is strict: 1000 gives "1000 m", 1234.5 gives "1.23 km" and 999.6 rounds to
        // "1000 m". The default locale picks the decimal separator.
        return distance > 1000
                ? String.format(Locale.getDefault(), "%.2f %s", distance / 1000, getString(R.string.km_abbr))
                : String.format(Locale.getDefault(), "%.0f %s", distance, getString(R.string.m_abbr));
    }

    public void restoreState(Bundle savedInstanceState) {
        // The sets are cleared on every call, so calling this again lets instructions already
        // spoken be spoken once more.
        announced.clear();
        preAnnounced.clear();

        Bundle arguments = getArguments();
        if (arguments != null) {
            double distance = arguments.getDouble("distance");
            int titleColor = arguments.getInt("titleColor");
            int statusBarHeight = arguments.getInt("statusBarHeight");
            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);

            views.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The cast requires navigatorRoot's parent to be a CoordinatorLayout; the top
                // margin moves the panel down by the status bar height.
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) views.navigatorRoot.getLayoutParams();
                params.setMargins(0, statusBarHeight, 0, 0);
                views.navigatorRoot.setLayoutParams(params);
            }
            views.hintsRoot.setBackgroundColor(titleColor);
        }

        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("isStarted");
            // The listener is already set by onAttach, so startNavigation can ask it for the
            // location during view creation.
            if (started) {
                startNavigation();
            }
        }
    }

    private void showNavigating() {
        views.prepareRoot.setVisibility(View.GONE);
        views.hintsRoot.setVisibility(View.VISIBLE);
    }

    private void startNavigation() {
        showNavigating();

        // getLocation may return null, and updateLocation then stores null and returns without
        // showing anything.
        updateLocation(listener.getLocation());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navigator_go:
                started = true;
                // started must be set before startNavigation, or updateLocation would return at
                // once.
                startNavigation();
                break;
            case R.id.navigator_close:
            case R.id.navigator_cancel:
                // Close and cancel both remove the route and close the panel.
                listener.deleteRoute(false);
                listener.closeNavigatorFragment();
                break;
            case R.id.navigator_reload:
                // Reload needs a stored location; otherwise only a toast is shown and the panel
                // stays open.
                if (location != null) {
                    listener.closeNavigatorFragment();
                    listener.useMyLocation(true);
                    listener.isMapReady();
                } else {
                    Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        // Only started is saved; the location and both announcement sets start empty after
        // re-creation, so announcements can repeat.
        outState.putBoolean("isStarted", started);
    }

}
