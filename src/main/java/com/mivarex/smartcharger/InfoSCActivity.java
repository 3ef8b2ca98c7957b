/*
 * Shows the connected charger's model, firmware, boot loader, BLE and MAC details taken from the
 * app-wide SCInfo, and drives its firmware upgrade screen. When no data is cached yet, a spinner
 * stays up until an info broadcast brings it. The Upgrade button runs a worker thread that reads
 * the server's firmware version, then hands it to the shared Handler as message 2. The Handler
 * then says the charger is current, asks for a fresh download, or marks the file ready and
 * switches to the upgrading state. Six quick taps on the firmware version open a reset dialog with
 * a five second countdown. Receivers registered in onCreate and setUpgradingState are released in
 * onDestroy.
 */
package com.mivarex.smartcharger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.smartcharger.Bean.SCInfo;
import com.mivarex.smartcharger.SocketServer.SmartChargerSocketServer;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * Acts as its own click listener, so onClick has to tell the upgrade button apart from the
 * firmware version text by view id.
 */
public class InfoSCActivity extends SwipeBackActivity implements OnClickListener{
	private TextView model_name,firmware_version,uboot_version,ble_model_name,ble_version;
	private TextView firmware_update,mac_view;
	/**
	 * Dialog owned by the app object; whether it is showing decides if a later socket-connected
	 * broadcast should go on with the version check.
	 */
	private SCUpgradeDialog upgradeDialog;
	/**
	 * Snapshot of charger data from the app, replaced each time the SMARTCHARGER_INFO broadcast
	 * arrives; the Handler compares its firmware version with the remote one.
	 */
	private SCInfo info; 
	private LinearLayout sc_info_layout,sc_info_loading_layout;
	private ImageView sc_info_loading; 
	private BroadcastReceiver sc_receiver;
	/**
	 * Only the first line of the response body read from this address is used, as the remote
	 * firmware version.
	 */
	private final String m_Sc_FirmWare_Url = "https://firmware.example/SC200/TMO/IMAGES/Last_SC_Image";
	/**
	 * Created lazily by setUpgradingState and null until then, which is why onDestroy checks it
	 * before unregistering.
	 */
	private Upgrade_receiver upgrade_receiver;
	
	private TextView sc_info_upgrade_text;
	private Button sc_info_upgrade_but;

