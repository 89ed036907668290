/*
 * Settings screen that fills its views with the face image, phone, student id and name read
 * through CLUtil.getNative. Four rows open ModifyInfoActivity with an int MODIFY_INFO code: 1 for
 * layout_usrname, 2 for layout_password, 3 for layout_phone and 4 for layout_head_img. A fifth row
 * opens AboutUsActivity. The exit button asks for confirmation, then clears the "CONFIG"
 * preferences, starts LoginActivity and finishes the host activity. onStart reads the face, phone
 * and name again so that edits appear on return, while the student id is set only in onCreateView.
 */
package com.lorririx.collectioninfo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.activity.AboutUsActivity;
import com.lorririx.collectioninfo.activity.LoginActivity;
import com.lorririx.collectioninfo.activity.ModifyInfoActivity;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

public class SettingFragment extends Fragment {

    /**
     * Cached in onCreate and used for dialogs, intents, preference access and CLUtil.getNative
     * reads.
     */
    private Activity m_context;
    private Button m_exit;
    private SimpleDraweeView m_imgFaceView;
    TextView m_tvUsrName;
    TextView m_tvPhone;
    TextView m_tvStudentID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLLog.log("SettingFragment onCreate");
        m_context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLLog.log("SettingFragment onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.fragment_setting, container, false);
        m_exit = (Button) vg.findViewById(R.id.setting_exit);
        m_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(m_context).setTitle("系统提示").setMessage("请确认所有数据都保存后再推出系统！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every key in the private "CONFIG" file is removed. commit writes
                                // synchronously, so the file is empty before the login screen
                                // starts.
                                SharedPreferences sharedPreferences =m_context.getSharedPreferences("CONFIG", m_context.MODE_PRIVATE);
                                sharedPreferences.edit().clear().commit();
                                Intent intent = new Intent(m_context, LoginActivity.class);
                                startActivity(intent);
                                // Finishing the host removes it from the back stack, so pressing
                                // back from LoginActivity does not return to this screen.
                                m_context.finish();
                            }
                        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        m_imgFaceView = (SimpleDraweeView) vg.findViewById(R.id.setting_face_img);
        String faceUrl = CLUtil.getNative(m_context, "faceUrl");
        // The image URL is the fixed upload path with the stored "faceUrl" value appended. For
        // example, a stored value of "a.png" loads ".../UserLicense/a.png".
        m_imgFaceView.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/" + faceUrl));

        ViewGroup vg1 = (ViewGroup) vg.findViewById(R.id.layout_usrname);
        vg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, ModifyInfoActivity.class);
                // The receiving activity uses this int code to decide which field to edit; this
                // row sends 1.
                intent.putExtra("MODIFY_INFO", 1);
                startActivity(intent);
            }
        });

        ViewGroup vg2 = (ViewGroup) vg.findViewById(R.id.layout_phone);
        vg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, ModifyInfoActivity.class);
                intent.putExtra("MODIFY_INFO", 3);
                startActivity(intent);
            }
        });

        ViewGroup vg3 = (ViewGroup) vg.findViewById(R.id.layout_head_img);
        vg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, ModifyInfoActivity.class);
                intent.putExtra("MODIFY_INFO", 4);
                startActivity(intent);
            }
        });

        ViewGroup vg4 = (ViewGroup) vg.findViewById(R.id.layout_about_us);
        vg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, AboutUsActivity.class);
                startActivity(intent);
            }
        });

        ViewGroup vg5 = (ViewGroup) vg.findViewById(R.id.layout_password);
        vg5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, ModifyInfoActivity.class);
                intent.putExtra("MODIFY_INFO", 2);
                startActivity(intent);
            }
        });

        String phone = CLUtil.getNative(m_context, "phone");
        m_tvPhone = (TextView) vg.findViewById(R.id.setting_phone);
        m_tvPhone.setText(phone);

        String studentID = CLUtil.getNative(m_context, "studentID");
        // Only this view is not refreshed in onStart, so its text comes from this single read.
        m_tvStudentID = (TextView) vg.findViewById(R.id.setting_studentID);

        String usrName = CLUtil.getNative(m_context, "name");
        m_tvUsrName = (TextView)vg.findViewById(R.id.setting_usrname);
        m_tvUsrName.setText(usrName);



        m_tvStudentID.setText(studentID);
        return vg;
    }

    @Override
    public void onStart() {
        super.onStart();
        CLLog.log("SettingFragment onStart");

        // onStart runs after onCreateView and again each time the fragment becomes visible.
        // Re-reading these three values shows changes saved while ModifyInfoActivity was on top.
        String faceUrl = CLUtil.getNative(m_context, "faceUrl");
        m_imgFaceView.setImageURI(Uri.parse("http://203.0.113.10/collection/upload/img/UserLicense/" + faceUrl));

        String phone = CLUtil.getNative(m_context, "phone");
        m_tvPhone.setText(phone);

        String usrName = CLUtil.getNative(m_context, "name");
        m_tvUsrName.setText(usrName);
    }
}
