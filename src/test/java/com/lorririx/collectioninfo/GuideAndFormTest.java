/*
 * Checks the first-start guide, the log-in form's local checks and the loading dialog's states,
 * with no server reply involved. The guide tests drive PerviousActivity's pager page by page and
 * read its dot row through dots, which maps each dot's drawable resource to a character. The
 * second guide test launches the guide twice and expects only the second launch to go straight to
 * LoginActivity. The form test types only invalid input, so it expects toasts but no dialog and no
 * started screen.
 */
package com.lorririx.collectioninfo;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.activity.LoginActivity;
import com.lorririx.collectioninfo.activity.PerviousActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideAndFormTest extends AppTestCase {

	/**
	 * Reads the resource id Robolectric recorded when the ImageView's drawable was made, so images
	 * are compared by resource rather than by instance.
	 */
	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** "1" for the selected dot, "0" for the others. */
	private static String dots(ViewGroup tip) {
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < tip.getChildCount(); i++) {
			// A dot with any other drawable becomes '?', so a wrong image fails the string
			// comparison instead of passing as "0".
			dots.append(image(tip.getChildAt(i)) == R.drawable.pager_selected ? '1'
					: image(tip.getChildAt(i)) == R.drawable.pager_not_selected ? '0' : '?');
		}
		return dots.toString();
	}

	@Test
	public void firstStartGuidesThroughFourPagesToLogin() {
		// setup runs the activity through create and resume, so the guide's first-start choice has
		// already been made here.
		PerviousActivity guide = Robolectric.buildActivity(PerviousActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.viewpager);
		ViewGroup tip = guide.findViewById(R.id.layout_pager_tip);
		View start = guide.findViewById(R.id.layout_previous_start);
		// Nothing was started, which means the guide stays open on a first start.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(4, pager.getAdapter().getCount());
		// Four pages give four dots, with the first one selected.
		assertEquals("1000", dots(tip));
		assertEquals(View.GONE, start.getVisibility());

		// Page 2 is the third of four, so the third dot is selected: "0010".
		pager.setCurrentItem(2);
		assertEquals("0010", dots(tip));
		assertEquals(View.VISIBLE, tip.getVisibility());
		// The last page hides the dots and shows the start button; going back to page 1 restores
		// both.
		pager.setCurrentItem(3);
		assertEquals(View.GONE, tip.getVisibility());
		assertEquals(View.VISIBLE, start.getVisibility());
		pager.setCurrentItem(1);
		assertEquals("0100", dots(tip));
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(View.GONE, start.getVisibility());

		// The start button is visible only on the last page, so the pager moves there before the
		// click.
		pager.setCurrentItem(3);
		guide.findViewById(R.id.previous_btn_start).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void secondStartGoesStraightToLogin() {
		// First launch; only the second launch's behaviour is checked.
		Robolectric.buildActivity(PerviousActivity.class).setup();
		PerviousActivity again = Robolectric.buildActivity(PerviousActivity.class).setup().get();

		assertEquals(LoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginFormChecksToastAndSendNothing() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText num = login.findViewById(R.id.login_num_et);
		EditText pass = login.findViewById(R.id.login_pass_et);
		View button = login.findViewById(R.id.login_login_btn);

		// Eight digits fail the 9-to-10-digit student ID rule, while the password is valid, so the
		// toast names the ID.
		num.setText("20140001");
		pass.setText("secret1");
		button.performClick();
		assertEquals("学号为9到10位数字", ShadowToast.getTextOfLatestToast());
		// A valid nine-digit ID with a five-character password containing '-' fails the
		// letters-and-digits rule.
		num.setText("201400001");
		pass.setText("sec-1");
		button.performClick();
		assertEquals("密码格式不正确,5到15为的数字或字母", ShadowToast.getTextOfLatestToast());
		// Neither attempt reached the server: no loading dialog was shown and no screen was
		// started.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedActivity());

		login.findViewById(R.id.login_forget_pass).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请将相关证件"));
	}

	@Test
	public void loadingDialogShowsEachStatus() {
		// A bare Activity gives the dialog a window context without any of the app's screens.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadingDialog dialog = new LoadingDialog(activity, R.style.loading_dialog);
		// startLoadingStatus shows the dialog by itself; no show() call is made.
		dialog.startLoadingStatus("正在登陆");
		ImageView img = dialog.findViewById(R.id.loading_dialog_img);
		TextView text = dialog.findViewById(R.id.loading_dialog_text);
		assertTrue(dialog.isShowing());
		assertEquals("正在登陆", text.getText().toString());
		assertEquals(R.drawable.loading_dialog_loading, image(img));
		assertEquals(Animation.INFINITE, img.getAnimation().getRepeatCount());

		// Switching to the finish status swaps the image and removes the animation.
		dialog.startFinishStatus("注册成功");
		assertEquals("注册成功", text.getText().toString());
		assertEquals(R.drawable.loading_dialog_success, image(img));
		assertNull(img.getAnimation());

		// After a dismiss, a status call shows the dialog again.
		dialog.dismiss();
		dialog.startFailStatus("删除失败");
		assertTrue(dialog.isShowing());
		assertEquals("删除失败", text.getText().toString());
		assertEquals(R.drawable.loading_dialog_fail, image(img));
		assertNull(img.getAnimation());

		// Going back to loading restarts the animation that repeats forever.
		dialog.startLoadingStatus("正在修改中");
		assertEquals(R.drawable.loading_dialog_loading, image(img));
		assertEquals(Animation.INFINITE, img.getAnimation().getRepeatCount());
	}
}
