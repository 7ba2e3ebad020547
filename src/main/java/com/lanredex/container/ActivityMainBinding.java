/*
 * Holds the activity_main views that MainActivity reads, as final fields set once in the
 * constructor. The constructor takes every view of the layout as a parameter, in layout order, but
 * keeps only eleven of them. It drops divider, both guidelines, the top bar views and both
 * ConstraintLayout arguments. Callers must pass arguments in exactly this order, and because
 * several parameters share a type (TextView, CheckBox, View), a swapped argument still compiles.
 */
package com.lanredex.container;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The views of activity_main that MainActivity reads. The layout's other views are taken, in
 * layout order, and not kept.
 */
public final class ActivityMainBinding {
    public final CircleImageView appIcon;
    public final WebView helpTextWeb;
    public final LinearLayout installAppLayout;
    /**
     * Label inside the install layout; ProgressRunnable overwrites it with the title and a percent
     * while the install runs.
     */
    public final TextView installAppText;
    public final TextView remainingCapacity;
    public final CheckBox remainingCapacityCheckbox;
    public final CheckBox sdCardPermissionsCheckbox;
    public final TextView sdPermissionsStatus;
    public final TextView targetAppAdditionalInfo;
    public final TextView targetAppName;
    public final ImageView websiteImage;

    /**
     * Nothing is checked here: a null argument simply stays null in its field.
     */
    public ActivityMainBinding(ConstraintLayout rootView, CircleImageView appIcon, View divider, WebView helpTextWeb,
            LinearLayout installAppLayout, TextView installAppText, Guideline middleGuideline,
            TextView remainingCapacity, CheckBox remainingCapacityCheckbox, ConstraintLayout root,
            CheckBox sdCardPermissionsCheckbox, TextView sdPermissionsStatus, TextView targetAppAdditionalInfo,
            TextView targetAppName, View topBar, View topBarBottom, Guideline topBarGuideline,
            ImageView websiteImage) {
        this.appIcon = appIcon;
        this.helpTextWeb = helpTextWeb;
        this.installAppLayout = installAppLayout;
        this.installAppText = installAppText;
        this.remainingCapacity = remainingCapacity;
        this.remainingCapacityCheckbox = remainingCapacityCheckbox;
        this.sdCardPermissionsCheckbox = sdCardPermissionsCheckbox;
        this.sdPermissionsStatus = sdPermissionsStatus;
        this.targetAppAdditionalInfo = targetAppAdditionalInfo;
        this.targetAppName = targetAppName;
        this.websiteImage = websiteImage;
    }
}
