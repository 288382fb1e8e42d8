/*
 * Presents the paid-version offer: a title, a four-page pager of premium features, a buy button
 * labelled with the stored price, and a cancel button. The host activity must implement
 * MapController, which receives the purchase and close requests. The "position" argument from
 * newInstance is used twice: onResume moves the pager to that page, and the buy click passes it to
 * startPurchase. The pager pages are PremiumFragment instances built by the inner adapter.
 */
package com.beldario.appid1467.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.MapController;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.helper.Prefs;

/**
 * Fragment with pro version description.
 */
public class ProFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "ProFragment";
    private ViewPager viewPager;
    /**
     * Set in onAttach. The click handler still checks it for null before each call.
     */
    private MapController listener;

    /**
     * Cleared in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Static method to create fragment.
     * @param position to set viewpager.
     */
    public static ProFragment newInstance(int position) {
        ProFragment fragment = new ProFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("position",position);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Connect fragment to activity and check activity.
     *
     * @param context listener which interact with fragment
     */
    @Override
    public void onAttach(Context context) {
        LogUtils.debug(TAG, "onAttach");
        super.onAttach(context);
        try {
            // A host that does not implement MapController fails this cast, and the rethrown
            // ClassCastException aborts attachment.
            listener = (MapController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnInfoWindow");
        }
    }

    /**
     * Create and configure views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG,"onCreateView");
        View root = inflater.inflate(R.layout.premium, container, false);
        TextView title = (TextView) root.findViewById(R.id.premium_title);
        title.setText(String.format("%s PRO", getString(R.string.app_name)));

        // The title is hidden only on phones in landscape, as decided by the isTablet resource
        // flag and isPortrait.
        if (!getResources().getBoolean(R.bool.isTablet)) { // for phone only

            if (!isPortrait()){//for phone in land orientation only
                title.setVisibility(View.GONE);
            }
        }

        viewPager = (ViewPager) root.findViewById(R.id.premium_view_pager);

        // The pages are this fragment's children, so they go with its view.
        PremiumPagerAdapter pagerAdapter = new PremiumPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        
        Button buy = (Button) root.findViewById(R.id.premium_buy);
        // The label is the buy string followed by the Prefs price in parentheses. The price is
        // read once, at view creation.
        buy.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));
        buy.setOnClickListener(this);

        Button cancel = (Button)root.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);

        return root;
    }

    /**
     * Perform other actions after creating views.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = getArguments();
        // Runs on every resume, so returning to this fragment moves the pager back to the
        // argument's page. viewPager is already set, because onCreateView runs before onResume.
        int position = arguments.getInt("position");

        LogUtils.debug(TAG, "position: " + position);

        viewPager.setCurrentItem(position);

    }

    /**
     * Check device orientation.
     */
    public boolean isPortrait() {
        android.content.res.Configuration config = getResources().getConfiguration();
        // Any orientation other than portrait, undefined included, counts as not portrait.
        return config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

  
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     *  Buttons click listener.
     * @param v view which has clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.premium_buy:
                if (listener != null) {

                    Bundle arguments = getArguments();
                    // Sends the position from the arguments, not the page the user is currently
                    // viewing.
                    int position = arguments.getInt("position");

                    LogUtils.debug(TAG,"buy position: " + position);

                    listener.startPurchase(position);
                }
                break;

            case R.id.premium_cancel:
                if (listener != null){
                    listener.closePremiumOffer();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Matches the four positions that PremiumFragment has content for.
         */
        private int NUM_ITEMS = 4;

        public PremiumPagerAdapter (FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // A new page is built on each call; the page gets its content only from the position
            // argument.
            Fragment frag = new PremiumFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            frag.setArguments(bundle);
            return frag;
        }


        @Override
        public CharSequence getPageTitle(int position) {
         // Every page title is the empty string.
         return "";
        }

        /**
         * Ignores the given state. Together with saveState returning an empty Bundle, the adapter
         * keeps no saved page state of its own, and pages come from getItem.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return new Bundle();
        }

    }
}
