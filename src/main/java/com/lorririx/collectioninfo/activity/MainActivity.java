/*
 * Hosts the main screen: a left drawer whose header shows the user's name and face, and whose
 * entries swap fragments into the content container. It also checks the logged-in user at startup.
 * onCreate reads the login type from the launching intent and shows the main fragment. It then
 * either stores placeholder guest info or sends a Volley request that reloads the user record and
 * compares its password with the stored one. Responses update the drawer header, or post messages
 * to the handler, which dismisses the loading dialog or clears the CONFIG preferences and finishes
 * the activity. Fragments are created when first needed and kept in fields, so later switches
 * reuse the same instance.
 */
package com.lorririx.collectioninfo.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.fragment.EnshrineFragment;
import com.lorririx.collectioninfo.fragment.IssueFragment;
import com.lorririx.collectioninfo.fragment.MainShowFragment;
import com.lorririx.collectioninfo.fragment.MsgFragment;
import com.lorririx.collectioninfo.fragment.SettingFragment;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity{
	private MainShowFragment m_mainShowFragment;
	private EnshrineFragment m_enshrineFragment;
	private IssueFragment m_issueFragment;
	private MsgFragment m_msgFragment;
	private SettingFragment m_settingFragment;
	private TextView m_tvUsrName;
	private SimpleDraweeView m_imgViewFace;
	ListView mListDrawer;
	/**
	 * 0 marks a user who is not logged in; any other value triggers the server check and enables
	 * drawer navigation.
	 */
	private int m_loginType ;
	
	
	private DrawerLayout mDrawerLayout;
	private Activity m_context;
	private RequestQueue m_requestQueue;
	/**
	 * Filled by confirmUser's response and stays null until a parseable reply arrives.
	 */
	private AppUser m_appUser = null;
	private LoadingDialog m_loadingDialog;
	private int m_backKeyCount = 0;
	/**
	 * Starts true so only the first MainShowFragment built in initDefalutUI animates; after that
	 * it is false, so later switches back to the main page pass false.
	 */
	private boolean m_mainShowNeedAni = true;
	
	/**
	 * Message codes handled by the handler field at the end of the class.
	 */
	public static final int LOADING_DIALOG_DISMISS = 1;
	public static final int USER_AUTH_FAIL = 2;
	
	public int getLoginType() {
		return m_loginType;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CLLog.log("MainActivity onCreate...");
		setContentView(R.layout.activity_main);
		m_context = this;
		m_requestQueue = Volley.newRequestQueue(m_context);
		Intent intent = getIntent();
		// A missing "loginType" extra defaults to 1, so the activity treats the user as logged in
		// and runs the server check.
		m_loginType = intent.getIntExtra("loginType", 1);
		m_loadingDialog = new LoadingDialog(m_context,R.style.loading_dialog);
		// The dialog cannot be dismissed by the user; only the handler's LOADING_DIALOG_DISMISS
		// message closes it.
		m_loadingDialog.setCancelable(false);
		m_loadingDialog.setCanceledOnTouchOutside(false);
		initC();
	}
	
	private void initC() {
		// 获取屏幕参数
		 DisplayMetrics dm = new DisplayMetrics();   
		 Display display = getWindowManager().getDefaultDisplay();  
		 display.getMetrics(dm);
		 CLLog.log("height="+dm.heightPixels+" width:="+dm.widthPixels+" xdpi="+dm.xdpi+" ydpi="+dm.ydpi);
		 
		 CLLog.log(dm.toString());
		 
		 // Shows the main fragment before the drawer is built, so content appears even while the
		 // user check is pending.
		 initDefalutUI();
		 //如果用户登陆类型为0，则写入未登陆的默认用户信息
		 if(0 == m_loginType){
			 CLUtil.storeNative(m_context, "name", "未登陆");
			 CLUtil.storeNative(m_context, "faceUrl", "face_default.png");
		 }
		 else{//如果不为0 ，则重新从服务器刷新数据
			// The request is asynchronous and Volley delivers its result on the main thread after
			// onCreate returns, so the header views built by initDrawerUI on the next line exist
			// when the listener touches them.
			confirmUser();
		 }
		 initDrawerUI();
	}

	/**
	 * 用户确认
	 * 从服务器获取当前用户信息，并将密码和native中保存的密码比较，
	 * 确认后，将更新后的用户信息写入native  
	 */
	private void confirmUser() {
		Response.Listener<String> stringListener = new Response.Listener<String>() {
			public void onResponse(String response) {
				CLLog.log(response);
				//刷新到最新的数据
				m_appUser = CLUtil.parseObject(response,AppUser.class);
				if(m_appUser!=null && m_appUser.isSuccess() ){
					String password = CLUtil.getNative(m_context, "password");
					// Compares the server password with the copy saved on the device; a mismatch
					// shows the failure text and, after 1500 ms, makes the handler clear
					// preferences and close the activity.
					if(!password.equals(m_appUser.getPassword())){
						m_loadingDialog.startFailStatus("验证失败,请重新登陆");
						handler.postDelayed(new Runnable(){
							public void run(){
								handler.sendEmptyMessage(USER_AUTH_FAIL);
							}
						}, 1500);	
					}else{
						
						// On a match the fresh server values overwrite the stored ones, so onStart
						// and later launches show them.
						CLUtil.storeNative(m_context, "phone", m_appUser.getPhone());
						CLUtil.storeNative(m_context, "name", m_appUser.getName());
						CLUtil.storeNative(m_context, "faceUrl", m_appUser.getFaceUrl());
						CLUtil.storeNative(m_context, "accountType", m_appUser.getType());
						m_tvUsrName.setText(m_appUser.getName() );
						CLLog.log("update info imgFace = "+"http://203.0.113.10/collection/upload/img/UserLicense/" + m_appUser.getFaceUrl());
						m_imgViewFace.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/" + m_appUser.getFaceUrl()));
					}
				}else{
					m_loadingDialog.startFailStatus("无法验证用户,请重新登陆");
					handler.postDelayed(new Runnable(){
						public void run(){
							handler.sendEmptyMessage(USER_AUTH_FAIL);
						}
					}, 1500);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() { 
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error only dismisses the dialog after 1500 ms; stored user data is
				// kept and the activity stays open.
				CLLog.log(error.toString());
				m_loadingDialog.startFailStatus("网络错误,请检查网络");
				handler.postDelayed(new Runnable(){
					public void run(){
						handler.sendEmptyMessage(LOADING_DIALOG_DISMISS);
					}
				}, 1500);
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, 
				"http://203.0.113.10/collection/getuserinfobyid", stringListener,errorListener) {
			// Sends the stored userID as the form field "id" in the POST body.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				String userID = CLUtil.getNative(m_context, "userID");
				map.put("id", userID);
				return map;
			}

			public Map<String, String> getHeaders() throws AuthFailureError {
				return super.getHeaders();
			}
		};
		m_requestQueue.add(stringRequest);
		CLLog.log("reuquestQueque start");
		m_requestQueue.start();
	}

	/**
	 * 侧拉菜单
	 */
	private void initDrawerUI(){
		
		mListDrawer = (ListView)findViewById(R.id.drawer_layout_listview);
		
		// Each map becomes one row: SimpleAdapter binds the "img" value to R.id.img and "text" to
		// R.id.text, in list order.
		List<Map<String,Object>> lists = new ArrayList<Map<String,Object>>();
		Map<String,Object> listItem1 = new HashMap<String, Object>();
		listItem1.put("img", R.drawable.layout_drawer_main_show);
		listItem1.put("text", "返回首页");
		lists.add(listItem1);
		Map<String,Object> listItem2 = new HashMap<String, Object>();
		listItem2.put("img",R.drawable.layout_drawer_message);
		listItem2.put("text", "我的消息");
		lists.add(listItem2);
		Map<String,Object> listItem3 = new HashMap<String, Object>();
		listItem3.put("img",R.drawable.layout_drawer_issue);
		listItem3.put("text","我发布的");
		lists.add(listItem3);
		Map<String,Object> listItem4 = new HashMap<String, Object>();
		listItem4.put("img",R.drawable.layout_drawer_enshrine);
		listItem4.put("text","我收藏的");
		lists.add(listItem4);
		Map<String,Object> listItem5 = new HashMap<String, Object>();
		listItem5.put("img",R.drawable.layout_drawer_setting );
		listItem5.put("text", "设置");
		lists.add(listItem5);
		
		SimpleAdapter drawerAdapter = new SimpleAdapter(this,lists,R.layout.layout_drawer_listitem
				,new String[]{"img","text"},new int[]{R.id.img,R.id.text});
		
		// The inflated header holds the face and name views; it is added with addHeaderView, so it
		// takes list position 0 and pushes the five entries to positions 1 through 5.
		ViewGroup vg = (ViewGroup)LayoutInflater.from(m_context).inflate(R.layout.personal_center_face, null);
		m_imgViewFace = (SimpleDraweeView)vg.findViewById(R.id.drawer_layout_face);
		// The face file name comes from storage and is appended to the server image path; for a
		// guest this is the default name written in initC.
		String face = CLUtil.getNative(m_context, "faceUrl");
		CLLog.log("loading face---"+"http://203.0.113.10/collection/upload/img/UserLicense/"+face);
		m_imgViewFace.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/"+face));
		
		String name = CLUtil.getNative(m_context, "name");
		m_tvUsrName = (TextView)vg.findViewById(R.id.drawer_layout_username);
		m_tvUsrName.setText(name);
		
		mListDrawer.addHeaderView(vg);
		mListDrawer.setAdapter(drawerAdapter);
		mListDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Guests get only a toast asking them to restart and log in; no fragment is
				// switched.
				if(m_loginType == 0){
					Toast.makeText(m_context, "请重启程序登陆...", Toast.LENGTH_SHORT).show();
				}else{
					// position 0 为头像头部视图
					switch(position){
					// Tapping the header opens settings, the same as the last entry.
					case 0:
						if(m_settingFragment == null)	m_settingFragment = new SettingFragment();
						switchToCertainFragment(m_settingFragment);
						break;
					case 1:
						if(m_mainShowFragment == null)m_mainShowFragment = new MainShowFragment();
						m_mainShowFragment.setM_needAnimation(m_mainShowNeedAni);
						switchToCertainFragment(m_mainShowFragment);
						break;
					// For example, tapping the second entry gives position 2, which opens
					// MsgFragment.
					case 2:
						if(m_msgFragment == null)m_msgFragment = 	new MsgFragment();
						switchToCertainFragment(m_msgFragment);
						break;
					case 3:
						if(m_issueFragment == null)	m_issueFragment = new IssueFragment();
						switchToCertainFragment(m_issueFragment);
						break;
					case 4:
						if(m_enshrineFragment == null)	m_enshrineFragment = new EnshrineFragment();
						switchToCertainFragment(m_enshrineFragment);
						break;
					case 5:
						if( m_settingFragment == null)	m_settingFragment = new SettingFragment();
						switchToCertainFragment(m_settingFragment);
						break;
					}
				}
				
			}
		});
		// Looked up last; switchToCertainFragment and switchToMainShow call closeDrawer on it, so
		// it must be set before any drawer click.
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
	}
	
	/**
	 * Unlike initDefalutUI, this puts a new MainShowFragment in the container instead of the
	 * cached one.
	 */
	private void initMainUI() {
		MainShowFragment info = new MainShowFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content, info);
		fragmentTransaction.commit();
	}
	
	//初始化主页面
	private void initDefalutUI() {
		// The animation flag is set only when the fragment is first created here, then cleared for
		// later switches.
		if(m_mainShowFragment == null)	{
			m_mainShowFragment = new MainShowFragment();
			m_mainShowFragment.setM_needAnimation(m_mainShowNeedAni);
			m_mainShowNeedAni = false;
		}
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content, m_mainShowFragment);
		fragmentTransaction.commit();
	}
	
	//切入到某个页面
	private void switchToCertainFragment(Fragment frag) {
		// Closes the drawer, then replaces whatever is in R.id.content with the given fragment.
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content, frag);
		fragmentTransaction.commit();
	}
	
	//切换到主页
	public void switchToMainShow(){
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		if(m_mainShowFragment == null){
			m_mainShowFragment = new MainShowFragment();
		}
		m_mainShowFragment.setM_needAnimation(m_mainShowNeedAni);
		switchToCertainFragment(m_mainShowFragment);
	}
	
	/**
	 * Refreshes only the on-screen header; it does not write the new values to storage.
	 */
	public void setUsrNameAndFace(String usrName,String faceUrl){
		m_tvUsrName.setText(usrName);
		m_imgViewFace.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/"+faceUrl));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CLLog.log("MainActivity onDestroy...");
		// Stops the queue's dispatcher threads when the activity is destroyed.
		m_requestQueue.stop();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		CLLog.log("MainActivity onStop...");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CLLog.log("MainActivity onResume...");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		CLLog.log("MainActivity onRestart...");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CLLog.log("MainActivity onStart...");
		// Runs after onCreate, so the header views exist; re-reading storage here shows name or
		// face changes saved while another screen was in front.
		String faceUrl = CLUtil.getNative(m_context, "faceUrl");
		CLLog.log("loading face---"+"http://203.0.113.10/collection/upload/img/UserLicense/"+faceUrl);
		m_imgViewFace.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/"+faceUrl));
		String name = CLUtil.getNative(m_context, "name");
		m_tvUsrName.setText(name);
	}
	/**
	 * 按返回键:如果MainShowFragment正在显示,则执行默认的返回操作,
	 * 否则切换到主页面.
	 */
	@Override
	public void onBackPressed() {
		// m_mainShowFragment is always set by initDefalutUI during onCreate, so this check has an
		// instance to ask.
		if(m_mainShowFragment.isM_mainShowVisible() ){
			super.onBackPressed();
		}else{
			switchToMainShow();
		}
	}
	
	/**
	 * Runs on the main thread; the delayed runnables in confirmUser post to it so the failure text
	 * stays visible for 1500 ms first.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == LOADING_DIALOG_DISMISS){
				m_loadingDialog.dismiss();
			}
			if(msg.what == USER_AUTH_FAIL){
				SharedPreferences prefrence = m_context.getSharedPreferences("CONFIG",MODE_PRIVATE);
				// Clears every entry in the CONFIG preferences file before finishing, so the
				// stored user data in that file is gone when the activity closes.
				prefrence.edit().clear().commit();
				m_context.finish();
			}
		}
	};
}
