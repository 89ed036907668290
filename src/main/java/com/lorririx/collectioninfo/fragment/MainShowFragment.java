/*
 * Shows four pull-to-refresh lists of activities, one per category, with one visible at a time and
 * selected by four text tabs. Category indexes run from 0 to 3 in the order society, faculty,
 * person, other. The same index picks the tab colouring in certainClick, the request type in
 * loadData, and the list, adapter and view that a response fills. onCreate builds the lists and
 * adapters, onCreateView binds them to the views, and onActivityCreated loads category 0. onStart
 * measures the screen for the row images and plays the cover slide-out once. Tapping a row opens
 * ConcreteInfoActivity with that activity's ID.
 */
package com.lorririx.collectioninfo.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.lorririx.collectioninfo.R;
import com.lorririx.collectioninfo.activity.ConcreteInfoActivity;
import com.lorririx.collectioninfo.activity.MainActivity;
import com.lorririx.collectioninfo.model.AppActivitySkeleton;
import com.lorririx.collectioninfo.util.CLLog;
import com.lorririx.collectioninfo.util.CLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainShowFragment extends Fragment {

	private PullToRefreshListView m_pullListViewSociety; // 社团域活动列表
	private PullToRefreshListView m_pullListViewFaculty; // 院系域活动列表
	private PullToRefreshListView m_pullListViewPerson; // 个人域活动列表
	private PullToRefreshListView m_pullListViewOther; // 联谊域活动列表
	private TextView m_tvSociety; // 社团域
	private TextView m_tvFaculty; // 院系域
	private TextView m_tvPerson; // 个人域
	private TextView m_tvOther; // 联谊域

	/**
	 * Each adapter holds a reference to the matching m_listData list, not a copy. loadData changes
	 * those lists in place, so the lists must never be swapped for new objects or the adapters
	 * would keep showing the old ones.
	 */
	MainShowInfoAdapter m_listAdapterSociety;
	MainShowInfoAdapter m_listAdapterFaculty;
	MainShowInfoAdapter m_listAdapterPerson;
	MainShowInfoAdapter m_listAdapterOther;

	/**
	 * A cover layout over the lists. onStart slides it out or hides it.
	 */
	private LinearLayout m_layoutAni;

	/**
	 * Set in onStart from the display metrics and read by the adapter to size row images.
	 */
	private int m_widthPixels;
	private int m_heightPixels;

	// 数据源
	List<AppActivitySkeleton> m_listDataSociety;
	List<AppActivitySkeleton> m_listDataFaculty;
	List<AppActivitySkeleton> m_listDataPerson;
	List<AppActivitySkeleton> m_listDataOther;
	Context m_context;

	boolean m_needAnimation = true;// 是否需要主界面的动画
	/**
	 * This starts false because onActivityCreated already loads category 0. The other three start
	 * true so that the first tap on their tab fetches data.
	 */
	boolean m_needRefreshSociety = false; // 是否需要刷新社团列表
	boolean m_needRefreshFaculty = true; // 是否需要刷新院系列表
	boolean m_needFreshPerson = true; // 是否需要刷新个人列表
	boolean m_needRefreshOther = true; // 是否需要刷新联谊列表

	/**
	 * Set true in onStart and false in onStop, so other code can ask through isM_mainShowVisible
	 * whether the fragment is between those two calls.
	 */
	boolean m_mainShowVisible = true; // 是否可见

	RequestQueue m_requestQueue;

	/**
	 * Runs before onCreateView, so the data lists and adapters exist by the time the views bind to
	 * them. The request queue created here is reused by every loadData call and stopped in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CLLog.log("MainShowFragment onCreate");
		m_context = getActivity();
		m_requestQueue = Volley.newRequestQueue(m_context);

		m_listDataSociety = new ArrayList<AppActivitySkeleton>();
		m_listDataFaculty = new ArrayList<AppActivitySkeleton>();
		m_listDataPerson = new ArrayList<AppActivitySkeleton>();
		m_listDataOther = new ArrayList<AppActivitySkeleton>();

		m_listAdapterSociety = new MainShowInfoAdapter();
		m_listAdapterSociety.setList(m_listDataSociety);
		m_listAdapterFaculty = new MainShowInfoAdapter();
		m_listAdapterFaculty.setList(m_listDataFaculty);
		m_listAdapterPerson = new MainShowInfoAdapter();
		m_listAdapterPerson.setList(m_listDataPerson);
		m_listAdapterOther = new MainShowInfoAdapter();
		m_listAdapterOther.setList(m_listDataOther);

	}

	/**
	 * Lets the host ask for the slide-out animation to run again on the next onStart.
	 */
	public void setM_needAnimation(boolean m_needAnimation) {
		this.m_needAnimation = m_needAnimation;
	}

	public boolean isM_mainShowVisible() {
		return m_mainShowVisible;
	}

	public void setM_mainShowVisible(boolean m_mainShowVisible) {
		this.m_mainShowVisible = m_mainShowVisible;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadData(0);
		CLLog.log("MainShowFragment onActivityCreated");
	}

	/**
	 * Depends on m_layoutAni, which onCreateView assigns. The lifecycle runs onCreateView before
	 * onStart, so the field is already set here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		CLLog.log("MainShowFragment onStart");
		setM_mainShowVisible(true);

		// 获得屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		display.getMetrics(dm);
		m_widthPixels = dm.widthPixels;
		m_heightPixels = dm.heightPixels;

		// The animation plays only once per request. The flag is cleared right away, so later
		// starts just hide the cover at once.
		if (m_needAnimation) {

			Animation aniSlideOut = AnimationUtils.loadAnimation(m_context,
					R.anim.main_show_slide_out);
			aniSlideOut
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Hides the cover when the slide finishes so it no longer sits over
							// the lists.
							m_layoutAni.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
			m_layoutAni.startAnimation(aniSlideOut);
			m_needAnimation = false;
		} else {
			m_layoutAni.setVisibility(View.GONE);
		}

	};

	/**
	 * 创建页面及其控件
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CLLog.log("MainShowFragment onCreateView");
		// Each tab shows its own list and hides the other three. Each list's refresh listener
		// calls loadData with the same index its tab passes to certainClick.
		ViewGroup result = (ViewGroup) inflater.inflate(
				R.layout.fragment_main_show, container, false);

		// 各类活动列表
		m_pullListViewSociety = (PullToRefreshListView) result
				.findViewById(R.id.listview_society);
		m_pullListViewFaculty = (PullToRefreshListView) result
				.findViewById(R.id.listview_faculty);
		m_pullListViewPerson = (PullToRefreshListView) result
				.findViewById(R.id.listview_person);
		m_pullListViewOther = (PullToRefreshListView) result
				.findViewById(R.id.listview_other);

		// 社团
		m_tvSociety = (TextView) result.findViewById(R.id.main_show_society);
		m_tvSociety.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_pullListViewSociety.setVisibility(View.VISIBLE);
				m_pullListViewOther.setVisibility(View.GONE);
				m_pullListViewPerson.setVisibility(View.GONE);
				m_pullListViewFaculty.setVisibility(View.GONE);

				// Refreshes when the flag is set or when the list is still empty, for example
				// after an earlier load that returned nothing or failed. setRefreshing(true) puts
				// the view into its refreshing state, and the registered onRefresh listener then
				// calls loadData. The flag is cleared so later taps only switch the view.
				if (m_needRefreshSociety || m_listDataSociety.size() <= 0) {
					m_pullListViewSociety.setRefreshing(true);
					m_needRefreshSociety = false;
				}
				certainClick(0);
			}

		});

		// 院系
		m_tvFaculty = (TextView) result.findViewById(R.id.main_show_acadmy);
		m_tvFaculty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_pullListViewFaculty.setVisibility(View.VISIBLE);
				m_pullListViewOther.setVisibility(View.GONE);
				m_pullListViewPerson.setVisibility(View.GONE);
				m_pullListViewSociety.setVisibility(View.GONE);

				if (m_needRefreshFaculty || m_listDataFaculty.size() <= 0) {
					m_pullListViewFaculty.setRefreshing(true);
					m_needRefreshFaculty = false;
				}
				certainClick(1);
			}

		});

		// 个人
		m_tvPerson = (TextView) result.findViewById(R.id.main_show_person);
		m_tvPerson.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_pullListViewPerson.setVisibility(View.VISIBLE);
				m_pullListViewSociety.setVisibility(View.GONE);
				m_pullListViewOther.setVisibility(View.GONE);
				m_pullListViewFaculty.setVisibility(View.GONE);

				if (m_needFreshPerson || m_listDataPerson.size() <= 0) {
					m_pullListViewPerson.setRefreshing(true);
					m_needFreshPerson = false;
				}
				certainClick(2);
			}
		});

		// 联谊
		m_tvOther = (TextView) result.findViewById(R.id.main_show_other);
		m_tvOther.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_pullListViewOther.setVisibility(View.VISIBLE);
				m_pullListViewSociety.setVisibility(View.GONE);
				m_pullListViewPerson.setVisibility(View.GONE);
				m_pullListViewFaculty.setVisibility(View.GONE);

				if (m_needRefreshOther || m_listDataOther.size() <= 0) {
					m_pullListViewOther.setRefreshing(true);
					m_needRefreshOther = false;
				}
				certainClick(3);
			}
		});

		// 设置下拉监听事件
		m_pullListViewSociety
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pulling down a list, or calling setRefreshing on it, reloads only that
						// category.
						loadData(0);
					}
				});

		m_pullListViewFaculty
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData(1);
					}
				});

		m_pullListViewPerson
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData(2);
					}
				});

		m_pullListViewOther
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData(3);
					}
				});

		// ListView的Adapter设置
		m_pullListViewSociety.getRefreshableView().setAdapter(
				m_listAdapterSociety);
		// 设置点击监听事件
		m_pullListViewSociety.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						CLLog.log("mainAcitivity item pos = " + position);
						// The position counts one row ahead of the data list, so it is moved down
						// by one before indexing. Tapping the first data row gives position 1,
						// which reads element 0.
						position--;
						AppActivitySkeleton app = m_listDataSociety
								.get(position);
						CLLog.log("click activityID ="
								+ app.getActivityID());
						toConcreteInfoActivity(app.getActivityID());

					}
				});

		m_pullListViewFaculty.getRefreshableView().setAdapter(m_listAdapterFaculty);
		m_pullListViewFaculty.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						CLLog.log("mainAcitivity item pos = " + position);
						position--;
						AppActivitySkeleton app = m_listDataFaculty
								.get(position);
						CLLog.log("click activityID ="
								+ app.getActivityID());
						toConcreteInfoActivity(app.getActivityID());
					}
				});

		m_pullListViewPerson.getRefreshableView().setAdapter(m_listAdapterPerson);
		m_pullListViewPerson.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						CLLog.log("mainAcitivity item pos = " + position);
						position--;
						AppActivitySkeleton app = m_listDataPerson
								.get(position);
						toConcreteInfoActivity(app.getActivityID());
					}
				});

		m_pullListViewOther.getRefreshableView().setAdapter(m_listAdapterOther);
		m_pullListViewOther.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						CLLog.log("mainAcitivity item pos = " + position);
						position--;
						AppActivitySkeleton app = m_listDataOther.get(position);
						CLLog.log("click activityID ="
								+ app.getActivityID());
						toConcreteInfoActivity(app.getActivityID());
					}
				});

		// Assigned here so onStart can animate or hide it.
		m_layoutAni = (LinearLayout) result.findViewById(R.id.main_show_ani);

		return result;
	}

	/**
	 * 转入具体信息的页面
	 */
	private void toConcreteInfoActivity(String i_activityID) {
		// Passes the activity ID and the login type of the host as extras.
		Intent intentConcreteInfo = new Intent(m_context,
				ConcreteInfoActivity.class);
		intentConcreteInfo.putExtra("activityID", i_activityID);
		// Requires the fragment to be hosted by MainActivity. Any other host makes this cast
		// throw.
		int loginType = ((MainActivity) getActivity()).getLoginType();
		intentConcreteInfo.putExtra("loginType", loginType);
		m_context.startActivity(intentConcreteInfo);
	}

	/**
	 * 点击事件的确定
	 */
	private void certainClick(int i_type) {
		// 恢复默认选择
		int color = Color.parseColor("#da3b01");
		// All four tabs first get the accent background with white text. The chosen one is then
		// inverted below, so exactly one tab looks selected.
		m_tvSociety.setBackgroundColor(color);
		m_tvSociety.setTextColor(Color.WHITE);
		m_tvFaculty.setBackgroundColor(color);
		m_tvFaculty.setTextColor(Color.WHITE);
		m_tvPerson.setBackgroundColor(color);
		m_tvPerson.setTextColor(Color.WHITE);
		m_tvOther.setBackgroundColor(color);
		m_tvOther.setTextColor(Color.WHITE);
		// 选中一个项目
		switch (i_type) {
		case 0:
			m_tvSociety.setBackgroundColor(Color.WHITE);
			m_tvSociety.setTextColor(color);
			break;
		case 1:
			m_tvFaculty.setBackgroundColor(Color.WHITE);
			m_tvFaculty.setTextColor(color);
			break;
		case 2:
			m_tvPerson.setBackgroundColor(Color.WHITE);
			m_tvPerson.setTextColor(color);
			break;
		case 3:
			m_tvOther.setBackgroundColor(Color.WHITE);
			m_tvOther.setTextColor(color);
			break;
		// An index outside 0 to 3 leaves every tab unselected.
		default:
			break;
		}
	}

	/**
	 * 加载数据（发送网络请求）
	 */
	private void loadData(final int i_type) {
		// Every category posts to the same endpoint. Only the type parameter built in getParams
		// tells the server which category to return.
		final String loadDataUrl = "http://203.0.113.10/collection/getallactivitytoshow";
		CLLog.log("loadDataUrl=" + loadDataUrl);
		// Runs when the response arrives. It parses the body into AppActivitySkeleton items and
		// then picks the list, adapter and view that match i_type.
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				CLLog.log("loadData end...");
				CLLog.log(response);
				List<AppActivitySkeleton> list = CLUtil.parseArray(response,
						AppActivitySkeleton.class);
				MainShowInfoAdapter it_adapter = null;
				List<AppActivitySkeleton> it_list = null;
				PullToRefreshListView it_refreshableView = null;
				// i_type is final and captured by this listener, so a response fills the category
				// that was requested even if the user has changed tabs since.
				switch (i_type) {
				case 0:
					it_adapter = m_listAdapterSociety;
					it_list = m_listDataSociety;
					it_refreshableView = m_pullListViewSociety;
					break;
				case 1:
					it_adapter = m_listAdapterFaculty;
					it_list = m_listDataFaculty;
					it_refreshableView = m_pullListViewFaculty;
					break;
				case 2:
					it_adapter = m_listAdapterPerson;
					it_list = m_listDataPerson;
					it_refreshableView = m_pullListViewPerson;
					break;
				case 3:
					it_adapter = m_listAdapterOther;
					it_list = m_listDataOther;
					it_refreshableView = m_pullListViewOther;
					break;
				default:
					break;
				}
				// The old contents are replaced, not appended. If parsing gives null, the list is
				// left empty, and a later tab tap will try the load again because of the size
				// check in the click handlers.
				it_list.clear();
				if (list != null) {
					it_list.addAll(list);
				}
				// notifyDataSetChanged redraws from the shared list. onRefreshComplete then ends
				// the refreshing indicator that either the pull gesture or setRefreshing started.
				it_adapter.notifyDataSetChanged();
				it_refreshableView.onRefreshComplete();
			}
		};
		// On failure the category's list is left unchanged. The refreshing indicator still has to
		// be ended here, or it would keep spinning, and a toast names the category that failed.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CLLog.log(error.toString());
				switch (i_type) {
				case 0:
					m_pullListViewSociety.onRefreshComplete();
					Toast.makeText(m_context, "读取社团数据错误,请重试",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					m_pullListViewFaculty.onRefreshComplete();
					Toast.makeText(m_context, "读取院系数据错误,请重试",
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					m_pullListViewPerson.onRefreshComplete();
					Toast.makeText(m_context, "读取个人数据错误,请重试",
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					m_pullListViewOther.onRefreshComplete();
					Toast.makeText(m_context, "读取联谊数据错误,请重试",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};

		// Volley sends POST form parameters from getParams. They are built when the request body
		// is made, so the stored userID is read at send time, not when loadData is called.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				loadDataUrl, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				String id = CLUtil.getNative(m_context, "userID");
				CLLog.log("发出查看活动请求的 ID = " + id);
				params.put("id", id);
				// The category index is sent as its decimal string, for example "2" for the person
				// list.
				params.put("type", i_type + "");
				return params;
			}
		};
		// Requests from several tabs can be queued at once. Each one carries its own listeners
		// bound to its own type.
		m_requestQueue.add(stringRequest);
		m_requestQueue.start();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Marks the fragment as not visible. onStart sets it back to visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		setM_mainShowVisible(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the queue that onCreate made, so its dispatchers do not outlive the fragment.
		m_requestQueue.stop();
	}

	/**
	 * Draws one activity per row from the list given to setList. The row count follows that list's
	 * current size.
	 */
	class MainShowInfoAdapter extends BaseAdapter {

		int mCount;

		List<AppActivitySkeleton> m_list;

		/**
		 * A null argument is ignored, and the adapter keeps whatever list it already had.
		 */
		public void setList(List<AppActivitySkeleton> data_list) {
			if (data_list != null)
				m_list = data_list;
		}

		@Override
		public int getCount() {
			return m_list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CLLog.log("getView " + position + " start...");
			// The row is bound from the list element at this position. Recycled row views are
			// reused, and the title and count texts are set again each time so a reused row does
			// not show the old item's text.
			AppActivitySkeleton app = m_list.get(position);
			ViewGroup layout;
			if (convertView == null) {
				layout = (ViewGroup) LayoutInflater.from(m_context).inflate(
						R.layout.main_show_listitem, null);
			} else {
				layout = (ViewGroup) convertView;
			}

			// 标题
			TextView tv = (TextView) layout
					.findViewById(R.id.main_show_listitem_title);
			tv.setText(app.getTitle());

			// 图片控件设置
			SimpleDraweeView simpleDraweeView = (SimpleDraweeView) layout
					.findViewById(R.id.main_show_listitem_image);
			// The image width is a third of the screen width, capped at 500 px, and the height is
			// three quarters of it using integer division. For a 1080 px screen this gives 360 by
			// 270. For an 1800 px screen the width is capped at 500, giving 500 by 375.
			int width = m_widthPixels / 3 > 500 ? 500: m_widthPixels / 3;
			int height = (width / 4) * 3;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, height);
			simpleDraweeView.setLayoutParams(params);

			// 图片 仅考虑使用网络url来显示图片
			String url_image = app.getImageUrl();
			// Only the file name comes from the item. It is joined to the server's image folder
			// path, and rows whose image URL is null skip this call.
			if (url_image != null) {
				simpleDraweeView.setImageURI(Uri.parse(
						"http://203.0.113.10/collection/upload/img/activityImage/"
								+ url_image));
			}

			// 浏览次数
			TextView tvBrowseCount = (TextView) layout
					.findViewById(R.id.main_show_listitem_browse);
			tvBrowseCount.setText(app.getBrowseCount().toString());

			// 评论次数
			TextView tvCommentCount = (TextView) layout
					.findViewById(R.id.main_show_listitem_comment);
			tvCommentCount.setText(app.getCommentCount().toString());

			// 收藏数
			TextView tvEnshrineCount = (TextView) layout
					.findViewById(R.id.main_show_listitem_enshrine);
			tvEnshrineCount.setText(app.getEnshrineCount().toString() + "收藏");

			// 剩余时间
			TextView tvLeftTime = (TextView) layout
					.findViewById(R.id.main_show_left_time);
			// The sign of the offset from CLUtil.dateOffset for the activity time picks the label.
			// A positive value shows the days left, with one character per line, for example 3
			// gives the four lines 剩, 余, 3, 天. Zero shows today, and a negative value shows ended
			// on a gray background.
			long offset = CLUtil.dateOffset(app.getImplementTime());
			String timeShow;
			if (offset > 0) {
				timeShow = "剩\n余\n" + offset + "\n天";
				tvLeftTime.setBackgroundColor(Color.parseColor("#f3a310"));
			} else if (offset == 0) {
				timeShow = "今\n天";
				tvLeftTime.setBackgroundColor(Color.parseColor("#f3a310"));
			} else {
				timeShow = "结\n束";
				tvLeftTime.setBackgroundColor(Color.GRAY);
			}
			tvLeftTime.setText(timeShow);

			return layout; // ListView的Item View
		}
	}

}
