/*
 * Application subclass that initializes Fresco once at process start, before any drawee view in
 * the app loads an image.
 */
package com.lorririx.collectioninfo.application;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class CollectionApplication extends Application {
	 @Override
	    public void onCreate() {
	        super.onCreate();
	        System.out.println("CollectionApplication initing...");
	        // The application context is passed so Fresco is not tied to any single activity.
	        Fresco.initialize(this.getApplicationContext());
	        System.out.println("CollectionApplication inited...");
	    }
}
