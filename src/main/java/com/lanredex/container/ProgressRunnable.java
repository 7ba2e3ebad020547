/*
 * Carries one title and percent to the UI thread; it writes to a view, so it has to be posted to
 * the main thread rather than run on the install thread.
 */
package com.lanredex.container;

/** Shows the install progress on the install button, for example "Install 40%". */
public final class ProgressRunnable implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final int progress;

    public ProgressRunnable(MainActivity activity, String title, int progress) {
        this.activity = activity;
        this.title = title;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Replaces the whole label, so the last value posted is the one shown.
        activity.views.installAppText.setText(title + " " + progress + "%");
    }
}
