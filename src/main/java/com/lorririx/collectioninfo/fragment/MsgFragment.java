/*
 * Shows a pull-to-refresh list of comments fetched from the server, where each row's text is the
 * commenter's name joined directly to the comment content. onCreate builds the Volley queue and a
 * loading dialog. onCreateView binds an adapter over the current m_comments and calls loadData,
 * and each pull gesture calls loadData again. loadData POSTs the stored user id and shows the
 * dialog; the success and error listeners both end the refresh spinner and close the dialog. A
 * successful parse replaces m_comments and installs a new adapter, and onDestroy stops the queue.
 */
package com.lorririx.collectioninfo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.model.AppComment;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgFragment extends Fragment{

    private Activity m_context;
    RequestQueue m_requestQueue;
    private PullToRefreshListView m_listView;
    private SimpleAdapter m_myMsgAdapter;
    private List<AppComment> m_comments = new ArrayList<AppComment>();
    public static final int LOADING_DIALOG_DISMISS = 0;
    LoadingDialog m_loadingDialog;
    /**
     * The handler runs on the thread that constructs the fragment. Sending LOADING_DIALOG_DISMISS
     * closes the dialog, which lets loadData delay the dismissal behind its finish status.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == LOADING_DIALOG_DISMISS){
                m_loadingDialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = getActivity();
        m_requestQueue = Volley.newRequestQueue(getActivity());
        if(m_context == null){
            CLLog.log("m_context == null");
        }

        // The dialog is built here because loadData, which is first called from onCreateView,
        // needs it to exist. Because it cannot be cancelled by back or by touching outside, only
        // the response listeners close it.
        m_loadingDialog = new LoadingDialog(m_context, R.style.loading_dialog);
        m_loadingDialog.setCancelable(false);
        m_loadingDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.fragment_msg, null);

        m_listView = (PullToRefreshListView) vg.findViewById(R.id.my_msg_list);

        // On the first view creation m_comments is still empty, so the list starts empty until a
        // response arrives; if the view is recreated later, the last loaded comments show at once.
        List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
        for (AppComment c : m_comments){
            Map<String, Object> listitem = new HashMap<String,Object>();
            // The name and content are joined with nothing between them, so name "Amy" and content
            // "hi" give the row text "Amyhi".
            listitem.put("content", c.getUser().getName() + c.getContent());
            lists.add(listitem);
        }
        m_myMsgAdapter = new SimpleAdapter(m_context, lists, R.layout.layout_my_msg_listitem, new String[] {"content"}, new int[] {R.id.content});

        m_listView.setAdapter(m_myMsgAdapter);

        m_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Toast.makeText(m_context, "刷新完成", Toast.LENGTH_SHORT).show();
                loadData();
            }
        });

        loadData();
        return vg;
    }

    private void loadData(){
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                CLLog.log("MsgFragment loadData=" + s);
                // A null parse result resets m_comments to an empty list but leaves the current
                // adapter in place, so rows from an earlier load stay visible.
                m_comments = CLUtil.parseArray(s, AppComment.class);
                if(m_comments == null) {
                    CLLog.log("MsgFragment loadData m_comments == null");
                    m_comments = new ArrayList<AppComment>();
                    m_listView.onRefreshComplete();
                    m_loadingDialog.dismiss();
                }
                else {
                    List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
                    for (AppComment c : m_comments) {
                        Map<String, Object> listitem = new HashMap<String, Object>();
                        listitem.put("content", c.getUser().getName() + c.getContent());
                        lists.add(listitem);
                    }
                    // A new adapter is built from the fresh rows and set on the inner ListView
                    // returned by getRefreshableView.
                    m_myMsgAdapter = new SimpleAdapter(m_context, lists, R.layout.layout_my_msg_listitem, new String[]{"content"}, new int[]{R.id.content});
                    m_listView.getRefreshableView().setAdapter(m_myMsgAdapter);
                    m_myMsgAdapter.notifyDataSetChanged();
                    m_listView.onRefreshComplete();

                    m_loadingDialog.startFinishStatus("读取完毕");
                    // The finish status stays visible for 500 ms, then the posted runnable sends
                    // LOADING_DIALOG_DISMISS to the handler, which closes the dialog.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(LOADING_DIALOG_DISMISS);
                        }
                    }, 500);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CLLog.log(volleyError.getMessage());
                m_listView.onRefreshComplete();
                m_loadingDialog.dismiss();
                Toast.makeText(m_context, "读取数据错误,请检查网络", Toast.LENGTH_SHORT).show();
            }
        };

        // The request is a form POST whose body comes from getParams. That method reads "userID"
        // through CLUtil.getNative when the request is sent, not when it is built.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/getallmsg", listener, errorListener){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError{
                Map<String, String>params = new HashMap<String, String>();
                String id = CLUtil.getNative(m_context, "userID");
                CLLog.log("发出查看活动请求的 ID = " + id);
                params.put("id", id);
                return params;
            }
        };
        m_requestQueue.add(stringRequest);
        m_requestQueue.start();

        // Volley delivers the listeners' callbacks on the main thread after this method returns,
        // so show always runs before either listener's dismiss.
        m_loadingDialog.show();
        m_loadingDialog.startLoadingStatus("正在读取数据...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads that were created in onCreate, tying them to the
        // fragment's lifetime.
        m_requestQueue.stop();
    }
}
