package com.lorririx.collectioninfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;
import com.lorririx.collectioninfo.util.CLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** What the activity jobs' tests share: signed-in users, activities, pictures, rows. */
public abstract class ActivityJobsTestCase extends AppTestCase {

	/**
	 * Every user made here has account type "2" and the same password and phone as signIn uses.
	 */
	protected String user(String studentID, String name) {
		return server.addUser(studentID, "pw1234", "13800000000", name, "2");
	}

	/** A user stored as LoginActivity stores it after a log-in. */
	protected String signIn(String studentID, String name, String accountType) {
		String id = server.addUser(studentID, "pw1234", "13800000000", name, accountType);
		// Keys and values alternate; these are the keys LoginTest checks after a log-in through
		// the form.
		String[] keyValues = {"userID", id, "studentID", studentID, "password", "pw1234", "name", name,
				"phone", "13800000000", "accountType", accountType};
		for (int i = 0; i < keyValues.length; i += 2) {
			CLUtil.storeNative(app, keyValues[i], keyValues[i + 1]);
		}
		return id;
	}

	/** time "yyyy-MM-dd HH:mm" */
	protected String release(String userID, String title, String content, String time, int type) throws Exception {
		// The server's reply to releaseactivity is read as an AppActivitySkeleton, and only its
		// activity ID is kept.
		return JSON.parseObject(post("releaseactivity", "id", userID, "title", title,
				"content", content, "time", time, "type", String.valueOf(type)), AppActivitySkeleton.class)
				.getActivityID();
	}

	/** A society activity in two days by an author of its own. */
	protected String release(String title) throws Exception {
		// Every call adds another user with the same student ID.
		return release(user("201400099", "作者"), title, "内容", day(2, "10:00"), 0);
	}

	/** "yyyy-MM-dd HH:mm" of today plus days. */
	protected static String day(int days, String hourMinute) {
		Calendar c = Calendar.getInstance();
		// Adding to DATE rolls the month and year over, so two days after the 31st of a month is
		// the 2nd of the next.
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + hourMinute;
	}

	protected static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap of the given size; PNG is lossless, so the quality of 100 has no effect.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Uploads a picture to an activity with the app's upload. */
	protected static void upload(String activityID, String fileName, byte[] picture) throws Exception {
		// The upload runs on a thread of its own and is joined, so it has finished when this
		// returns; its boolean result is dropped.
		Thread worker = new Thread(() -> CLUtil.uploadImg(new ByteArrayInputStream(picture), activityID, fileName, 0));
		worker.start();
		worker.join();
	}

	protected MainActivity main(int loginType) {
		return launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("loginType", loginType));
	}

	protected static void drawer(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.drawer_layout_listview);
		// The position also serves as the row id.
		list.performItemClick(null, position, position);
	}

	/** A data row as its list shows it (list headers come first). */
	protected static View row(AdapterView<?> list, int headers, int i) {
		// With one header, data row 0 is adapter position 1.
		return list.getAdapter().getView(headers + i, null, list);
	}

	protected static int rows(AdapterView<?> list, int headers) {
		return list.getAdapter().getCount() - headers;
	}

	/** The list of a pull-to-refresh view, once the screen shows it. */
	protected static ListView list(Activity activity, int id) {
		waitFor(() -> activity.findViewById(id) != null);
		// row and rows count positions in this inner ListView, headers included.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Checks the screen an intent opens, its activity and (unless null) its loginType. */
	protected static void assertOpens(Class<? extends Activity> screen, String activityID, Integer loginType,
			Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(activityID, intent.getStringExtra("activityID"));
		// The -1 default makes a missing extra fail, unless -1 is the expected value.
		if (loginType != null) assertEquals(loginType.intValue(), intent.getIntExtra("loginType", -1));
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
