/*
 * Lists activities from the server in a ListView, each row showing a title, a picture and female
 * and male counts, and opens the detail screen on tap. Each onStart sets m_context, builds a new
 * Volley queue and calls loadData, which posts the stored user ID, replaces mListData with the
 * parsed reply and then sets the adapter's count; onStop stops that queue. The adapter's mCount,
 * not the list size, decides how many rows appear, so the list stays empty until the first reply
 * arrives.
 */
package com.lorririx.collectioninfo.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FellowshipFragment  extends Fragment {
	private ListView listView;
	FellowshipInfoAdapter m_listAdapter;
	/**
	 * Shared by loadData, the adapter and the click listener; replaced wholesale on each
	 * successful reply.
	 */
	List<AppActivitySkeleton> mListData = new ArrayList<AppActivitySkeleton>();
	/**
	 * Assigned in onStart, after onCreateView; the listeners and getView read it only later, when
	 * they run.
	 */
	Context m_context;
	RequestQueue m_requestQueue;

	@Override
	public void onStart() {
		CLLog.log("FellowshipFragment start...");
		m_context  = getActivity();
		// A new queue on every start pairs with the stop in onStop, so each visible period has its
		// own running queue.
		m_requestQueue = Volley.newRequestQueue(m_context);
		loadData();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		m_requestQueue.stop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		CLLog.log("FellowshipFragment onCreateView...");
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_fellowship_show,container,false);
		listView = (ListView)vg.findViewById(R.id.fellowship_show_list);
		m_listAdapter = new FellowshipInfoAdapter();
		listView.setAdapter(m_listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The ListView has no header here, so the clicked position is used directly as an
            	// index into mListData.
            	AppActivitySkeleton skeleton = mListData.get(position);
				Intent intent = new Intent(m_context, ConcreteInfoActivity.class);
				CLLog.log("click acitvityID="+skeleton.getActivityID());
				intent.putExtra("activityID", skeleton.getActivityID());
				m_context.startActivity(intent);
            }
        });
		return vg;
	}
	
	private void loadData(){
		Response.Listener<String> sListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                CLLog.log(s);
                List<AppActivitySkeleton> lists = CLUtil.parseArray(s, AppActivitySkeleton.class);
                // Clearing first means a null parse result leaves the list empty.
                mListData.clear();
                if (lists != null) {
                    mListData.addAll(lists);
                }
                // mCount has to match mListData.size() because getView indexes mListData by
                // position for each counted row.
                m_listAdapter.mCount = mListData.size();
                m_listAdapter.notifyDataSetChanged();
            }
        };
        Response.ErrorListener eListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CLLog.log(volleyError.toString());
                // On failure the rows already shown stay; only a toast is raised.
                Toast.makeText(m_context, "读取联谊数据错误,请重试", Toast.LENGTH_SHORT).show();
            }
        };
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/getallactivitytoshow", sListener, eListener){
		      @Override
		      protected Map<String, String> getParams() throws AuthFailureError {
		        Map<String, String> params = new HashMap<String, String>();
		        String id = CLUtil.getNative(m_context, "userID");
		        CLLog.log("发出查看活动请求的 ID = " + id);
		        params.put("id", id);
		        return params;
		      }
		};

		m_requestQueue.add(stringRequest);
		// As with every add here, start() restarts the queue's dispatchers.
		m_requestQueue.start();
	}
	
	class FellowshipInfoAdapter extends BaseAdapter{
		/**
		 * Row count kept apart from mListData; only loadData's success listener changes it.
		 */
		int mCount = 0;
		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			CLLog.log("getView "+position+" start...");
			ViewGroup vgRoot = (ViewGroup) LayoutInflater.from(m_context).inflate(R.layout.fragment_fellowship_listitem, null);
	         
			final AppActivitySkeleton skeleton = mListData.get(position);
				
	        // 标题
	        TextView tvTitle = (TextView)vgRoot.findViewById(R.id.fellowship_show_title);
	        tvTitle.setText(mListData.get(position).getTitle());
	        
	        // 照片
	        SimpleDraweeView simpleDraweeView = (SimpleDraweeView) vgRoot.findViewById(R.id.fellowship_show_img);
	        // Every row loads the same fixed image, whatever the activity.
	        simpleDraweeView.setImageURI(Uri.parse("http://203.0.113.10/collection/img/sss.jpg"));
	        
	        // 男女人数
	        TextView tvFemale = (TextView)vgRoot.findViewById(R.id.fellowship_show_female_count);
	        // An empty string is appended because setText with a plain int would treat it as a
	        // string resource ID.
	        tvFemale.setText(skeleton.getFemaleCount()+"");
	        TextView tvMale = (TextView)vgRoot.findViewById(R.id.fellowship_show_male_count);
	        tvMale.setText(skeleton.getMaleCount()+"");
	        
	        return vgRoot;
		}
		
	}

}
