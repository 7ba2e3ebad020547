/*
 * Builds an ACTION_VIEW intent from the website_url string on each click, so changing that
 * resource changes the target page.
 */
package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import leagueofmonkeys.torquedrift.m1.R;

/** The website icon's click listener: opens website_url. */
public final class WebsiteClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public WebsiteClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // No chooser and no check that any app can handle the link; the system picks the handler.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))));
    }
}
