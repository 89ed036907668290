/*
 * Shows a first-run guide. initC records a SharedPreferences flag on the first launch, and on any
 * later launch it sends the user straight to LoginActivity. The guide is four image pages in a
 * ViewPager with a row of dots. The pager is hidden in onCreate and faded in when onStart posts a
 * message to m_handler. Each page change moves the highlighted dot, and the last page swaps the
 * dots for a start button that opens LoginActivity.
 */
package com.lorririx.collectioninfo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.lorririx.collectioninfo.R;

import java.util.ArrayList;
import java.util.List;

public class PerviousActivity extends BaseActivity {

    Activity m_context;

    ViewPager m_viewPager;
    ViewGroup m_layoutPagerTip;

    ViewGroup m_layoutStart;
    Button m_btnStart;

    /**
     * m_viewList holds the page views that GuidePageAdapter serves. m_viewDots is matched to it by
     * index, one dot per page.
     */
    List<View> m_viewList;
    List<ImageView> m_viewDots;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pervious);

        m_context = PerviousActivity.this;

        // finish() inside initC does not end onCreate early, so initView and the hiding step below
        // still run.
        initC();

        initView();


        // The pager stays hidden until the handler reveals it with the show animation.
        m_viewPager.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Posting through the handler makes the reveal run on a later main-loop turn, after
        // onStart returns. It repeats every time the activity starts again.
        m_handler.sendEmptyMessage(0);
    }

    Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                m_viewPager.setVisibility(View.VISIBLE);

                Animation ani = AnimationUtils.loadAnimation(m_context, R.anim.previous_to_show);
                m_viewPager.startAnimation(ani);

            }

        }
    };

    private void initC() {
        // The default of false makes a missing key count as a first run.
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("SHOW_FIRST", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean showFirst = sharedPreferences.getBoolean("show_first", false);

        if (showFirst == false) {
            editor.putBoolean("show_first", true);
            // commit writes the flag synchronously, so it is stored before the guide is shown.
            editor.commit();
        } else {
            Intent intent = new Intent(m_context, LoginActivity.class);
            startActivity(intent);
            m_context.finish();
        }


    }

    private void initView() {
        m_viewPager = (ViewPager) this.findViewById(R.id.viewpager);

        m_layoutPagerTip = (ViewGroup) this.findViewById(R.id.layout_pager_tip);
        m_layoutStart = (ViewGroup) this.findViewById(R.id.layout_previous_start);

        m_btnStart = (Button) this.findViewById(R.id.previous_btn_start);
        m_btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, LoginActivity.class);
                startActivity(intent);
                m_context.finish();
            }
        });

        LayoutInflater lf = getLayoutInflater();
        // The four pages share one item layout and differ only in their drawable. They are
        // inflated without a parent so the adapter can add them to the pager.
        ViewGroup vg1 = (ViewGroup) lf.inflate(R.layout.viewpager_item, null);
        ImageView imgView = (ImageView) vg1.findViewById(R.id.viewpager_item_img);
        imgView.setImageResource(R.drawable.previous_img_1);
        ViewGroup vg2 = (ViewGroup) lf.inflate(R.layout.viewpager_item, null);
        imgView = (ImageView) vg2.findViewById(R.id.viewpager_item_img);
        imgView.setImageResource(R.drawable.previous_img_2);
        ViewGroup vg3 = (ViewGroup) lf.inflate(R.layout.viewpager_item, null);
        imgView = (ImageView) vg3.findViewById(R.id.viewpager_item_img);
        imgView.setImageResource(R.drawable.previous_img_3);
        ViewGroup vg4 = (ViewGroup) lf.inflate(R.layout.viewpager_item, null);
        imgView = (ImageView) vg4.findViewById(R.id.viewpager_item_img);
        imgView.setImageResource(R.drawable.previous_img_4);

        m_viewList = new ArrayList<>();
        m_viewList.add(vg1);
        m_viewList.add(vg2);
        m_viewList.add(vg3);
        m_viewList.add(vg4);


        m_viewDots = new ArrayList<>();
        ImageView imgViewTemp = null;
        // One dot is created per page. Dot 0 starts selected to match the pager's initial page 0.
        for (int i = 0; i < m_viewList.size(); i++) {
            imgViewTemp = new ImageView(m_context);
            // The padding is in raw pixels: 5 on the left and right, none above or below.
            imgViewTemp.setPadding(5, 0, 5, 0);
            if (i == 0) {
                imgViewTemp.setImageResource(R.drawable.pager_selected);
            } else {
                imgViewTemp.setImageResource(R.drawable.pager_not_selected);
            }

            m_viewDots.add(imgViewTemp);
            m_layoutPagerTip.addView(imgViewTemp);
        }


        m_viewPager.setAdapter(new GuidePageAdapter());

        m_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each selection first restores the dots-visible state, so swiping back from the
                // last page hides the start button again.
                m_layoutPagerTip.setVisibility(View.VISIBLE);
                m_layoutStart.setVisibility(View.GONE);

                for (ImageView item : m_viewDots) {
                    item.setImageResource(R.drawable.pager_not_selected);
                }


                // position indexes both lists. With four pages, position 3 highlights the fourth
                // dot and then takes the last-page branch below.
                m_viewDots.get(position).setImageResource(R.drawable.pager_selected);

                // the last page shows the start button instead of the dots
                if (position == m_viewList.size() - 1) {
                    m_layoutPagerTip.setVisibility(View.GONE);
                    m_layoutStart.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Serves the fixed, pre-inflated page views. Pages are re-added and removed rather than
     * recreated.
     */
    class GuidePageAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return m_viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check
            // matches a view to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the page view to the pager and returns that same view as the page's key.
            container.addView(m_viewList.get(position), 0);

            return m_viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. The same instance is added again when its page comes back
            // into range.
            container.removeView(m_viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // The default answer, POSITION_UNCHANGED, keeps every page where it is, which fits a
            // list that never changes.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }
    }
}
