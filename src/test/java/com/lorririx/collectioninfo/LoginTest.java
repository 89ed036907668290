/*
 * Checks log-in through LoginActivity against the server replacement: a registered user reaches
 * MainActivity and is stored, a wrong password keeps the screen open with the server's message,
 * and a stored userID skips the form. fillForm builds the screen, types both fields and clicks, so
 * the reply comes later and callers wait with waitFor or waitForStarted.
 */
package com.lorririx.collectioninfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lorririx.collectioninfo.activity.LoginActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.util.CLUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

	private LoginActivity fillForm(String studentID, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_num_et)).setText(studentID);
		((EditText) login.findViewById(R.id.login_pass_et)).setText(password);
		login.findViewById(R.id.login_login_btn).performClick();
		return login;
	}

	@Test
	public void registeredUserLogsInAndIsStored() throws Exception {
		AppUser user = register("201400001", "secret1", "小明");
		fillForm("201400001", "secret1");

		// The request runs on Volley's threads, so the test waits for MainActivity rather than
		// checking at once; the form log-in passes loginType 1.
		Intent main = waitForStarted(MainActivity.class);
		assertEquals(1, main.getIntExtra("loginType", -1));
		// register sends no account type, yet the stored user carries "2", the value taken from
		// the server's reply.
		SharedPreferences config = app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
		assertEquals(user.getUserID(), config.getString("userID", null));
		assertEquals("201400001", config.getString("studentID", null));
		assertEquals("13800000000", config.getString("phone", null));
		assertEquals("小明", config.getString("name", null));
		assertEquals("secret1", config.getString("password", null));
		assertEquals("2", config.getString("accountType", null));
	}

	@Test
	public void wrongPasswordToastsServerMessageAndStays() throws Exception {
		register("201400002", "secret1", "小红");
		LoginActivity login = fillForm("201400002", "wrong99");

		// The toast text comes from the server's reply, so it appears only after the request
		// completes.
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(!login.isFinishing());
		// No userID was stored, so getNative gives "MISS".
		assertEquals("MISS", CLUtil.getNative(app, "userID"));
	}

	@Test
	public void storedUserGoesStraightToMain() {
		// No user is registered: a stored userID alone sends the screen on at once, without
		// waiting for the server.
		CLUtil.storeNative(app, "userID", "7");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
