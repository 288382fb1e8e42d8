/*
 * Builds one list-row view that is either a network native ad or a house promo for one of this
 * app's own products. createView makes the choice. When the "admob_number_native_offline"
 * preference is empty it always builds a promo; otherwise it picks one of the two at random. The
 * promo list is loaded once in the constructor and reshuffled for each promo row, so consecutive
 * rows can show different items.
 */
package com.beldario.appid1467.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.AdmobUtil;
import com.beldario.appid1467.helper.AllInOne;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.IntentChooser;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdViewFactory {

    View view = null;
    Context context;
    MyPreferencesManager preferences;
    AppPromoProvider promoProvider;
    /**
     * Built once from AppPromoProvider. createMyAppsView shuffles it in place, so its order
     * changes after every promo row.
     */
    ArrayList<com.beldario.appid1467.start.AppItem> appItems;

    private final String listAdUnitId = "ca-app-pub-0000000000000000/0000000001";
    private final String gridAdUnitId = "ca-app-pub-0000000000000000/0000000002";
    private final String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000003";
    private final String detailAdUnitId = "ca-app-pub-0000000000000000/0000000004";
    private final String adType = "Native";
    private final String nativeAdUnitId = "ca-app-pub-0000000000000000/0000000005";

    public NativeAdViewFactory(Context context) {
        this.context = context;
        preferences = new MyPreferencesManager(context);
        promoProvider = new AppPromoProvider();
        appItems = promoProvider.getAppPromos(context);
    }

    /**
     * Puts a NativeExpressAdView, sized from dimension resources, into the inflated row's
     * container. getDimension returns float pixels, and the int cast truncates them. The listener
     * hides the spinner on both success and failure, so it never outlives the request.
     */
    private View createAdMobView(LayoutInflater inflater, ViewGroup parent){
        View result = inflater.inflate(R.layout.ads_native_list, parent, false);
        FrameLayout container = (FrameLayout) result.findViewById(R.id.ads_native_list_container);

        NativeExpressAdView adView = new NativeExpressAdView(context);
        int width = (int) context.getResources().getDimension(R.dimen.native_width);
        int height = (int) context.getResources().getDimension(R.dimen.native_height_small);
        adView.setAdSize(new AdSize(width, height));
        adView.setAdUnitId(listAdUnitId);
        adView.setBackgroundColor(Color.WHITE);
        container.addView(adView);

        final ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.ads_native_pb);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }
        });

        // Moves the spinner to the top of its parent's drawing order so sibling views do not cover
        // it.
        progressBar.bringToFront();

        // The load starts only after the listener is attached, so neither callback can be missed.
        adView.loadAd(buildAdRequest());

        return result;
    }

    /**
     * Shuffling and then taking element 0 picks a random promo. With an empty list, the inflated
     * layout is returned unfilled.
     */
    private View createMyAppsView(LayoutInflater inflater, ViewGroup parent){
        View result = inflater.inflate(R.layout.ads_my_native_list, parent, false);
        Collections.shuffle(appItems);
        if(appItems.size() > 0){
            final com.beldario.appid1467.start.AppItem item = appItems.get(0);

            ImageView avatarImage = (ImageView)result.findViewById(R.id.ads_my_native_icon);
            // 0 is never a valid resource id, so an item without an icon keeps the layout's
            // default image.
            if(item.iconRes != 0){
                Picasso.with(context).load(item.iconRes).into(avatarImage);
            }
            TextView titleText = (TextView)result.findViewById(R.id.ads_my_native_title);
            titleText.setText(item.title);

            TextView subtitleText = (TextView)result.findViewById(R.id.ads_my_native_subtitle);
            subtitleText.setText(item.subtitle);

            Button button = (Button)result.findViewById(R.id.ads_my_native_button);
            // Type 3 only changes the button label. The click handler has no branch for 3, so the
            // click does nothing for it.
            if(item.type == 3){
                button.setText(context.getString(R.string.show));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatch on type: 0 opens the store page for target, and 5 goes to
                    // AllInOne's in-app store with "banner_list". Types 1 and 2 log a Flurry "my
                    // ads" event with target and then open it through IntentChooser or openLink.
                    // Any other type is ignored.
                    if(item.type == 0){
                        promoProvider.openMarket(context, item.target);
                    } else if(item.type == 5){
                        AllInOne.openInAppStore("banner_list");
                    } else if (item.type == 1) {
                        Map<String, String> list = new HashMap<>();
                        list.put("list", item.target);
                        FlurryUtil.logEvent("my ads", list);
                        new IntentChooser(context, item.target, null, null);
                    } else if (item.type == 2) {
                        Map<String, String> list = new HashMap<>();
                        list.put("list", item.target);
                        FlurryUtil.logEvent("my ads", list);
                        promoProvider.openLink(context, item.target);
                    }
                }
            });
        }
        return result;
    }

    public View createView(LayoutInflater inflater, ViewGroup parent){
        View result;
        // Example: an empty value gives a promo on every call, while a non-empty value such as "1"
        // gives each kind on roughly half the calls.
        String adsNumber = preferences.loadStringPreferences("admob_number_native_offline");
        if(!adsNumber.isEmpty()){
            Random random = new Random();
            boolean showAdMobView = random.nextBoolean();
            // True selects the network ad view and false the promo.
            if(showAdMobView){
                result = createAdMobView(inflater, parent);
            } else {
                result = createMyAppsView(inflater, parent);
            }
        } else {
            result = createMyAppsView(inflater, parent);
        }

        return result;
    }
    private AdRequest buildAdRequest(){
        // The request is built by AdmobUtil, so every ad row shares its configuration.
        return AdmobUtil.getRequest();
    }
}
