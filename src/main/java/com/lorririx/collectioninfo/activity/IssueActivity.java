/*
 * Screen for composing and posting an activity. It collects a title, content, start time, type and
 * up to three images, checks them, and posts the text fields as a form through Volley. If the
 * server reports success, each chosen image is uploaded on a background thread. The stored account
 * type decides the type: types 0 and 1 are fixed, and other accounts must pick 2 (personal) or 3
 * (with male and female counts) from a radio group. The time dialog fills m_acImplementCal and
 * m_acSettingTime, the adapter's imgUriList holds the picked images, and the network callback and
 * upload thread report back through the handler's three message codes.
 */
package com.lorririx.collectioninfo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Deprecation warnings are suppressed for the whole class, which covers calls such as
 * TimePicker.getCurrentHour and getCurrentMinute.
 */
@SuppressWarnings("deprecation")
public class IssueActivity extends BaseActivity {
    // 定义控件
    private EditText m_etTitle, m_etContent,m_etFemaleCount,m_etMaleCount;
    private Button m_btnAcTime, m_btnIssue;
    private ImageButton m_ibtnBack;
    private TextView m_tvTypeTip;
    private RadioGroup m_rgType;
    /**
     * Holds the chosen start time. It starts as the moment the activity was created and is only
     * sent once m_acSettingTime is true.
     */
    private Calendar m_acImplementCal = Calendar.getInstance();
    Activity m_context;
    private Activity m_self;
    /**
     * Set only by the time dialog's confirm button; the issue button refuses to post while it is
     * false.
     */
    private boolean m_acSettingTime = false;
    /**
     * -1 means no type chosen. Types 0 and 1 come from the account type, 2 and 3 from the radio
     * buttons, and the value is posted as the "type" parameter.
     */
    private int m_acType = -1;

    // 活动发布网络请求相关
    RequestQueue m_requestQueue;
    /**
     * Shown when the request is queued and dismissed in the handler's success branch.
     */
    LoadingDialog m_loadingDialog;
    // Handler相关
    public static final int ISSUE_SUCCESS = 0;
    public static final int ISSUE_FAIL = 1;
    /**
     * Means the activity record was created but an image upload threw an IOException.
     */
    public static final int ISSUE_IMG_FAIL = 2;
    /**
     * One builder is reused for every time dialog; each click replaces its view and buttons before
     * creating a new dialog.
     */
    AlertDialog.Builder m_builderSetDate;
    // imgView相关内容
    private GridviewAdapter m_grideViewAdapter;
    private GridView m_gridView;
    /**
     * Request code for the image chooser; onActivityResult only handles results carrying this
     * code.
     */
    private final int REQUEST_CODE_IMG = 12;
    private final String IMAGE_TYPE = "image/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_activity);

        // init context and requestQueue
        m_context = this;
        // The queue is tied to this screen and stopped in onDestroy.
        m_requestQueue = Volley.newRequestQueue(m_context);
        m_builderSetDate = new AlertDialog.Builder(m_context);
        m_self = this;
        m_loadingDialog = new LoadingDialog(m_context,R.style.loading_dialog);
        // The loading dialog cannot be dismissed by back press or outside touch, so the user waits
        // for the handler to act.
        m_loadingDialog.setCancelable(false);
        m_loadingDialog.setCanceledOnTouchOutside(false);

