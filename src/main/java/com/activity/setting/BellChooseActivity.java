/*
 * Lets the user pick an alarm bell from a list, plays each choice as a preview through one
 * MediaPlayer, and stores the chosen list position under "bell" in the "settings" preferences. The
 * selection lives in currentChecked. onItemClick changes it, the adapter copies it through
 * setCurrentId, and onChildViewAdded applies it again to rows that appear while scrolling. The
 * player is released in onStop and rebuilt in onResume, so it exists only between those calls.
 * Saving through click or saveBell is refused while nothing is selected.
 */
package com.activity.setting;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.BellChooseAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;
import com.torvitra.Settings;

import java.io.IOException;

/**
 * 闹铃选择
 */
public class BellChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener, ViewGroup.OnHierarchyChangeListener
{
	ListView listView;
	BellChooseAdapter bellChooseAdapter;
	/**
	 * Position of the selected row in the list, or -1 when no bell is selected.
	 */
	int currentChecked = -1;
	MediaPlayer mediaPlayer;
	SharedPreferences sharedPreferences;
	Button save;
	TextView title;
	
	@Override
	protected void onStop()
	{
		super.onStop();
		mediaPlayer.stop();
		mediaPlayer.release();
		// Setting the field to null is what tells onResume to build a new player when the screen
		// comes back.
		mediaPlayer = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bell_choose);
		listView = (ListView) findViewById(R.id.bell_choose_listView);
		bellChooseAdapter = new BellChooseAdapter(this);
		
		title = (TextView)findViewById(R.id.text_title);
		title.setText("铃声选择");
		
		listView.setAdapter(bellChooseAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnHierarchyChangeListener(this);
		sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
		// A missing preference yields position 2, the bell the settings tab and the alarm default to.
		currentChecked = sharedPreferences.getInt("bell", 2);
		bellChooseAdapter.setCurrentId(currentChecked);
		
		mediaPlayer = new MediaPlayer();
		
		 save=(Button)findViewById(R.id.image_title_right);
		 save.setText("保存");
		 setPageName("ztx_page_choose_ring_bell");
		
	}

	public void click(View v)
	{
		saveBell(v);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// 返回页面时重新创建在 onStop 中释放的播放器
		if (mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
		}
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (currentChecked != -1 && currentChecked != position)
		{
			// getChildAt counts only visible rows, so the list position is shifted by the first
			// visible position. For example, selected position 5 with first visible position 3
			// gives child 2. A row scrolled off screen gives null and is skipped.
			View v = listView.getChildAt(currentChecked - listView.getFirstVisiblePosition());
			if(v != null)
			{
			CheckBox checkBox = (CheckBox)v.findViewById(R.id.choose_bell_checkBox);
			checkBox.setChecked(false);
			}
			mediaPlayer.pause();
		}

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.choose_bell_checkBox);

		// Tapping the checked row again clears the choice back to -1 and stops its bell.
		if (checkBox.isChecked())
		{
			checkBox.setChecked(false);
			currentChecked = -1;
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
		}
		else
		{
			checkBox.setChecked(true);
			currentChecked = position;
			try
			{
				// 播放铃声
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.stop();
				}

				// reset puts the player back in its idle state so a new data source can be set
				// after an earlier one. prepare loads synchronously, and an IOException is only
				// printed, which leaves the row checked without sound.
				mediaPlayer.reset();
				// The list position indexes Settings.BELLS directly, so the rows and that array
				// have to be in the same order.
				mediaPlayer.setDataSource(this, Uri.parse(Settings.BELLS[currentChecked]));
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		bellChooseAdapter.setCurrentId(currentChecked);
		bellChooseAdapter.notifyDataSetChanged();

		
	}

	public void saveBell(View v)
	{
		if (currentChecked == -1)
		{
			ToastUtil.show(this, "请选择提醒铃声");
		}
		else
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Stores the list position, not a URI. SettingFragment reads the same key as an index
			// into its bell arrays.
			editor.putInt("bell", currentChecked);
			editor.commit();
			finish();
		}

	}

	@Override
	public void onChildViewAdded(View parent, View child)
	{
		// Rows added while scrolling get their checkbox restored if they show the selected
		// position.
		if (currentChecked != -1)
		{
			View view = listView.getChildAt(currentChecked - listView.getFirstVisiblePosition());
			
			if(view!= null)
			{
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.choose_bell_checkBox);
			if (!checkBox.isChecked())
			{
				checkBox.setChecked(true);
			}
			
			}
		}
	}

	@Override
	public void onChildViewRemoved(View parent, View child)
	{
	}
}
