package com.MiveNix.myapp;

/**
 * Whether a dashboard item was clicked, and how often, since a click last opened an activity.
 */
public final class ClickState {

    public static boolean clicked;
    public static int clickCount;

    private ClickState() {
    }
}
