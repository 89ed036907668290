/*
 * Lets the signed-in user change one profile item, picked by the integer extra MODIFY_INFO: 1 user
 * name, 2 password, 3 phone number, 4 face image. onCreate reads the type and builds the request
 * queue and loading dialog before initUI shows the matching inputs. The finish button checks the
 * text and calls ModifyInfo. Types 1 to 3 are POSTed with Volley, and the reply's phone, name and
 * password are cached locally. Type 4 uploads the picture that onActivityResult saved on a
 * background thread. Both paths report to m_handler, which shows success or failure on the dialog
 * and, on success, returns to MainActivity a second later.
 */
package com.lorririx.collectioninfo.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorririx.collectioninfo.CustomView.LoadingDialog;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class ModifyInfoActivity extends BaseActivity {

    //ui
    Button m_btnBack;
    Button m_btnFinish;
    Button m_btnModifyFaceImg;

    TextView m_tvHeadName;
    SimpleDraweeView m_headImgView;

    EditText m_etModifyInfoContent;
    EditText m_etModifyInfoContentAgain;

    ViewGroup m_layoutFace;
    ViewGroup m_layoutInfo;

    RequestQueue m_requestQueue;
    Activity m_context;

    LoadingDialog m_loadingDialog;
    /**
     * Background thread that writes the picked picture to imgface.png. The upload task joins it so
     * the file is read only after that write ends. Picking again replaces the reference with the
     * newest thread.
     */
    Thread m_storeImgThread;

    /**
     * Message codes for m_handler. FINISH and FAIL come from the request or upload paths. Each one
     * schedules its follow-up code, FINISH_JUMP or FAIL_DISMISS_DIALOG, 1000 ms later.
     */
    public static final int MODIFY_INFO_FINISH = 0;
    public static final int MODIFY_INFO_FAIL = 1;
    public static final int MODIFY_INFO_FINISH_JUMP = 2;
    public static final int MODIFY_INFO_FAIL_DISMISS_DIALOG = 3;

    /**
     * The item being edited. It stays -1 when the extra is absent, and initUI then disables the
     * form.
     */
    int modifyType = -1;


    /**
     * Lets onActivityResult tell the image picker's result apart from other results.
     */
    private final int REQUEST_CODE_IMG = 12;
    private final String IMAGE_TYPE = "image/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_info);

        Intent intent = getIntent();
        modifyType = intent.getIntExtra("MODIFY_INFO", -1);
        m_context = ModifyInfoActivity.this;

        CLLog.log("modifyType = " + modifyType);


        // Used only by ModifyInfo for types 1 to 3, and stopped in onDestroy.
        m_requestQueue = Volley.newRequestQueue(m_context);

        m_loadingDialog = new LoadingDialog(m_context, R.style.loading_dialog);
        // The user cannot dismiss the dialog while a change is in flight; only m_handler closes
        // it.
        m_loadingDialog.setCancelable(false);
        m_loadingDialog.setCanceledOnTouchOutside(false);


        // initUI branches on modifyType, so it must run after the extra has been read.
        initUI();
    }

    private void initUI() {
        m_layoutFace = (ViewGroup) this.findViewById(R.id.modify_info_layout1);
        m_layoutInfo = (ViewGroup) this.findViewById(R.id.modify_info_layout2);

        m_tvHeadName = (TextView) this.findViewById(R.id.modify_info_head_name);
        m_headImgView = (SimpleDraweeView) this.findViewById(R.id.modify_info_face_img);

        m_btnModifyFaceImg = (Button) this.findViewById(R.id.modify_info_btn_face);
        m_btnModifyFaceImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImage();
            }
        });

        m_btnBack = (Button) this.findViewById(R.id.modify_back);
        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts a new MainActivity and finishes this screen instead of only popping
                // it.
                Intent intent = new Intent(m_context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        m_btnFinish = (Button) this.findViewById(R.id.modify_finish);
        m_btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = CLUtil.getNative(m_context, "userID");
                // For type 4 this text is ignored, because ModifyInfo uploads the saved image
                // instead.
                String info = m_etModifyInfoContent.getText().toString();

                switch (modifyType) {
                    // The name must be one or more characters from the listed CJK ideograph ranges
                    // or word characters (letters, digits, underscore). An empty field fails the
                    // +, so "ab_1" passes while "" and "a b" show the toast.
                    case 1: {
                        //昵称,中文,英文,数字
                        if (Pattern.matches("^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]+$", info) == false) {
                            Toast.makeText(m_context, "昵称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        //密码5-15位数字或字母
                        String infoAgain = m_etModifyInfoContentAgain.getText().toString();
                        // Both fields must be 5 to 15 ASCII letters or digits. "abc12" passes, but
                        // "abc1" is too short and "abc_12" contains a disallowed character.
                        if (Pattern.matches("^[a-zA-Z0-9]{5,15}$", info) == false
                                ||
                                Pattern.matches("^[a-zA-Z0-9]{5,15}$", infoAgain) == false
                                ) {
                            Toast.makeText(m_context, "密码格式不正确,5到15为的数字或字母", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The match is checked only after both formats pass, so when both checks
                        // fail the user sees the format message.
                        if (info.equals(infoAgain) == false) {
                            Toast.makeText(m_context, "两次输入密码不一样", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        break;
                    }
                    case 3: {
                        // The number must be exactly 11 digits and nothing else, so a leading
                        // plus, spaces or dashes are rejected.
                        if (Pattern.matches("^\\d{11}$", info) == false) {
                            Toast.makeText(m_context, "手机号不正确", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    }
                    // Type 4 needs no text check and goes straight to the upload. For -1 the
                    // button was already disabled in initUI.
                    default:
                        break;
                }


                ModifyInfo(id, modifyType, info);
            }
        });


        // The fields are looked up after the finish listener is attached. That works because the
        // listener reads them only when clicked, after initUI has returned.
        m_etModifyInfoContent = (EditText) this.findViewById(R.id.modify_info_content);
        m_etModifyInfoContentAgain = (EditText) this.findViewById(R.id.modify_info_content_again);


        // Only the layout for the chosen type is made visible. Type 2 also shows the confirmation
        // field used by the password check.
        switch (modifyType) {
            case 1:{
                m_layoutInfo.setVisibility(View.VISIBLE);
                m_tvHeadName.setText("修改用户名");
                m_etModifyInfoContent.setHint("新的用户名");
                break;
            }
            case 2: {
                m_layoutInfo.setVisibility(View.VISIBLE);
                m_etModifyInfoContentAgain.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                m_layoutInfo.setVisibility(View.VISIBLE);
                m_etModifyInfoContent.setHint("新的手机号");
                break;
            }
            case 4: {
                m_layoutFace.setVisibility(View.VISIBLE);

                String faceUrl = CLUtil.getNative(m_context,"faceUrl");
                // faceUrl holds only a file name, which is appended to the server's image folder.
                // The upload path stores the same kind of name after a successful upload.
                m_headImgView.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/"+faceUrl));
                break;
            }
            // Any other value, including the -1 default, disables the finish button and the input,
            // so ModifyInfo cannot be reached.
            default: {
                m_btnFinish.setEnabled(false);
                m_etModifyInfoContent.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Starts the change and then shows the loading dialog. The outcome arrives later as
     * MODIFY_INFO_FINISH or MODIFY_INFO_FAIL on m_handler.
     */
    private void ModifyInfo(final String userId, final int type, final String content) {

        if(type != 4) {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String loadData) {

                    CLLog.log("ModifyInfoActivity loadData=" + loadData);

                    // A reply that fails to parse (null) and a reply whose success flag is false
                    // are both reported as failure.
                    AppUser au = CLUtil.parseObject(loadData, AppUser.class);

                    if (au != null && au.isSuccess() == true) {
                        // All three fields are overwritten from the server's reply, not just the
                        // edited one, so the local cache mirrors what the server returned.
                        CLUtil.storeNative(m_context, "phone", au.getPhone());
                        CLUtil.storeNative(m_context, "name", au.getName());
                        CLUtil.storeNative(m_context, "password", au.getPassword());

                        m_handler.sendEmptyMessage(MODIFY_INFO_FINISH);
                    } else {
                        m_handler.sendEmptyMessage(MODIFY_INFO_FAIL);
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    m_handler.sendEmptyMessage(MODIFY_INFO_FAIL);
                }
            };


            // The form body carries id, modifyType as a decimal string (for example "2"), and the
            // raw info text.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10/collection/modifypersonalinfo", listener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", userId);
                    params.put("modifyType", type + "");
                    params.put("info", content);

                    return params;
                }
            };


            // Each attempt times out after 5000 ms, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            m_requestQueue.add(stringRequest);
            m_requestQueue.start();
        }else{

            // Runs on its own thread, so it may block while waiting and uploading. Results reach
            // the UI only through m_handler.
            Runnable editImgTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        CLLog.log("upload face start...");
                        // Waits for the background PNG write started in onActivityResult, if there
                        // was one, so the upload does not read a partial file.
                        if (m_storeImgThread != null) {
                            m_storeImgThread.join();
                        }

                        // openFileInput throws FileNotFoundException, an IOException, when no
                        // picture has been saved. The catch below then reports MODIFY_INFO_FAIL.
                        FileInputStream fileInputStream = m_context.openFileInput("imgface.png");
                        if(fileInputStream == null) {
                            CLLog.log("imgface fileInputStream null");
                        }

                        // Each upload gets a fresh random name such as "<uuid>.png", so a new face
                        // never reuses an old file name.
                        UUID uuid = UUID.randomUUID();
                        String fileName = uuid.toString() + ".png";

                        String userID = CLUtil.getNative(m_context,"userID");
                        boolean res = CLUtil.uploadImg(fileInputStream, userID,fileName, 1);
                        fileInputStream.close();

                        CLLog.log("upload face end...");

                        if(res == true){
                            //store
                            CLUtil.storeNative(m_context,"faceUrl",fileName);
                            m_handler.sendEmptyMessage(MODIFY_INFO_FINISH);
                        }else{
                            m_handler.sendEmptyMessage(MODIFY_INFO_FAIL);
                        }

                    } catch (IOException | InterruptedException ex) {
                        CLLog.log(ex.toString());
                        m_handler.sendEmptyMessage(MODIFY_INFO_FAIL);
                    }
                }
            };

            Thread thread = new Thread(editImgTask);
            thread.start();
        }

        // This runs on the main thread before m_handler can process any result, so the handler's
        // dismiss always comes after this start.
        m_loadingDialog.startLoadingStatus("正在修改中");

    }

    /**
     * Created with no Looper argument, so it runs on the thread that built the activity, the main
     * thread. Worker-thread results are handled there.
     */
    Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each message first closes the dialog. FINISH and FAIL then reopen it in a finish or
            // fail state for one second.
            m_loadingDialog.dismiss();

            if (msg.what == MODIFY_INFO_FINISH) {
                m_loadingDialog.startFinishStatus("修改成功");
                postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    m_handler.sendEmptyMessage(MODIFY_INFO_FINISH_JUMP);
                                }
                            }

                        , 1000);
            }
            if (msg.what == MODIFY_INFO_FAIL) {
                m_loadingDialog.startFailStatus("修改失败");
                postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    m_handler.sendEmptyMessage(MODIFY_INFO_FAIL_DISMISS_DIALOG);
                                }
                            }

                        , 1000);
            }

            // The delayed success step closes the dialog, starts MainActivity and finishes this
            // screen.
            if (msg.what == MODIFY_INFO_FINISH_JUMP) {
                m_loadingDialog.dismiss();

                Intent intent = new Intent(m_context, MainActivity.class);
                startActivity(intent);
                m_context.finish();
            }

            if (msg.what == MODIFY_INFO_FAIL_DISMISS_DIALOG) {
                m_loadingDialog.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue's dispatchers when the screen is destroyed.
        m_requestQueue.stop();
    }


    private void setImage() {
        Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
        getAlbum.setType(IMAGE_TYPE);
        startActivityForResult(getAlbum, REQUEST_CODE_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the shown image and any saved imgface.png unchanged.
        if (resultCode != RESULT_OK) {
            CLLog.log("RegActivity ActivityResult resultCode error");
            return;
        }
        final ContentResolver resolver = getContentResolver();
        if (requestCode == REQUEST_CODE_IMG) {
            try {
                Uri originalUri = data.getData();
                if (originalUri == null) {
                    CLLog.log("执行 REG 没有获得有效图片");
                } else {
                    Bitmap bmAll = MediaStore.Images.Media.getBitmap(resolver, originalUri);

                    // The picture is scaled to 80 by 80 before it is shown and saved, so the file
                    // that gets uploaded is this small version.
                    final Bitmap bm = CLUtil.resizeImage(bmAll, 80, 80);

                    m_headImgView.setImageBitmap(bm);

                    CLLog.log("storeImg...");

                    Runnable editImgTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FileOutputStream fileOutputStream = m_context.openFileOutput("imgface.png", MODE_PRIVATE);
                                // PNG is lossless, so Android ignores the quality value 90.
                                // Writing happens off the main thread, and the upload joins this
                                // thread.
                                bm.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                                fileOutputStream.close();
                            } catch (IOException ex) {
                                CLLog.log(ex.toString());
                            }
                        }
                    };

                    m_storeImgThread = new Thread(editImgTask);
                    m_storeImgThread.start();
                }
            } catch (IOException e) {
                CLLog.log(e.toString());
            }
        }
    }

}
