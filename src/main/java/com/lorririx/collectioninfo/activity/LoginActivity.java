/*
 * Handles sign-in: a student-number login checked by the server, a visitor entry, a registration
 * entry and a password-reset hint. On creation an intro plays, where one layout slides out and,
 * 200 ms after it ends, two others slide in. loginByNative then skips the screen if a user ID is
 * already saved. Login replies reach m_handler as LOGIN_SUCCESS or LOGIN_FAIL, which close the
 * loading dialog and, on success, open MainActivity. Because onStop calls finish, this screen
 * never stays behind another one.
 */
package com.lorririx.collectioninfo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 功能描述: 登陆界面的activity,主要有学号登陆,访客登陆,以及账号注册的选项
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Message codes for m_handler: ANI_CONTINUE runs the second half of the intro, while
	 * LOGIN_SUCCESS and LOGIN_FAIL end a login attempt.
	 */
	public static final int ANI_CONTINUE = 0;
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_FAIL = 2;
	Context m_context;
	Button m_btnForgetPass;
	Button m_btnVisitor;
	Button m_btnLogin;
	Button m_btnReg;
	EditText m_etNum;
	EditText m_etPass;
	LinearLayout m_layoutUmbrella;
	LinearLayout m_layoutNext;
	LinearLayout m_layoutPrevious;
	Animation previousLayoutAni;
	RequestQueue m_requestQueue;
	LoadingDialog m_loadingDialog;
	private Handler m_handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both layouts were made INVISIBLE when the slide-out ended; they are shown again just
			// before their slide-in starts.
			if(msg.what==ANI_CONTINUE){
				m_layoutUmbrella.setVisibility(View.VISIBLE);
				m_layoutNext.setVisibility(View.VISIBLE);
				Animation nextAni = AnimationUtils.loadAnimation(m_context, R.anim.login_next_slide_in);
				Animation umbrellaAni = AnimationUtils.loadAnimation(m_context, R.anim.login_umbrella_slide_in);
				m_layoutNext.startAnimation(nextAni);
				m_layoutUmbrella.startAnimation(umbrellaAni);
			}
			if(msg.what==LOGIN_SUCCESS){
				m_loadingDialog.dismiss();
				Intent intent = new Intent(m_context, MainActivity.class);
				/**
				 * 登陆类型 1为学号登陆
				 */
				intent.putExtra("loginType", 1);
				// loginType 1 marks a student-number login, as opposed to 0 for visitors.
				m_context.startActivity(intent);
			}
			if(msg.what == LOGIN_FAIL){
				m_loadingDialog.dismiss();
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		m_context = LoginActivity.this;
		m_requestQueue = Volley.newRequestQueue(m_context);
		// Back and outside touches cannot close the dialog, so it stays until m_handler gets
		// LOGIN_SUCCESS or LOGIN_FAIL.
		m_loadingDialog = new LoadingDialog(m_context, R.style.loading_dialog);
		m_loadingDialog.setCancelable(false);
		m_loadingDialog.setCanceledOnTouchOutside(false);
		initView();
		// Runs after initView, so a saved user still gets the views and intro set up before the
		// activity moves to MainActivity and finishes.
		loginByNative();
	}

	

	/**
	 * 描述:  初始化界面,加载EditText,让Button设置监听器
	 */
	private void initView() {
		m_etNum = (EditText)findViewById(R.id.login_num_et);
		m_etPass = (EditText)findViewById(R.id.login_pass_et);
		
		m_btnForgetPass = (Button)findViewById(R.id.login_forget_pass);
		m_btnForgetPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Toast.makeText(m_context, "请将相关证件和重置后的密码发送到support@mail.example,申述成功后即修改为新密码", Toast.LENGTH_LONG).show();
			}
		});
		m_btnVisitor = (Button)findViewById(R.id.login_vistor);
		m_btnVisitor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(m_context,MainActivity.class);
				intent.putExtra("loginType", 0);
				m_context.startActivity(intent);
			}
		});
		m_btnLogin = (Button)findViewById(R.id.login_login_btn);
		m_btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String studentID = m_etNum.getText().toString();
				// The student number must be exactly 9 or 10 digits. "123456789" passes, while
				// "12345678" shows the hint and no request is made.
				if(!(Pattern.matches("^\\d{9,10}$", studentID))){
					Toast.makeText(m_context, "学号为9到10位数字",Toast.LENGTH_SHORT).show();
				}else{
					String password = m_etPass.getText().toString();
					// The password must be 5 to 15 ASCII letters or digits, so "abc12" passes and
					// "abc1" or "abc_12" does not.
					if(!(Pattern.matches("^[a-zA-Z0-9]{5,15}$", password))){
						Toast.makeText(m_context, "密码格式不正确,5到15为的数字或字母", Toast.LENGTH_SHORT).show();
					}else{
						
						login(studentID,password);
						
					}
				}
			}
			
		});
		m_btnReg = (Button)findViewById(R.id.login_reg);
		m_btnReg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(m_context,RegActivity.class);
				intent.putExtra("loginType", 1);
				m_context.startActivity(intent);
			}
		});
		m_layoutPrevious = (LinearLayout)findViewById(R.id.login_previous);
		m_layoutUmbrella = (LinearLayout)findViewById(R.id.login_umbrella);
		m_layoutNext =(LinearLayout)findViewById(R.id.login_next);
		previousLayoutAni = AnimationUtils.loadAnimation(m_context, R.anim.login_previous_slide_out);
		// Chains the intro. When the slide-out ends, the previous layout goes GONE and the other
		// two stay hidden until the delayed ANI_CONTINUE message.
		previousLayoutAni.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				m_layoutPrevious.setVisibility(View.GONE);
				CLLog.log("onAnimationEnd");
				m_layoutUmbrella.setVisibility(View.INVISIBLE);
				m_layoutNext.setVisibility(View.INVISIBLE);
				m_handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						m_handler.sendEmptyMessage(ANI_CONTINUE);
					}
				}, 200);
			}
		});
		m_layoutPrevious.startAnimation(previousLayoutAni);
		}
	

	/**
	 * 描述: 进行登陆与服务器交互,提交登陆数据,验证账号和密码,返回账号的信息
	 */
	private void login(final String studentID,final String pass) {
		CLLog.log("studenID = " + studentID);
		Response.Listener<String> listener = new Response.Listener<String>() {
			
			@Override
			public void onResponse(String arg0) {
				CLLog.log(arg0);
				AppUser appUser = CLUtil.parseObject(arg0, AppUser.class);
				if(appUser==null||!appUser.isSuccess()){
					if(appUser!=null){
						Toast.makeText(m_context, appUser.getErrMessage(), Toast.LENGTH_SHORT).show();
					}
					m_handler.sendEmptyMessage(LOGIN_FAIL);
				}else{
					//进行账号信息存储
					CLUtil.storeNative(m_context, "userID", appUser.getUserID());
					CLLog.log("userID = " +  appUser.getUserID());
					CLUtil.storeNative(m_context, "studentID", appUser.getStudengID());
					CLUtil.storeNative(m_context, "phone", appUser.getPhone());
					CLUtil.storeNative(m_context, "name", appUser.getName());
					CLUtil.storeNative(m_context, "password", appUser.getPassword());
					CLUtil.storeNative(m_context, "faceUrl", appUser.getFaceUrl());
					CLUtil.storeNative(m_context, "accountType", appUser.getType());
					m_handler.sendEmptyMessage(LOGIN_SUCCESS);
				}
				
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				CLLog.log(arg0.toString());
				Toast.makeText(m_context, "请检查网络", Toast.LENGTH_SHORT).show();
				// Network errors also send LOGIN_FAIL so the loading dialog closes.
				m_handler.sendEmptyMessage(LOGIN_FAIL);
			}
		};
		StringRequest sRequest = new StringRequest(Request.Method.POST,"http://203.0.113.10/collection/login", listener, errorListener)
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("studentID", studentID);
				map.put("password", pass);
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				return super.getHeaders();
			}
		};

		m_requestQueue.add(sRequest);
		CLLog.log("reuquestQueque start");
		m_requestQueue.start();
		// Volley delivers replies on the main thread, which is running this method, so no reply
		// can dismiss the dialog before it is shown here.
		m_loadingDialog.startLoadingStatus("正在登陆");
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CLLog.log("LoginActivity onDestroy...");
		m_requestQueue.stop();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		CLLog.log("LoginActivity onStop...");
		// Opening MainActivity, RegActivity or any other covering screen, or backgrounding the
		// app, ends this activity, and back does not return here.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CLLog.log("LoginActivity onResume...");
	}

	

	@Override
	protected void onRestart() {
		super.onRestart();
		CLLog.log("LoginActivity onRestart...");
	}

	@Override
	protected void onStart() {
		super.onStart();
		CLLog.log("LoginActivity onStart...");
	}



	/**
	 * Reads userID from the private "CONFIG" preferences. An empty value keeps the login screen;
	 * any other value opens MainActivity without a loginType extra and finishes.
	 */
	private void loginByNative(){
		SharedPreferences preferences = m_context.getSharedPreferences("CONFIG",Context.MODE_PRIVATE);
		if(preferences!=null){
			String userID = preferences.getString("userID", "");
			CLLog.log(preferences.toString());
			if(!(userID==null||userID.equals(""))){
				CLLog.log("已登陆,登陆的userID:"+CLUtil.getNative(m_context, "userID"));
				Intent intent = new Intent(m_context, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