        // initView runs after setContentView, because it looks up views from that layout.
        initView();
    }

    /**
     * Whichever message is shown, pressing the button finishes the activity, so after any failure
     * the user leaves this screen.
     */
    private void showErrorDialog(Context context,String msg){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(R.drawable.loading_dialog_fail);
        dialog.setTitle("提示");
        dialog.setMessage(msg);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_context.finish();
            }
        });
        dialog.show();
    }

    // 初始化UI
    private void initView(){
        // 找到相应的控件
        m_etTitle = (EditText) findViewById(R.id.issue_ac_title);
        m_etContent = (EditText) findViewById(R.id.issue_ac_content);
        m_tvTypeTip = (TextView) findViewById(R.id.issue_ac_tv_tip);

        // 设置页面顶部布局
        m_ibtnBack = (ImageButton) findViewById(R.id.issue_ac_ibtn_back);
        m_ibtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                	// Back goes to MainActivity explicitly and then finishes this screen, so it is
                	// not kept on the back stack.
                	Intent intent = new Intent(m_context,MainActivity.class);
                	startActivity(intent);
                	m_self.finish();
            }
        });

        m_etFemaleCount = (EditText) findViewById(R.id.issue_ac_et_female);
        m_etMaleCount = (EditText) findViewById(R.id.issue_ac_et_male);

        // 初始化两个类型选择
        m_rgType = (RadioGroup) findViewById(R.id.issue_ac_rg_type);
        // The account type is stored as a string and parsed to an int here; 0 and 1 get a fixed
        // type and need no radio group.
        int accountType = Integer.parseInt(CLUtil.getNative(m_context, "accountType"));
        CLLog.log("accountType=" + accountType);
        if(accountType == 0 || accountType == 1){
            // 不需要选择
            m_rgType.setVisibility(View.GONE);
            m_tvTypeTip.setVisibility(View.GONE);
        }else{
            // 需要选择
            m_rgType.setVisibility(View.VISIBLE);
            m_tvTypeTip.setVisibility(View.VISIBLE);
        }
        m_rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                CLLog.log("checkId=" + checkedId);
                // Both count fields are hidden first, so switching from rg_other back to rg_person
                // hides them again.
                m_etMaleCount.setVisibility(View.GONE);
                m_etFemaleCount.setVisibility(View.GONE);
                switch (checkedId){
                    case R.id.rg_person:{
                        m_acType = 2;
                        m_etTitle.setHint("请输入个人活动主题");
                        break;
                    }
                    // Type 3 is the only type that shows the count fields, and the issue button
                    // requires both to be filled for it.
                    case R.id.rg_other:{
                        m_acType = 3;
                        m_etTitle.setHint("请输入班级,便于其他班级联系");
                        m_etMaleCount.setVisibility(View.VISIBLE);
                        m_etFemaleCount.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        // Any other checked id clears the type, which the issue button then
                        // rejects for accounts other than 0 or 1.
                        m_acType = -1;
                }
            }
        });
        // For account types 0 and 1 the radio group is hidden, so its listener never fires and the
        // type set here stays fixed.
        if(accountType == 0){
            m_acType = 0;
            m_etTitle.setHint("请输入社团活动主题");
            m_etContent.setHint("请输入社团活动内容");
        }
        if(accountType == 1){
            m_etTitle.setHint("请输入院系活动主题");
            m_etContent.setHint("请输入院系活动内容");
            m_acType = 1;
        }
        CLLog.log("m_acType=" + m_acType);
        // 设置发布按钮和时间选择
        m_btnAcTime = (Button) findViewById(R.id.issue_ac_time);
        m_btnAcTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh picker layout is inflated on each click, so each dialog gets its own
                // DatePicker and TimePicker.
                ViewGroup vg = (ViewGroup) LayoutInflater
                        .from(m_context)
                        .inflate(R.layout.date_time_picker, null);
                final DatePicker datePicker = (DatePicker) vg
                        .findViewById(R.id.date);
                final TimePicker timePicker = (TimePicker) vg
                        .findViewById(R.id.time);
                m_builderSetDate.setView(vg);
                m_builderSetDate.setTitle("选择时间");
                m_builderSetDate.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Note: how to get the date from the
                        // DatePicker and TimePicker
                        m_acImplementCal.set(datePicker.getYear(),datePicker.getMonth(),
                                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute());
                        // The flag is set only on confirm; cancelling leaves any earlier time and
                        // flag unchanged.
                        m_acSettingTime = true;
                        dialog.dismiss();
                        // Short label for the button. For 2 March at 14:05 the label reads "03-02
                        // 14:05"; the full year is only added when posting.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                        String timeString = sdf.format(m_acImplementCal.getTime());
                        m_btnAcTime.setText(timeString);

                    }
                });
                m_builderSetDate.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // 活动时间最早明日
                Calendar calendar = Calendar.getInstance();
                // Tomorrow at the current time of day becomes the earliest date. Opened at 20:00
                // on the 5th, the picker cannot go before the 6th.
                calendar.add(Calendar.DATE, 1);
                datePicker.setMinDate(calendar.getTime().getTime());
                // The picker opens on tomorrow. Its listener only logs and updates the local
                // calendar, while the confirm button reads the date straight from the pickers.
                datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        new OnDateChangedListener() {
                            public void onDateChanged(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                CLLog.log("year = " + year + " monthOfYear = " + monthOfYear
                                        + " dayOfMonth = " + dayOfMonth);
                                calendar.set(year, monthOfYear, dayOfMonth);
                            }
                        });
                CLLog.log(calendar.getTime().toString());
                // 24-hour mode keeps the picker in step with the HH pattern used when formatting
                // the time.
                timePicker.setIs24HourView(true);
                timePicker
                        .setOnTimeChangedListener(new OnTimeChangedListener() {
                            @Override
                            public void onTimeChanged(TimePicker view,
                                                      int hourOfDay, int minute) {
                                CLLog.log("hourOfDay = " + hourOfDay
                                        + " minute = " + minute);
                            }
                        });
                // A new dialog is built from the shared builder on every click.
                Dialog dialog = m_builderSetDate.create();
                dialog.show();
            }
        });
        // 设置发布图片选择
        m_gridView = (GridView) findViewById(R.id.issue_ac_grideview);
        // The adapter always shows one extra cell after the images, which acts as the add button.
        m_grideViewAdapter = new GridviewAdapter();
        m_gridView.setAdapter(m_grideViewAdapter);
        m_gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // 长按添加图片的格子时没有可删除的图片
                if(position >= m_grideViewAdapter.imgUriList.size()){

                }else{
                    // A long press on an image cell removes that URI by position, and the grid
                    // redraws with the later images moved back one place.
                    m_grideViewAdapter.imgUriList.remove(position);
                    m_grideViewAdapter.notifyDataSetChanged();
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        m_gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only the last cell, at index equal to the image count, opens the chooser. With
                // two images that is position 2.
                if(position == m_grideViewAdapter.imgUriList.size()){
                    // At most three images: with three picked, the add cell is at position 3, the
                    // size 3 fails the check, and a toast is shown instead.
                    if(m_grideViewAdapter.imgUriList.size() <= 2){
                        setImage();
                    }else{
                        Toast.makeText(m_context, "最多三张图片,长按可以删除之前选中的图片", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        m_btnIssue = (Button) findViewById(R.id.issue_ac_btn_issue);
        m_btnIssue.setOnClickListener(new OnClickListener() {
            @SuppressLint("SimpleDateFormat")
			@Override
            public void onClick(View v) {
                String title = m_etTitle.getText().toString();
                String content = m_etContent.getText().toString();
                // The user id saved locally at login is posted as the "id" field.
                String id = CLUtil.getNative(m_context, "userID");
                // The posted time includes the year, e.g. "2024-03-02 14:05" for the confirmed
                // calendar value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String time = sdf.format(m_acImplementCal.getTime());
                String femaleCount = m_etFemaleCount.getText().toString();
                String maleCount = m_etMaleCount.getText().toString();
                // matches must cover the whole title, so it needs at least four characters and no
                // whitespace at all: "abcd" passes, "ab cd" fails.
                final String regExTitle = "[^\\s]{4,}";
                // 判断标题是否有4个字符以上
                if(!title.matches(regExTitle)){
                    Toast.makeText(m_context, "标题不能少于4个字符", Toast.LENGTH_SHORT).show();;
                }else if(content.length() < 10){
                    Toast.makeText(m_context, "内容不能少于10个字符", Toast.LENGTH_SHORT).show();
                }else if(!m_acSettingTime){
                    Toast.makeText(m_context, "需要设置活动时间", Toast.LENGTH_SHORT).show();
                }else{
                    // 如果类型没有选择(表明是个人活动发布)，不允许发布这个活动
                    if(m_acType == -1){
                        int loginType = Integer.parseInt(CLUtil.getNative(m_context, "accountType"));
                        if(loginType == 0 || loginType == 1){
                        }else{
                            Toast.makeText(m_context, "请选择活动类型", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // 联谊活动需要填写男女生人数并附上联系方式
                    if(m_acType == 3){
                        // 如果不满足
                        if(maleCount.equals("") || femaleCount.equals("")){
                            Toast.makeText(m_context, "请输入有效的男生女生数量", Toast.LENGTH_SHORT).show();
                            return;
                        }else{
                            String phone = CLUtil.getNative(m_context, "phone");
                            content += "\n\n" + "男生人数:" + maleCount + "   女生人数:" + femaleCount + "\n" + "联系方式:" + phone;
                            title += "*联谊";
                        }
                    }
                    // 提交活动
                    issueAcInfo(id, title, content, time);
                }
            }
        });
    }
    /**
     * Posts the activity fields, then hands the result to the handler. On success it starts the
     * image uploads using the activity id the server returns.
     */
    private void issueAcInfo(final String id, final String title,
                             final String content, final String time) {
        Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                CLLog.log("&&&&&&&&&&issueAcInfo=" + response);
                // The response is parsed into AppActivitySkeleton; a null parse result or a false
                // success flag both count as failure.
                final AppActivitySkeleton aas = CLUtil.parseObject(response, AppActivitySkeleton.class);
                // 如果活动发布失败
                if(aas == null || !aas.isSuccess()){
                    CLLog.log("发布活动失败");
                    handler.sendEmptyMessage(ISSUE_FAIL);
                }else{
                    // 上传图片
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            try{
                                // Runs off the UI thread and iterates the adapter's live list, so
                                // the list is read while the user may still be on this screen.
                                for(Uri u : m_grideViewAdapter.imgUriList){
                                    // 利用MediaStore.Images.Media.getBitmap来获得图片
                                    ContentResolver resolver = getContentResolver();
                                    // Each image is decoded again from its URI, and a URI that
                                    // yields no bitmap is skipped.
                                    Bitmap bm =MediaStore.Images.Media.getBitmap(resolver, u);
                                    if(bm == null){
                                        continue;
                                    }
                                    // 设置宽高使其压缩到一定长度
                                    bm = CLUtil.resizeImage(bm, 500, 0);
                                    // A random UUID name gives each image its own file in
                                    // app-private storage and is also used as the uploaded name.
                                    String imgName = UUID.randomUUID().toString() + ".png";
                                    FileOutputStream out  = m_context.openFileOutput(imgName, MODE_PRIVATE);
                                    int bmpBytes = bm.getByteCount();
                                    CLLog.log("bm=" + bmpBytes/1024 + "K");
                                    // PNG is lossless, so the quality value of 10 has no effect
                                    // and size is reduced only by the earlier resize.
                                    bm.compress(Bitmap.CompressFormat.PNG, 10, out);
                                    out.flush();
                                    out.close();

                                    // 获得已经存入的bimtmap 并且上传
                                    FileInputStream fileInputStream = m_context.openFileInput(imgName);

                                    // The activity id from the server's response ties each image
                                    // to the newly created activity record.
                                    CLUtil.uploadImg(fileInputStream, aas.getActivityID(), imgName,0);
                                    fileInputStream.close();
                                }
                                CLLog.log("发布成功,跳转MainActivity");
                                // Success is sent only after every image has been handled; with no
                                // images it is sent straight away.
                                handler.sendEmptyMessage(ISSUE_SUCCESS);


                            }catch(IOException e){
                                // The first IOException stops the remaining uploads and reports
                                // ISSUE_IMG_FAIL, even though the activity itself was already
                                // created.
                                CLLog.log(e.toString());
                                handler.sendEmptyMessage(ISSUE_IMG_FAIL);
                            }

                        }
                    };
                    // Decoding, writing and uploading run on a plain thread so that they stay off
                    // the UI thread.
                    Thread t = new Thread(r);
                    t.start();
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	CLLog.log(error.toString());
            	handler.sendEmptyMessage(ISSUE_FAIL);
            }
        };
        // A form POST; Volley takes the body from getParams when the request is sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://203.0.113.10/collection/releaseactivity",
                listener, errorListener){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("title", title);
                params.put("content", content);
                params.put("time", time);
                // The type goes out as its decimal string, e.g. "3" for an activity with counts.
                params.put("type", m_acType+"");
                return params;
            }
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                // Keeps the default headers.
                return super.getHeaders();
            }
        };
        // The request is queued first, then the queue is started and the loading dialog shown.
        m_requestQueue.add(stringRequest);
        CLLog.log("reuquestQueque start");
        m_requestQueue.start();
        // The loading dialog stays up until the handler acts on a result message.
        m_loadingDialog.startLoadingStatus("正在发布信息...");
    }

    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == ISSUE_SUCCESS){
            	Toast.makeText(m_context, "成功发布活动", Toast.LENGTH_SHORT).show();
            	// The loading dialog is dismissed here before moving to MainActivity. The failure
            	// branches instead show an error dialog whose button finishes the screen.
            	m_loadingDialog.dismiss();
            	Intent intent = new Intent(m_context,MainActivity.class);
            	startActivity(intent);
            	m_self.finish();
            }
            if(msg.what == ISSUE_FAIL){
                showErrorDialog(m_context, "发布活动失败,请重新发布");
            }
            if(msg.what == ISSUE_IMG_FAIL){
                // The activity exists on the server at this point; only its images are incomplete.
                showErrorDialog(m_context, "活动发布成功,图片上传失败");
            }
        }
    };

    // 逐步降低质量压缩图片,直到小于100K
    private Bitmap compressImage(Bitmap image){
        // Compresses to PNG and recompresses while the result is over 100 KB, lowering the quality
        // value by 10 each pass (100, then 100, 90, 80...), then decodes the bytes back into a
        // bitmap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        CLLog.log("compressImage length=" + baos.toByteArray().length);
        while(baos.toByteArray().length / 1024 >100){
            baos.reset();
            image.compress(Bitmap.CompressFormat.PNG, options, baos);
            options -= 10;
            CLLog.log("option=" + options);
            CLLog.log("compressImage length=" + baos.toByteArray().length);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

    // 选择图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are only logged, and the image list is left unchanged.
        if (resultCode != RESULT_OK) {
            CLLog.log("IssueActivity ActivityResult resultCode error");
        }else{
            ContentResolver resolver = getContentResolver();
            if (requestCode == REQUEST_CODE_IMG) {
                try {
                    // 获得图片的uri
                    Uri originalUri = data.getData();
                    // 利用MediaStore.Images.Media.getBitmap来获得图片
                    Bitmap bm =MediaStore.Images.Media.getBitmap(resolver, originalUri);
                    if(bm == null){
                        return;
                    }else{
                        // 为image添加图片
                        CLLog.log(" m_grideViewAdapter.imgUriList.size() = " + m_grideViewAdapter.imgUriList.size());
                        // The three-image limit is checked again when the result arrives.
                        if(m_grideViewAdapter.imgUriList.size() > 2){
                            Toast.makeText(m_context, "最多三张图片,长按可以删除之前选中的图片", Toast.LENGTH_SHORT).show();
                        }else{
                            // Only the URI is stored; the grid and the uploader decode the bitmap
                            // again when they need it.
                            m_grideViewAdapter.imgUriList.add(originalUri);
                            m_grideViewAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (IOException e) {
                    CLLog.log(e.toString());
                    Toast.makeText(m_context, "无法读取该图片", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
    // 设置图片
    private void setImage(){
        Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
        getAlbum.setType(IMAGE_TYPE);
        startActivityForResult(getAlbum, REQUEST_CODE_IMG);
        CLLog.log("setImage");
        return;
    }

    /**
     * Backs the image grid: one cell per picked URI, followed by the add cell.
     */
    class GridviewAdapter extends BaseAdapter{
        /**
         * This list is shared by the grid, the click handlers, onActivityResult and the upload
         * thread.
         */
        List<Uri> imgUriList = new ArrayList<Uri>();
        /**
         * Taken when the adapter is built in initView, after the activity has been created.
         */
        ContentResolver resolver = getContentResolver();
        @Override
        public int getCount() {
            // The extra count is the add cell, so an empty list still shows one cell.
            return imgUriList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position, so getItem and getItemId both return the
            // index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 每次加载新的view 设置默认图，如果index对应小于数组则用数组中的图片设置目前imgView
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused: every call builds a new ImageView, and image cells decode
            // their bitmap again each time.
            ImageView ivTemp = new ImageView(m_context);
            if(position == imgUriList.size()){
                ivTemp.setImageResource(R.drawable.add_img);
            }else{
                try {
                    // 利用MediaStore.Images.Media.getBitmap来获得图片
                    Bitmap bm =MediaStore.Images.Media.getBitmap(resolver, imgUriList.get(position));
                    // Shrinks the image to a 120 by 120 thumbnail for the grid cell.
                    Bitmap bmPrepare = CLUtil.resizeImage(bm, 120, 120);
                    ivTemp.setImageBitmap(bmPrepare);
                } catch (IOException e) {
                    // If the image can no longer be read, the cell stays empty, but its URI
                    // remains in the list.
                    CLLog.log(e.toString());
                }
            }
            return ivTemp;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue when the screen is destroyed means pending requests are no longer
        // dispatched.
        m_requestQueue.stop();
    }
}
