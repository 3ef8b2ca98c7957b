/*
 * Shows either the regular app log or the crash log as a scrolling list, chosen by the "type"
 * extra (0 means the regular log). A background thread reads the rotated older file and then the
 * current file from SC_cache on external storage, so lines are in chronological order. It then
 * signals the main-thread handler, which hides the loading layout, gives the lines to the adapter
 * and scrolls to the last one. The file names match those MyLog writes and rotates.
 */
package com.mivarex.smartcharger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogListActivity extends SwipeBackActivity {
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Filled only by the worker thread before it sends the handler message; the handler then gives
	 * this same list object to the adapter.
	 */
	private List<String> list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.info_list_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogListActivity.this.finish();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
			tintManager.setStatusBarTintEnabled(true);
		}
		adapter = new MyAdapter();
		listView = (ListView) findViewById(R.id.info_list_listview);
		listView.setAdapter(adapter);
		Intent intent = this.getIntent();
		int type = intent.getIntExtra("type",0);
		if (type == 0) {
			setTitle("App Log");
			// File reading runs off the UI thread, and views are touched only in the handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					getLog("sc_log.0","sc_log");
				}
			}).start();
		}else {
			setTitle("App Crash Log");
			new Thread(new Runnable() {
				@Override
				public void run() {
					getLog("sc_log.crash0","sc_log.crash");
				}
			}).start();

		}
	}

	/**
	 * Reads old_name before name so older entries come first; a missing file is skipped, and an
	 * IOException ends reading but keeps the lines read so far.
	 */
	private void getLog(String old_name,String name) {
		InputStream ips;
		try {
			String old_path = Environment.getExternalStorageDirectory() + "/SC_cache/" + old_name;
			String path = Environment.getExternalStorageDirectory() + "/SC_cache/" + name;
			File old_file = new File(old_path);
			if (old_file.exists()) {
				ips = new FileInputStream(old_file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
				String line;
				while ((line = reader.readLine()) != null) {
					list.add(line);
				}
				reader.close();
				ips.close();
			}
			old_file = new File(path);
			if (old_file.exists()) {
				ips = new FileInputStream(old_file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
				String line;
				while ((line = reader.readLine()) != null) {
					list.add(line);
				}
				reader.close();
				ips.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sent even after an error, so the loading layout is always hidden.
		handler.sendEmptyMessage(1);
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the main
	 * looper, where the views may be touched.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.info_list_loading_layout).setVisibility(View.GONE);
			adapter.setList(list);
			// Jumps to the newest line at the bottom of the list.
			listView.setSelection(list.size() - 1);
		}
	};

	class Holder {
		public TextView value;
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * Starts empty, so the list shows no rows until setList is called from the handler.
		 */
		private List<String> list = new ArrayList<String>();

		public MyAdapter() {

		}

		public void setList(List<String> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Holder holder;
			// Inflates a row only when no recycled view is given; a reused row brings its Holder
			// back through the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(R.layout.info_log_item, null);
				holder.value = (TextView) convertView.findViewById(R.id.info_log_item_text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.value.setText(list.get(position));
			return convertView;
		}
	}
}
