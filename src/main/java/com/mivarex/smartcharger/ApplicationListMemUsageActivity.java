/*
 * Shows per-app memory use, largest first, each row with an uninstall button for ordinary apps.
 * onCreate shows the loading view and starts a thread that runs resolveMemUsage, which parses the
 * JSON from JsonResolver.resolveMemory into one Program per uid holding memory strings. It then
 * calls getAllAPP on that thread, which names each Program by matching installed apps' uids, drops
 * Programs no app matched, relabels uids 1000 and 1001, sorts by parsed size and sends message 1.
 * The handler then swaps the loading view for the list and passes it to the adapter.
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
import android.os.Process;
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
import com.mivarex.smartcharger.DataProvider.JsonResolver;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationListMemUsageActivity extends SwipeBackActivity {
	/**
	 * One Program per uid, filled on the worker thread and then shared by reference with the
	 * adapter.
	 */
	private List<Program> list = new ArrayList<Program>();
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
		setTitle("Memory Usage");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationListMemUsageActivity.this.finish();
			}
		});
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
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		listView.setAdapter(adapter);
		
		if (operatingAnim != null) {
			loading.startAnimation(operatingAnim);
		}
		// The list stays hidden until message 1 arrives.
		loading_layout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					resolveMemUsage();
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON error still sends message 1, so the spin stops and an empty list
					// shows.
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void resolveMemUsage() throws JSONException {
		String mem_usage_str = JsonResolver.resolveMemory();
		// An empty result, or a JSON error thrown from here, shows an empty list.
		if (mem_usage_str == null || mem_usage_str.length() == 0) {
			handler.sendEmptyMessage(1);
			return;
		} else {
			// The text must be an object whose "Memory Usage" object holds an "Application Memory
			// Usage" array; if either key is missing, a JSONException is thrown and caught in the
			// thread.
			JSONObject mem_usage_object = new JSONObject(mem_usage_str).getJSONObject("Memory Usage");
			JSONArray mem_usage = mem_usage_object.getJSONArray("Application Memory Usage");
			if (mem_usage != null && mem_usage.length() > 0) {
				for (int i=0;i<mem_usage.length();i++) {
					JSONObject object = mem_usage.getJSONObject(i);
					// A Uid is either plain decimal or "u0a" plus a number: "u0a57" gives 57 +
					// FIRST_APPLICATION_UID (10000), so 10057. Any other form skips the entry.
					String uid = object.getString("Uid");
					int id;
					try {
						id = Integer.parseInt(uid);
					} catch (Exception e) {
						if (uid.contains("u0a")) {
							id = Integer.parseInt(uid.replace("u0a", "")) + Process.FIRST_APPLICATION_UID;
						} else {
							continue;
						}
					}
					try {
						// The value is not used, but a missing "Total" key throws, so such an
						// entry is skipped like one without "Memory".
						object.getString("Total");
						String mem = object.getString("Memory");
						// Entries reporting "0" are left out entirely.
						if (!mem.equals("0")) {
							boolean has = false;
							// Entries with the same uid are merged: the later memory string goes
							// to addMemory_usage on the existing Program instead of adding a new
							// row.
							for (Program p : list) {
								String u = p.getUid();
								if (u.equals(String.valueOf(id))) {
									has = true;
									p.addMemory_usage(mem);
								}
							}
							if (!has) {
								Program program = new Program();
								program.setMemory_usage(mem);
								program.setUid(String.valueOf(id));
								list.add(program);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Runs on the same worker thread, after every entry is collected.
			getAllAPP();
		}
	}
	public void getAllAPP() {
		PackageManager pm = getPackageManager();
		//获得所有的应用程序
		int flags = PackageManager.GET_META_DATA;
		List<ApplicationInfo> infos = pm.getInstalledApplications(flags);
		Drawable android_system_drawable = null;
		Drawable phone_drawable = null;
		// Icons of the "android" and "com.android.phone" packages are kept for the uid 1000 and
		// 1001 rows below.
		for (ApplicationInfo ai : infos) {
			if (ai.packageName.equals("android")) {
				android_system_drawable = ai.loadIcon(pm);
			} else if (ai.packageName.equals("com.android.phone")) {
				phone_drawable = ai.loadIcon(pm);
			}
			
			Program pr = null;
			// Picks the first Program with this app's uid; when several packages share a uid, each
			// one overwrites name, icon and package, so the last in the installed list wins.
			for (Program p : list) {
				if (p.getUid() != null && p.getUid().equals(String.valueOf(ai.uid))) {
					pr = p;
					break;
				}
			}
			if (pr != null) {
				Drawable d = ai.loadIcon(pm);
				if (d == null) {
					d = getResources().getDrawable(R.mipmap.ic_launcher);
				}
				String app_name = ai.loadLabel(pm).toString();
				pr.setIcon(d);
				pr.setName(app_name);
				String packageName = ai.packageName;
				pr.setPackagename(packageName);
			}
		}
		// Runs backwards so remove(i) does not shift entries not yet visited. A Program with no
		// name matched no installed app and is dropped.
		for (int i=list.size() - 1; i>=0; i--) {
			if (list.get(i).getName() == null || list.get(i).getName().length() == 0) {
				list.remove(i);
				continue;
			}
			// Uids 1000 and 1001 are relabelled with fixed names, but only if a package already
			// matched them, because unnamed ones were removed above.
			if (list.get(i).getUid().equals("1000")) {
				list.get(i).setName("Android System");
				if (android_system_drawable != null) {
					list.get(i).setIcon(android_system_drawable);
				} else {
					list.get(i).setIcon(getResources().getDrawable(R.mipmap.ic_launcher));
				}
			} else if (list.get(i).getUid().equals("1001")) {
				list.get(i).setName("Phone");
				if (phone_drawable != null) {
					list.get(i).setIcon(phone_drawable);
				} else {
					list.get(i).setIcon(getResources().getDrawable(R.mipmap.ic_launcher));
				}
			}
		}
		// Largest first: "1.5MB" is 1572864 bytes and "900KB" 921600, so the MB row comes first.
		Collections.sort(list, new Comparator<Program>() {

			@Override
			public int compare(Program o1, Program o2) {
				String s1 = o1.getMemory_usage();
				String s2 = o2.getMemory_usage();
				double l1 = format(s1);
				double l2 = format(s2);
				return l1 > l2 ? -1 : (l1 - l2 == 0 ? 0 : 1);
			}
			
		});
		handler.sendEmptyMessage(1);
	}
	/**
	 * Units are checked from GB down to B, because "KB", "MB" and "GB" all contain "B". For
	 * example "12KB" gives 12 * 1024 = 12288. A string with no unit or an unparsable number gives
	 * 0.
	 */
	private double format(String s) {
		double d = 0;
		try {
			if (s.contains("GB")) {
				d = 1024 * 1024 * 1024 * Double.parseDouble(s.replace("GB", ""));
			} else if (s.contains("MB")) {
				d = 1024 * 1024 * Double.parseDouble(s.replace("MB", ""));
			} else if (s.contains("KB")) {
				d = 1024 * Double.parseDouble(s.replace("KB", ""));
			} else if (s.contains("B")) {
				d = Double.parseDouble(s.replace("B", ""));
			}
		} catch (NumberFormatException e) {
		}
		
		return d;
	}
	
	/**
	 * Same protocol as in the crash list: 1 installs the list and hides the loading view, 2 only
	 * redraws.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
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
        @SuppressWarnings("deprecation")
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
        	// Shows the memory string exactly as reported, unit included.
        	holder.ticker.setText(p.getMemory_usage());
        	// An unparsable uid stays 0, which disables the button below.
        	int uid = 0;
        	try {
        		uid = Integer.parseInt(p.getUid());
        	} catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
        	// Uids below FIRST_APPLICATION_UID belong to the system, so their uninstall button is
        	// disabled and no new listener is set.
        	if (uid < Process.FIRST_APPLICATION_UID) {
        		holder.but.setEnabled(false);
        	} else {
        		holder.but.setEnabled(true);
        		holder.but.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				Intent intent = new Intent();
        				intent.setAction("android.intent.action.DELETE");
        				intent.setData(Uri.parse("package:" + p.getPackagename()));
        	            // Opens the system uninstall prompt for the package matched to this uid.
        	            startActivity(intent);
        			}
        		});
        	}
	        return convertView;
        }
	}
	class  Holder {
		ImageView icon;
		TextView name;
		TextView ticker;
		ImageView but;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
