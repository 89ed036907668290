/*
 * Lets a signed-in user write a comment on one activity and post it to the server. onCreate reads
 * the activity ID from the launching intent and creates a Volley queue. The issue button then
 * sends the text, with the stored user ID, through issueCmt. On success, and on the back button,
 * the screen opens ConcreteInfoActivity for the same activity ID with loginType 1 and finishes.
 * Failures keep the user here with a toast.
 */
package com.lorririx.collectioninfo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.model.AppReponse;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.util.HashMap;
import java.util.Map;

public class IssueCommentActivity extends BaseActivity {

	private ImageButton m_ibtnBack;
	private EditText m_etComment;
	private Button m_issueComment;
	private Activity m_self;
	/**
	 * ID of the activity being commented on, from the "activityID" extra; null if the launcher
	 * gave none, and passed unchanged to the request and the return intent.
	 */
	private String m_activityID;
	RequestQueue m_requestQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_comment);
		/**
		 * 界面跳转传递数据传递到Intent中
		 */
		Intent intent = getIntent();
		m_activityID = intent.getStringExtra("activityID");
		m_self = this;
		// One queue for this screen, stopped again in onDestroy.
		m_requestQueue = Volley.newRequestQueue(m_self);
		initView();
	}

	private void initView() {
		m_ibtnBack = (ImageButton) findViewById(R.id.issue_cmt_back);
		m_ibtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(m_self,ConcreteInfoActivity.class);
				/**
				 * 界面跳转传递数据
				 */
				intent.putExtra("activityID", m_activityID);
				intent.putExtra("loginType", 1);
				startActivity(intent);
				m_self.finish();
			}
		});
		m_issueComment = (Button) findViewById(R.id.issue_cmt_issue);
		m_issueComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is sent as typed; an empty comment is not checked here. m_etComment is
				// looked up at the end of initView, before any click can arrive.
				String cmtContent = m_etComment.getText().toString();
				String userID = CLUtil.getNative(m_self, "userID");
				issueCmt(m_activityID, userID, cmtContent);
			}
		});
		m_etComment = (EditText) findViewById(R.id.issue_cmt_comment_content);
	}

	/**
	 * Handles the server's reply in one of three ways. An unparsable reply (reply is null) and a
	 * network error show the same failure toast. A reply marked successful returns to the activity
	 * details, and any other reply shows its own error message.
	 */
	private void issueCmt(final String activityID, final String userID,final String cmtContent) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				CLLog.log("*****" + response + "*****");
				AppReponse reply = CLUtil.parseObject(response, AppReponse.class);
				if (reply == null) {
					Toast.makeText(m_self, "发表评论失败,请检查网络", Toast.LENGTH_SHORT).show();
				} else if (reply.isSuccess()) {
					Toast.makeText(m_self, "成功发表评论", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(m_self,
							ConcreteInfoActivity.class);
					intent.putExtra("activityID", m_activityID);
					intent.putExtra("loginType", 1);
					startActivity(intent);
					m_self.finish();
				} else {
					Toast.makeText(m_self, reply.getErrMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}

		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				CLLog.log(arg0.toString());
				Toast.makeText(m_self, "发表评论失败,请检查网络", Toast.LENGTH_SHORT).show();
			}
		};
		/**
		 * 创建请求对象,定义url,post方法,发表评论
		 */
		StringRequest sRequest = new StringRequest(
				Request.Method.POST,
				"http://203.0.113.10/collection/releasecomment", listener, errorListener) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params  = new HashMap<String,String>();
				CLLog.log("userID = " + userID);
				params.put("id", userID);
				CLLog.log("发出查看活动请求的 activityID = " +activityID);
				// The activityID argument and m_activityID hold the same value here, since the
				// only caller passes m_activityID.
				params.put("activityID", m_activityID);
				params.put("content", cmtContent);
				return params;
			}
		};
		m_requestQueue.add(sRequest);
		m_requestQueue.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatch threads started for this screen.
		m_requestQueue.stop();
	}

}
