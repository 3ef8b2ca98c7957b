/*
 * Lists the installed apps that the "anr_setting" preferences record as having had an ANR or a
 * crash, newest event first, and gives each row a button that opens the system uninstall screen
 * for that package. onCreate sets up the toolbar and status bar, starts the loading spin,
 * snapshots every preference entry into crash_list and runs getAllAPP on a new thread. getAllAPP
 * fills the activity's list from that snapshot and installed-app data, sorts it and sends message
 * 1. The handler then stops the spin, swaps the loading layout for the list and gives the list to
 * the adapter, which draws one row per Program.
 */
package com.mivarex.smartcharger;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.smartcharger.Bean.Program;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationListCrashActivity extends SwipeBackActivity {
	/**
	 * Written only by getAllAPP on the worker thread; after message 1 the adapter holds this same
	 * list object, because setList stores the reference.
	 */
	private List<Program> list = new ArrayList<Program>();
	private Map<String, ?> crash_list = new HashMap<String, String>();
	private ListView listView;
	private MyAdapter adapter;
	private Animation operatingAnim;
	private LinearLayout loading_layout;
	private ImageView loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.info_list_toolbar);
		setTitle("ANR and Crash List");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationListCrashActivity.this.finish();
			}
		});
		// Translucent status bar with a tinted background only from KitKat up; older devices keep
		// the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
			tintManager.setStatusBarTintEnabled(true);
		}
		
		adapter = new MyAdapter();
		
		listView = (ListView) findViewById(R.id.info_list_listview);
		loading_layout = (LinearLayout) findViewById(R.id.info_list_loading_layout);
		loading = (ImageView) findViewById(R.id.info_list_loading);
		// The spin started here runs until the handler clears it on message 1.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			loading.startAnimation(operatingAnim);
		}
		listView.setAdapter(adapter);
		
		// Every value is read as a "package/type/time" string; the file also holds the Long
		// "up_time", which the loop below skips.
		crash_list = getSharedPreferences("anr_setting", MODE_PRIVATE).getAll();

		// Querying every installed app and loading labels and icons runs off the main thread; the
		// result comes back through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getAllAPP();
			}
		}).start();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	public void getAllAPP() {
		PackageManager pm = getPackageManager();
		//获得所有的应用程序
		int flags = PackageManager.GET_META_DATA;
		List<ApplicationInfo> infos = pm.getInstalledApplications(flags);
		list.clear();
		// An entry yields one row per installed app with the same package name, so an uninstalled
		// package gives no row and two entries for one package give two rows.
		for (Object s : crash_list.values()) {
			// For example "pkg/1/123" gives package "pkg", type "1" and time 123 ms. A value that
			// is no string, has fewer than three parts or a non-numeric time throws and is
			// silently skipped.
			try {
				String[] ss = ((String) s).split("/");
				String pkgName = ss[0];
				String type = ss[1];
				long time = Long.parseLong(ss[2]);
				for (ApplicationInfo ai : infos) {
					String packageName = ai.packageName;
					if (packageName.equals(pkgName)) {
						Drawable d = ai.loadIcon(pm);
						String app_name = ai.loadLabel(pm).toString();
						// Falls back to the launcher icon so the row never shows a null drawable.
						if (d == null) {
							d = getResources().getDrawable(R.mipmap.ic_launcher);
						}
						Program pr = new Program();
						pr.setIcon(d);
						pr.setName(app_name);
						pr.setPackagename(packageName);
						pr.setCrash_time(time);
						pr.setCrash_type(type);
						list.add(pr);
					}
				}
			} catch (Exception e) {}
		}
		// Newest first: the arguments are swapped, so times 100 and 200 sort as 200, 100.
		Collections.sort(list, new Comparator<Program>() {

			@Override
			public int compare(Program o1, Program o2) {
				long l1 = o1.getCrash_time();
				long l2 = o2.getCrash_time();
				return Long.compare(l2, l1);
			}
			
		});
		// Message 1 is sent even when the list is empty, so the loading view always goes away.
		handler.sendEmptyMessage(1);
	}
	public boolean isSystemApp(ApplicationInfo ai) {
		return ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0) && ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0);
	}
	/**
	 * Created with the activity, so handleMessage runs on the main thread and may touch views;
	 * what 2 only redraws the current rows without a new list.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {//刷新UI
				loading.clearAnimation();
				loading_layout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.setList(list);
			} else if (msg.what == 2) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	class MyAdapter extends BaseAdapter {
		private List<Program> list = new ArrayList<Program>();
		
		/**
		 * Takes the caller's list as it is, so later changes to that list appear after the next
		 * notifyDataSetChanged.
		 */
		public void setList(List<Program> list) {
			this.list = list;
			notifyDataSetChanged();
		}
		
		public int getCount() {
	        return list.size();
        }
        public Object getItem(int position) {
	        return list.get(position);
        }
        public long getItemId(int position) {
	        return position;
        }
        /**
         * Rows are recycled: a new view is inflated only when convertView is null, and its Holder
         * is stored as the tag so later binds skip the findViewById lookups.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	Holder holder = null;
        	if (convertView == null) {
        		holder = new Holder();
        		convertView = getLayoutInflater().inflate(R.layout.info_app_list_item, null);
        		holder.icon = (ImageView) convertView.findViewById(R.id.info_app_list_item_icon);
        		holder.name = (TextView) convertView.findViewById(R.id.info_app_list_item_name);
        		holder.ticker = (TextView) convertView.findViewById(R.id.info_app_list_item_ticker);
        		holder.but = (ImageView) convertView.findViewById(R.id.info_app_list_item_but);
        		convertView.setTag(holder);
        	} else {
        		holder = (Holder) convertView.getTag();
        	}
        	final Program p = list.get(position);
        	holder.icon.setImageDrawable(p.getIcon());
        	holder.name.setText(p.getName());
        	StringBuffer ticker = new StringBuffer();
        	String type = p.getCrash_type();
        	// Type "1" gets an ANR prefix and "2" a crash prefix; any other type shows only the
        	// formatted time.
        	if (type.equals("1")) {
        		ticker.append("ANR Time: ");
        	} else if (type.equals("2")) {
        		ticker.append("Crash Time: ");
        	}
        	ticker.append(sdf.format(new Date(p.getCrash_time())));
        	holder.ticker.setText(ticker);
        	
        	// The listener is set again on each bind, so a recycled row always uninstalls the
        	// package it now shows.
        	holder.but.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent intent = new Intent();
        			intent.setAction("android.intent.action.DELETE");
        			intent.setData(Uri.parse("package:" + p.getPackagename()));
        			startActivityForResult(intent, 0);
        		}
        	});
        	
	        return convertView;
        }
	}
	/**
	 * Holds the four child views of one row so getView can reach them from the tag.
	 */
	class  Holder {
		ImageView icon;
		TextView name;
		TextView ticker;
		ImageView but;
	}
	
	/**
	 * Formats crash times in the device's local time zone; only getView uses it, on the main
	 * thread.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
