/*
 * Shows the about-us screen, whose back button opens MainActivity and finishes this activity.
 */
package com.lorririx.collectioninfo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lorririx.collectioninfo.R;

public class AboutUsActivity extends BaseActivity {
	Context     m_context;
	ImageButton m_btnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		// Inside the click listener "this" is the listener, not the activity.
		m_context = this;
		
		// Views can only be looked up after setContentView, so initView must run after it.
		initView();
	}

	private void initView() {
		m_btnBack = (ImageButton)findViewById(R.id.about_us_ibtn_back);
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(m_context, MainActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back from MainActivity
				// does not return here.
				finish();
			    
			}
		});
	}
	
	

}
