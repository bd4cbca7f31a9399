/*
 * Holds the settings for one rendered video view: the surface it draws on, the container it sits
 * in, its uid and three display flags. Each setter returns the same instance, so calls can be
 * chained.
 */
package com.lanvitor.rtc.render;

import android.view.ViewGroup;

import com.lanvitor.rtc.internal.render.LVDisplaySurfaceView;

/**
 * @class 视频观看者视角的对象
 */
public class LVDisplayView {

	public LVDisplaySurfaceView LVDisplaySurfaceView;

	public ViewGroup layoutContainer;

	public String uid;

	/**
	 * Starts false, so no flip unless isFlippedHorizontally(true) is called.
	 */
	public boolean isFlipHorizontal = false;

	public boolean isLocalPreviewView;
	/**
	 * Starts true, unlike the other two flags, which start false.
	 */
	public boolean isZOrderMediaOverlay = true;


	public LVDisplayView() {
	}


	public LVDisplaySurfaceView getDisplaySurfaceView() {
		return LVDisplaySurfaceView;
	}


	public ViewGroup getLayoutContainer() {
		return layoutContainer;
	}


	public String getUid() {
		return uid;
	}


	/**
	 * Each flag method has two forms: the form with an argument sets the flag and returns this for
	 * chaining, and the form without one reads it.
	 */
	public LVDisplayView isFlippedHorizontally(boolean horizontal) {
		isFlipHorizontal = horizontal;
		return this;
	}

	public boolean isFlippedHorizontally() {
		return isFlipHorizontal;
	}

	public LVDisplayView isLocalPreviewView(boolean localPreviewView) {
		isLocalPreviewView = localPreviewView;
		return this;
	}

	public boolean isLocalPreviewView() {
		return isLocalPreviewView;
	}

	public LVDisplayView isZOrderMediaOverlay(boolean zOrderMediaOverlay) {
		isZOrderMediaOverlay = zOrderMediaOverlay;
		return this;
	}

	public boolean isZOrderMediaOverlay() {
		return isZOrderMediaOverlay;
	}

	public LVDisplayView setDisplaySurfaceView(LVDisplaySurfaceView LVDisplaySurfaceView) {
		this.LVDisplaySurfaceView = LVDisplaySurfaceView;
		return this;
	}


	public LVDisplayView setLayoutContainer(ViewGroup layoutContainer) {
		this.layoutContainer = layoutContainer;
		return this;
	}


	public LVDisplayView setUid(String uid) {
		this.uid = uid;
		return this;
	}
}
