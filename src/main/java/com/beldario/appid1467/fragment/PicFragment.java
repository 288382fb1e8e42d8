/*
 * Shows one picture, loaded with Picasso from the "pic_url" argument, and an underlined credit
 * line that opens a PhotoInfoDialog with the owner, license and original values. All four values
 * come from the fragment arguments, which are read without a null check, so the fragment must be
 * created with arguments.
 */
package com.beldario.appid1467.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.squareup.picasso.Picasso;

/**
 * Fragment to show a picture with its owner.
 */

public class PicFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        
        String picUrl = arguments.getString("pic_url");
        final String owner = arguments.getString("owner");
        final String license = arguments.getString("license");
        final String original = arguments.getString("original");

        View root =  inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView picture = (ImageView) root.findViewById(R.id.pic_fragment_iv);
        // A null or empty URL leaves the image view as the layout defines it.
        if (picUrl != null && !picUrl.isEmpty()) {
            Picasso.with(getActivity()).load(picUrl).into(picture);
        }
        TextView ownerText = (TextView) root.findViewById(R.id.pic_fragment_owner);

        if (ownerText != null){

            final SpannableString s =  new SpannableString("Photo: " + owner);
            // Index 7 is the length of the "Photo: " prefix, so only the owner part is underlined.
            // A null owner appears as the text null.
            s.setSpan(new UnderlineSpan(), 7, s.length(), 0);
            ownerText.setText(s);

            ownerText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                   // The dialog receives the values captured when the view was created.
                   new com.beldario.appid1467.views.PhotoInfoDialog(getContext(), owner,license, original).show();
                }
            });
        }

        return root;
    }

  
}
