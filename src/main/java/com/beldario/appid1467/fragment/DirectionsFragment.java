/*
 * Drives a route-planning panel that slides down from the top and has a bottom sheet for picking
 * each route end. The from/to buttons record which end is being picked and expand the sheet. A tap
 * on a sheet row asks the LocationCallbacks host for the current location, the favorites or the
 * catalog. Text, colour and history settings must be set before onCreateView, which applies them.
 * The walk/car choice is read from and written to Prefs. Showing and hiding the drawer are
 * translation animations, and hiding tells the host to close the fragment when the animation ends.
 */
package com.beldario.appid1467.fragment;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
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

import com.beldario.appid1467.R;
import com.beldario.appid1467.adapter.DirectionsAdapter;
import com.beldario.appid1467.callbacks.LocationCallbacks;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.touch.RecyclerTouchListener;

/**
 * Text pushed by the host after creation goes through setFromButtonText/setToButtonText, which
 * skip the update while the buttons do not exist.
 */
public class DirectionsFragment extends Fragment implements View.OnClickListener {
    private LocationCallbacks listener;
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * True while the "from" end is being picked, false for "to"; passed to the host with each
     * picker choice.
     */
    private boolean pickingFrom = false;
    private Button fromButton;
    private Button toButton;
    private ImageView walkIcon;
    private ImageView carIcon;

    private LinearLayout drawerLayout;
    private Button generateButton;
    private View blackBackground;
    private BottomSheetBehavior sheetBehavior;
    private int drawerHeight = 0;

    private String fromText = "";
    private String toText = "";
    /**
     * When true, onCreateView asks the host to restore the last start and end points.
     */
    private boolean loadHistory = true;

    @Override
    public void onAttach(Context context) {
        Log.d("GetDirectionFragment", "onAttach");
        super.onAttach(context);
        try {
            listener = (LocationCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDirections");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_directions_fragment, container, false);
        View closeArrow = view.findViewById(R.id.get_directions_drawer_close);

        closeArrow.setOnClickListener(this);
        blackBackground = view.findViewById(R.id.get_directions_drawer_black_fon);
        blackBackground.setOnClickListener(this);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.get_directions_drawer_rv);

        RecyclerView.OnItemTouchListener itemClickListener = new RecyclerTouchListener(getContext(), rv, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions 0, 1 and 2 are the three picker options, and pickingFrom tells the
                // host which end is being chosen. Any other position only closes the sheet. The
                // third (the catalog) resets the sheet and closes the panel itself.
                if (position == 0) listener.setMyLocationPoint(pickingFrom);
                if (position == 1) listener.openFavoriteList(pickingFrom);
                // The else pairs only with the position-2 test, so positions 0, 1 and any other
                // row call closeSheet, while position 2 only calls openCatalog.
                if (position == 2) listener.openCatalog(pickingFrom);
                else closeSheet();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        rv.addOnItemTouchListener(itemClickListener);
        RecyclerView.Adapter adapter = new DirectionsAdapter(getContext());
        rv.setAdapter(adapter);

        sheetBehavior = BottomSheetBehavior.from(rv);
        // With a peek height of zero, the collapsed state hides the sheet fully.
        sheetBehavior.setPeekHeight(0);

        drawerLayout = (LinearLayout) view.findViewById(R.id.get_directions_drawer_ll);
        drawerLayout.setBackgroundColor(backgroundColor);
        drawerLayout.setVisibility(View.GONE);

        walkIcon = (ImageView) view.findViewById(R.id.get_directions_drawer_walk);
        carIcon = (ImageView) view.findViewById(R.id.get_directions_drawer_car);
        carIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCarRoute();
            }
        });

        walkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWalkRoute();
            }
        });

        fromButton = (Button) view.findViewById(R.id.get_directions_drawer_from);
        if (!fromText.isEmpty()) fromButton.setText(fromText);
        toButton = (Button) view.findViewById(R.id.get_directions_drawer_to);
        if (!toText.isEmpty()) toButton.setText(toText);
        generateButton = (Button) view.findViewById(R.id.get_directions_drawer_generate);
        ImageView imageSwapDirections = (ImageView) view.findViewById(R.id.get_directions_drawer_change);

        // The swap handler is attached only when the layout has the swap icon.
        if (imageSwapDirections != null) {
            imageSwapDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.swapDirections();
                }
            });
        }

        bindFromButton();
        bindToButton();

        generateButton.setOnClickListener(this);

        Log.d("GetDirectionFragment", "isLoadHistory: " + loadHistory);

        if (loadHistory) {
            listener.loadStartDirection();
            listener.loadEndDirection();
        }

        // Applying the stored route type through the same methods the icons use also writes it
        // back to Prefs.
        if (Prefs.isRouteTypeFoot()) {
            selectWalkRoute();
        } else {
            selectCarRoute();
        }

        float scale = getContext().getResources().getDisplayMetrics().density;
        // 190 dp in pixels; at density 2.0 this is 380 px, the offset the drawer starts from when
        // it slides in.
        drawerHeight = (int) (190 * scale);

        return view;
    }


    private void selectCarRoute() {
        // The selected mode is fully opaque (255) and the other is dimmed to 130.
        carIcon.setAlpha(255);
        walkIcon.setAlpha(130);
        Prefs.setRouteType(false);
    }

    private void selectWalkRoute() {
        carIcon.setAlpha(130);
        walkIcon.setAlpha(255);
        Log.d("GetDirectionFragment", "foot");
        Prefs.setRouteType(true);
    }

    /**
     * Needs the view to exist, since blackBackground and sheetBehavior are set in onCreateView.
     */
    public void showPicker(boolean isFrom) {
        pickingFrom = isFrom;
        blackBackground.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * closeDirectionFragment is called before the dim background and the sheet are hidden.
     */
    public void closeSheet() {
        listener.closeDirectionFragment();
        blackBackground.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Puts the picker back to rest (dim background hidden, sheet collapsed) without closing the
     * fragment; the host closes it itself.
     */
    public void resetState() {
        blackBackground.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void setToButtonText(String text) {
        if (toButton != null) {
            toButton.setText(text);
        }
    }

    public void setFromButtonText(String text) {
        if (fromButton != null) {
            fromButton.setText(text);
        }
    }

    private void bindToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(false);
            }
        });
    }

    private void bindFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(true);
            }
        });
    }

    /**
     * Slides the drawer up by its current height over 250 ms. closeDirectionFragment fires only when the
     * animation ends, not when it is cancelled.
     */
    public void hideDrawer() {
        // Uses the height measured now, unlike showDrawer, which starts from the fixed
        // drawerHeight.
        drawerLayout.animate()
                .setDuration(250)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.closeDirectionFragment();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .translationY(
                        -drawerLayout.getHeight());

    }

    /**
     * A view's animator keeps its listener between animations. Setting an empty one here stops a
     * later show from firing the closeDirectionFragment set by hideDrawer.
     */
    public void showDrawer() {
        // Setting the offset before making the view visible avoids a frame at the final position
        // before the slide.
        drawerLayout.setTranslationY(-drawerHeight);
        drawerLayout.setVisibility(View.VISIBLE);
        drawerLayout.animate()
                .setDuration(250)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .translationY(0);

    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public void onClick(View v) {
        // Each id is tested on its own, so a click runs at most the one branch matching its view.
        if (v.getId() == R.id.get_directions_drawer_black_fon) {
            closeSheet();
        }
        if (v.getId() == R.id.get_directions_drawer_close) {
            hideDrawer();
        }
        if (v.getId() == R.id.get_directions_drawer_generate) {
            // Generate hides the drawer only when startRouting returns false; otherwise
            // nothing happens here.
            if (!listener.startRouting()) hideDrawer();
        }
    }

    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public void setToText(String toText) {
        this.toText = toText;
    }

    public void setLoadHistory(boolean loadHistory) {
        this.loadHistory = loadHistory;
    }
}
