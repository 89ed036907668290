/*
 * Drives the account screens under Robolectric against the local server that AppTestCase exposes
 * through launch, post, register, waitFor and the server field. The cases are registration with
 * and without a face picture, rejection of each invalid field, an ID that is already taken, and
 * visitor mode. The app does its requests on threads of its own, so each test waits with waitFor
 * or waitForStarted for a toast, a dialog or a started activity instead of asserting right after a
 * click. Results are checked on both sides: in the app's CONFIG preferences through
 * CLUtil.getNative and on the server through login and direct HTTP fetches.
 */
package com.lorririx.collectioninfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.activity.LoginActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.activity.RegActivity;
import com.lorririx.collectioninfo.fragment.MainShowFragment;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.util.CLUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {
	/** Clicks the control that opens the gallery, hands back a 120x90 picture, waits for imgface.png. */
	static File pickFace(Activity activity, int control) {
		// A non-square picture makes the 80x80 size check in the registration test meaningful.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Registering a supplier makes the content resolver hand back these bytes whenever the app
		// opens the uri; the lambda builds a fresh stream for each open.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(png.toByteArray()));
		activity.findViewById(control).performClick();
		// The click must start a GET_CONTENT picker; receiveResult then returns the uri to the
		// activity as if a user had chosen it.
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		File saved = new File(activity.getFilesDir(), "imgface.png");
		waitFor(() -> { // the app writes it on a thread of its own: wait for the PNG's closing IEND chunk
			try {
				return new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").endsWith("IEND\u00aeB`\u0082");
			} catch (IOException notYet) {
				return false;
			}
		});
		return saved;
	}

	/** The face picture that the server serves under that name (it must answer 200). */
	static byte[] serverFace(int port, String name) throws Exception {
		// Reads straight from the server, bypassing the app, so matching bytes prove that the
		// upload actually reached it.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ "/collection/upload/img/UserLicense/" + name).openConnection();
		assertEquals(200, conn.getResponseCode());
		// The buffer is sized from Content-Length, and readFully throws if fewer bytes arrive, so
		// a short body fails the test.
		byte[] body = new byte[conn.getContentLength()];
		new DataInputStream(conn.getInputStream()).readFully(body);
		return body;
	}

	/**
	 * Fills all five registration fields and presses the register button; every validation case
	 * and every successful registration goes through this one path.
	 */
	private void fillReg(RegActivity reg, String studentID, String phone, String name, String pass, String again) {
		((EditText) reg.findViewById(R.id.reg_studentID)).setText(studentID);
		((EditText) reg.findViewById(R.id.reg_phone)).setText(phone);
		((EditText) reg.findViewById(R.id.reg_name)).setText(name);
		((EditText) reg.findViewById(R.id.reg_pass)).setText(pass);
		((EditText) reg.findViewById(R.id.reg_pass_again)).setText(again);
		reg.findViewById(R.id.reg_reg_login).performClick();
	}

	/**
	 * Posts to the server's login endpoint directly, not through the app, to learn the userID and
	 * faceUrl that the server assigned.
	 */
	private AppUser login(String studentID, String password) throws Exception {
		return JSON.parseObject(post("login", "studentID", studentID, "password", password), AppUser.class);
	}

	@Test
	public void registerWithFaceStoresUserUploadsFaceAndOpensMain() throws Exception {
		RegActivity reg = launch(RegActivity.class, new Intent());
		File saved = pickFace(reg, R.id.reg_add_face);
		// The 120x90 picture is shown reduced to a square 80x80.
		Bitmap shown = ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.reg_add_face)).getDrawable()).getBitmap();
		assertEquals(80, shown.getWidth());
		assertEquals(80, shown.getHeight());
		fillReg(reg, "2014000001", "13812345678", "小刚", "abc12", "abc12");

		// loginType 1 in the intent for MainActivity marks a logged-in user; the visitor test
		// expects 0.
		assertEquals(1, waitForStarted(MainActivity.class).getIntExtra("loginType", -1));
		assertTrue(reg.isFinishing());
		AppUser user = login("2014000001", "abc12"); // the account is on the server that login uses
		assertEquals(user.getUserID(), CLUtil.getNative(app, "userID"));
		assertEquals("2014000001", CLUtil.getNative(app, "studentID"));
		assertEquals("13812345678", CLUtil.getNative(app, "phone"));
		assertEquals("小刚", CLUtil.getNative(app, "name"));
		assertEquals("abc12", CLUtil.getNative(app, "password"));
		// A fresh registration is stored locally as account type 2.
		assertEquals("2", CLUtil.getNative(app, "accountType"));
		assertEquals(user.getFaceUrl(), CLUtil.getNative(app, "faceUrl"));
		// The server's copy must equal the saved imgface.png byte for byte, so any change to how
		// the picture is written or sent shows up here.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), serverFace(server.getPort(), user.getFaceUrl()));
	}

	@Test
	public void registerWithoutFaceStillMakesAccountAndSaysSo() throws Exception {
		RegActivity reg = launch(RegActivity.class, new Intent());
		// A nine-digit ID passes, as does the ten-digit one above; the validation test shows an
		// eight-digit ID rejected.
		fillReg(reg, "201400002", "13812345678", "小刚", "abc12", "abc12");

		waitForStarted(MainActivity.class);
		// With no face picked the upload fails, yet the account is still created and MainActivity
		// still opens; only the toast reports the failed face upload.
		assertTrue(ShadowToast.showedToast("头像上传服务器失败,请在\"设置\"中重新上传"));
		assertEquals(login("201400002", "abc12").getUserID(), CLUtil.getNative(app, "userID"));
	}

	@Test
	public void registerChecksEachFieldAndSendsNothing() {
		RegActivity reg = launch(RegActivity.class, new Intent());
		// Each row is ID, phone, name, password, repeat and expected toast, and each breaks one
		// rule: an eight-digit ID, a ten-digit phone, an empty name, a four-character password, an
		// underscore in the repeat, and a repeat that differs.
		String[][] cases = {
				{"20140000", "13812345678", "小刚", "abc12", "abc12", "学号不正确"},
				{"201400003", "1381234567", "小刚", "abc12", "abc12", "手机号不正确"},
				{"201400003", "13812345678", "", "abc12", "abc12", "昵称不能为空"},
				{"201400003", "13812345678", "小刚", "abcd", "abcd", "密码格式不正确,5到15为的数字或字母"},
				{"201400003", "13812345678", "小刚", "abc12", "abc1_", "密码格式不正确,5到15为的数字或字母"},
				{"201400003", "13812345678", "小刚", "abc12", "abc123", "两次输入密码不一样"}};
		for (String[] c : cases) {
			// Resetting first means the latest toast belongs to this row alone; the activity is
			// reused, and fillReg overwrites every field each time.
			ShadowToast.reset();
			fillReg(reg, c[0], c[1], c[2], c[3], c[4]);
			assertEquals(c[2] + c[3] + c[4], c[5], ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog()); // no request: the "正在注册信息" dialog never showed

		// Back starts LoginActivity rather than only closing the screen.
		reg.findViewById(R.id.reg_back).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void takenStudentIdToastsServerMessage() throws Exception {
		// The ID is taken on the server first through register, without going through the app.
		register("201400004", "secret1", "先来的");
		RegActivity reg = launch(RegActivity.class, new Intent());
		fillReg(reg, "201400004", "13812345678", "小刚", "abc12", "abc12");

		// The server's message must be toasted and the progress dialog must close; after that no
		// screen starts, RegActivity stays open, and nothing is stored, so userID still reads
		// MISS.
		waitFor(() -> "学号已注册".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(reg.isFinishing());
		assertEquals("MISS", CLUtil.getNative(app, "userID"));
	}

	@Test
	public void visitorBrowsesButIsRefusedEverythingElse() throws Exception {
		AppUser author = register("201400009", "secret1", "社长");
		// Posted directly to the server, so the visitor's first list holds exactly one activity.
		post("releaseactivity", "id", author.getUserID(), "title", "迎新晚会", "content", "欢迎新同学",
				"time", "2030-09-01 19:00", "type", "0");
		launch(LoginActivity.class, new Intent()).findViewById(R.id.login_vistor).performClick();
		Intent intent = waitForStarted(MainActivity.class);
		assertEquals(0, intent.getIntExtra("loginType", -1));
		// Robolectric only records the started intent, so the test launches MainActivity itself
		// from it.
		MainActivity main = launch(MainActivity.class, intent);
		assertEquals("face_default.png", CLUtil.getNative(app, "faceUrl"));

		ListView society = ((PullToRefreshListView) main.findViewById(R.id.listview_society)).getRefreshableView();
		// A count of 2 because the pull-to-refresh list puts a header at position 0, which moves
		// the activity's row to position 1.
		waitFor(() -> society.getAdapter().getCount() == 2); // the pull header and the one activity
		View row = society.getAdapter().getView(1, null, society);
		assertEquals("迎新晚会", ((TextView) row.findViewById(R.id.main_show_listitem_title)).getText().toString());
		ListView drawer = (ListView) main.findViewById(R.id.drawer_layout_listview);
		// Every drawer row from 0 to 5 answers a visitor with the same refusal toast and leaves
		// MainShowFragment in place.
		for (int i = 0; i <= 5; i++) {
			ShadowToast.reset();
			drawer.performItemClick(null, i, i);
			assertEquals("row " + i, "请重启程序登陆...", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content) instanceof MainShowFragment);

		society.performItemClick(null, 1, 1);
		ConcreteInfoActivity page = launch(ConcreteInfoActivity.class, waitForStarted(ConcreteInfoActivity.class));
		ListView list = (ListView) page.findViewById(R.id.concrete_info_list);
		// The detail list's header holds the activity's info; waiting for it means the details
		// have loaded.
		waitFor(() -> list.getHeaderViewsCount() == 1);
		page.findViewById(R.id.concrete_info_info_issue_comment).performClick();
		assertEquals("未登陆用户无法发表评论", ShadowToast.getTextOfLatestToast());
		// The save button sits in that header, so the test reaches it through the adapter's view
		// at position 0.
		list.getAdapter().getView(0, null, list).findViewById(R.id.concrete_info_info_enshrine).performClick();
		assertEquals("未登陆用户无法收藏", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		page.findViewById(R.id.concrete_info_info_back).performClick();
		// Back from the detail page starts MainActivity with the same loginType 0 and finishes the
		// page.
		assertEquals(0, waitForStarted(MainActivity.class).getIntExtra("loginType", -1));
		assertTrue(page.isFinishing());
	}
}
