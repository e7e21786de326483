/*
 * An immutable promo entry: display texts, the target its button acts on, how it acts, two icon
 * resource ids and a background colour. All are fixed at construction and read through public
 * fields.
 */
package com.beldario.appid1028.start;

/**
 * One entry of the promo pop-up and the promo ad view. actionType says what its button does with
 * target: 0 store page, 1 chooser, 2 link, 4 the PRO screen, 5 the in-app store.
 */
public class AppEntry {
    public final String title;
    public final String description;
    public final String target;
    public final int actionType;
    public final int iconRes;
    public final int bigIconRes;
    public final int backgroundColor;

    public AppEntry(String title, String description, String target, int actionType, int iconRes,
                    int bigIconRes, int backgroundColor) {
        this.title = title;
        this.description = description;
        this.target = target;
        this.actionType = actionType;
        this.iconRes = iconRes;
        this.bigIconRes = bigIconRes;
        this.backgroundColor = backgroundColor;
    }
}
