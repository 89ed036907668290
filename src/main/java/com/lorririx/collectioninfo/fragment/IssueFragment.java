/*
 * Shows the signed-in user's released activities in a pull-to-refresh list and lets the user open
 * one or delete it while edit mode is on. loadData posts the stored user ID to the server on
 * start, on resume and on each pull-down, refills m_skeletons in place and copies its size into
 * the adapter's m_count before notifying. The inner adapter reads m_skeletons directly to build
 * each row, and its delete buttons call deleteActivity with the row's ID and index. deleteActivity
 * removes that index after the server confirms, and reloads when the list becomes empty. The
 * Volley queue is created in onCreate and stopped in onDestroy.
 */
package com.lorririx.collectioninfo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.activity.IssueActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass listing the activities the user has released.
 */
public class IssueFragment extends Fragment {
    /**
     * Backing list shared by the adapter and both network callbacks; it is cleared and refilled
     * rather than replaced, so the adapter keeps reading the same object.
     */
    private List<AppActivitySkeleton> m_skeletons = new ArrayList<AppActivitySkeleton>();
    /**
     * The adapter reports m_count, not the list size, so every change to m_skeletons must be
     * followed by updating m_count before notifyDataSetChanged.
     */
    private IssueListApdater m_issueListApdater = new IssueListApdater();
    PullToRefreshListView m_listView;
    /**
     * Passed to setSelection when the view is built; with its starting value of 0 that scrolls the
     * list to the top.
     */
    int m_firstVisibleListPosition = 0;
    RequestQueue m_requestQueue;
    LinearLayout m_noActivityLayout;
    ImageButton m_btnIssue;
    /**
     * Toggled by the edit button and read in getView to show or hide each row's delete button.
     */
    boolean m_deleteMode;
    private Activity m_context;
    private LoadingDialog m_loadingDialog;
    /**
     * Captured once in onCreate; getView sizes each row image from this width.
     */
    private int m_widthPixels;
    private int m_heightPixels;

