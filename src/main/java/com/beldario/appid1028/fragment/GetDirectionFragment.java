/*
 * Runs a route-planning panel that slides down from the top, with from and to buttons, car and
 * foot toggles, and a bottom-sheet picker for choosing how a point is set; every action is
 * forwarded to the host through MapCallbacks. The background color, the from and to texts and
 * restoreHistory are read in onCreateView, so their setters must be called before the view is
 * created. Tapping from or to opens the picker with pickingFrom recording which end it is for, and
 * picker rows 0 to 2 map to my location, point search and favorites. The route type is persisted
 * in Prefs and re-applied on every view creation. Closing animates the panel upward and asks the
 * host to remove the fragment once the animation ends.
 */
package com.beldario.appid1028.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid1028.R;
import com.beldario.appid1028.adapter.DirectionsAdapter;
import com.beldario.appid1028.callbacks.MapCallbacks;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.touch.RecyclerTouchListener;

public class GetDirectionFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "GetDirectionFragment";

    private View backdrop;
    private LinearLayout drawerContainer;
    private Button fromButton;
    private Button toButton;
    private Button generateButton;
    private ImageView carImage;
    private ImageView walkImage;
    /**
     * Applied to the panel only in onCreateView; the default of 0 is a fully transparent ARGB
     * color.
     */
    private int backgroundColor=0;
    /**
     * True when the from button opened the picker; passed to each picker callback so the host
     * knows which end to fill.
     */
    private boolean pickingFrom = false;
    private BottomSheetBehavior sheetBehavior;
    /**
     * Pixel offset the slide-in starts from, set in onCreateView as 190 dp times the screen
     * density, so a density of 2.0 gives 380 px.
     */
    private int drawerHeight = 0;
    private MapCallbacks listener;
    private String fromText="";
    private String toText="";
    /**
     * When true, onCreateView asks the host to restore the saved start and end points.
     */
    private boolean restoreHistory = true;


    @Override
    public void onAttach(Context c) {
        Log.d(LOG_TAG, "onAttach");
        super.onAttach(c);
        try {
            this.listener = (MapCallbacks) c;
        } catch (ClassCastException e) {
            throw new ClassCastException(c.toString()
                    + " must implement MapCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Slides the panel in once the view exists, after onCreateView has computed drawerHeight.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        slideInDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.get_directions_fragment, container, false);

        View drawerclose = layout.findViewById(R.id.get_directions_drawer_close);
        drawerclose.setOnClickListener(this);
        backdrop = layout.findViewById(R.id.get_directions_drawer_black_fon);
        backdrop.setOnClickListener(this);

        RecyclerView list = (RecyclerView) layout.findViewById(R.id.get_directions_drawer_rv);

        // Positions 0, 1 and 2 each trigger one host action, and any tap, including one on another
        // position, then closes the picker.
        list.addOnItemTouchListener(new RecyclerTouchListener(getContext(), list, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (position == 0) {
                    listener.useMyLocation(pickingFrom);
                }

                if (position == 1) {
                    listener.openPointSearch(pickingFrom);
                }

                if (position == 2) {
                    listener.pickFavorite(pickingFrom);
                }

                hidePicker();

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        DirectionsAdapter mAdapter = new DirectionsAdapter(getContext());
        list.setAdapter(mAdapter);

        // The list must sit in a CoordinatorLayout with a bottom-sheet behavior, or from() throws.
        // A peek height of 0 makes the collapsed state fully hidden.
        sheetBehavior = BottomSheetBehavior.from(list);
        sheetBehavior.setPeekHeight(0);

        drawerContainer = (LinearLayout) layout.findViewById(R.id.get_directions_drawer_ll);
        drawerContainer.setBackgroundColor(backgroundColor);
        // Kept hidden until slideInDrawer moves it off-screen and makes it visible.
        drawerContainer.setVisibility(View.GONE);

        walkImage = (ImageView) layout.findViewById(R.id.get_directions_drawer_walk);
        carImage = (ImageView) layout.findViewById(R.id.get_directions_drawer_car);
        carImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCarRoute();
            }
        });
        walkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useFootRoute();
            }
        });
        fromButton = (Button) layout.findViewById(R.id.get_directions_drawer_from);
        // An empty string keeps the label from the layout, so setFromText and setToText only
        // override it when given text.
        if (!fromText.isEmpty()) {
            fromButton.setText(fromText);
        }
        toButton = (Button) layout.findViewById(R.id.get_directions_drawer_to);
        if (!toText.isEmpty()) {
            toButton.setText(toText);
        }
        generateButton = (Button) layout.findViewById(R.id.get_directions_drawer_generate);

        ImageView changeButton = (ImageView) layout.findViewById(R.id.get_directions_drawer_change);
        // Guarded because the layout may not contain the swap button.
        if (changeButton != null) {
            changeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.swapDirections();
                }
            });
        }

        bindFromButton();
        bindToButton();
        generateButton.setOnClickListener(this);
        Log.d(LOG_TAG, "isLoadHistory: "+ restoreHistory);
        if(restoreHistory){
            listener.restoreStartPoint();
            listener.restoreEndPoint();
        }


        // Re-applies the saved route type, which also rewrites the same value back to Prefs.
        if(Prefs.isRouteTypeFoot()) {
            useFootRoute();
        } else {
            useCarRoute();
        }

        int height = 190;
        float scale = getContext().getResources().getDisplayMetrics().density;
        drawerHeight = (int) (height * scale);

        return layout;
    }

    /**
     * Full alpha marks the active mode and 130 dims the other; false is saved as the car route
     * type.
     */
    private void useCarRoute() {
        carImage.setAlpha(255);
        walkImage.setAlpha(130);
        Prefs.setRouteType(false);
    }

    private void useFootRoute() {
        carImage.setAlpha(130);
        walkImage.setAlpha(255);
        Log.d(LOG_TAG,"foot");
        Prefs.setRouteType(true);

    }

    /**
     * pickingFrom is set before the sheet expands, so later picker taps report the correct end.
     */
    public void showPicker(boolean from) {
        pickingFrom = from;
        backdrop.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    /**
     * Resumes the map before hiding the backdrop and collapsing the sheet.
     */
    public void hidePicker() {
        listener.resumeMap();
        backdrop.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Ignored before the view exists, and unlike setToText the value is not kept for a later
     * onCreateView.
     */
    public void setToLabel(String point)
    {
        if (toButton != null) {
            toButton.setText(point);
        }
    }

    public void setFromLabel(String point)
    {
        if (fromButton != null) {
            fromButton.setText(point);
        }
    }

    /**
     * Generate closes the panel only when isMapReady returns false; when it returns true, this
     * handler does nothing more.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.get_directions_drawer_black_fon) {
            hidePicker();
        }

        if (view.getId() == R.id.get_directions_drawer_close) {
            slideOutDrawer();
        }

        if (view.getId() == R.id.get_directions_drawer_generate) {
            if (!listener.isMapReady()) {
                slideOutDrawer();
            }
        }
    }


    private void bindToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker(false);
            }
        });
    }

    private void bindFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker(true);
            }
        });
    }

    /**
     * The height is read at call time, so the panel moves up by its laid-out size and leaves the
     * screen whatever its content.
     */
    public void slideOutDrawer() {
        final int height = drawerContainer.getHeight();

        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                listener.closeDirectionFragment();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {

            }
        };
        // The listener stays on the view's shared animator until replaced. slideInDrawer installs
        // its own listener, so closeDirectionFragment fires only after a slide-out. 250 ms here matches the
        // slide-in.
        drawerContainer.animate().setDuration(250).setListener(animatorListener).translationY(-height);
    }

    /**
     * Starts from the precomputed drawerHeight rather than a measured height. Its listener does
     * nothing but replaces any slide-out listener, so the close callback cannot fire after a
     * slide-in.
     */
    public void slideInDrawer() {
        drawerContainer.setTranslationY(-drawerHeight);
        drawerContainer.setVisibility(View.VISIBLE);
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {

            }
        };
        drawerContainer.animate().setDuration(250).setListener(animatorListener).translationY(0);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public void setToText(String toText) {
        this.toText = toText;
    }

    public void setRestoreHistory(boolean isRestoreHistory) {
        this.restoreHistory = isRestoreHistory;
    }
}
