/*
 * Shows a marker's description and two attribution links, plus one button whose role depends on
 * the premium flag in Prefs. The text travels as the "text" argument from newInstance and is read
 * back in onCreateView. For premium users the button removes the line limit on the description and
 * then hides itself. Otherwise it asks the MarkerController given through setListener to start a
 * purchase. Nothing in the lifecycle sets that listener, so the creator must call setListener;
 * without it, clicks only show an error toast.
 */
package com.beldario.appid1467.fragment;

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

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.MarkerController;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.helper.Prefs;

/**
 * Fragment with marker description and licenses.
 */
public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "InfoWindowPagerFragment";
    /**
     * Null until setListener is called; onClick checks it before use.
     */
    private MarkerController listener;

    /**
     * Kept as a field so expandText can hide the button once the text is fully shown.
     */
    private Button unblockButton;
    private TextView infoText;

    /**
     * Static method to create fragment.
     */
    public static InfoWindowPagerFragment newInstance(String text) {
        LogUtils.debug(TAG,"newInstance");
        InfoWindowPagerFragment fragment = new InfoWindowPagerFragment();
        Bundle arguments = new Bundle();
        // The key must match the one read in onCreateView.
        arguments.putString("text", text);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Set listener to the fragment. The fragment interact with activity.
     * @param listener which implements interaction methods.
     */
    public void setListener(MarkerController listener) {
        this.listener = listener;
    }

    /**
     * Create and configure views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG,"onCreateView");
        View root = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);

        infoText = (TextView) root.findViewById(R.id.infowindow_fragment_pager_tv);
        Bundle arguments = getArguments();
        // Without arguments, the text view keeps whatever the layout defines.
        if (arguments != null) {
            String text = arguments.getString("text");
            infoText.setText(text);
        }
         
        TextView wikiTv = (TextView) root.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView creativeCommonsTv = (TextView) root.findViewById(R.id.infowindow_fragment_pager_license_2);

        // LinkMovementMethod makes the anchor spans built by Html.fromHtml respond to taps;
        // without it the links would show but not open.
        wikiTv.setMovementMethod(LinkMovementMethod.getInstance());
        wikiTv.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\">" + "Wikipedia" + "</a>"));

        creativeCommonsTv.setMovementMethod(LinkMovementMethod.getInstance());
        creativeCommonsTv.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">" +
                "Creative Commons Attribution-Share Alike 3.0" + "</a>"));

        unblockButton = (Button) root.findViewById(R.id.infowindow_fragment_pager_unblock);
        
        // The label is chosen once, when the view is created. A later change of the premium flag
        // is not reflected until the view is recreated.
        if (Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else unblockButton.setText(getString(R.string.get_full_version));

        unblockButton.setOnClickListener(this);

        return root;
    }


    private void expandText() {
        // Integer.MAX_VALUE lifts any line cap so the whole description shows. The button is
        // hidden because expanding is all it can still do for a premium user.
        infoText.setMaxLines(Integer.MAX_VALUE);
        unblockButton.setVisibility(View.GONE);
    }

    /**
     * Buttons click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.infowindow_fragment_pager_unblock:
                if (Prefs.isPremium()) { // premium user: show the whole text.
                    expandText();
                } else if (listener != null) {
                    // Index 0 is the fixed argument passed to the purchase flow from this screen.
                    listener.startPurchase(0);
                } else {
                    Toast.makeText(getContext(),"Error. Info window interface is null",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