    public IssueFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One queue per fragment, shared by list loads and deletes until onDestroy stops it.
        m_requestQueue = Volley.newRequestQueue(getActivity());
        m_context = getActivity();
        // The dialog cannot be cancelled by the user or by touching outside; deleteActivity sets
        // its loading, finished and failed states and dismisses it from the response callbacks.
        m_loadingDialog = new LoadingDialog(m_context, R.style.loading_dialog);
        m_loadingDialog.setCancelable(false);
        m_loadingDialog.setCanceledOnTouchOutside(false);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        m_widthPixels = dm.widthPixels;
        m_heightPixels = dm.heightPixels;
    }

    @Override
    public void onStart() {
        super.onStart();
        CLLog.log("IssueFragemnt onStart...");
        // Fetching here refreshes the list whenever the fragment becomes visible again.
        loadData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        CLLog.log("IssueFragemnt onCreateView...");
        // Inflate the layout for this fragment
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_issue, container, false);
        m_noActivityLayout = (LinearLayout) vg.findViewById(R.id.issue_no_activity_layout);
        final Button btnEdit = (Button) vg.findViewById(R.id.issue_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode and the button label; notifyDataSetChanged makes getView
                // rebuild the visible rows so their delete buttons follow the new mode.
                if (m_deleteMode) {
                    m_deleteMode = false;
                    btnEdit.setText("编辑");
                } else {
                    m_deleteMode = true;
                    btnEdit.setText("取消编辑");
                }
                m_issueListApdater.notifyDataSetChanged();
            }
        });
        m_btnIssue = (ImageButton) vg.findViewById(R.id.issue_issue);
        m_btnIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, IssueActivity.class);
                m_context.startActivity(intent);
            }
        });

        m_listView = (PullToRefreshListView) vg.findViewById(R.id.issue_list);
        m_listView.setAdapter(m_issueListApdater);
        m_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down refetches the whole list; the callbacks end the refresh indicator on
                // success and on error.
                loadData();
            }
        });
        m_listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the clicked list position to an index in m_skeletons, treating position 1
                // as the first activity (position 1 becomes index 0).
                position--;
                Intent intent = new Intent(m_context, ConcreteInfoActivity.class);
                intent.putExtra("activityID", m_skeletons.get(position).getActivityID());
                // The cast requires the hosting activity to be a MainActivity; any other host
                // throws ClassCastException here.
                int loginType = ((MainActivity) getActivity()).getLoginType();
                intent.putExtra("loginType", loginType);
                startActivity(intent);
            }
        });

        if (m_skeletons.size() >= m_firstVisibleListPosition) {
            m_listView.getRefreshableView().setSelection(m_firstVisibleListPosition);
        }
        // The list stays hidden until loadData's success callback finds data; with no data cached
        // yet, the empty-state layout is shown instead.
        m_listView.setVisibility(View.INVISIBLE);
        m_noActivityLayout.setVisibility(View.GONE);
        if (m_skeletons == null || m_skeletons.size() <= 0) {
            m_listView.setVisibility(View.GONE);
            m_noActivityLayout.setVisibility(View.VISIBLE);
        }
        return vg;
    }

    @Override
    public void onPause() {
        super.onPause();
        CLLog.log("IssueFragemnt onPause...");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        CLLog.log("IssueFragemnt onDestroy...");
        // Stops the queue's dispatchers so queued requests are not processed after the fragment is
        // destroyed.
        m_requestQueue.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CLLog.log("IssueFragemnt onDestroyView...");
    }

    private void loadData() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CLLog.log("IssueFragemnt loadData=" + response);
                // A null parse result is treated as an empty list, so bad or empty responses leave
                // the empty-state layout showing.
                List<AppActivitySkeleton> lists = CLUtil.parseArray(response, AppActivitySkeleton.class);
                m_skeletons.clear();
                if (lists != null) {
                    m_skeletons.addAll(lists);
                }
                // Must be set before notifyDataSetChanged so getCount matches the refilled list.
                m_issueListApdater.m_count = m_skeletons.size();
                CLLog.log("数据包:" + m_skeletons.size());
                if (m_skeletons.size() > 0) {
                    m_listView.setVisibility(View.VISIBLE);
                    m_noActivityLayout.setVisibility(View.GONE);
                } else {
                    m_listView.setVisibility(View.INVISIBLE);
                    m_noActivityLayout.setVisibility(View.VISIBLE);
                }
                m_issueListApdater.notifyDataSetChanged();
                // Ends the pull-to-refresh indicator whether or not any activities came back.
                m_listView.onRefreshComplete();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLLog.log(error.getMessage());
                m_listView.onRefreshComplete();
                Toast.makeText(m_context, "读取数据错误,请检查网络", Toast.LENGTH_SHORT).show();
            }
        };

        // POST request whose form body comes from getParams below, which Volley calls when the
        // request is sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/getallmyreleased", listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The user ID is read at send time, so the request uses whatever ID is stored when
                // the queue dispatches it.
                String id = CLUtil.getNative(m_context, "userID");
                CLLog.log("发出查看活动请求的 ID = " + id);
                params.put("id", id);
                return params;
            }
        };
        m_requestQueue.add(stringRequest);
        m_requestQueue.start();
    }

    /**
     * pos is the index in m_skeletons captured when the row was built; it is removed only if the
     * server confirms the delete.
     */
    private void deleteActivity(final String activityID, final int pos) {

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CLLog.log(response);
                AppActivitySkeleton skeleton = CLUtil.parseObject(response, AppActivitySkeleton.class);
                // Success means the server returned an activity whose ID equals the one requested;
                // an unparseable response or a different ID takes the failure branch.
                if (skeleton != null && activityID.equals(skeleton.getActivityID())) {
                    Toast.makeText(m_context, "成功删除 \"" + skeleton.getTitle() + "\"", Toast.LENGTH_SHORT).show();
                    // Removing by index assumes m_skeletons has not been reloaded or reordered
                    // since the row was bound.
                    m_skeletons.remove(pos);
                    m_issueListApdater.m_count = m_skeletons.size();
                    m_issueListApdater.notifyDataSetChanged();
                    m_loadingDialog.startFinishStatus("完成删除...");
                    m_loadingDialog.dismiss();
                } else {
                    m_loadingDialog.startFailStatus("删除失败,请重试或检查网络");
                    m_loadingDialog.dismiss();
                }
                // When the last item is gone, reloading lets loadData's callback switch to the
                // empty-state layout.
                if (m_skeletons.size() <= 0) {
                    loadData();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLLog.log("deleteActivity err=" + error.toString());
                m_loadingDialog.startFailStatus("删除失败,请重试或检查网络");
                m_loadingDialog.dismiss();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/deletemyreleased", listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String id = CLUtil.getNative(m_context, "userID");
                CLLog.log("发出查看活动请求的 ID = " + id);
                params.put("id", id);
                params.put("activityID", activityID);
                return params;
            }
        };
        m_requestQueue.add(stringRequest);
        m_requestQueue.start();
        // Shows the loading state after the request is queued; either callback later sets a
        // finished or failed state and dismisses the dialog.
        m_loadingDialog.startLoadingStatus("正在删除...");
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart and onResume both call loadData, and each call replaces m_skeletons with the
        // latest server response.
        loadData();
    }

    /**
     * Builds rows straight from the fragment's m_skeletons, with the count taken from m_count.
     */
    class IssueListApdater extends BaseAdapter {
        int m_count = 0;


        @Override
        public int getCount() {
            return m_count;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the skeleton; callers index m_skeletons
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CLLog.log("getView " + position + " start...");
            // Each call inflates a new row and fills it from the skeleton at this index.
            final AppActivitySkeleton skeleton = m_skeletons.get(position);
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(m_context).inflate(R
                    .layout.fragment_issue_listitem, null);
            TextView tv = (TextView) layout.findViewById(R.id.issue_ac_listitem_title);
            tv.setText(m_skeletons.get(position).getTitle());
            CLLog.log("******" + m_skeletons.get(position).getTitle() + "*******");
            TextView tvBrowseCount = (TextView) layout.findViewById(R.id.issue_ac_listitem_browse_count);
            // The counts are unboxed with intValue, so a null count from the server throws here.
            tvBrowseCount.setText(skeleton.getBrowseCount().intValue() + "");
            TextView tvCmtCount = (TextView) layout.findViewById(R.id.issue_ac_listitem_cmt_count);
            tvCmtCount.setText(skeleton.getCommentCount().intValue() + "");
            TextView tvEnshrineCount = (TextView) layout.findViewById(R.id.issue_ac_listitem_enshrine_count);
            tvEnshrineCount.setText(skeleton.getEnshrineCount().intValue() + "收藏");
            TextView tvCreateTime = (TextView) layout.findViewById(R.id.issue_ac_listitem_create_time);
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
            // For example, a creation time at 9:05 on 3 March 2021 shows as 创建于21-03-03 09:05.
            String time = "创建于" + sdf.format(skeleton.getCreateTime());
            tvCreateTime.setText(time);

            SimpleDraweeView simpleDraweeView =(SimpleDraweeView)layout.findViewById(R.id.issue_ac_listitem_image);

            // Image takes a third of the screen width, capped at 500px, with a 4:3 aspect ratio
            int width = m_widthPixels;
            // A 1080-pixel-wide screen gives 360 wide and 270 high; at 1600 pixels, 533 is capped
            // to 500 and the height is 375. Dividing by 4 before multiplying truncates first, so a
            // width of 358 gives a height of 267.
            width = width / 3 > 500 ? 500 : width / 3;
            int height = width / 4 * 3;


            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);

            simpleDraweeView.setLayoutParams(layoutParams);

            // The image name from the skeleton is appended to the server's activity image folder.
            String imgUrl = "http://203.0.113.10/collection/upload/img/activityImage/" +
                    skeleton.getImageUrl();
            CLLog.log(imgUrl);

            simpleDraweeView.setImageURI(Uri.parse(imgUrl));

            Button btnDelete = (Button) layout.findViewById(R.id.issue_ac_btn_delete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener keeps this row's activity ID and index, which deleteActivity
                    // uses to build its request and update the list.
                    deleteActivity(skeleton.getActivityID(), position);
                }
            });
            // Rows built while delete mode is on show the delete button; otherwise it is removed
            // from the layout.
            if (m_deleteMode) {
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnDelete.setVisibility(View.GONE);
            }

            return layout;
        }
    }
}
