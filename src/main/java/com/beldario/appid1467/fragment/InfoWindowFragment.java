/*
 * Drives the bottom sheet that shows a tapped marker's details over the map. Two paths feed it:
 * the view is built in onCreateView from the arguments newInstance stored, and the host pushes
 * data through the setters, possibly before that view exists. The state and the marker are kept in
 * fields, so values set before onCreateView are applied there; the other setters only touch views
 * that already exist. setMarkerSets fills the address, the edit button and the pager pages from
 * the rows, and clearContent empties them again.
 */
package com.beldario.appid1467.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.MarkerController;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.objects.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The marker's info window: a bottom sheet over the map. Its states are BottomSheetBehavior's: 3
 * expanded, 4 collapsed, 5 hidden; it starts hidden. The details show the address, pages of the
 * downloaded photo (PicFragment) and the description (InfoWindowPagerFragment, with the host as its
 * MarkerController), and for a user point the button that edits it.
 */
public class InfoWindowFragment extends Fragment {

    /**
     * Null until onCreateView has run, which is why setState checks it before passing the state
     * on.
     */
    private BottomSheetBehavior<View> behavior;
    /**
     * Kept apart from the behavior so a state requested before the view exists, or across a view
     * rebuild, is applied in onCreateView.
     */
    private int state = BottomSheetBehavior.STATE_HIDDEN;
    private Marker marker;
    private String markerId;
    /**
     * Keyed by row index: 0 is the marker's own row and 1 the photo author's, as showDetails reads
     * them.
     */
    private SparseArray<HashMap<String, String>> markerSets;

    /**
     * All views below are null until onCreateView, so each setter checks one of them before
     * writing.
     */
    private TextView header;
    private TextView name;
    private View progress;
    private View content;
    private TextView address;
    private ViewPager pager;
    private View editButton;

    /**
     * @param color header colour
     * @param title first header title
     * @param subtitle first name line
     */
    public static InfoWindowFragment newInstance(int color, String title, String subtitle, int flags, String extra) {
        InfoWindowFragment fragment = new InfoWindowFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("color", color);
        arguments.putString("title", title);
        arguments.putString("subtitle", subtitle);
        arguments.putInt("flags", flags);
        arguments.putString("extra", extra);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.infowindow_fragment, container, false);
        View sheet = root.findViewById(R.id.infowindow_sheet);
        header = root.findViewById(R.id.infowindow_header);
        name = root.findViewById(R.id.infowindow_name);
        progress = root.findViewById(R.id.infowindow_progress);
        content = root.findViewById(R.id.infowindow_content);
        address = root.findViewById(R.id.infowindow_address);
        pager = root.findViewById(R.id.infowindow_pager);
        editButton = root.findViewById(R.id.infowindow_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MarkerController) getActivity()).editMarker(marker);
            }
        });

        // Arguments from newInstance; without them getArguments() is null and this line throws.
        header.setBackgroundColor(getArguments().getInt("color"));
        header.setText(getArguments().getString("title"));
        name.setText(getArguments().getString("subtitle"));
        // Covers setMarker having been called before the view existed: the marker's name replaces
        // the subtitle.
        if (marker != null) {
            name.setText(marker.getName());
        }

        behavior = BottomSheetBehavior.from(sheet);
        // Must come before setState, since the first state is the hidden one, which a sheet that
        // is not hideable does not take.
        behavior.setHideable(true);
        behavior.setState(state);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Dragged by the user: only the settled states are kept.
                if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED
                        || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Dragging and settling are skipped, so getState reports the last settled
                    // state or the last one requested through setState.
                    state = newState;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        return root;
    }

    /** The state the window is in, or is moving to. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (behavior != null) {
            behavior.setState(state);
        }
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
        // Before the view exists only the field is set, and onCreateView shows the name later;
        // once it exists the marker must not be null.
        if (name != null) {
            name.setText(marker.getName());
        }
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarkerName(String markerName) {
        // Unlike setMarker, nothing is kept: a name set before the view exists is lost.
        if (name != null) {
            name.setText(markerName);
        }
    }

    public void setHeaderTitle(String title) {
        if (header != null) {
            header.setText(title);
        }
    }

    public void showProgress() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /** The details of the marker; they show the content again. */
    public void setMarkerSets(SparseArray<HashMap<String, String>> markerSets) {
        this.markerSets = markerSets;
        showDetails();
        setVisible(true);
    }

    /**
     * Row 0 is the marker's, row 1 (if any) the photo's author. The photo is the one
     * DownloadPicsService saved as pics/<appId>/<server_id>.jpg in the app folder, when present.
     */
    private void showDetails() {
        // Before the view exists the rows are only stored by setMarkerSets and no pages are built.
        if (pager == null) {
            return;
        }
        HashMap<String, String> row = markerSets.get(0);
        address.setText(row.get("address"));
        // "1".equals is false for a missing user_point, so rows without it hide the button.
        editButton.setVisibility("1".equals(row.get("user_point")) ? View.VISIBLE : View.GONE);

        final List<Fragment> pages = new ArrayList<>();
        // The folder path is joined to "pics/" without a separator, so getMobotexFolder must end
        // with one.
        File picture = new File(new Helper(getContext()).getMobotexFolder() + "pics/"
                + new Settings().getAppId(getContext()) + "/" + row.get("server_id") + ".jpg");
        // Pages go photo first, then description; either may be missing, e.g. no saved photo and a
        // non-empty description gives one page.
        if (picture.exists()) {
            Bundle arguments = new Bundle();
            arguments.putString("pic_url", Uri.fromFile(picture).toString());
            HashMap<String, String> author = markerSets.get(1);
            if (author != null) {
                arguments.putString("owner", author.get("author"));
                arguments.putString("license", author.get("license"));
                arguments.putString("original", author.get("authorUrl"));
            }
            PicFragment picFragment = new PicFragment();
            picFragment.setArguments(arguments);
            pages.add(picFragment);
        }
        String description = row.get("description");
        if (description != null && !description.isEmpty()) {
            InfoWindowPagerFragment descriptionFragment = InfoWindowPagerFragment.newInstance(description);
            descriptionFragment.setListener((MarkerController) getActivity());
            pages.add(descriptionFragment);
        }
        // With no pages the pager is hidden instead of shown empty.
        pager.setVisibility(pages.isEmpty() ? View.GONE : View.VISIBLE);
        // The child fragment manager is used because the pages live inside this fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    /** Shows or hides the details part, which waits for the next marker's details. */
    public void setVisible(boolean visible) {
        if (content != null) {
            // INVISIBLE rather than GONE keeps the space of the details, so the sheet's height
            // stays the same while the next marker's details load.
            content.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Leaves the state and the visibility of the content as they are; only the data and the views
     * showing it are reset.
     */
    public void clearContent() {
        marker = null;
        markerId = null;
        markerSets = null;
        // The other views are found together with name in onCreateView, so checking name covers
        // them all.
        if (name != null) {
            name.setText("");
            address.setText("");
            editButton.setVisibility(View.GONE);
            pager.setAdapter(null);
        }
    }
}
