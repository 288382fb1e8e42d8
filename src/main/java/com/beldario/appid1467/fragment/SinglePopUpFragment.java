/*
 * Shows the full-version offer inside the host activity, which must implement ProgressListener and
 * is told of both the purchase and the closing. The checkbox writes its state straight into the
 * preferences under PopUpBaseActivity's key, apart from the buttons.
 */
package com.beldario.appid1467.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.PopUpBaseActivity;
import com.beldario.appid1467.callbacks.ProgressListener;
import com.beldario.appid1467.helper.MyPreferencesManager;

/**
 * The one-off pop-up over the map: it offers the full version. "Buy" starts the purchase, "Close"
 * closes it, and "Don't show again" turns it off for good.
 */
public class SinglePopUpFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity, set in onAttach; it takes the purchase request and the dismissal.
     */
    private ProgressListener listener;

    /**
     * @param color colour of the title
     */
    public static SinglePopUpFragment newInstance(int color) {
        SinglePopUpFragment fragment = new SinglePopUpFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("titleColor", color);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement ProgressListener.
        listener = (ProgressListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.single_pop_up, container, false);
        ((TextView) root.findViewById(R.id.single_pop_up_title)).setTextColor(getArguments().getInt("titleColor"));
        root.findViewById(R.id.single_pop_up_buy).setOnClickListener(this);
        root.findViewById(R.id.single_pop_up_close).setOnClickListener(this);
        CheckBox dontShow = root.findViewById(R.id.single_pop_up_dont_show);
        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every change, so unchecking the box writes false back and the pop-up is
                // allowed again.
                new MyPreferencesManager(getContext()).saveBooleanPreferences(PopUpBaseActivity.POP_UP_DONT_SHOW_KEY, isChecked);
            }
        });
        return root;
    }

    @Override
    public void onClick(View view) {
        // A tap on buy starts the purchase and then falls through to the dismissal, so the pop-up
        // closes after either button.
        if (view.getId() == R.id.single_pop_up_buy) {
            listener.startPurchase(0);
        }
        // Closed by the user.
        listener.dismissPopUp(true);
    }
}
