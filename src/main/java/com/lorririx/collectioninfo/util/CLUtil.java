/*
 * Static helpers shared by the screens: string storage in the CONFIG preferences file, JSON
 * parsing that reports a bad reply as null, bitmap scaling and PNG encoding, blocking HTTP upload
 * and download of pictures, and a whole-day date difference. Each network method opens its own
 * HttpURLConnection and disconnects it in finally, so nothing is kept between calls. MISS is the
 * value callers compare against to tell an unset key from a stored one.
 */
package com.lorririx.collectioninfo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工具类: 本地存储, 图片处理, 图片上传下载, 日期计算
 */
public class CLUtil {
	public static final String UPLOAD_IMG_URL = "http://203.0.113.10/collection/uploadimg";
	/**
	 * 本地没有保存的值
	 */
	public static final String MISS = "MISS";

	/**
	 * 读取"CONFIG"中保存的值,没有时为"MISS"
	 */
	public static String getNative(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
		// A key that was never stored returns MISS, so a stored value that is itself the text MISS
		// cannot be told apart from an absent one.
		return preferences.getString(key, MISS);
	}

	public static void storeNative(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
		preferences.edit().putString(key, value).commit();
	}

	/**
	 * 解析服务器的回复, 回复为空或不是JSON时为null
	 */
	public static <T> T parseObject(String text, Class<T> clazz) {
		try {
			// Only JSONException is caught here; any other exception propagates to the caller.
			return JSON.parseObject(text, clazz);
		} catch (JSONException e) {
			CLLog.log(e.toString());
			return null;
		}
	}

	/**
	 * 解析服务器回复的列表, 回复为空或不是JSON时为null
	 */
	public static <T> List<T> parseArray(String text, Class<T> clazz) {
		try {
			return JSON.parseArray(text, clazz);
		} catch (JSONException e) {
			CLLog.log(e.toString());
			return null;
		}
	}

	/**
	 * 缩放图片, height为0时按width保持宽高比
	 */
	public static Bitmap resizeImage(Bitmap bm, int width, int height) {
		if (height == 0) {
			// Multiplying before dividing keeps precision: a 100x80 picture at width 50 gives
			// 80*50/100 = 40, whereas dividing first would give 0. Math.max keeps a very wide
			// picture from reaching height 0, which createScaledBitmap rejects.
			height = Math.max(1, bm.getHeight() * width / bm.getWidth());
		}
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}

	/**
	 * 上传图片, type 0 为活动id的图片, type 1 为用户id的头像; 须在子线程中调用
	 */
	public static boolean uploadImg(InputStream in, String id, String fileName, int type) {
		HttpURLConnection conn = null;
		try {
			// Both id and fileName are percent-encoded, so a space or an ampersand in either
			// cannot split the query string; type goes in as a plain int.
			String url = UPLOAD_IMG_URL + "?id=" + URLEncoder.encode(id, "UTF-8") + "&type=" + type
					+ "&fileName=" + URLEncoder.encode(fileName, "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// Copies the input in 8 KB chunks until read returns -1. The input stream is read to
			// its end but not closed here, so closing it remains the caller's job.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			int code = conn.getResponseCode();
			CLLog.log("uploadImg " + fileName + " code=" + code);
			// Only 200 counts as success; any other status, including another 2xx code, gives
			// false.
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			CLLog.log(e.toString());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 从服务器下载图片, 失败时为null; 须在子线程中调用
	 */
	public static Bitmap getBitmapFromServer(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// decodeStream returns null for bytes that are not a picture, so null covers both a
			// failed request and an undecodable body.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			CLLog.log(e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Encodes losslessly as PNG, which ignores the quality value. The bytes are produced before
	 * the optional recycle, so they stay valid, but after a recycle the caller must not use the
	 * bitmap again.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/**
	 * 今天到date相差的天数: 大于0为以后, 0为今天, 小于0为已过去
	 */
	public static long dateOffset(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		// Zeroing the time of day on both calendars compares calendar days only: yesterday 23:59
		// against today 00:01 gives -1, not 0.
		for (Calendar c : new Calendar[]{today, day}) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		// Rounding instead of truncating absorbs a 23- or 25-hour day at a daylight-saving change:
		// three days that span a shift are 71 hours, 71/24 = 2.96, which rounds to 3.
		return Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
	}
}
