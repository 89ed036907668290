/*
 * Registers a new account: the form's fields are checked locally, then sent as a POST form to the
 * server with Volley, and an optional face picture chosen from the gallery is uploaded afterwards.
 * Picking a picture scales it and writes it to the private file imgface.png on a background
 * thread. After a successful reply, a second thread waits for that write, uploads the file and
 * reports back through m_handler. The handler drives the loading dialog and, on success, opens
 * MainActivity after a short delay.
 */
package com.lorririx.collectioninfo.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class RegActivity extends BaseActivity {
	/**
	 * Message codes for m_handler; the upload thread and the Volley callbacks send these so that
	 * dialog changes and navigation happen on the main thread.
	 */
	public static final int REG_FINISH =0;
	public static final int TO_MAIN_ACTIVITY =1;
	public static final int REG_IMG_UPLOAD_FAIL=2;
	public static final int REG_FAIL=3;
	/**
	 * Links the gallery request started in setImage to the branch in onActivityResult that handles
	 * the result.
	 */
	private final int REQUEST_CODE_IMG=12;
	private final String IMAGE_TYPE = "image/*"; 
	Context m_context;
	ImageView m_ibtnAddFace;
	private Button m_btnRegLogin;
	private EditText m_etStudengID;
	private EditText m_etPassword;
	private EditText m_etPasswordAgain;
	private EditText m_etPhone;
	private EditText m_etName;
	private Button m_backLogin;
	RequestQueue m_requestQueue;
	private LoadingDialog m_loadingDialog;
	
	boolean m_setFace;
	/**
	 * Thread writing imgface.png, kept so the upload thread can join it before reading the file;
	 * it stays null until a picture is picked.
	 */
	Thread m_saveFaceThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		
		m_context =this;
		m_requestQueue = Volley.newRequestQueue(m_context);
		m_loadingDialog =new LoadingDialog(m_context, R.style.loading_dialog);
		m_loadingDialog.setCancelable(false);
		m_loadingDialog.setCanceledOnTouchOutside(false);
		initView();
	}
	private void initView(){
		m_etStudengID = (EditText) findViewById(R.id.reg_studentID);
		m_etPhone =(EditText) findViewById(R.id.reg_phone);
		m_etPassword =(EditText) findViewById(R.id.reg_pass);
		m_etPasswordAgain = (EditText) findViewById(R.id.reg_pass_again);
		m_etName =(EditText) findViewById(R.id.reg_name);
		m_ibtnAddFace =(ImageView) findViewById(R.id.reg_add_face);
		m_ibtnAddFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setImage();
			}
		});
		m_backLogin =(Button) findViewById(R.id.reg_back);
		m_backLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(m_context, LoginActivity.class);
				startActivity(intent);
			}
		});
		m_btnRegLogin = (Button) findViewById(R.id.reg_reg_login);
		m_btnRegLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String studentID=m_etStudengID.getText().toString();
				final String password=m_etPassword.getText().toString();
				final String passwordAgain=m_etPasswordAgain.getText().toString();
				final String phone=m_etPhone.getText().toString();
				final String name= m_etName.getText().toString();
				// The college is fixed rather than read from the form, and reg sends it as the
				// academic parameter.
				final String college ="未知学院";
				reg(studentID,phone, password, passwordAgain, college, name);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick is only logged, so any face shown and saved earlier is kept.
		if(resultCode!=RESULT_OK){
			CLLog.log("RegActivity ActivityResult resultCode error");
		} else{
			ContentResolver resolver = getContentResolver();
			if (requestCode ==REQUEST_CODE_IMG) {
				try {
					Uri originalUri =data.getData();
					if (originalUri ==null) {
						CLLog.log("执行 REG 没有获得有效图片");
					}
					else {
						Bitmap bmAll =MediaStore.Images.Media.getBitmap(resolver, originalUri);
						// The picked image is scaled to 80 by 80 before it is shown and saved, so
						// the upload sends the small version.
						final Bitmap bm = CLUtil.resizeImage(bmAll, 80, 80);
						m_ibtnAddFace.setImageBitmap(bm);
						CLLog.log("storeImg...");
						// Writing happens off the main thread and overwrites any imgface.png from
						// an earlier pick, so the last picture picked is the one uploaded.
						Runnable saveFaceTask = new Runnable() {
							
							@Override
							public void run() {
								try {
									FileOutputStream out = m_context.openFileOutput("imgface.png",MODE_PRIVATE);
									bm.compress(Bitmap.CompressFormat.PNG, 90, out);
									out.close();
									m_setFace = true;
								} catch (IOException e) {
									CLLog.log(e.toString());
								}
								
							}
						};
						m_saveFaceThread = new Thread(saveFaceTask);
						m_saveFaceThread.start();
					}
				} catch (IOException e) {
					CLLog.log(e.toString());
				}
			}
		}
	}
	/**
	 * Runs the checks in order and shows a toast only for the first one that fails; the request is
	 * built only when every check passes.
	 */
	private void reg(String studentID,String phone,String password,String passwordAgain,String academic,String name){
		File file = Environment.getExternalStorageDirectory().getAbsoluteFile();
		String path = file.getAbsolutePath();
		CLLog.log("path="+path);
		// Student ID must be 9 or 10 digits only: "123456789" passes, while "12345678" or
		// "12345678a" fails.
		if(!Pattern.matches("^\\d{9,10}$", studentID)){
			Toast.makeText(m_context, "学号不正确", Toast.LENGTH_SHORT).show();
		}else if(!Pattern.matches("^\\d{11}$", phone)){
			Toast.makeText(m_context, "手机号不正确", Toast.LENGTH_SHORT).show();
		}
		else if(!Pattern.matches("^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]+$", name)){
			Toast.makeText(m_context, "昵称不能为空", Toast.LENGTH_SHORT).show();
		}
		else if(!Pattern.matches("^[a-zA-Z0-9]{5,15}$", password) || !Pattern.matches("^[a-zA-Z0-9]{5,15}$", passwordAgain)){
			Toast.makeText(m_context,"密码格式不正确,5到15为的数字或字母",Toast.LENGTH_SHORT).show();
		}else if(!password.equals(passwordAgain)){
			Toast.makeText(m_context, "两次输入密码不一样", Toast.LENGTH_SHORT).show();
		}
		else{
			Response.Listener<String> listener = new Response.Listener<String>() {
		
				@Override
				public void onResponse(String response) {
					CLLog.log(response);
					final AppUser au = CLUtil.parseObject(response, AppUser.class);
					// On success the returned user fields are stored locally before the upload
					// begins, so the upload can use the new userID.
					if(au!=null && au.isSuccess()){
						CLUtil.storeNative(m_context, "userID", au.getUserID());
						CLLog.log("userID = "+au.getUserID());
						CLUtil.storeNative(m_context, "studentID",au.getStudengID());
						CLUtil.storeNative(m_context, "phone", au.getPhone());
						CLUtil.storeNative(m_context, "name", au.getName());
						CLUtil.storeNative(m_context, "password", au.getPassword());
						CLUtil.storeNative(m_context, "accountType", au.getType());

						Runnable uploadFaceTask = new Runnable() {
							
							@Override
							public void run() {
								try {
									CLLog.log("upload face start...");
									// Joining here ensures the file write has ended before it is
									// read; with no picture picked there is nothing to wait for.
									if (m_saveFaceThread != null) {
										m_saveFaceThread.join();
									}
									FileInputStream fileInputStream=m_context.openFileInput("imgface.png");
									if(fileInputStream==null){
										CLLog.log("imgface fileInputStream null");
									}
									// A random name is used for the upload, and the same name is
									// stored as faceUrl only after uploadImg returns.
									String fileName =UUID.randomUUID().toString()+".png";
									CLUtil.uploadImg(fileInputStream, au.getUserID(), fileName, 1);
									fileInputStream.close();
									CLLog.log("upload face end...");
									CLUtil.storeNative(m_context, "faceUrl", fileName);
									m_handler.sendEmptyMessage(REG_FINISH);
									
								} catch (IOException | InterruptedException e) {
									CLLog.log(e.toString());
									 m_handler.sendEmptyMessage(REG_IMG_UPLOAD_FAIL);
									 m_handler.sendEmptyMessage(REG_FINISH);
								}
								 
							}
						};
						new Thread(uploadFaceTask).start();

					}else{
						
						// A reply that cannot be parsed gives a null au and no toast, but REG_FAIL
						// is still sent so the dialog closes.
						if(au!=null){
							Toast.makeText(m_context, au.getErrMessage(), Toast.LENGTH_SHORT).show();
						}
						m_handler.sendEmptyMessage(REG_FAIL);
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					CLLog.log(error.toString());
					m_handler.sendEmptyMessage(REG_FAIL);
				}
			};
			// The fields are sent as form parameters through getParams; the five values are
			// captured from reg's arguments.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/reg",listener, errorListener){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> map =new HashMap<>();
					map.put("studentID", studentID);
					map.put("password", password);
					map.put("phone", phone);
					map.put("academic", academic);
					map.put("name", name);
					return map;
				}
		
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return super.getHeaders();
				}
			};
			m_requestQueue.add(stringRequest);
			CLLog.log("reuquestQueque start");
			m_requestQueue.start();
			
			// The dialog cannot be cancelled by the user, so it ends only through REG_FAIL's
			// dismiss or the success path.
			m_loadingDialog.startLoadingStatus("正在注册信息");
		}
		
	}
	
	// 从相册选择头像图片
    private void setImage() {
	Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
	getAlbum.setType(IMAGE_TYPE);
	startActivityForResult(getAlbum, REQUEST_CODE_IMG);
    }

    Handler m_handler =new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if(msg.what==REG_FINISH){
    			m_loadingDialog.startFinishStatus("注册成功");
    			// The 500 ms delay keeps the finish status on screen before TO_MAIN_ACTIVITY
    			// switches screens.
    			m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						m_handler.sendEmptyMessage(TO_MAIN_ACTIVITY);
					}
				}, 500);
    			
    		}
    		if(msg.what== TO_MAIN_ACTIVITY){
    			Intent intent =new Intent(m_context, MainActivity.class);
    			// loginType 1 marks this start of MainActivity as coming from registration.
    			intent.putExtra("loginType", 1);
    			m_context.startActivity(intent);
				finish();
    		}
    		// Sent only from the upload thread's catch block, always just before REG_FINISH.
    		if(msg.what ==REG_IMG_UPLOAD_FAIL){
    			Toast.makeText(m_context, "头像上传服务器失败,请在\"设置\"中重新上传",	Toast.LENGTH_SHORT).show();
    		}
    		if(msg.what ==REG_FAIL){
    			m_loadingDialog.dismiss();
    		}
    		
    	}
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue on destroy stops its dispatch threads; requests still pending are not
		// delivered.
		m_requestQueue.stop();
	}
}
