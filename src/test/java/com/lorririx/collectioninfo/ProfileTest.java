/*
 * Checks the signed-in side of the app: MainActivity's start-up check of the stored user against
 * the server, the drawer's fragments, the settings screen, sign-out, and name, password, phone and
 * face changes in ModifyInfoActivity. Most tests call storeUser first, and launchMain then waits
 * until accountType appears in storage, the sign that MainActivity has handled the server's
 * answer. Changes that stand for another user go straight to the server through post, and onServer
 * reads the saved user back to compare with what the app stored.
 */
package com.lorririx.collectioninfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorririx.collectioninfo.activity.AboutUsActivity;
import com.lorririx.collectioninfo.activity.LoginActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.activity.ModifyInfoActivity;
import com.lorririx.collectioninfo.fragment.EnshrineFragment;
import com.lorririx.collectioninfo.fragment.IssueFragment;
import com.lorririx.collectioninfo.fragment.MainShowFragment;
import com.lorririx.collectioninfo.fragment.MsgFragment;
import com.lorririx.collectioninfo.fragment.SettingFragment;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.util.CLUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {
	/**
	 * The registered user set by storeUser; tests use its userID.
	 */
	private AppUser user;

	/** A registered user stored as after log-in, but for accountType, which MainActivity's check adds. */
	private void storeUser() throws Exception {
		user = register("201400101", "secret1", "小明");
		CLUtil.storeNative(app, "userID", user.getUserID());
		CLUtil.storeNative(app, "studentID", "201400101");
		CLUtil.storeNative(app, "name", "小明");
		CLUtil.storeNative(app, "password", "secret1");
	}

	private static Intent loggedIn() {
		// loginType 1, the value a form log-in passes to MainActivity.
		return new Intent().putExtra("loginType", 1);
	}

	/** MainActivity for the stored user, once its check with the server has passed. */
	private MainActivity launchMain(Intent intent) {
		MainActivity main = launch(MainActivity.class, intent);
		// storeUser leaves accountType unset, so its arrival shows the check's reply was handled;
		// waitFor runs the looper meanwhile.
		waitFor(() -> "2".equals(CLUtil.getNative(app, "accountType")));
		assertFalse(main.isFinishing());
		return main;
	}

	private static Fragment clickDrawer(MainActivity main, int position) {
		((ListView) main.findViewById(R.id.drawer_layout_listview)).performItemClick(null, position, position);
		// Runs pending main-looper work so the fragment change is committed before the content
		// fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentById(R.id.content);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private AppUser onServer() throws Exception {
		return JSON.parseObject(post("getuserinfobyid", "id", user.getUserID()), AppUser.class);
	}

	private ModifyInfoActivity modify(int type, String info, String again) {
		// MODIFY_INFO picks the kind of change: 1 name, 2 password, 3 phone, 4 face, as the
		// settings rows and cases below use them.
		return modify(new Intent().putExtra("MODIFY_INFO", type), info, again);
	}

	private ModifyInfoActivity modify(Intent intent, String info, String again) {
		ModifyInfoActivity modify = launch(ModifyInfoActivity.class, intent);
		((EditText) modify.findViewById(R.id.modify_info_content)).setText(info);
		((EditText) modify.findViewById(R.id.modify_info_content_again)).setText(again);
		modify.findViewById(R.id.modify_finish).performClick();
		return modify;
	}

	@Test
	public void mainRefreshesStoredUserFromServer() throws Exception {
		storeUser();
		// Name and phone change on the server only, so just MainActivity's refresh can bring them
		// into storage.
		post("modifypersonalinfo", "id", user.getUserID(), "modifyType", "1", "info", "新名字");
		post("modifypersonalinfo", "id", user.getUserID(), "modifyType", "3", "info", "13912345678");
		// Runs on the test thread and returns true on success; with the userID and 1 it sets the
		// face, whose file name then appears as faceUrl.
		assertTrue(CLUtil.uploadImg(new ByteArrayInputStream(new byte[]{1, 2, 3}), user.getUserID(), "f1.png", 1));
		MainActivity main = launchMain(loggedIn());

		assertEquals("新名字", CLUtil.getNative(app, "name"));
		assertEquals("13912345678", CLUtil.getNative(app, "phone"));
		assertEquals("f1.png", CLUtil.getNative(app, "faceUrl"));
		ListView drawer = (ListView) main.findViewById(R.id.drawer_layout_listview);
		// Drawer row 0 carries the user name, which shows the refreshed value.
		assertEquals("新名字", text(drawer.getAdapter().getView(0, null, drawer), R.id.drawer_layout_username));
	}

	@Test
	public void mainRejectsChangedPasswordOrUnknownUserAndForgetsIt() throws Exception {
		storeUser();
		// The server password changes, so the stored "secret1" no longer matches.
		post("modifypersonalinfo", "id", user.getUserID(), "modifyType", "2", "info", "other99");
		// Each case pairs a stored userID with the dialog text expected: the real user with the
		// wrong password, and id 999, which no user has.
		String[][] cases = {{user.getUserID(), "验证失败,请重新登陆"}, {"999", "无法验证用户,请重新登陆"}};
		for (String[] c : cases) {
			CLUtil.storeNative(app, "userID", c[0]);
			CLUtil.storeNative(app, "password", "secret1");
			MainActivity main = launch(MainActivity.class, loggedIn());
			waitFor(main::isFinishing);
			assertEquals(c[1], text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.loading_dialog_text));
			// Failure empties CONFIG, so the next case starts from just the two values it stores.
			assertTrue(app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getAll().isEmpty());
		}
	}

	@Test
	public void drawerRowsSwitchContentAndBackReturnsToMainShow() throws Exception {
		storeUser();
		MainActivity main = launchMain(loggedIn());
		// Expected fragment per drawer row; rows 0 and 5 both show settings.
		Class<?>[] shown = {SettingFragment.class, MainShowFragment.class, MsgFragment.class,
				IssueFragment.class, EnshrineFragment.class, SettingFragment.class};
		for (int i = 0; i < shown.length; i++) {
			assertEquals("row " + i, shown[i], clickDrawer(main, i).getClass());
		}
		// From settings, Back returns to MainShowFragment instead of closing.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainShowFragment.class, main.getFragmentManager().findFragmentById(R.id.content).getClass());
		assertFalse(main.isFinishing());
		// A second Back, now on MainShowFragment, finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsShowStoredUserAndRowsOpenTheirScreens() throws Exception {
		storeUser();
		View setting = clickDrawer(launchMain(loggedIn()), 5).getView();
		assertEquals("小明", text(setting, R.id.setting_usrname));
		assertEquals("13800000000", text(setting, R.id.setting_phone));
		assertEquals("201400101", text(setting, R.id.setting_studentID));

		// Each settings row paired with the MODIFY_INFO kind it opens ModifyInfoActivity with.
		int[][] rows = {{R.id.layout_usrname, 1}, {R.id.layout_phone, 3}, {R.id.layout_head_img, 4}};
		for (int[] row : rows) {
			setting.findViewById(row[0]).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(ModifyInfoActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(row[1], next.getIntExtra("MODIFY_INFO", -1));
		}
		setting.findViewById(R.id.layout_about_us).performClick();
		assertEquals(AboutUsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitAsksThenForgetsUserAndOpensLogin() throws Exception {
		storeUser();
		MainActivity main = launchMain(loggedIn());
		clickDrawer(main, 5).getView().findViewById(R.id.setting_exit).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Until the dialog is answered, the stored user is kept.
		assertEquals(user.getUserID(), CLUtil.getNative(app, "userID"));

		// Confirming clears CONFIG, opens login and finishes MainActivity once the looper has run.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void newNameIsSavedStoredAndMainFollows() throws Exception {
		storeUser();
		// A name change has no repeat field, so the second one stays empty.
		ModifyInfoActivity modify = modify(1, "新名字", "");

		waitForStarted(MainActivity.class);
		assertTrue(modify.isFinishing());
		assertEquals("新名字", onServer().getName());
		assertEquals("新名字", CLUtil.getNative(app, "name"));
	}

	@Test
	public void newPasswordFromSettingsIsStoredSoTheNextMainKeepsTheUser() throws Exception {
		storeUser();
		clickDrawer(launchMain(loggedIn()), 5).getView().findViewById(R.id.layout_password).performClick();
		// Launches the intent the app started, so ModifyInfoActivity gets the extras the settings
		// row gave it.
		modify(waitForStarted(ModifyInfoActivity.class), "newpass9", "newpass9");

		Intent next = waitForStarted(MainActivity.class);
		assertEquals("newpass9", onServer().getPassword());
		assertEquals("newpass9", CLUtil.getNative(app, "password"));
		// The new password was stored, so MainActivity's check passes and launchMain's wait
		// succeeds.
		launchMain(next);
	}

	@Test
	public void modifyChecksEachKindAndSendsNothing() throws Exception {
		storeUser();
		// Each case holds kind, first field, second field and expected toast: "abcd" is under five
		// characters, "abc1_" has a non-alphanumeric character, "abc123" differs from "abc12", and
		// "1381234567" has ten digits.
		Object[][] cases = {{1, "", "", "昵称不能为空"},
				{2, "abcd", "abcd", "密码格式不正确,5到15为的数字或字母"},
				{2, "abc12", "abc1_", "密码格式不正确,5到15为的数字或字母"},
				{2, "abc12", "abc123", "两次输入密码不一样"},
				{3, "1381234567", "", "手机号不正确"}};
		for (Object[] c : cases) {
			// Reset so each case reads its own toast, not one left from an earlier case.
			ShadowToast.reset();
			modify((Integer) c[0], (String) c[1], (String) c[2]);
			assertEquals(c[1] + "/" + c[2], c[3], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog()); // no request: the "正在修改中" dialog never showed
	}

	/** The latest dialog turns to 修改失败, then closes. */
	private static void assertFailsThenCloses() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The text is looked up under the dialog's content view; it changes only after the reply,
		// so the test waits.
		waitFor(() -> "修改失败".equals(text(dialog.findViewById(android.R.id.content), R.id.loading_dialog_text)));
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void failedChangeSaysSoAndClosesItsDialog() throws Exception {
		storeUser();
		ModifyInfoActivity face = launch(ModifyInfoActivity.class, new Intent().putExtra("MODIFY_INFO", 4));
		face.findViewById(R.id.modify_finish).performClick(); // no picture picked
		assertFailsThenCloses();
		serverPort = 1; // the server can't be reached
		// The name passes the local checks, so only the unreachable server makes this change fail.
		modify(1, "新名字", "");
		assertFailsThenCloses();
	}

	@Test
	public void newFaceIsUploadedAndStored() throws Exception {
		storeUser();
		// An old face is stored so the preview can be checked before a new picture is picked.
		CLUtil.storeNative(app, "faceUrl", "old.png");
		ModifyInfoActivity modify = launch(ModifyInfoActivity.class, new Intent().putExtra("MODIFY_INFO", 4));
		Field shown = SimpleDraweeView.class.getDeclaredField("m_uri"); // the stand-in only records the Uri
		shown.setAccessible(true);
		// The preview Uri is the server's upload address followed by the stored file name.
		assertEquals("http://203.0.113.10/collection/upload/img/UserLicense/old.png",
				String.valueOf(shown.get(modify.findViewById(R.id.modify_info_face_img))));
		// pickFace returns the saved file, whose bytes the server's copy must match.
		File saved = AccountTest.pickFace(modify, R.id.modify_info_btn_face);
		modify.findViewById(R.id.modify_finish).performClick();

		waitForStarted(MainActivity.class);
		String face = CLUtil.getNative(app, "faceUrl");
		// Stored and server faceUrl agree, and the server's file holds the picked picture's bytes.
		assertEquals(onServer().getFaceUrl(), face);
		assertArrayEquals(Files.readAllBytes(saved.toPath()), AccountTest.serverFace(server.getPort(), face));
	}
}
