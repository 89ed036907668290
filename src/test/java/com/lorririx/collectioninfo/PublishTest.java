/*
 * Drives the publish screen under Robolectric: issueAs signs in an account of a given type and
 * opens IssueActivity, fill, setTime and pick enter the form, and publish or assertRefused press
 * send and read the toast. After a publish the tests query the server through post and parse the
 * JSON into AppActivitySkeleton or AppActivityInfo. The last test follows the new activity into
 * MainActivity's lists, its detail screen and its deletion; userID, set by each issueAs,
 * identifies the publisher there.
 */
package com.lorririx.collectioninfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.activity.IssueActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.model.AppActivityInfo;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishTest extends ActivityJobsTestCase {
	/**
	 * Exactly ten characters, enough for the content rule; nine of them trigger the content
	 * refusal.
	 */
	private static final String TEN = "一二三四五六七八九十";
	private String userID;

	/** The publish screen of a stored account: "0" society, "1" faculty, "2" any other. */
	private IssueActivity issueAs(String accountType) {
		// The account id is the fixed prefix plus the type, so type "2" signs in as 201400002.
		userID = signIn("20140000" + accountType, "小明", accountType);
		return launch(IssueActivity.class, new Intent(app, IssueActivity.class));
	}

	private static void fill(Activity issue, String title, String content) {
		((EditText) issue.findViewById(R.id.issue_ac_title)).setText(title);
		((EditText) issue.findViewById(R.id.issue_ac_content)).setText(content);
	}

	/** Sets the time in five days at 14:30 with the date and time dialog; returns it as sent. */
	private static String setTime(Activity issue) {
		// Only the year, month and day of this moment go into the dialog; the clock time is fixed
		// at 14:30.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, 5);
		issue.findViewById(R.id.issue_ac_time).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
				when.get(Calendar.DAY_OF_MONTH));
		((TimePicker) dialog.findViewById(R.id.time)).setHour(14);
		((TimePicker) dialog.findViewById(R.id.time)).setMinute(30);
		// Confirming writes the chosen moment back to the form; idling the main looper runs any
		// work it posted before the caller reads the field.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return new SimpleDateFormat("yyyy-MM-dd").format(when.getTime()) + " 14:30";
	}

	private Intent publish(Activity issue) {
		// With old toasts cleared, the null check means this click raised no validation message.
		ShadowToast.reset();
		issue.findViewById(R.id.issue_ac_btn_issue).performClick();
		assertNull("refused", ShadowToast.getTextOfLatestToast());
		// Success is only checked once MainActivity has started; the form must then be finishing.
		Intent main = waitForStarted(MainActivity.class);
		assertEquals("成功发布活动", ShadowToast.getTextOfLatestToast());
		assertTrue(issue.isFinishing());
		return main;
	}

	private List<AppActivitySkeleton> activities(String path, String key, String value) throws Exception {
		// An empty JSON array parses to an empty list, so get(0) in the callers fails when nothing
		// was stored.
		return JSON.parseArray(post(path, key, value), AppActivitySkeleton.class);
	}

	private void pick(IssueActivity issue, int cell, Uri picture) {
		// The resolver serves a 100 by 80 PNG for this Uri, so the screen can read the picture
		// handed back to it.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture,
				() -> new ByteArrayInputStream(png(100, 80)));
		GridView grid = issue.findViewById(R.id.issue_ac_grideview);
		// The cell must start a GET_CONTENT request for images; the Uri then comes back as an OK
		// result.
		grid.performItemClick(null, cell, cell);
		Intent picker = shadowOf(issue).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		shadowOf(issue).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
	}

	private void assertRefused(Activity issue, String message) {
		ShadowToast.reset();
		issue.findViewById(R.id.issue_ac_btn_issue).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishChecksToastAndSendNothing() throws Exception {
		// Type "2" shows the type choice, so every rule up to the type can be reached.
		IssueActivity issue = issueAs("2");
		// Rules are cleared one at a time in the order the screen reports them: a four-character
		// title with a space is still refused, nine characters of content fall one short, then
		// time, type, and a fellowship male count without a female count.
		fill(issue, "ab c", TEN);
		assertRefused(issue, "标题不能少于4个字符");
		fill(issue, "读书分享会", "一二三四五六七八九");
		assertRefused(issue, "内容不能少于10个字符");
		fill(issue, "读书分享会", TEN);
		assertRefused(issue, "需要设置活动时间");
		setTime(issue);
		assertRefused(issue, "请选择活动类型");
		issue.findViewById(R.id.rg_other).performClick();
		((EditText) issue.findViewById(R.id.issue_ac_et_male)).setText("5");
		assertRefused(issue, "请输入有效的男生女生数量");
		// No loading dialog and an empty list from the server show a refused form sends nothing.
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		assertEquals("[]", post("getallactivitytoshow"));
	}

	@Test
	public void societyAndFacultyPublishTheirOwnTypeAndOthersPickPersonal() throws Exception {
		// Types 0 and 1 publish without a type choice and are listed under their own type; type 2
		// sees the choice and tip, picks personal, and is listed under type 2.
		for (int type = 0; type <= 2; type++) {
			IssueActivity issue = issueAs(String.valueOf(type));
			assertEquals(type == 2, shown(issue, R.id.issue_ac_rg_type));
			assertEquals(type == 2, shown(issue, R.id.issue_ac_tv_tip));
			if (type == 2) issue.findViewById(R.id.rg_person).performClick();
			fill(issue, "第" + type + "个活动", TEN);
			setTime(issue);
			publish(issue);
			assertEquals("第" + type + "个活动",
					activities("getallactivitytoshow", "type", String.valueOf(type)).get(0).getTitle());
		}
	}

	@Test
	public void fellowshipAddsItsCountsAndPhoneAtTheTimeSetInTheDialog() throws Exception {
		IssueActivity issue = issueAs("2");
		issue.findViewById(R.id.rg_other).performClick();
		fill(issue, "计科一班", TEN);
		((EditText) issue.findViewById(R.id.issue_ac_et_male)).setText("5");
		((EditText) issue.findViewById(R.id.issue_ac_et_female)).setText("7");
		String time = setTime(issue);
		// substring(5) drops the year and its dash: the field shows month, day and time only.
		assertEquals(time.substring(5), ((TextView) issue.findViewById(R.id.issue_ac_time)).getText().toString());
		publish(issue);
		// The fellowship choice stores under type 3 and adds a suffix to the title.
		AppActivitySkeleton fellowship = activities("getallactivitytoshow", "type", "3").get(0);
		assertEquals("计科一班*联谊", fellowship.getTitle());
		assertEquals(5, fellowship.getMaleCount().intValue());
		assertEquals(7, fellowship.getFemaleCount().intValue());
		assertEquals(time, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(fellowship.getImplementTime()));
		// The stored content is the entered text, a blank line, then the two counts and a contact
		// line.
		assertEquals(TEN + "\n\n男生人数:5   女生人数:7\n联系方式:13800000000", JSON.parseObject(
				post("getactivityinfo", "activity_id", fellowship.getActivityID()), AppActivityInfo.class).getContent());
	}

	@Test
	public void galleryGivesAtMostThreePicturesAndLongPressRemovesOne() {
		IssueActivity issue = issueAs("2");
		GridView grid = issue.findViewById(R.id.issue_ac_grideview);
		for (int i = 0; i < 3; i++) {
			pick(issue, i, Uri.parse("content://media/external/images/media/" + i));
		}
		// Three pictures plus the add cell make four; pressing position 3 only toasts the limit
		// and opens no picker.
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 3, 3);
		assertEquals("最多三张图片,长按可以删除之前选中的图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(issue).getNextStartedActivity());

		// A long press removes the first picture, and position 2 becomes the add cell again.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals(3, grid.getAdapter().getCount());
		pick(issue, 2, Uri.parse("content://media/external/images/media/9"));
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void publishedActivityShowsInItsTabAndInMyPublishedWhichOpensAndDeletesIt() throws Exception {
		IssueActivity issue = issueAs("0");
		fill(issue, "读书分享会", TEN);
		setTime(issue);
		pick(issue, 0, Uri.parse("content://media/external/images/media/1"));
		pick(issue, 1, Uri.parse("content://media/external/images/media/2"));
		MainActivity main = launch(MainActivity.class, publish(issue));
		// The publisher's id finds the activity among its own releases, with a cover URL and both
		// pictures in its detail.
		AppActivitySkeleton mine = activities("getallmyreleased", "id", userID).get(0);
		String id = mine.getActivityID();
		assertNotNull(mine.getImageUrl());
		assertEquals(2, JSON.parseObject(post("getactivityinfo", "activity_id", id), AppActivityInfo.class)
				.getImageUrls().size());
		// A second user comments twice, shown below as a comment count of 2.
		String reader = user("201400002", "小红");
		for (int i = 0; i < 2; i++) post("releasecomment", "id", reader, "activityID", id, "content", "好");

		ListView society = list(main, R.id.listview_society);
		waitFor(() -> rows(society, 1) == 1);
		assertEquals("读书分享会", text(row(society, 1, 0), R.id.main_show_listitem_title));
		drawer(main, 3);
		ListView list = list(main, R.id.issue_list);
		waitFor(() -> rows(list, 1) == 1);
		// While it has a row, the own-releases list shows and its empty-state layout stays hidden.
		assertTrue(shown(main, R.id.issue_list) && !shown(main, R.id.issue_no_activity_layout));
		View row = row(list, 1, 0);
		assertEquals("读书分享会", text(row, R.id.issue_ac_listitem_title));
		// One browse, the two comments and no favourites are expected, with the creation time in
		// two-digit-year form.
		assertEquals("1", text(row, R.id.issue_ac_listitem_browse_count));
		assertEquals("2", text(row, R.id.issue_ac_listitem_cmt_count));
		assertEquals("0收藏", text(row, R.id.issue_ac_listitem_enshrine_count));
		assertEquals("创建于" + new SimpleDateFormat("yy-MM-dd HH:mm").format(mine.getCreateTime()),
				text(row, R.id.issue_ac_listitem_create_time));

		// The row opens the detail screen for this id; the publish button opens a fresh
		// IssueActivity.
		list.performItemClick(null, 1, 1);
		assertOpens(ConcreteInfoActivity.class, id, 1, shadowOf(app).getNextStartedActivity());
		main.findViewById(R.id.issue_issue).performClick();
		assertEquals(IssueActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, row.findViewById(R.id.issue_ac_btn_delete).getVisibility());
		main.findViewById(R.id.issue_edit).performClick();
		View delete = row(list, 1, 0).findViewById(R.id.issue_ac_btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deletion toasts the quoted title, empties the list and then shows the empty-state
		// layout.
		waitFor(() -> "成功删除 \"读书分享会\"".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list, 1));
		waitFor(() -> shown(main, R.id.issue_no_activity_layout));
	}
}
