/*
 * One page of the premium features pager, whose "position" argument is set by the pager adapter.
 * Positions 0 to 3 each select their own icon and feature text. Any other position leaves both
 * views as the layout defines them.
 */
package com.beldario.appid1467.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.LogUtils;

/**
 * Page of the premium features pager.
 */
public class PremiumFragment extends Fragment {

    private ImageView iv;
    private TextView tv;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so all page
     * data travels in the arguments instead.
     */
    public PremiumFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.premium_fragment, container, false);
        iv = (ImageView) root.findViewById(R.id.premium_fragment_iv);
        tv = (TextView) root.findViewById(R.id.premium_fragment_tv);
     
        // Read without a null check, so a page created without arguments throws here.
        Bundle arguments = getArguments();
        int position = arguments.getInt("position");
        if (position == 0) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            tv.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        }else if (position == 1) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            tv.setText(getString(R.string.offline_routing));
        }
        else if (position == 2) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            tv.setText(getString(R.string.offline_address_search));
        }else if (position == 3) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            tv.setText(getString(R.string.no_ads));
        }
        return root;
    }

  
    /**
     * Only logs; the base class still saves the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.debug("PremiumFragment","onSaveInstanceState");
    }

    /**
     * Only logs; restoring the view state stays with the base class.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.debug("PremiumFragment","onViewStateRestored");
    }
}
