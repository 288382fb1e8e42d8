package com.beldario.appid1467.start;

/**
 * One promoted app or link in the promo rows. Type: 0 store page of target, 1 target through the
 * chooser, 2 target as a web link, 3 same with a "show" button, 5 the all-in-one app.
 */
public class AppItem {

    public final String title;
    public final String subtitle;
    /** A package name or a link, depending on the type. */
    public final String target;
    public final int type;
    public final int iconRes;
    /** Icon drawn without background. */
    public final int noBgRes;
    public final int color;

    public AppItem(String title, String subtitle, String target, int type, int iconRes, int noBgRes, int color) {
        this.title = title;
        this.subtitle = subtitle;
        this.target = target;
        this.type = type;
        this.iconRes = iconRes;
        this.noBgRes = noBgRes;
        this.color = color;
    }
}
