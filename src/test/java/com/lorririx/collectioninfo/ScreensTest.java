/*
 * Screens are checked on their own: the about page's back button, the comment screen's layout and
 * menu, and ten activities that must each build, show a known view and stay open. After each of
 * those is closed, dispatchers() must fall back to its count from before launch.
 */
package com.lorririx.collectioninfo;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorririx.collectioninfo.activity.AboutUsActivity;
import com.lorririx.collectioninfo.activity.CommentActivity;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.activity.IssueActivity;
import com.lorririx.collectioninfo.activity.IssueCommentActivity;
import com.lorririx.collectioninfo.activity.LoginActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.activity.ModifyInfoActivity;
import com.lorririx.collectioninfo.activity.PerviousActivity;
import com.lorririx.collectioninfo.activity.RegActivity;
import com.lorririx.collectioninfo.util.CLUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestCase {

	@Test
	public void aboutUsBackOpensMain() {
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		// Back must start MainActivity and finish the about page.
		about.findViewById(R.id.about_us_ibtn_back).performClick();

		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(about.isFinishing());
	}

	@Test
	public void commentShowsLayoutAndHandlesSettings() {
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class).setup().get();
		ViewGroup content = comment.findViewById(android.R.id.content);
		// The content root's first child is a LinearLayout; the options menu holds one settings
		// item whose click is handled.
		assertTrue(content.getChildAt(0) instanceof LinearLayout);

		Menu menu = new RoboMenu(comment);
		assertTrue(comment.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("设置", menu.findItem(R.id.action_settings).getTitle().toString());
		assertTrue(shadowOf(comment).clickMenuItem(R.id.action_settings));
	}

	@Test
	public void everyScreenLaunchesWithItsLayoutAndStopsItsRequestsWhenClosed() {
		// Stored before the loop so screens that read the account type find type "2".
		CLUtil.storeNative(app, "accountType", "2");
		// Each row pairs an activity with a view id its layout must contain.
		Object[][] screens = {
				{PerviousActivity.class, R.id.viewpager}, {LoginActivity.class, R.id.login_num_et},
				{RegActivity.class, R.id.reg_name}, {MainActivity.class, R.id.drawer_layout},
				{ConcreteInfoActivity.class, R.id.concrete_info_list},
				{IssueCommentActivity.class, R.id.issue_cmt_comment_content},
				{IssueActivity.class, R.id.issue_ac_title}, {ModifyInfoActivity.class, R.id.modify_info_layout1},
				{AboutUsActivity.class, R.id.about_us_ibtn_back}, {CommentActivity.class, android.R.id.content}};
		for (Object[] screen : screens) {
			// The table holds Objects, so the class needs an unchecked cast.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) screen[0];
			// Taken before launch so the test can wait, after destroy, until the count is back at
			// this value or below.
			long before = dispatchers();
			ActivityController<? extends Activity> screenController = Robolectric.buildActivity(cls,
					new Intent(app, cls).putExtra("loginType", 0).putExtra("activityID", "1")).setup();
			Activity activity = screenController.get();
			assertNotNull(cls.getSimpleName(), activity.findViewById((Integer) screen[1]));
			assertFalse(cls.getSimpleName(), activity.isFinishing());
			// Runs the rest of the lifecycle before the count is checked.
			screenController.pause().stop().destroy();
			waitFor(() -> dispatchers() <= before);
		}
	}
}
