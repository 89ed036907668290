package com.lorririx.collectioninfo.activity;

import android.app.Activity;

/**
 * 所有界面的基类; 各界面都带有自己的顶部栏, 不使用ActionBar.
 */
public class BaseActivity extends Activity {
}
