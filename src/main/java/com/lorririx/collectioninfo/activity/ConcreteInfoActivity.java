/*
 * Shows one activity's details, fetched by its ID, with its comments in a list, and lets the user
 * collect it, go write a comment, or share it to WeChat. onCreate reads the activity ID and login
 * type from the launching Intent and sets up the Volley queue, loading dialog and WeChat API;
 * loadData then posts the ID. Its response builds the list header from the parsed AppActivityInfo
 * and fills m_commentList, which CommentListAdapter reads. Sharing downloads and shrinks the first
 * image on a background thread, then passes a Message to m_handler on the main thread, which
 * builds and sends the WeChat request. The share buttons live in that header, so m_activityInfo is
 * always set before they can be pressed.
 */
package com.lorririx.collectioninfo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.model.AppActivityInfo;
import com.lorririx.collectioninfo.model.AppComment;
import com.lorririx.collectioninfo.model.AppReponse;
import com.lorririx.collectioninfo.model.ImageHolder;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConcreteInfoActivity extends BaseActivity {

    /**
     * One Volley queue serves loadData, enshrine and setImageView; each adds its request and then
     * calls start(), and onDestroy stops it.
     */
    RequestQueue m_requestQueue;
    /**
     * m_context and m_self both hold this activity, so anonymous listeners can reach it without
     * naming the outer instance.
     */
    Context m_context;
    Activity m_self;
    // 返回相应的活动id
    String m_activityID;
    /**
     * Null until loadData's response parses; getHeaderView, wecharShare and the WECHAT_SHARE
     * branch of m_handler all dereference it.
     */
    AppActivityInfo m_activityInfo;

    /**
     * Rows are laid out as the activity-details header, then one row per comment, then a static
     * footer.
     */
    ListView m_infoList;
    // 列表头部数量，用于修正评论下标
    int m_listViewHeaderCount = 0;
    // 长和宽像素大小
    long m_heightPixel;
    long m_widthPixel;

    Button m_btnIssueComment;
    ImageButton m_btnBack;

    // 是否为登录用户
    int m_loginType;

    /**
     * The adapter reads the m_commentList field on every call, so after loadData replaces that
     * reference, notifyDataSetChanged makes the list show the new comments.
     */
    CommentListAdapter m_commentListAdapter = new CommentListAdapter();
    // 评论数据列表
    List<AppComment> m_commentList = new ArrayList<AppComment>();
    // 微信sdk api
    private IWXAPI m_api;
    /**
     * 0 and 1 travel in the message Bundle under "shareType" and pick the WeChat scene; 2 is a
     * msg.what value, in the same space as DIALOG_DISMISS.
     */
    public static final int WECHAT_SHARE_TO_FRIEND = 0;
    public static final int WECHAT_SHARE_TO_TIMELINE = 1;
    public static final int WECHAT_SHARE = 2;
    //个人活动加载静态数据
    static final public int DIALOG_LOADING = 0;//开始加载
    /**
     * m_handler has cases only for DIALOG_DISMISS and WECHAT_SHARE; DIALOG_LOADING has no case
     * there.
     */
    static final public int DIALOG_DISMISS = 1;//加载完毕
    /**
     * Made non-cancelable in onCreate; wecharShare shows it, and the WECHAT_SHARE branch dismisses
     * it.
     */
    LoadingDialog m_loadingDialog;

    // 接收子线程消息，完成微信分享
    Handler m_handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, the
        // main thread, so this runs there even when the share worker thread sends the message.
        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
                case DIALOG_DISMISS:
                    m_loadingDialog.dismiss();
                    break;

                case WECHAT_SHARE:
                    CLLog.log("wechat_share start...");
                    WXWebpageObject webpage = new WXWebpageObject();
                    // The shared link carries only the activity ID; the title and content are sent
                    // as the card's text.
                    webpage.webpageUrl = "http://203.0.113.10/collection/getactivityinfotohtml?activity_id="
                            + m_activityInfo.getActivityID();
                    final WXMediaMessage wxMsg = new WXMediaMessage(webpage);
                    wxMsg.title = m_activityInfo.getTitle();
                    wxMsg.description = m_activityInfo.getContent();

                    // The key is present only when the worker thread downloaded the image; if not,
                    // the card is sent without a thumbnail.
                    if (msg.getData().containsKey("thumbData")) {
                        CLLog.log("thumbData *********");
                        wxMsg.thumbData = msg.getData().getByteArray("thumbData");
                        CLLog.log("thumbData length =" + wxMsg.thumbData.length);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "webpage";
                    req.message = wxMsg;
                    // scene为聊天界面和朋友圈选择标识
                    switch (msg.getData().getInt("shareType")) {
                        case WECHAT_SHARE_TO_FRIEND:
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            break;
                        case WECHAT_SHARE_TO_TIMELINE:
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            break;
                        default:
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            break;
                    }

                    m_api.sendReq(req);
                    // The dialog closes right after the request is handed to the WeChat API,
                    // whatever that call returns.
                    m_loadingDialog.dismiss();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concrete_info);
        Intent intent = getIntent();
        // 获取发送来的活动ID
        m_activityID = intent.getStringExtra("activityID");
        m_context = this;
        m_self = this;
        m_requestQueue = Volley.newRequestQueue(m_context);
        // A default of 0 means not logged in; the comment and collect buttons check for that
        // value.
        this.m_loginType = this.getIntent().getIntExtra("loginType", 0);
        m_loadingDialog = new LoadingDialog(m_context, R.style.loading_dialog);
        // Back and outside touches cannot close the dialog, so only the handler's dismiss calls
        // end it.
        m_loadingDialog.setCancelable(false);
        m_loadingDialog.setCanceledOnTouchOutside(false);
        // Registration runs before initView and loadData, so m_api exists before any share button
        // can be built or pressed.
        regToWx();
        initView();
        loadData();
    }

    // 将该app注册到微信
    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        m_api = WXAPIFactory.createWXAPI(m_context, "YOUR_WECHAT_APP_ID", true);
        // 将应用的appId注册到微信
        m_api.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void initView() {
        m_infoList = (ListView) findViewById(R.id.concrete_info_list);
        m_btnBack = (ImageButton) findViewById(R.id.concrete_info_info_back);
        // Going back starts MainActivity with the same loginType and finishes this screen.
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, MainActivity.class);
                intent.putExtra("loginType", m_loginType);
                startActivity(intent);
                m_self.finish();
            }
        });
        // 获取屏幕分辨率
        final DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Read here, before loadData's asynchronous response builds the header that uses
        // m_widthPixel.
        m_heightPixel = dm.heightPixels;
        m_widthPixel = dm.widthPixels;
        m_btnIssueComment = (Button) findViewById(R.id.concrete_info_info_issue_comment);
        m_btnIssueComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in only gets a toast. Otherwise this opens
                // IssueCommentActivity with the same activity ID and finishes this screen.
                if (m_loginType == 0) {
                    Toast.makeText(m_context, "未登陆用户无法发表评论", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(m_self, IssueCommentActivity.class);
                    intent.putExtra("activityID", m_activityID);
                    startActivity(intent);
                    m_self.finish();
                }
            }
        });

    }

    /**
     * 微信分享
     */
    private void wecharShare(final int shareType) {
        // With no images the share does nothing: no thread, no dialog, no message.
        if (m_activityInfo.getImageUrls().size() > 0) {
            Runnable shareTask = new Runnable() {

                @Override
                public void run() {
                    // 取得第一张照片，分享给微信 WXWebpageObject
                    String imgName = m_activityInfo.getImageUrls().get(0).getImageUrl();
                    String imgPathName = "http://203.0.113.10/collection/upload/img/activityImage/" + imgName;

                    // Built on the worker thread and delivered through m_handler, so the WeChat
                    // request and the dialog are handled on the main thread.
                    final android.os.Message msg = new android.os.Message();
                    Bundle data = new Bundle();
                    data.clear();
                    // The blocking download happens here, off the main thread; a null result still
                    // leads to a share message with no thumbnail.
                    Bitmap bitmap = CLUtil.getBitmapFromServer(imgPathName);
                    data.putInt("shareType", shareType);
                    if (bitmap != null) {
                        CLLog.log("微信分享 bitmap != null");
                        float bmpWidth = bitmap.getWidth();
                        float bmpHeight = bitmap.getHeight();
                        final float THUMB_SIZE = 50f;
                        // The width is fixed at 50 and the height keeps the aspect ratio: an
                        // 800×600 image gives 600/800×50 = 37.5, truncated to 37.
                        int thumbHeight = (int) (bmpHeight / bmpWidth * THUMB_SIZE);
                        CLLog.log("thumbWidth:" + (int) THUMB_SIZE + " thumbHeight:" + thumbHeight);
                        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, (int) THUMB_SIZE, thumbHeight, true);
                        // The full-size bitmap is released once the thumbnail exists; only the
                        // thumbnail is encoded after this.
                        bitmap.recycle();
                        CLLog.log("微信分享 byteCount = " + thumb.getByteCount());
                        byte[] byteThumb = CLUtil.bmpToByteArray(thumb, true);
                        data.putByteArray("thumbData", byteThumb);
                        CLLog.log("put data finish..");
                    }
                    msg.setData(data);
                    msg.what = WECHAT_SHARE;
                    m_handler.sendMessage(msg);
                }
            };

            (new Thread(shareTask)).start();
            // Shown after the thread starts and closed in the WECHAT_SHARE case of m_handler.
            m_loadingDialog.startLoadingStatus("正在跳转...");
        }
    }

    /**
     * Posts activity_id and the stored user id, parses the reply into m_activityInfo, and only on
     * success builds the header, footer and comment rows.
     */
    private void loadData() {
        String URL = "http://203.0.113.10/collection/getactivityinfo";
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        CLLog.log("*****" + s + "*****");
                        m_activityInfo = CLUtil.parseObject(s, AppActivityInfo.class);
                        // Needs an ID from the Intent, a reply that parses, and the success flag.
                        // Otherwise it only logs, and the list gets no header, footer or adapter.
                        if (m_activityID != null && m_activityInfo != null && m_activityInfo.isSuccess()) {
                            // 通过getHeaderView装载headerview所需要的信息
                            ViewGroup vg = getHeaderView(m_activityInfo);
                            // Passing false makes the details header not selectable as a list
                            // item.
                            m_infoList.addHeaderView(vg, null, false);
                            ViewGroup vgFooter = (ViewGroup) LayoutInflater.from(m_context)
                                    .inflate(R.layout.concrete_info_footer, null);
                            m_infoList.addFooterView(vgFooter);
                            // The header and footer are added before setAdapter, which older
                            // Android versions require.
                            m_infoList.setAdapter(m_commentListAdapter);
                            // 有评论时更新评论数据列表
                            if (m_activityInfo.getComments().size() > 0) {
                                m_commentList = m_activityInfo.getComments();
                            }
                            m_commentListAdapter.notifyDataSetChanged();
                        } else {
                            CLLog.log("没有收到有效数据...");
                        }
                    }
                }, new Response.ErrorListener() {
            // A failed request leaves the list empty and says so.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CLLog.log(volleyError.toString());
                Toast.makeText(m_context, "读取数据错误,请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body, so the stored user id is
                // read at send time.
                String id = CLUtil.getNative(m_context, "userID");
                CLLog.log("发出查看活动请求的 ID = " + id);
                params.put("activity_id", m_activityID);
                CLLog.log("活动请求的 ID = " + m_activityID);
                params.put("id", id);
                return params;
            }
        };
        m_requestQueue.add(stringRequest);
        m_requestQueue.start();
    }

    /**
     * Posts the stored user id and the screen's activity ID. A success reply shows a toast, a
     * reply that does not report success shows nothing, and a network error shows a failure toast.
     */
    private void enshrine(String userId, String activityId) {
        String URL = "http://203.0.113.10/collection/enshrine";
        StringRequest stringRequest;
        stringRequest = new StringRequest(StringRequest.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        CLLog.log("*****" + s + "*****");
                        AppReponse ap = CLUtil.parseObject(s, AppReponse.class);
                        if (ap != null && ap.isSuccess()) {
                            Toast.makeText(m_context, "成功收藏", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CLLog.log(volleyError.toString());
                Toast.makeText(m_context, "收藏失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String id = CLUtil.getNative(m_context, "userID");
                // A missing id, or the value "MISS", is sent as "000000".
                if (id == null || id.equals("MISS"))
                    id = "000000";
                CLLog.log("发出查看活动请求的 ID = " + id);
                params.put("id", id);
                CLLog.log("活动请求的 ID = " + m_activityID);
                // This endpoint takes the ID under the key activityID, while loadData sends
                // activity_id.
                params.put("activityID", m_activityID);
                return params;
            }
        };
        m_requestQueue.add(stringRequest);
        m_requestQueue.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLLog.log("ConcreteInfoActivity onDestroy...");
        // Stopping the queue halts its dispatch, so responses that arrive afterward are not
        // delivered to the listeners above.
        m_requestQueue.stop();
    }

    /**
     * This and the following lifecycle overrides only log before or after calling the superclass.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CLLog.log("ConcreteInfoActivity onStop...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        CLLog.log("ConcreteInfoActivity onResume...");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CLLog.log("ConcreteInfoActivity onRestart...");
    }

    @Override
    protected void onStart() {
        super.onStart();
        CLLog.log("ConcreteInfoActivity onStart...");
    }

    /**
     * 生成显示活动详情的列表头部
     */
    private ViewGroup getHeaderView(final AppActivityInfo actInfo) {
        // Inflating against m_infoList without attaching gives the header ListView-compatible
        // layout params; addHeaderView attaches it later.
        ViewGroup vg = (ViewGroup) LayoutInflater.from(m_context).inflate(
                R.layout.concrete_info_info, m_infoList, false);

        TextView tvContent = (TextView) vg.findViewById(R.id.concrete_info_content);
        tvContent.setText(actInfo.getContent());
        TextView tvTitle = (TextView) vg.findViewById(R.id.concrete_info_title);
        tvTitle.setText(actInfo.getTitle());
        TextView tvName = (TextView) vg.findViewById(R.id.concrete_info_usrname);
        // The reply must include a user object; getUser is dereferenced here and again for the
        // face image.
        tvName.setText(actInfo.getUser().getName());

        // @ 设置发表时间
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        TextView tvTime = (TextView) vg.findViewById(R.id.concrete_info_crttime);
        // "MM-dd HH:mm" shows no year, and the same formatter is reused for the start time below.
        tvTime.setText(sdf.format(actInfo.getCreateTime()));
        TextView cmt_count = (TextView) vg.findViewById(R.id.concrete_info_info_cmt_count);
        // The count comes from the parsed comment list, the same list the adapter shows.
        cmt_count.setText("评论 (" + actInfo.getComments().size() + "条)");

        // @设置发表人头像
        SimpleDraweeView imgFaceView = (SimpleDraweeView) vg.findViewById(R.id.concrete_info_face);
        imgFaceView.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/"
                + actInfo.getUser().getFaceUrl()));

        // @设置活动举办时间
        TextView tvImplementTime = (TextView) vg.findViewById(R.id.concrete_info_info_time);
        String implementTime = "活动开始时间:" + sdf.format(actInfo.getImplementTime());
        tvImplementTime.setText(implementTime);

        // 微信分享
        ImageButton imgBtnWechatFriend = (ImageButton) vg.findViewById(R.id.wechat_friend);
        // Both share buttons exist only inside this header, which is built after m_activityInfo is
        // set.
        imgBtnWechatFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wecharShare(WECHAT_SHARE_TO_FRIEND);
            }
        });
        ImageButton imgBtnWechatTimeline = (ImageButton) vg.findViewById(R.id.wechat_timeline);
        imgBtnWechatTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wecharShare(WECHAT_SHARE_TO_TIMELINE);
            }
        });
        // 添加活动多张图片方法
        ViewGroup vgImgList = (ViewGroup) vg.findViewById(R.id.concrete_info_info_img_list);
        for (ImageHolder imageHolder : actInfo.getImageUrls()) {
            // Inflated with no parent, so explicit LayoutParams are set on the image view below.
            LinearLayout imgLayout = (LinearLayout) LayoutInflater.from(m_context).inflate(
                    R.layout.concrete_info_info_img, null);
            SimpleDraweeView imageView = (SimpleDraweeView) imgLayout
                    .findViewById(R.id.concrete_info_info_img);
            int width = (int) m_widthPixel;
            // Integer division comes first: a width of 1080 gives 1080/4 = 270, then ×3 = 810, and
            // 1079 gives 269×3 = 807.
            int height = width / 4 * 3;
            CLLog.log("concreteInfoActivity width=" + width + " height=" + height);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    width, height);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/activityImage/"
                    + imageHolder.getImageUrl()));
            CLLog.log("http://203.0.113.10/collection/upload/img/activityImage/" + imageHolder.getImageUrl());
            vgImgList.addView(imgLayout);
        }

        // 收藏
        ImageButton ibtnEnshrine = (ImageButton) vg.findViewById(R.id.concrete_info_info_enshrine);
        ibtnEnshrine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collecting requires a logged-in user, the same check as the comment button.
                if (m_loginType == 0) {
                    Toast.makeText(m_context, "未登陆用户无法收藏", Toast.LENGTH_SHORT).show();
                } else {
                    String userID = CLUtil.getNative(m_context, "userID");
                    String activityID = m_activityID;
                    enshrine(userID, activityID);
                }
            }
        });
        return vg;
    }

    private void issueCmt(String content) {
    }

    /**
     * 根据url设置头像
     */
    private void setImageView(final ImageView imageView, String url) {
        // In Volley's ImageRequest, a max width and height of 0 mean the bitmap is not scaled
        // down, and RGB_565 uses two bytes per pixel. On error the view falls back to the default
        // face drawable.
        ImageRequest imgRequest = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        imageView.setImageBitmap(response);
                    }
                },
                0,
                0,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CLLog.log(error.toString());
                        imageView.setImageResource(R.drawable.face_default);
                    }
                });
        m_requestQueue.add(imgRequest);
        m_requestQueue.start();
    }


    /**
     * Supplies the comment rows; header and footer rows are handled by ListView's wrapping
     * adapter.
     */
    class CommentListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_commentList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position, not the comment; the comment data is read from
            // m_commentList directly.
            return position;
        }

        // 获取id
        @Override
        public long getItemId(int position) {
            return position;
        }

        // 当显示某一项时，装载布局文件，设定数据
        // 参数说明
        // position：当前显示的索引号，如果是表格可能是行号，convertView，系统自起动装载的View容器
        // parent表示容器的组件
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 解决如果在ListView添加Haeder造成原本adapter混乱
            position -= m_listViewHeaderCount;
            CLLog.log("CommentListAdapter getView" + position);
            ViewGroup vg = (ViewGroup) LayoutInflater.from(m_context).inflate(
                    R.layout.concrete_info_comment, null);
            // After the header offset, position is an index into m_commentList and must lie
            // between 0 and size − 1.
            AppComment ac = m_commentList.get(position);
            TextView tvUserName = (TextView) vg.findViewById(R.id.concrete_info_cmt_user);
            TextView tvContent = (TextView) vg.findViewById(R.id.concrete_info_cmt_content);
            TextView tvTime = (TextView) vg.findViewById(R.id.concrete_info_cmt_time);
            SimpleDraweeView sdv = (SimpleDraweeView) vg.findViewById(R.id.concrete_info_cmt_face);
            // 填充评论内容
            tvContent.setText(ac.getContent());
            tvUserName.setText(ac.getUser().getName());
            // Comment times include a two-digit year, unlike the header's formatter.
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
            String time = sdf.format(ac.getCreateTime());
            time = "   发表于" + time;
            tvTime.setText(time);
            // @设置发表人头像
            sdv.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/"
                    + ac.getUser().getFaceUrl()));
            return vg;
        }
    }
}
