/*
 * Drives the route guidance panel. It first shows a preparation view with the total distance and
 * Go/Cancel buttons, then a hint view that follows the user along the route. The host activity
 * must implement RouteListener, which supplies the instructions, the last location, the on-route
 * check and speech, and which handles closing, deleting and re-routing. After Go, or after a
 * restored started flag, each location passed to onLocationChanged is matched to the nearest
 * instruction. The distances to that instruction and to the route end are then computed, and
 * updateInstruction refreshes the views and speaks each instruction at most once per distance
 * band.
 */
package com.beldario.appid1467.fragment;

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
import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.RouteListener;
import com.beldario.appid1467.helper.DirectionsLang;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.holder.NavigatorViewHolder;

import java.util.HashSet;
import java.util.Locale;

/**
 * Create and configure navigation bottom sheet view and navigate the route.
 */
public class NavigatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host context and used without null checks, so the other methods
     * rely on the fragment being attached.
     */
    private RouteListener listener;

    /**
     * Built in onCreateView and null before that, so any method that touches views must run after
     * view creation.
     */
    private NavigatorViewHolder navViews;

    /**
     * Becomes true when Go is pressed or a saved true "isStarted" is restored. Until then,
     * onLocationChanged only records the location.
     */
    private boolean started = false;

    /**
     * Instructions already spoken by the under-75-metre announcement and by the 250–350-metre
     * announcement. Each set makes its announcement fire once per instruction, and applyArguments
     * empties both.
     */
    private HashSet<Instruction> announcedClose = new HashSet<>();
    private HashSet<Instruction> announcedNear = new HashSet<>();

    /**
     * The latest location passed to onLocationChanged, stored even before navigation starts and
     * even when null. The reload button requires it to be non-null.
     */
    private Location lastLocation;

    /**
     * Static method to create new fragment.
     * @param distance between start and end points.
     * @param color for primary view style.
     * @param statusBarHeight top margin of the navigation view on KitKat and above.
     */
    public static NavigatorFragment newInstance(double distance, int color, int statusBarHeight) {
        NavigatorFragment fragment = new NavigatorFragment();
        Bundle arguments = new Bundle();
        // These keys must match the ones read in applyArguments.
        arguments.putDouble("distance", distance);
        arguments.putInt("titleColor", color);
        arguments.putInt("statusBarHeight",statusBarHeight);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Connect fragment to activity and check the activity.
     *
     * @param context listener which interact with fragment
     */
    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        super.onAttach(context);

        try {
            // A host that does not implement RouteListener fails this cast, and the rethrown
            // ClassCastException aborts attachment.
            listener = (RouteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFavorite");
        }
    }

    /**
     * Create and configure views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.navigator, container, false);

        //pre navigation views
        Button goNavigation = (Button) root.findViewById(R.id.navigator_go);
        goNavigation.setOnClickListener(this);

        Button cancel = (Button) root.findViewById(R.id.navigator_cancel);
        cancel.setOnClickListener(this);

        LinearLayout prepareRoot = (LinearLayout) root.findViewById(R.id.navigator_prepare_root);
        FrameLayout hintsRoot = (FrameLayout) root.findViewById(R.id.navigator_hints_root);

        TextView totalDistance = (TextView) root.findViewById(R.id.navigator_total_distance);

        //main navigation views
        TextView nextHintDistance = (TextView) root.findViewById(R.id.navigator_next_hint_dist);
        TextView hint = (TextView) root.findViewById(R.id.navigator_next_hint_text);
            ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.navigator_next_hint_loader);

        ImageButton close = (ImageButton) root.findViewById(R.id.navigator_close);
        close.setOnClickListener(this);

        Button reload = (Button) root.findViewById(R.id.navigator_reload);
        reload.setOnClickListener(this);

            LinearLayout reloadRoot = (LinearLayout) root.findViewById(R.id.navigator_reload_root);
            LinearLayout navigatorRoot = (LinearLayout) root.findViewById(R.id.navigator_root);

            ImageView turnIcon = (ImageView) root.findViewById(R.id.navigator_hint_iv);
            TextView infoDistance = (TextView) root.findViewById(R.id.navigator_info_distance);

        navViews = new NavigatorViewHolder(goNavigation, cancel,
                prepareRoot, hintsRoot, totalDistance,
                nextHintDistance, hint, progressBar,
                navigatorRoot, reloadRoot,
                turnIcon, infoDistance);
        // Called here, and not earlier, because it writes into navViews, which is built just
        // above.
        applyArguments(savedInstanceState);
        return root;
    }

    /**
     * Get new location. Update location and find nearest navigation hint. Check instructions
     * and perform interact to listener if it's necessary.
     *
     * @param location location point to search nearest hint.
     */
    public void onLocationChanged(Location location) {

        // Stored before any checks, so the reload button can see a location even while the
        // preparation view is shown.
        lastLocation = location;

            InstructionList instructions = listener.getInstructions();

            if (started) {
                if (instructions != null) {
           
                    if (!instructions.isEmpty() && location != null) {
                   
                        // The last argument bounds how far from the location the library looks for
                        // an instruction. If none is found, the views keep their previous content.
                        Instruction currentInstruction = instructions.find(location.getLatitude(),
                                location.getLongitude(), 3000);
                        if (currentInstruction != null) {

                            // Measured to the instruction's first point with Location.distanceTo,
                            // so this is a straight-line distance in metres, not a distance along
                            // the road.
                            float distanceMToNextHint = distanceToInstruction(currentInstruction, location);
                            double distanceMTotal = computeRemainingDistance(currentInstruction, instructions,
                                    distanceMToNextHint);

                            LogUtils.debug("NavigatorFragment", "instruction: " + currentInstruction.toString());
                            LogUtils.debug("NavigatorFragment", "sign: " + currentInstruction.getSign());

                            // Off the route, only the reload panel is shown. The hint text, icon
                            // and distances keep their old values, and nothing is spoken.
                            if (!listener.isNearRoute(location)) {
                          
                                navViews.reloadRoot.setVisibility(View.VISIBLE);

                            } else {
                            
                                navViews.reloadRoot.setVisibility(View.GONE);
                               
                                // One string serves both as the displayed hint and as the spoken
                                // text in updateInstruction.
                                String text = currentInstruction.getTurnDescription(new DirectionsLang(getContext()));

                                updateInstruction(text, distanceMToNextHint, currentInstruction,
                                        distanceMTotal);
                            }
                        }
                    }
                }
            }
    }  
 
    /**
     * Compute distance to route end.
     * @param currentInstruction turn hint information
     * @param instructions all hints in route
     * @param distanceMToNextHint to the nearest hint
     * @return distance in meters
     */
    private double computeRemainingDistance(Instruction currentInstruction, InstructionList instructions,
                                            float distanceMToNextHint) {
        // Starts from the distance to the next hint, then adds getDistance of the current
        // instruction and of every instruction after it, in list order. Example: with instruction
        // distances 500, 200 and 0, the second one current, and 40 m to the hint, the result is 40
        // + 200 + 0 = 240. If no instruction equals the current one, only the starting distance is
        // returned.
        double distanceMTotal = distanceMToNextHint;
        boolean enabled = false;
        for (Instruction instruction : instructions) {
            if (instruction.equals(currentInstruction)) {
                enabled = true;
            }
            if (enabled) {
                distanceMTotal += instruction.getDistance();
            }
        }
        return distanceMTotal;
    }

    /**
     * Compute distance from current location to an hint.
     * @param currentInstruction turn hint information.
     * @param location point to compute distance.
     * @return distance in meters.
     */
    private float distanceToInstruction(Instruction currentInstruction, Location location) {
        float distanceM;
        // An instruction without points yields -1 instead of a distance.
        if (currentInstruction.getPoints().size() > 0) {
            // The provider name is only a label; this Location serves solely as the target for
            // distanceTo.
            Location loc = new Location("toLocation");
            loc.setLatitude(currentInstruction.getPoints().getLatitude(0));
            loc.setLongitude(currentInstruction.getPoints().getLongitude(0));
            distanceM = loc.distanceTo(location);
        } else {
            distanceM = -1f;
        }
        return distanceM;
    }

    /**
     * Update view data in the navigation bottom sheet.
     * @param text hint voice text.
     * @param distanceMToNextHint to the nearest hint
     * @param currentInstruction current turn hint
     * @param distanceMTotal total distance of the route
     */
    private void updateInstruction(String text, double distanceMToNextHint,
                                   Instruction currentInstruction, double distanceMTotal) {

        // The loader is hidden as soon as any instruction update arrives.
        navViews.nextHintLoader.setVisibility(View.GONE);

        navViews.nextHintText.setText(text);
        navViews.nextHintDistance.setVisibility(View.VISIBLE);
        navViews.nextHintDistance.setText(formatDistance(distanceMToNextHint));

        // getTurnIcon returns null for signs without a drawable, and passing null clears the icon.
        navViews.hintIcon.setImageDrawable(getTurnIcon(currentInstruction.getSign()));
        navViews.infoDistance.setText(formatDistance(distanceMTotal));

        // Close announcement: below 75 m, once per instruction. When the instruction is FINISH,
        // the panel is also closed right after speaking. Example: at 60 m from a right turn the
        // text is spoken and the turn recorded, so a later fix at 50 m stays silent.
        if (distanceMToNextHint < 75 && !announcedClose.contains(currentInstruction)) {
            announcedClose.add(currentInstruction);
            listener.speak(text);
            if (currentInstruction.getSign() == Instruction.FINISH) {
                listener.closeNavigatorFragment();
            }
        }

        // Advance announcement: strictly between 250 and 350 m, once per instruction. So 300 m
        // triggers it, but exactly 250 m or 350 m does not. For a Russian default locale a fixed
        // phrase is put before the text; other locales speak the text alone.
        if (distanceMToNextHint > 250 && distanceMToNextHint < 350 && !announcedNear.contains(currentInstruction)) {
            announcedNear.add(currentInstruction);
            if (Locale.getDefault().getLanguage().equals("ru")) {
                listener.speak("Через 300 метров " + text);
            } else listener.speak(text);
        }
    }

    /**
     * Choose the appropriate icon by turn type.
     * @param key hint id code.
     * @return drawable icon.
     */
    private Drawable getTurnIcon(int key) {
        Drawable d;
        // Only these seven signs have icons. Any other sign, FINISH included, maps to null.
        switch (key) {
            case Instruction.TURN_SHARP_LEFT:
                d = getResources().getDrawable(R.drawable.sharp_left);
                break;
            case Instruction.TURN_LEFT:
                d = getResources().getDrawable(R.drawable.left);
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                d = getResources().getDrawable(R.drawable.slight_left);
                break;
            case Instruction.CONTINUE_ON_STREET:
                d = getResources().getDrawable(R.drawable.ahead);
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                d = getResources().getDrawable(R.drawable.slight_right);
                break;
            case Instruction.TURN_RIGHT:
                d = getResources().getDrawable(R.drawable.right);
                break;
            case Instruction.TURN_SHARP_RIGHT:
                d = getResources().getDrawable(R.drawable.sharp_right);
                break;
            default:
                d = null;
        }
        return d;
    }

    /**
     * Formatted and convert distance for view.
     * @param m distance in meters.
     * @return string like "375 m".
     */
    private String formatDistance(double m) {
        // Values above 1000 are shown in kilometres with two decimals, otherwise as whole metres,
        // each followed by its abbreviation resource. Example: 1534 becomes 1.53 with km_abbr,
        // while 1000 becomes 1000 with m_abbr. The default locale decides the decimal separator.
        if (m > 1000d) {
            m = m / 1000d;
            return String.format(Locale.getDefault(), "%.2f %s", m, getString(R.string.km_abbr));
        } else {
            return String.format(Locale.getDefault(), "%.0f %s", m, getString(R.string.m_abbr));
        }
    }

    /**
     * Adjust appearance of bottom sheet view.
     *
     * @param savedInstanceState saved sate for rotation actions.
     */
    public void applyArguments(Bundle savedInstanceState) {

        // Clearing here lets a recreated view announce every instruction again.
        announcedClose.clear();
        announcedNear.clear();

        Bundle arguments = getArguments();
        if (arguments != null) {
            double distance = arguments.getDouble("distance");
            int titleColor = arguments.getInt("titleColor");
            int statusBarHeight = arguments.getInt("statusBarHeight");

            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);
            // The distance argument is printed unconverted, with two decimals and the km_abbr
            // suffix. This differs from formatDistance, which takes metres.
            navViews.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));
            // From KitKat on, the panel is pushed below the status bar. The cast requires
            // navigatorRoot's parent to be a CoordinatorLayout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) navViews.navigatorRoot.getLayoutParams();
                params.setMargins(0, statusBarHeight, 0, 0);
                navViews.navigatorRoot.setLayoutParams(params);
            }

            navViews.hintsRoot.setBackgroundColor(titleColor);

        }
        // Restores the flag written in onSaveInstanceState, so a rotation during guidance goes
        // straight back to the hint view.
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("isStarted");
            if (started) startNavigation();
        }
    }

    /**
     * Hide preparation views and show navigation hints.
     */
    private void showNavigation() {
        navViews.prepareRoot.setVisibility(View.GONE);
        navViews.hintsRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Start navigation and update views.
     */
    private void startNavigation() {
        showNavigation();
        // Runs one update at once with the host's last known location, instead of waiting for the
        // next fix.
        onLocationChanged(listener.getLastLocation());
    }

    /**
     * Listen 'Go' button click and hide main view.
     *
     * @param view clicked view.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.navigator_go:
                // started must be set before startNavigation; otherwise the immediate
                // onLocationChanged call would do nothing.
                started = true;
                startNavigation();
                break;

            case R.id.navigator_close:
            case R.id.navigator_cancel:
                // Close and Cancel share one path: the route is deleted with false, then the panel
                // is closed.
                listener.deleteRoute(false);
                listener.closeNavigatorFragment();
                break;

            case R.id.navigator_reload:

                // Re-routing only happens once some location has been received. The panel is
                // closed first, then the host sets the start point to the user's location and
                // routes again.
                if (lastLocation != null) {
                    
                    listener.closeNavigatorFragment();
                    listener.setMyLocationPoint(true);
                    listener.startRouting();
                } else {
                    Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Save state for rotation.
     *
     * @param outState saved data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        // Only the started flag is saved. The spoken-instruction sets are not, and applyArguments
        // clears them when the view is recreated.
        outState.putBoolean("isStarted", started);
    }
}