	private int m_upgrade_mode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_smartcharger);
		// The translucent status bar and tint are applied only from KitKat on; older versions keep
		// the default bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
			tintManager.setStatusBarTintEnabled(true);
		}	
		Toolbar toolbar = (Toolbar)findViewById(R.id.charger_info_toolbar);
		setTitle("Charger Info");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		model_name = (TextView)findViewById(R.id.charger_info_model_name_text);
		firmware_version = (TextView)findViewById(R.id.charger_info_firmware_version_text);
		uboot_version = (TextView)findViewById(R.id.charger_info_uboot_version_text);
		ble_model_name = (TextView)findViewById(R.id.charger_info_ble_model_name_text);
		ble_version = (TextView)findViewById(R.id.charger_info_ble_version_text);
		firmware_update = (TextView)findViewById(R.id.charger_info_firmware_update_text);
		mac_view = (TextView)findViewById(R.id.charger_info_mac_text);
		
		sc_info_layout = (LinearLayout)findViewById(R.id.charger_info_layout);
		sc_info_loading_layout = (LinearLayout)findViewById(R.id.charger_info_loading_layout);
		sc_info_loading = (ImageView)findViewById(R.id.charger_info_loading);
		
		sc_info_upgrade_text = (TextView)findViewById(R.id.charger_info_upgrade_text);
		sc_info_upgrade_but = (Button)findViewById(R.id.charger_info_upgrade_but);
		sc_info_upgrade_but.setOnClickListener(this);
		firmware_version.setOnClickListener(this);
		
		// Cached data is shown at once; otherwise the spinning loader replaces the info layout
		// until the receiver below gets usable data.
		info = SmartChargerApp.getApp().getScInfo();
		if(info.hasData()){
			load_scinfo(info);
		}else{
			Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			if (operatingAnim != null) {
				sc_info_loading.startAnimation(operatingAnim);
			}
			sc_info_loading_layout.setVisibility(View.VISIBLE);
			sc_info_layout.setVisibility(View.GONE);
		}
		
		// A ready firmware file means the transfer was already started, so the screen reopens in
		// the disabled upgrading state; otherwise the stored download flag decides whether the
		// Upgrade button appears.
		if(SmartChargerApp.getApp().getFwFileReady()){
			setUpgradingState();
		}else{
			SharedPreferences mySharedPreferences= getSharedPreferences("app_setting", MODE_PRIVATE); 
			boolean firmware_up = mySharedPreferences.getBoolean("wdl.firmware_up", false);
			setFirmwareUpdateState(firmware_up);
		}
		
		upgradeDialog = SmartChargerApp.getApp().getUpgradeDialog();
		
		// One receiver covers three actions: fresh charger info, the firmware download result, and
		// the socket server connecting.
		sc_receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if("com.mivarex.smartcharger.action.SMARTCHARGER_INFO".equals(action)){
					info = SmartChargerApp.getApp().getScInfo();
					// The loader is swapped for the content only when the new snapshot has data;
					// an empty one leaves the spinner running.
					if(info.hasData()){
						sc_info_loading.clearAnimation();
						sc_info_loading_layout.setVisibility(View.GONE);
						sc_info_layout.setVisibility(View.VISIBLE);
						load_scinfo(info);
					}
				}else if("com.mivarex.smartcharger.action.DOWNLOAD_SC_FW_RESULT".equals(action)){
					System.out.println("InfoSCActivity-- Received broadcast, action:"+ action);
					boolean result = intent.getBooleanExtra("result", false);
					setFirmwareUpdateState(result);
				}else if("com.mivarex.smartcharger.action.ACTION_SOCKET_SERVER_CONNECTED".equals(action)){
					// Only acts while the connect dialog is open and the socket is running, so a
					// connection made after the user pressed Upgrade carries on with the version
					// check.
					if(upgradeDialog.isShowing() && SmartChargerApp.getApp().getSocketConnectStatus() == SmartChargerSocketServer.STATUS_RUNNING){
						if(info==null){
							Toast.makeText(InfoSCActivity.this, "Get SmartCharger firmware version failed", Toast.LENGTH_SHORT).show();
						}else{
							new Thread(new MyRunnable()).start();
						}
					}
				}
			}
		};
		IntentFilter intentFilter =new IntentFilter(); 
		intentFilter.addAction("com.mivarex.smartcharger.action.SMARTCHARGER_INFO"); 
		intentFilter.addAction("com.mivarex.smartcharger.action.DOWNLOAD_SC_FW_RESULT");
		intentFilter.addAction("com.mivarex.smartcharger.action.ACTION_SOCKET_SERVER_CONNECTED"); 
		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(sc_receiver, intentFilter);
	}
	
	/**
	 * Fills the text views from the snapshot. An upgrade time of 0 means none was recorded, and a
	 * null MAC is skipped; in both cases the view keeps its previous text.
	 */
	private void load_scinfo(SCInfo info){
		model_name.setText(info.getM_model_name());
    	firmware_version.setText(info.getM_fw_version());
    	uboot_version.setText(info.getM_uboot_version());
    	ble_model_name.setText(info.getM_ble_model());
    	ble_version.setText(info.getM_ble_version());
    	long time = info.getUpgrade_time();
    	if(time!=0){
    		// Formats the stored epoch milliseconds as month/day/year and 24-hour time in the
    		// device's default time zone.
    		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
    		String s = format.format(new Date(time));  
    		firmware_update.setText(s);
    	}
    	if(info.getMac()!=null){
    		mac_view.setText(info.getMac());
    	}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Hidden reset gesture: each tap counts and restarts a 600 ms timer whose message 0 clears
		// the count. Only six taps with every gap under 600 ms reach reset. Five quick taps and
		// then a 700 ms pause start the count again from zero.
		case R.id.charger_info_firmware_version_text:
			reset_count++;
			handler.removeMessages(0);
			if(reset_count==6){
				reset_count = 0;
				reset();
			}else{
				handler.sendEmptyMessageDelayed(0,600);
			}
			break;
		case R.id.charger_info_upgrade_but:
			// With the socket running, the remote version is fetched on a new thread because
			// network calls are not allowed on the main thread.
			if(SmartChargerApp.getApp().getSocketConnectStatus() == SmartChargerSocketServer.STATUS_RUNNING){
				if(info==null){
					Toast.makeText(InfoSCActivity.this, "Get SmartCharger firmware version failed", Toast.LENGTH_SHORT).show();
				}else{
					new Thread(new MyRunnable()).start();
				}
			}else{
				// While the socket is not running, the dialog is shown instead; the
				// SOCKET_SERVER_CONNECTED broadcast resumes the check once it connects.
				upgradeDialog.getDialog(InfoSCActivity.this);
			}
			break;
		}
	}
	
	/**
	 * State for the tap counter and the reset countdown, shared between onClick, reset and the
	 * Handler.
	 */
	private int reset_count = 0;
	private AlertDialog dialog;
	int reset_time = 5;
	/**
	 * Any countdown still pending is cancelled before reset_time goes back to 5, so two dialogs
	 * never count down on one shared counter.
	 */
	private void reset(){
		handler.removeMessages(1);
		reset_time = 5;
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("Alert");
		builder.setMessage("This operation will reset the Smart Charger. Press Reset to continue!");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The label carries the remaining seconds, starting as "Reset(5)".
		builder.setPositiveButton("Reset("+reset_time+")", null);
		dialog = builder.create();
		dialog.show();
		// getButton only returns the button once the dialog is shown. Clearing its listener stops
		// the default click that would dismiss the dialog, so Reset does nothing until the
		// countdown installs the real action.
		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(null);
		handler.sendEmptyMessageDelayed(1,1000);
	}
	
	
	/**
	 * Built on the main thread with the activity, so message 2 sent from MyRunnable's worker
	 * thread runs its dialog and view updates on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				reset_count = 0;
			}else if(msg.what==1){
				// Ticks once a second: 5 becomes 4, 3, 2 and 1 on the label, and at 0 the label
				// turns to "Reset" and the click action is attached, about five seconds after the
				// dialog opened.
				reset_time--;
				if(reset_time>0){
					dialog.getButton(Dialog.BUTTON_POSITIVE).setText("Reset("+reset_time+")");
					handler.sendEmptyMessageDelayed(1,1000);
				}else{
					dialog.getButton(Dialog.BUTTON_POSITIVE).setText("Reset");
					dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The reset itself is left to whatever handles the SC_RESET broadcast;
							// the dialog is dismissed and dropped afterwards.
							Intent reset_intent = new Intent("com.mivarex.smartcharger.action.SC_RESET");
							sendBroadcast(reset_intent);
							dialog.dismiss();
							dialog = null;
						}
					});
				}
			}else if(msg.what==2){  //get SC200 firmware version from server
				String remote_version = msg.getData().getString("version");
				if(remote_version!=null && !remote_version.equals("")){
					// A remote version equal to the charger's current version means there is
					// nothing to upgrade.
					if(remote_version.equals(info.getM_fw_version())){
						AlertDialog.Builder builder = new AlertDialog.Builder(InfoSCActivity.this,AlertDialog.THEME_HOLO_LIGHT);
						builder.setMessage("The firmware of SmartCharger is the latest, no need to upgrade.");
						builder.setTitle("Note");
						builder.setNegativeButton("ok", null);
						// The fetch may end after the user left this screen, which then has no window.
						if (!isFinishing() && !isDestroyed()) {
							builder.show();
						}
					}else{
						// The downloaded file's version is kept in preferences. If it differs from
						// the server's version, a new download is requested and the upgrade is not
						// started.
						SharedPreferences mySharedPreferences= getSharedPreferences("app_setting", MODE_PRIVATE); 
						String up_version_name = mySharedPreferences.getString("wdl.firmware_version", "");
						if(!remote_version.equals(up_version_name)){
							Toast.makeText(InfoSCActivity.this, "The downloaded firmware is not the latest, need to re download", Toast.LENGTH_SHORT).show();
							Intent m_intent = new Intent("com.mivarex.smartcharger.action.UPGRADE_DOWNLOAD");
							sendBroadcast(m_intent);
							return ;
						}
						// Marking the file ready makes onCreate restore the upgrading state if the
						// screen is reopened; the base class then refreshes its upgrade icon.
						SmartChargerApp.getApp().setFwFileReady(true);
						System.out.println("InfoSCActivity-- Press Upgrade button, start transfer");
						setUpgradingState();
						InfoSCActivity.super.checkUpgradeIcon();
					}
				}else{
					// MyRunnable posts only non-null versions, so this branch is reached when the
					// server returned an empty first line.
					Toast.makeText(InfoSCActivity.this, "Get SmartRepeater firmware version failed", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Latch: after one true result has been handled, every later call is ignored, so a later false
	 * result no longer hides the button.
	 */
	private boolean firmware_upgrade_state = false;
	private void setFirmwareUpdateState(boolean result){
		System.out.println("FirmwareUpdateState:"+result);
		if(!firmware_upgrade_state){
			if(result){
				firmware_upgrade_state = true;
				SharedPreferences mySharedPreferences= getSharedPreferences("app_setting", MODE_PRIVATE); 
				String up_version_name = mySharedPreferences.getString("wdl.firmware_version", "");
				// The button is shown only when preferences hold a downloaded version name, which
				// is inserted between the two upgrade strings in the label.
				if(!up_version_name.equals("")){
					sc_info_upgrade_but.setVisibility(View.VISIBLE);
					sc_info_upgrade_text.setVisibility(View.VISIBLE);
					sc_info_upgrade_but.setBackground(getResources().getDrawable(R.drawable.bg_but_normal));
					sc_info_upgrade_text.setText(getString(R.string.firmware_upgrade_1)+up_version_name+" "+getString(R.string.firmware_upgrade_2));
				}
			}else{
				sc_info_upgrade_but.setVisibility(View.GONE);
				sc_info_upgrade_text.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Disables the button so the upgrade cannot be started twice. The progress receiver is
	 * registered only on the first call, because upgrade_receiver stays set afterwards.
	 */
	private void setUpgradingState(){
		sc_info_upgrade_text.setText("Firmware upgrading started.");
		sc_info_upgrade_but.setVisibility(View.VISIBLE);
		sc_info_upgrade_text.setVisibility(View.VISIBLE);
		sc_info_upgrade_but.setEnabled(false);
		sc_info_upgrade_but.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
		
		if(upgrade_receiver==null){
			//register receiver
			upgrade_receiver = new Upgrade_receiver();
			IntentFilter intentFilter =new IntentFilter(); 
			intentFilter.addAction("com.mivarex.smartcharger.action.UPGRADING_RESULT"); 
			intentFilter.addAction("com.mivarex.smartcharger.action.UPGRADING_TRANSFER_RESULT"); 
			intentFilter.addAction("com.mivarex.smartcharger.action.UPGRADING_PERCENT"); 
			registerReceiver(upgrade_receiver, intentFilter);
		}
	}
		
	/**
	 * Runs doGetScFirmwareVersion off the main thread. It posts message 2 only for a non-null
	 * result, so a failed fetch shows no message.
	 */
	class MyRunnable implements Runnable{
		@Override
		public void run() {
			System.out.println("send ScVersionGet !");
			String m_get_Sc_Fw_version = doGetScFirmwareVersion();
			if(m_get_Sc_Fw_version!=null){
				Message message = new Message();
				message.what = 2;
				Bundle bundle = new Bundle();
				bundle.putString("version", m_get_Sc_Fw_version);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}	
	}
	
	/**
	 * Connects with a 10 second connect timeout and a 50 second read timeout. It returns the first
	 * body line only on HTTP 200. Other status codes return null after disconnecting, and IO or
	 * URL errors are printed and also return null.
	 */
	private String doGetScFirmwareVersion(){
		System.out.println("send ScVersionGet !");
		String result = null;
		try {
			URL url = new URL(m_Sc_FirmWare_Url);
			HttpURLConnection http = null;
			try {
				http = (HttpsURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	http.setConnectTimeout(10000);
	    	http.setReadTimeout(50000);
	    	try {
				http.setRequestMethod("GET");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
	    	http.setDoInput(true);
	    	try {
				http.connect();
				// Reads only one line; if the body is empty, readLine gives null and so does this
				// method.
				if(http.getResponseCode()==HttpURLConnection.HTTP_OK){
					BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream()));
					result = br.readLine();
					br.close();
				}
				http.disconnect();
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps upgrade progress broadcasts to the status text; for both result actions a "value" extra
	 * of 0, also the default when the extra is missing, counts as success.
	 */
	private class Upgrade_receiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.mivarex.smartcharger.action.UPGRADING_RESULT")){
				int resp_upgrade_res = intent.getIntExtra("value", 0);
				if(resp_upgrade_res==0){
					sc_info_upgrade_text.setText("Firmware upgrading succeeded");
				}else{
					sc_info_upgrade_text.setText("Firmware upgrading failed.");
				}
			}else if(action.equals("com.mivarex.smartcharger.action.UPGRADING_PERCENT")){
				// Progress broadcasts only switch the text to the transferring message; their
				// extras are not read.
				sc_info_upgrade_text.setText("Firmware image transferring...");
			}else if(action.equals("com.mivarex.smartcharger.action.UPGRADING_TRANSFER_RESULT")){
				int resp_upgrade_status = intent.getIntExtra("value", 0);
				if(resp_upgrade_status==0)
				{
					sc_info_upgrade_text.setText("Firmware image transferring completed. Start upgrading ...");
					SmartChargerApp.getApp().getMyLog().writeLog("Firmware image transferring completed. Start upgrading ...");
				}else{
					sc_info_upgrade_text.setText("Firmware upgrading failed");
					SmartChargerApp.getApp().getMyLog().writeLog("Firmware upgrading failed.");
				}
			}
		}
	}

	/**
	 * Each unregister sits in its own try block, so a failure for one receiver still lets the
	 * other be released and super.onDestroy run.
	 */
	@Override
	protected void onDestroy() {
		try{
			if(sc_receiver!=null){
				unregisterReceiver(sc_receiver);
			}
		}catch(Exception e){}
		try{
			if(upgrade_receiver!=null){
				unregisterReceiver(upgrade_receiver);
			}
		}catch(Exception e){}

		super.onDestroy();
	}

}
