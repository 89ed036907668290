/*
 * Shows the activities returned by the enshrine endpoint for the stored user ID in a
 * pull-to-refresh grid, under a header with the user's face image, name and an empty-state panel.
 * loadData posts the user ID, parses the reply into AppActivitySkeleton items, replaces m_listData
 * and refreshes the adapter; it runs on every onStart and on each pull. An edit button toggles
 * m_isDeletedMode, which getView reads to show per-item delete buttons, and a delete posts to the
 * server and drops the item locally on success. The fragment, its adapter and the Volley callbacks
 * all share m_listData.
 */
package com.lorririx.collectioninfo.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.handmark.pulltorefresh.library.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnshrineFragment extends Fragment {
	Button m_btnNoActivityToEnshrine;
	PullToRefreshGridView m_gridView;
	/**
	 * Created in the constructor, so it exists before onCreateView attaches it to the grid; its
	 * count and rows come straight from m_listData.
	 */
	EnshrineListAdapter m_enshrineListApdater;
	/**
	 * Backs the adapter; replaced wholesale by loadData and shrunk by one on each successful
	 * delete.
	 */
	List<AppActivitySkeleton> m_listData = new ArrayList<AppActivitySkeleton>();
	RequestQueue m_requestQueue;
	Context m_context;
	private SimpleDraweeView m_imgViewFace;
	private TextView m_tvUsrName;
	/**
	 * Progress dialog shown while a delete request is in flight.
	 */
	private LoadingDialog m_loadingDialog;
	LinearLayout m_enshrineNoActivityLayout;
	/**
	 * Screen size captured in onCreate; only the width is read, to size grid images.
	 */
	private int m_widthPixels;
	private int m_heightPixels;
	/**
	 * When true, every grid row shows its delete button; flipped by the edit button.
	 */
	boolean m_isDeletedMode;
	
	public EnshrineFragment() {
		m_enshrineListApdater = new EnshrineListAdapter();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because onCreateView already reads m_context for CLUtil.getNative, and onCreate
		// runs before onCreateView.
		m_context = getActivity();
		m_requestQueue = Volley.newRequestQueue(m_context);
		m_loadingDialog = new LoadingDialog(m_context,R.style.loading_dialog);
		// The dialog cannot be closed by back or an outside touch, so it stays until a delete
		// callback dismisses it.
		m_loadingDialog.setCancelable(false);
		m_loadingDialog.setCanceledOnTouchOutside(false);
		
		DisplayMetrics  metric  =  new  DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		m_widthPixels = metric.widthPixels;
		m_heightPixels = metric.heightPixels;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reloads and re-reads face and name on each start, so values saved elsewhere show on
		// return; the header views exist because onCreateView runs before onStart.
		loadData();
		String faceUrl =  CLUtil.getNative(m_context, "faceUrl");
		// The stored faceUrl value is appended to a fixed upload path to form the image URI.
		m_imgViewFace.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/" + faceUrl));

		String name =  CLUtil.getNative(m_context, "name");
		m_tvUsrName.setText(name);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_enshrine, container, false);
		//The refresh view
		m_gridView = (PullToRefreshGridView) vg.findViewById(R.id.enshrine_grideview);
		//The header view of the grid
		ViewGroup headerView =  (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.enshrine_face_head, null);
		m_imgViewFace = (SimpleDraweeView) headerView.findViewById(R.id.enshrine_face);
		String faceUrl =  CLUtil.getNative(m_context, "faceUrl");
		CLLog.log("收藏头像:http://203.0.113.10/collection/upload/img/UserLicense/"+faceUrl);
		m_imgViewFace.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/"+faceUrl));
		
		m_tvUsrName = (TextView) headerView.findViewById(R.id.enshrine_usrname);
		String name =  CLUtil.getNative(m_context, "name");
		m_tvUsrName.setText(name);
		
		m_enshrineNoActivityLayout = (LinearLayout) headerView.findViewById(R.id.enshrine_no_activity_layout);
		// The empty-state panel starts visible and is hidden only once a load returns at least one
		// item.
		m_enshrineNoActivityLayout.setVisibility(View.VISIBLE);
		m_btnNoActivityToEnshrine = (Button) headerView.findViewById(R.id.enshrine_no_activity_to_enshrine);
		m_btnNoActivityToEnshrine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casting requires the host to be MainActivity; any other host throws
				// ClassCastException here and in the item click below.
				MainActivity mainAct = (MainActivity) getActivity();
				mainAct.switchToMainShow();
			}
		});
		m_gridView.getRefreshableView().addHeaderView(headerView);
		
		m_gridView.getRefreshableView().setAdapter(m_enshrineListApdater);
		m_gridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Opens the detail screen with the item's activity ID and the host's login type as
				// extras.
				Intent intent = new Intent(m_context, ConcreteInfoActivity.class);
		    	 intent.putExtra("activityID", m_listData.get(position).getActivityID());
				MainActivity mainAct = (MainActivity) getActivity();
	            int loginType = mainAct.getLoginType();
	            intent.putExtra("loginType", loginType);
		    	 startActivity(intent);
			}
		});
		// Pulling the grid reruns loadData; both of its callbacks call onRefreshComplete to end
		// the refresh indicator.
		m_gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridViewWithHeaderAndFooter>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
				loadData();
			}
		});
		final Button btnEdit = (Button) vg.findViewById(R.id.enshrine_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips delete mode and the button label; notifyDataSetChanged makes getView run
				// again so every row picks up the new delete-button visibility.
				if(m_isDeletedMode){
					m_isDeletedMode = false;
					btnEdit.setText("编辑");
				}else{
					m_isDeletedMode = true;
					btnEdit.setText("取消编辑");
				}
				m_enshrineListApdater.notifyDataSetChanged();
			}
		});
		return vg;
	}
	
	/**
	 * Posts the stored user ID to the enshrine endpoint; Volley delivers both callbacks on the
	 * main thread, which lets them touch views directly.
	 */
	private void loadData(){
		Response.Listener<String> sListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                CLLog.log(s);
                List<AppActivitySkeleton> lists = CLUtil.parseArray(s, AppActivitySkeleton.class);
                // A null parse result and an empty list both show the empty-state panel; any
                // non-empty list hides it.
                if(lists != null &&lists.size() >0){
                	m_enshrineNoActivityLayout.setVisibility(View.GONE);
                }else{
                	m_enshrineNoActivityLayout.setVisibility(View.VISIBLE);
                }
                // Clearing before adding means a null result leaves the grid empty instead of
                // showing the previous items.
                m_listData.clear();
                if(lists != null){
                	m_listData.addAll(lists);
                }
                m_enshrineListApdater.notifyDataSetChanged();
                m_gridView.onRefreshComplete();
            }
        };
        Response.ErrorListener eListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CLLog.log(volleyError.getMessage());
                m_gridView.onRefreshComplete();
        	      Toast.makeText(m_context, "读取数据错误,请检查网络", Toast.LENGTH_SHORT).show();
            }
        };
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/getenshrine", sListener, eListener){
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
		// start() follows every add; RequestQueue.start stops any running dispatchers and starts
		// fresh ones.
		m_requestQueue.start();
	}
	
	/**
	 * Asks the server to delete one activity for the given user; position is the grid index
	 * captured when the row was built and is what gets removed from m_listData on success.
	 */
	private void deleteEnshrine(final String activityID,final String userID,final int position){
		Response.Listener<String> sListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            	CLLog.log(s);
            	// Removal waits for the server reply, so a failed request leaves the list
            	// untouched.
            	m_listData.remove(position);
            	m_enshrineListApdater.notifyDataSetChanged();
                m_loadingDialog.startFinishStatus("完成删除");
                m_loadingDialog.dismiss();
                // When the last item is gone, loadData reruns so the empty-state panel is set
                // again from the server's answer.
                if(m_listData.size() <= 0){
                loadData();
                }
            }
        };
        Response.ErrorListener eListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CLLog.log(volleyError.toString());
                m_loadingDialog.startFailStatus("删除失败");
                m_loadingDialog.dismiss();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/deletemyenshrine", sListener, eListener){  
        	@Override
        	public byte[] getBody() throws AuthFailureError {
        		return super.getBody();
        	}
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError {
        		return super.getHeaders();
        	}
        	@Override
        	protected Map<String, String> getParams() throws AuthFailureError {
        		Map<String, String> params = new HashMap<String, String>();
        		CLLog.log("设置删除收藏的参数:id= "+userID+" activityID = "+activityID);
        		params.put("id", userID);
        		params.put("activityID", activityID);
        		return params;
        	}
        };  
        m_requestQueue.add(stringRequest);
        m_requestQueue.start();
        // Set right after queueing; responses are posted to the main thread later, so this status
        // shows before either callback replaces it.
        m_loadingDialog.startLoadingStatus("正在删除...");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the queue created in onCreate when the fragment is destroyed.
		m_requestQueue.stop();
	}

	/**
	 * Grid adapter over m_listData; getItem and getItemId both return the position, so callers
	 * index m_listData themselves.
	 */
	class EnshrineListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return m_listData.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			CLLog.log("EnshrineFragment getView "+position);
			final AppActivitySkeleton activityInfo = m_listData.get(position);
			ViewGroup view_layout = (ViewGroup) LayoutInflater.from(m_context).inflate(R.layout.fragment_enshrine_gridview_item, null);
			SimpleDraweeView imgView = (SimpleDraweeView) view_layout.findViewById(R.id.enshrine_gridviewitem_image);
			// Image width is half the screen width capped at 500 px, height three quarters of it
			// with integer division first: a 1080 px screen gives 540, capped to 500, then 500/4*3
			// = 375; a 722 px screen gives 361, 361/4 = 90, times 3 = 270.
			int maxWidth = m_widthPixels/2;
			if(maxWidth > 500){
				maxWidth = 500;
			}
	        int maxHeight = maxWidth/4*3;
	        CLLog.log("loading:http://203.0.113.10/collection/upload/img/activityImage/" + activityInfo.getImageUrl());
			imgView.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/activityImage/" + activityInfo.getImageUrl()));
			imgView.setLayoutParams(new RelativeLayout.LayoutParams(maxWidth,maxHeight));
			
			TextView tvTitle = (TextView) view_layout.findViewById(R.id.enshrine_gridviewitem_title);
			tvTitle.setText(activityInfo.getTitle());
			int browseCount = activityInfo.getBrowseCount();
			int commentCount = activityInfo.getCommentCount();
			int enshrineCount = activityInfo.getEnshrineCount();
			TextView tvActivityInfo = (TextView) view_layout.findViewById(R.id.enshrine_gridviewitem_info);
			tvActivityInfo.setText(""+browseCount+"浏览/"+commentCount+"评论/"+enshrineCount+"收藏");
			
			final Button btnDelete = (Button) view_layout.findViewById(R.id.enshrine_ac_btn_delete);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user ID is read at click time; the row's captured position is passed for
					// local removal.
					String userID = CLUtil.getNative(m_context, "userID");
					deleteEnshrine(activityInfo.getActivityID(),userID,position);
				}
			});
			if(m_isDeletedMode){
				btnDelete.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the button's space, so rows keep the same
				// layout in and out of delete mode.
				btnDelete.setVisibility(View.INVISIBLE);
			}
			return view_layout;
		}
	}
}
