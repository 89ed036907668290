/*
 * Exercises the activity features end to end against the local server: browsing the four list tabs
 * with their counts and days left, the detail page with pictures and comments, saving and
 * unsaving, commenting, sharing, the messages and fellowship lists, and the handling of bad
 * replies and vanished data. Test data goes straight to the server through helpers such as user,
 * release, upload, post and signIn, while the app is driven through its views. Every check that
 * depends on a load waits with waitFor. page opens a detail page and waits for its adapter; info
 * and comment then read rows at header and data positions.
 */
package com.lorririx.collectioninfo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.activity.IssueCommentActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.fragment.FellowshipFragment;
import com.lorririx.collectioninfo.fragment.MsgFragment;
import com.lorririx.collectioninfo.model.AppActivityInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityJobsTest extends ActivityJobsTestCase {

	private ConcreteInfoActivity page(String activityID, int loginType) {
		// The activityID and loginType extras are the detail page's whole input; 1 is a logged-in
		// user and 0 a visitor.
		ConcreteInfoActivity page = launch(ConcreteInfoActivity.class, new Intent(app, ConcreteInfoActivity.class)
				.putExtra("activityID", activityID).putExtra("loginType", loginType));
		waitFor(() -> ((ListView) page.findViewById(R.id.concrete_info_list)).getAdapter() != null);
		return page;
	}

	/** The page's header: the activity's details and buttons. */
	private static View info(ConcreteInfoActivity page) {
		// Offset 0 and index 0 read the list's first position, the header that holds the details
		// and buttons.
		return row(page.findViewById(R.id.concrete_info_list), 0, 0);
	}

	private static View comment(ConcreteInfoActivity page, int i) {
		// An offset of 1 skips that header, so comment i is the i-th comment row.
		return row(page.findViewById(R.id.concrete_info_list), 1, i);
	}

	/** Saves the activity from its page and opens my saved, which shows it. */
	private GridView saveAndOpenMySaved(String activityID) {
		// Saving needs loginType 1; the toast confirms that the server accepted the save before My
		// saved is opened from drawer row 4.
		info(page(activityID, 1)).findViewById(R.id.concrete_info_info_enshrine).performClick();
		waitFor(() -> "成功收藏".equals(ShadowToast.getTextOfLatestToast()));
		MainActivity main = main(1);
		drawer(main, 4);
		waitFor(() -> main.findViewById(R.id.enshrine_grideview) != null);
		GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.enshrine_grideview)).getRefreshableView();
		// The grid header fills the first row's column positions, so the offset is the column
		// count, and one data row means the single saved activity.
		waitFor(() -> rows(grid, grid.getNumColumns()) == 1);
		return grid;
	}

	@Test
	public void browseShowsEachTypeWithCountsAndDaysLeftAndOpensAnActivity() throws Exception {
		String club = user("201400001", "社团");
		String reader = user("201400002", "读者");
		// Days are offsets from today: -1 is yesterday, 0 is today at midnight and 3 is three days
		// ahead, all of type 0 for the society list.
		release(club, "昨天", "内容", day(-1, "10:00"), 0);
		release(club, "今天", "内容", day(0, "00:00"), 0);
		String soon = release(club, "三天后", "内容", day(3, "10:00"), 0);
		// Fetching the details once raises the browse count to 1, and the two comments raise the
		// comment count to 2, both checked on the row below.
		post("getactivityinfo", "activity_id", soon);
		for (int i = 0; i < 2; i++) post("releasecomment", "id", reader, "activityID", soon, "content", "好");
		String[] titles = {"院系", "个人", "联谊"};
		// Types 1 to 3 go to the faculty, person and other tabs, one activity each, so the society
		// list keeps three rows.
		for (int type = 1; type <= 3; type++) release(club, titles[type - 1], "内容", day(1, "10:00"), type);

		MainActivity main = main(0);
		ListView society = list(main, R.id.listview_society);
		// Rows come in reverse order of release, last released first, which this check and the one
		// after the reload both rely on.
		waitFor(() -> rows(society, 1) == 3);
		View row = row(society, 1, 0);
		assertEquals("三天后", text(row, R.id.main_show_listitem_title));
		assertEquals("1", text(row, R.id.main_show_listitem_browse));
		assertEquals("2", text(row, R.id.main_show_listitem_comment));
		assertEquals("0收藏", text(row, R.id.main_show_listitem_enshrine));
		// Days left are written one character per line: three days ahead shows the count, today
		// shows the today label, and yesterday shows the ended label.
		assertEquals("剩\n余\n3\n天", text(row, R.id.main_show_left_time));
		assertEquals("今\n天", text(row(society, 1, 1), R.id.main_show_left_time));
		assertEquals("结\n束", text(row(society, 1, 2), R.id.main_show_left_time));

		int[] tabs = {R.id.main_show_acadmy, R.id.main_show_person, R.id.main_show_other};
		int[] lists = {R.id.listview_faculty, R.id.listview_person, R.id.listview_other};
		for (int i = 0; i < 3; i++) {
			// Each tab click shows its own list with one row after its header and hides the
			// society list.
			main.findViewById(tabs[i]).performClick();
			ListView tab = list(main, lists[i]);
			waitFor(() -> rows(tab, 1) == 1);
			assertEquals(titles[i], text(row(tab, 1, 0), R.id.main_show_listitem_title));
			assertTrue(shown(main, lists[i]) && !shown(main, R.id.listview_society));
		}

		main.findViewById(R.id.main_show_society).performClick();
		assertTrue(shown(main, R.id.listview_society) && !shown(main, R.id.listview_other));
		// Released after the list loaded, so it appears only when setRefreshing(true) triggers a
		// reload, which makes four rows.
		String added = release(club, "新的", "内容", day(2, "10:00"), 0);
		((PullToRefreshListView) main.findViewById(R.id.listview_society)).setRefreshing(true);
		waitFor(() -> rows(society, 1) == 4);
		// Being the newest release, the added activity sits at position 1, straight after the
		// header, and opens with loginType 0.
		society.performItemClick(null, 1, 1);
		assertOpens(ConcreteInfoActivity.class, added, 0, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pageShowsTheActivityItsPicturesAndComments() throws Exception {
		// The default zone is JVM-wide, so it is restored in finally to keep it from leaking into
		// later tests.
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is the afternoon now, where a 12-hour clock would show in the comment's time
		int hours = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(new SimpleTimeZone((hours > 12 ? hours - 24 : hours) * 3600000, "Afternoon"));
		try {
			String author = user("201400001", "作者");
			String id = release(author, "读书会", "一起读书", "2030-05-06 14:30", 0);
			upload(id, "a.png", png(100, 80));
			upload(id, "b.png", png(100, 80));
			post("releasecomment", "id", user("201400002", "读者"), "activityID", id, "content", "我也来");
			// The stored copy supplies the server-assigned creation and comment times that the
			// screen has to format.
			AppActivityInfo stored = JSON.parseObject(post("getactivityinfo", "activity_id", id), AppActivityInfo.class);

			ConcreteInfoActivity page = page(id, 1);
			View info = info(page);
			assertEquals("读书会", text(info, R.id.concrete_info_title));
			assertEquals("一起读书", text(info, R.id.concrete_info_content));
			assertEquals("作者", text(info, R.id.concrete_info_usrname));
			assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(stored.getCreateTime()),
					text(info, R.id.concrete_info_crttime));
			// The start time posted at release is shown as month, day and time, without the year.
			assertEquals("活动开始时间:05-06 14:30", text(info, R.id.concrete_info_info_time));
			ViewGroup pictures = info.findViewById(R.id.concrete_info_info_img_list);
			// Two uploaded pictures give two children in the picture strip.
			assertEquals(2, pictures.getChildCount());
			assertEquals("评论 (1条)", text(info, R.id.concrete_info_info_cmt_count));
			assertEquals("读者", text(comment(page, 0), R.id.concrete_info_cmt_user));
			assertEquals("我也来", text(comment(page, 0), R.id.concrete_info_cmt_content));
			String time = text(comment(page, 0), R.id.concrete_info_cmt_time);
			assertEquals("   发表于" + new SimpleDateFormat("yy-MM-dd HH:mm").format(
					stored.getComments().get(0).getCreateTime()), time);
			// The hour sits five to three characters from the end; in the afternoon zone it must
			// read 13 or later, which a 12-hour format would not give.
			assertTrue(time, Integer.parseInt(time.substring(time.length() - 5, time.length() - 3)) >= 13);

			page.findViewById(R.id.concrete_info_info_back).performClick();
			assertEquals(1, waitForStarted(MainActivity.class).getIntExtra("loginType", -1));
			assertTrue(page.isFinishing());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void savedActivityShowsInMySavedWhichOpensAndDeletesIt() throws Exception {
		String id = release("读书会");
		String me = signIn("201400002", "小明", "2");
		GridView grid = saveAndOpenMySaved(id);
		int columns = grid.getNumColumns();
		// The grid header at position 0 carries the user name and the empty-state layout, which
		// stays hidden while something is saved.
		View empty = row(grid, 0, 0).findViewById(R.id.enshrine_no_activity_layout);
		assertEquals("小明", text(row(grid, 0, 0), R.id.enshrine_usrname));
		assertEquals(View.GONE, empty.getVisibility());
		View cell = row(grid, columns, 0);
		assertEquals("读书会", text(cell, R.id.enshrine_gridviewitem_title));
		// One browse from opening the page, no comments and one save.
		assertEquals("1浏览/0评论/1收藏", text(cell, R.id.enshrine_gridviewitem_info));
		// Delete buttons stay invisible until edit mode is switched on.
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.enshrine_ac_btn_delete).getVisibility());
		// The first cell sits at position columns, straight after the header row, and opens the
		// page with loginType 1.
		grid.performItemClick(null, columns, columns);
		assertOpens(ConcreteInfoActivity.class, id, 1, shadowOf(app).getNextStartedActivity());

		MainActivity main = (MainActivity) grid.getContext();
		main.findViewById(R.id.enshrine_edit).performClick();
		View delete = row(grid, columns, 0).findViewById(R.id.enshrine_ac_btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting empties the grid and reveals the empty-state layout; the server then lists no
		// saved activities, so the delete reached it.
		waitFor(() -> rows(grid, columns) == 0 && empty.getVisibility() == View.VISIBLE);
		assertEquals("[]", post("getenshrine", "id", me));
		// The empty-state button leads back to the activity list.
		empty.findViewById(R.id.enshrine_no_activity_to_enshrine).performClick();
		waitFor(() -> main.findViewById(R.id.listview_society) != null);
	}

	@Test
	public void commentGoesBackToThePageWhichShowsIt() throws Exception {
		String id = release("读书会");
		signIn("201400002", "小明", "2");
		ConcreteInfoActivity page = page(id, 1);
		page.findViewById(R.id.concrete_info_info_issue_comment).performClick();
		Intent toComment = shadowOf(app).getNextStartedActivity();
		assertOpens(IssueCommentActivity.class, id, null, toComment);
		// Opening the comment screen finishes the detail page, so after commenting the page has to
		// be built afresh.
		assertTrue(page.isFinishing());

		IssueCommentActivity comment = launch(IssueCommentActivity.class, toComment);
		((EditText) comment.findViewById(R.id.issue_cmt_comment_content)).setText("好活动");
		comment.findViewById(R.id.issue_cmt_issue).performClick();
		// A successful comment starts the detail page again with loginType 1 and closes the
		// comment screen.
		assertOpens(ConcreteInfoActivity.class, id, 1, waitForStarted(ConcreteInfoActivity.class));
		assertTrue(comment.isFinishing());

		// The started intent is only recorded, so the test builds a new page to see the comment.
		page = page(id, 1);
		assertEquals("评论 (1条)", text(info(page), R.id.concrete_info_info_cmt_count));
		assertEquals("小明", text(comment(page, 0), R.id.concrete_info_cmt_user));
		assertEquals("好活动", text(comment(page, 0), R.id.concrete_info_cmt_content));
	}

	@Test
	public void failedCommentToastsWhyAndBackKeepsTheLogin() throws Exception {
		String id = release("读书会");
		signIn("201400002", "小明", "2");
		IssueCommentActivity comment = launch(IssueCommentActivity.class,
				new Intent(app, IssueCommentActivity.class).putExtra("activityID", id));
		comment.findViewById(R.id.issue_cmt_issue).performClick();
		waitFor(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// Port 1 has nothing listening, so the next request fails to connect, and the app must
		// report it and stay on the comment screen.
		serverPort = 1; // the server can't be reached
		((EditText) comment.findViewById(R.id.issue_cmt_comment_content)).setText("好活动");
		comment.findViewById(R.id.issue_cmt_issue).performClick();
		waitFor(() -> "发表评论失败,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Back still opens the detail page as a logged-in user with loginType 1, even after the
		// failure.
		comment.findViewById(R.id.issue_cmt_back).performClick();
		assertOpens(ConcreteInfoActivity.class, id, 1, shadowOf(app).getNextStartedActivity());
		assertTrue(comment.isFinishing());
	}

	@Test
	public void visitorCanNeitherSaveNorCommentAndAPageWithoutPicturesIsNotShared() throws Exception {
		ConcreteInfoActivity page = page(release("读书会"), 0);
		info(page).findViewById(R.id.concrete_info_info_enshrine).performClick();
		assertEquals("未登陆用户无法收藏", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.concrete_info_info_issue_comment).performClick();
		assertEquals("未登陆用户无法发表评论", ShadowToast.getTextOfLatestToast());
		// With no pictures, neither share button starts an activity or shows a dialog.
		info(page).findViewById(R.id.wechat_friend).performClick();
		info(page).findViewById(R.id.wechat_timeline).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void shareToWeChatSendsTheFirstPictureAsThumbnail() throws Exception {
		String id = release(user("201400001", "作者"), "读书会", "一起读书", day(2, "10:00"), 0);
		upload(id, "a.png", png(100, 80));
		// The second picture is 30x30, so the checks below show that only the first, 100x80,
		// becomes the thumbnail.
		upload(id, "b.png", png(30, 30));
		View info = info(page(id, 0));
		int[] buttons = {R.id.wechat_friend, R.id.wechat_timeline};
		for (int scene = 0; scene <= 1; scene++) {
			info.findViewById(buttons[scene]).performClick();
			Intent[] sent = new Intent[1];
			// The share is polled for; the one-element array lets the lambda, which can only
			// capture effectively final locals, hand the intent out.
			waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
			assertEquals("com.tencent.mm", sent[0].getPackage());
			// Scene 0 comes from the friend button and 1 from the timeline button.
			assertEquals(scene, sent[0].getIntExtra("scene", -1));
			assertEquals("读书会", sent[0].getStringExtra("title"));
			assertEquals("一起读书", sent[0].getStringExtra("description"));
			assertTrue(sent[0].getStringExtra("webpageUrl").endsWith("=" + id));
			byte[] thumb = sent[0].getByteArrayExtra("thumbData");
			Bitmap decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			assertEquals(50, decoded.getWidth());
			// The 100x80 picture reduced to width 50 keeps its ratio: 80*50/100 = 40.
			assertEquals(40, decoded.getHeight());
		}
	}

	@Test
	public void messagesShowCommentsOnMyActivitiesAndPullReloads() throws Exception {
		String me = signIn("201400001", "小明", "2");
		String friend = user("201400002", "小红");
		String id = release(me, "读书会", "内容", day(2, "10:00"), 0);
		post("releasecomment", "id", friend, "activityID", id, "content", "我要参加");

		MainActivity main = main(1);
		drawer(main, 2);
		ListView list = list(main, R.id.my_msg_list);
		waitFor(() -> rows(list, 1) == 1);
		// The row's content is the commenter's name followed directly by the comment text.
		assertEquals("小红我要参加", text(row(list, 1, 0), R.id.content));

		post("releasecomment", "id", friend, "activityID", id, "content", "几点开始");
		((PullToRefreshListView) main.findViewById(R.id.my_msg_list)).setRefreshing(true);
		waitFor(() -> rows(list, 1) == 2);
		// After the pull reload the newest comment comes first.
		assertEquals("小红几点开始", text(row(list, 1, 0), R.id.content));
	}

	@Test
	public void fellowshipListShowsCountsAndOpensThePage() throws Exception {
		String id = release(user("201400001", "班长"), "一班*联谊",
				"爬山 男生人数:5   女生人数:7", day(2, "10:00"), 3);
		// The count taken before MainActivity starts must be reached again after it is destroyed,
		// so nothing the fragment started outlives the activity.
		long before = dispatchers();
		// Built with its own controller instead of launch, so the test can drive pause, stop and
		// destroy itself.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("loginType", 0)).setup();
		MainActivity main = mainController.get();
		main.getFragmentManager().beginTransaction().replace(R.id.content, new FellowshipFragment()).commit();
		waitFor(() -> main.findViewById(R.id.fellowship_show_list) != null);
		ListView list = main.findViewById(R.id.fellowship_show_list);
		waitFor(() -> rows(list, 0) == 1);
		assertEquals("一班*联谊", text(row(list, 0, 0), R.id.fellowship_show_title));
		// The row must show the head counts of 5 and 7 for this activity.
		assertEquals("5", text(row(list, 0, 0), R.id.fellowship_show_male_count));
		assertEquals("7", text(row(list, 0, 0), R.id.fellowship_show_female_count));
		list.performItemClick(null, 0, 0);
		assertOpens(ConcreteInfoActivity.class, id, null, shadowOf(app).getNextStartedActivity());
		mainController.pause().stop().destroy();
		waitFor(() -> dispatchers() <= before);
	}

	@Test
	public void repliesThatAreNoListEndTheLoadsAndTheirDialog() throws Exception {
		release("读书会");
		MainActivity main = main(0);
		ListView society = list(main, R.id.listview_society);
		waitFor(() -> rows(society, 1) == 1);
		// An HTML error page is not a JSON list; the reload must still end, leave no rows and stop
		// the refresh indicator.
		serverRepliesOnly("<html>服务器错误</html>");
		PullToRefreshListView pull = main.findViewById(R.id.listview_society);
		pull.setRefreshing(true);
		waitFor(() -> rows(society, 1) == 0 && !pull.isRefreshing());

		// An empty reply makes the messages fragment's load fail as well, and its loading dialog
		// must close anyway.
		serverRepliesOnly("");
		main.getFragmentManager().beginTransaction().replace(R.id.content, new MsgFragment()).commit();
		list(main, R.id.my_msg_list);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
	}

	@Test
	public void deletingMyActivityThatIsAlreadyGoneClosesTheDialog() throws Exception {
		String me = signIn("201400001", "小明", "2");
		String id = release(me, "读书会", "内容", day(2, "10:00"), 0);
		MainActivity main = main(1);
		drawer(main, 3);
		ListView list = list(main, R.id.issue_list);
		waitFor(() -> rows(list, 1) == 1);
		// Deleted on the server behind the app's back, so the app's own delete request finds the
		// activity already gone.
		post("deletemyreleased", "id", me, "activityID", id);
		main.findViewById(R.id.issue_edit).performClick();
		row(list, 1, 0).findViewById(R.id.issue_ac_btn_delete).performClick();
		Dialog deleting = ShadowDialog.getLatestDialog();
		waitFor(() -> !deleting.isShowing());
	}
}
