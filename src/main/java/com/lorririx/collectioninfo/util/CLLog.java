/*
 * Sends debug lines to logcat under one shared tag; String.valueOf turns a null message into the
 * text null instead of throwing.
 */
package com.lorririx.collectioninfo.util;

import android.util.Log;

/**
 * 统一的日志输出
 */
public class CLLog {
	public static final String TAG = "CollectionInfo";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
