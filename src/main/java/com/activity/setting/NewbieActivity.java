/*
 * Shows a four-page guide in a ViewPager, closed by the button on the last page. The "isStart"
 * extra, true when absent, decides what that button does. When the extra is false it opens
 * HomeActivity before finishing. Otherwise it only finishes and returns to the screen underneath.
 * setLeftToRightToClose(false) is called before the layout is set, and the back key is ignored.
 */
package com.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.activity.HomeActivity;
import com.fenrozo.siping.TorviTra.R;
import com.torvitra.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手指导
 */
public class NewbieActivity extends BaseActivity
{
	// 首次登入标记
	private boolean flg;

	/**
	 * Pages in display order. SplashAdapter reads this list both for the page count and for the
	 * views it adds and removes.
	 */
	private List<View> viewList;
	private View view1;
	private View view2;
	private View view3;
	private View view4;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setLeftToRightToClose(false);
		setContentView(R.layout.activity_newbie);

		// 获取标记
		flg = getIntent().getBooleanExtra("isStart", true);


		viewPager = (ViewPager) findViewById(R.id.pager_new_bie);

		initViewPager();
	}

	public void initViewPager()
	{
		viewList = new ArrayList<>();

		view1 = View.inflate(this, R.layout.item_guide_pager_one, null);
		view2 = View.inflate(this, R.layout.item_guide_pager_two, null);
		view3 = View.inflate(this, R.layout.item_guide_pager_three, null);
		view4 = View.inflate(this, R.layout.item_guide_pager_four, null);

		view4.findViewById(R.id.btn_guide_four_next).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!flg)
				{
					Intent intent = new Intent(NewbieActivity.this, HomeActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});

		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);

		SplashAdapter adapter = new SplashAdapter();

		viewPager.setAdapter(adapter);
	}
	@Override
	public void onBackPressed() {

	}

	class SplashAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The four pages are inflated once and reused, so the pager only adds and removes the
			// same views. isViewFromObject can compare by identity because instantiateItem returns
			// the view itself.
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

	}
}
