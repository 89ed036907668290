/*
 * Shows a dialog with a status image and message that can switch between loading, success and
 * failure states. onCreate inflates the layout, looks up both views and starts the loading
 * animation on the image. Each start method calls show() first, which on the first call runs
 * onCreate, so the views and animation exist before the method touches them.
 */
package com.lorririx.collectioninfo.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.util.CLLog;

public class LoadingDialog extends Dialog {
	Context    m_context;
	ImageView  m_imgLoadingImage;
	TextView   m_tvLoadingStatus;
	Animation  m_animation;

	public LoadingDialog(Context context) {
		super(context);
		m_context = context;
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		m_context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loading_dialog);
		
		m_imgLoadingImage = (ImageView)findViewById(R.id.loading_dialog_img);
		m_tvLoadingStatus = (TextView) findViewById(R.id.loading_dialog_text);		
		if(m_tvLoadingStatus == null) {
			CLLog.log("m_tvLoadingStatus = null");			
		}
		//初始化加载图片转动的动画
		m_animation = AnimationUtils.loadAnimation(m_context, R.anim.anim_loading_img); //加载动画
		// The animation starts as soon as the dialog is first created, before any start method
		// sets its text.
		m_imgLoadingImage.startAnimation(m_animation);
	}
	
	public void startLoadingStatus(String msg) {
		        
		show();
		m_tvLoadingStatus.setText(msg);
		m_imgLoadingImage.setImageResource(R.drawable.loading_dialog_loading);
		// The animation is restarted here because the success and failure methods clear it.
		m_imgLoadingImage.startAnimation(m_animation);
		
	}
	public void startFinishStatus(String msg) {
				
		show();
		// Clearing first stops the success image from spinning with the leftover loading
		// animation.
		m_imgLoadingImage.clearAnimation();
		m_imgLoadingImage.setImageResource(R.drawable.loading_dialog_success);
		m_tvLoadingStatus.setText(msg);
		
	}
	public void startFailStatus(String msg) {
		
		show();
		m_imgLoadingImage.clearAnimation();
		m_imgLoadingImage.setImageResource(R.drawable.loading_dialog_fail);
		m_tvLoadingStatus.setText(msg);
	}
	
}
