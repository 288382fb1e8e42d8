/*
 * Builds a five-level rating prompt and a Later button, and hands the user's choice to the host,
 * which must implement PermissionCallbacks. Each rating row shows a label from resources followed
 * by a symbol, repeated as many times as the row's number, so row 3 shows three copies. The Later
 * button's text colour comes from the "titleColor" argument set in newInstance.
 */
package com.beldario.appid1467.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.PermissionCallbacks;

/**
 * Fragment to rate the app.
 */
public class SetMarkFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used without null checks in onClick.
     */
    private PermissionCallbacks listener;

    /**
     * Static method to create new fragment.
     *
     * @param color text color for "Later" title
     */
    public static SetMarkFragment newInstance(int color) {

        SetMarkFragment fragment = new SetMarkFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("titleColor", color);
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
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        try {
            // A host that does not implement PermissionCallbacks fails this cast, and the rethrown
            // ClassCastException aborts attachment.
            listener = (PermissionCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnGuideManager");
        }
    }

    /**
     * Create and configure views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.set_mark, container, false);
        // Stays 0 when there are no arguments, and that 0 is then applied as the colour int.
        int textColor = 0;

        Bundle arguments = getArguments();
        if (arguments != null) {
            textColor = arguments.getInt("titleColor");
        }

        Button later = (Button) root.findViewById(R.id.set_mark_later);
        later.setOnClickListener(this);
        later.setTextColor(textColor);

        TextView m1 = (TextView) root.findViewById(R.id.set_mark_1);
        m1.setOnClickListener(this);

        String one = getString(R.string.stars_1);
        // Character.toChars turns a code point into one char, or into a surrogate pair for code
        // points above the basic plane. The loop bound equals the row's mark, here 1.
        String em = "";
        for (int i = 0; i < 1; i++) {
            em += new String(Character.toChars(128544));
        }
        m1.setText(one + " " + em);

        TextView m2 = (TextView) root.findViewById(R.id.set_mark_2);
        m2.setOnClickListener(this);

        one = getString(R.string.stars_2);
        em = "";
        // The same pattern as above, with two repeats for mark 2.
        for (int i = 0; i < 2; i++) {
            em += new String(Character.toChars(128562));
        }
        m2.setText(one + " " + em);

        TextView m3 = (TextView) root.findViewById(R.id.set_mark_3);
        m3.setOnClickListener(this);

        one = getString(R.string.stars_3);
        em = "";
        for (int i = 0; i < 3; i++) {
            em += new String(Character.toChars(128542));
        }
        m3.setText(one + " " + em);

        TextView m4 = (TextView) root.findViewById(R.id.set_mark_4);
        m4.setOnClickListener(this);

        one = getString(R.string.stars_4);
        em = "";
        for (int i = 0; i < 4; i++) {
            em += new String(Character.toChars(128522));
        }
        m4.setText(one + " " + em);

        TextView m5 = (TextView) root.findViewById(R.id.set_mark_5);
        m5.setOnClickListener(this);

        one = getString(R.string.stars_5);
        em = "";
        // Five repeats for the top mark, ending the one-to-five progression.
        for (int i = 0; i < 5; i++) {
            em += new String(Character.toChars(128525));
        }
        m5.setText(one + " " + em);

        return root;
    }


    /**
     * Pass the app package name to the listener for marks 5, 4 or 3,
     * notify the listener about marks 1 or 2 and about the "Later" choice.
     */
    @Override
    public void onClick(View view) {

        // The three checks are separate ifs, but any view id matches at most one of them; clicks
        // on other views do nothing.
        if (view.getId() == R.id.set_mark_5 || view.getId() == R.id.set_mark_4 ||
                view.getId() == R.id.set_mark_3) {
            // The package name is read from the context at click time, which needs the fragment to
            // still be attached.
            final String appPackageName = getContext().getPackageName();
            listener.onHighRating(appPackageName);
        }
        if (view.getId() == R.id.set_mark_2 || view.getId() == R.id.set_mark_1) {
            listener.onLowRating();
        }

        // The "Later" button goes to closeRatePrompt.
        if (view.getId() == R.id.set_mark_later) {
            listener.closeRatePrompt();
        }
    }
}
