/*
 * Plain serializable holder of one ad: its page markup, size, position, orientation, full-screen
 * and mask settings, and the URLs to request on click and on close. It holds no logic. Setters
 * store values as given, and getters return the same list objects, so callers add tracking URLs
 * through the getters, as the tests do. The time stamp defaults to creation time and ends the name
 * of the ad's cache file.
 */
package com.apptracker.android.module;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ad as the controller shows it; the caller fills it
 */
public class AppAd implements Serializable {
    /**
     * A fixed version lets saved cache files still deserialize after the class is recompiled, as
     * long as its fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String html;
    private int width, height, orientation, positionX, positionY;
    private boolean fullScreen, displayOnComplete;
    private float maskAlpha;
    /**
     * Both lists start empty rather than null, but a setter may replace them with null, as the
     * test without tracking does.
     */
    private ArrayList<String> closeTrackingUrls = new ArrayList<String>();
    private ArrayList<String> clickTrackingUrls = new ArrayList<String>();
    /**
     * Milliseconds at construction. Two ads saved under one key get separate files only if their
     * stamps differ.
     */
    private long timeStamp = System.currentTimeMillis();

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public float getMaskAlpha() {
        return maskAlpha;
    }

    public void setMaskAlpha(float maskAlpha) {
        this.maskAlpha = maskAlpha;
    }

    public ArrayList<String> getCloseTrackingUrls() {
        return closeTrackingUrls;
    }

    public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls) {
        this.closeTrackingUrls = closeTrackingUrls;
    }

    public ArrayList<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls) {
        this.clickTrackingUrls = clickTrackingUrls;
    }

    public boolean isDisplayOnComplete() {
        return displayOnComplete;
    }

    public void setDisplayOnComplete(boolean displayOnComplete) {
        this.displayOnComplete = displayOnComplete;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
