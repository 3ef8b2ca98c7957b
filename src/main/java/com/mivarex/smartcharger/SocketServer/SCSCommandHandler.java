package com.mivarex.smartcharger.SocketServer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivarex.smartcharger.DataProvider.AppJsonProvider;
import com.mivarex.smartcharger.DataProvider.BatteryInfoData;
import com.mivarex.smartcharger.DataProvider.LocationInfoProvider;
import com.mivarex.smartcharger.DataProvider.PhoneInfoData;
import com.mivarex.smartcharger.DataProvider.PhoneInfoProvider;
import com.mivarex.smartcharger.SCUpgradeDialog;
import com.mivarex.smartcharger.SmartChargerApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SCSCommandHandler {
	public final static String TAG = "SCSCommandHandler";
	
	private Context m_context=null;
	private AppJsonProvider jsonProvider;
	
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			jsonProvider.start();
		}
	};

	public SCSCommandHandler(Context context)
	{
		m_context = context;
	}

	public boolean handle_command(SCSCommand command)
	{
		boolean ret = false;
		SCSCommandType command_type;
		
		if(command.adb_skt_cmd > SCSCommandType.values().length-1) {
			Log.v(TAG, "handle_command, the command type["+command.adb_skt_cmd+"] not define?");
			return false;
		}  
		command_type = SCSCommandType.values()[command.adb_skt_cmd];
		
		switch(command_type)
		{
			/* Responsed for SCA AUTHENT REQUEST call*/
			case SC_SOCKET_REQUEST_AUTH_INFO:
				ret = do_handle_req_auth_info(command);
				break;
	
			/* Responsed for SCA SEND PHONE INFO */
			case SC_SOCKET_REQ_PHONE_INFO:
				ret = do_handle_req_phone_info(command);
				break;
	
			case SC_SOCKET_REQ_RADIO_STATE_CALL_SETTING:
				ret = do_handle_req_radio_state_call_setting(command);
				break;
			
			case SC_SOCKET_REQ_ANR_CRASHED_LIST:
				ret = do_handle_req_anr_crashed_list(command);
				break;
				
			case SC_SOCKET_UPDATE_BATTERY_STATUS_INFO:
				ret = do_handle_adb_access_battery_dump(command);
				break;
	
			case SC_SOCKET_SEND_NOTIFICATION_APPS:
				ret = do_handle_send_notification_apps(command);
				break;
	
			case SC_SOCKET_REQ_CLEAR_DEVICES_MEMORY:
				ret = do_handle_clear_device_memory(command);
				break;
	
			case SC_SOCKET_REQ_CLEAER_CACHE_MEMORY:
				ret = do_handle_clear_cache_memory(command);
				break;
	
			case SC_SOCKET_REQ_SP_FIRMWARE_UPGRADE:
				ret = do_handle_firmware_upgrade(command);
				break;
	
			case SC_SOCKET_UPDATE_APPS_APK_FILE_INFO:
				ret = do_handle_update_apps_apk_file_info(command);
				break;
									
			case SC_SOCKET_REQ_SC_FW_AVAILABLE:
				if(SmartChargerApp.getApp().getFwFileReady()){
					ret = do_handle_send_Scfirmware_info(command);
				}
				break;
					
			case SC_SOCKET_SEND_SC_FW_STATE:		//查询版本号的返回：允许或拒绝
				ret = do_handle_Scfirmware_state(command);
				break;
					
			case SC_SOCKET_REQ_SC_FW_PACKET:
				if(SmartChargerApp.getApp().getFwFileReady()){
					ret = do_handle_send_Scfirmware_packet(command);
				}
				break;
					
			case SC_SOCKET_SEND_SC_FW_UPGRADE_STATE:
				ret = do_handle_Scfirmware_upgrade_status(command);
				break;
			case SC_SOCKET_REQ_APPLIST_INFO :
				ret = do_handle_request_pkg_list(command);
				break;
			case SC_SOCKET_SEND_BLE_IF_STATUS_INFO:
				ret = do_handle_send_bluetooth_address(command);
				break;
	
			default:
				{
					Log.v(TAG, "handle_command, the command type["+command_type+"] was not implemented?");
				}break;
		}
		return ret;
	}
	
	private boolean do_handle_request_pkg_list(SCSCommand command){            //请求手机上的应用列表
		Log.v(TAG, "do_handle_request_pkg_list");
		if(command == null) {            //指令为空
			Log.v(TAG, "do_handle_request_pkg_list  Failed" );
			return false;
		}
		
		if(jsonProvider == null){        //jsonprovider为空就创建
			jsonProvider = new AppJsonProvider(m_context);
		}
		new Thread(runnable).start(); 			      //运行
		
		byte[] array = (AppJsonProvider.filePath + "pkgList.json").getBytes();
		SCSCommand new_command = new SCSCommand();
		Intent new_intent = new Intent();
		new_command.setCommand(command.seq_no, SCSCommandType.SP_SOCKET_RES_APPLIST_INFO, 
		command.adb_skt_subcmd, command.phone_serialno,
		array.length, array);
		new_intent.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
		new_intent.putExtra("SCSCommand", new_command);
		m_context.sendBroadcast(new_intent);
			
		return true;
	}
	
	private boolean do_handle_update_apps_apk_file_info(SCSCommand command)
	{
		Log.v(TAG, "do_handle_update_apps_apk_file_info");		
		Log.d(TAG, "do_handle_update_apps_apk_file_info  Failed, the program list is empty");	
		return false;
	}
		
	private boolean do_handle_send_bluetooth_address(SCSCommand command)
	{
		StringBuilder strb = new StringBuilder();
		String c_address;
		String b_address;
		String u_address;
		int begin = 0;
		for(int i = 0; i < 6; i++){
			String hex = Integer.toHexString(command.data[begin]&0xFF);
			if(hex.length() == 1){
				hex = "0" + hex;
			}
			strb.append(hex);
			begin ++;
			if(i != 5){
				strb.append(":");
			}
		}
		c_address = strb.toString();
		strb.delete(0, strb.length());
		for(int i = 0; i < 6; i++){
			String hex = Integer.toHexString(command.data[begin]&0xFF);
			if(hex.length() == 1){
				hex = "0" + hex;
			}
			strb.append(hex);
			begin ++;
			if(i != 5){
				strb.append(":");
			}
		}
		b_address = strb.toString();
		strb.delete(0, strb.length());
		for(int i = 0; i < 6; i++){
			String hex = Integer.toHexString(command.data[begin]&0xFF);
			if(hex.length() == 1){
				hex = "0" + hex;
			}
			strb.append(hex);
			begin ++;
			if(i != 5){
				strb.append(":");
			}
		}
		u_address = strb.toString();
		SmartChargerApp.getApp().getSyncData().setAddress2(c_address, b_address, u_address);	
		return true;	
	}
	private void recommend_to_delete(String package_name, int anr_state, int crash_state, int index)
	{
	}
		
	private boolean do_handle_firmware_upgrade(SCSCommand command){
	
		return true;
	}
	
	private boolean do_handle_clear_device_memory(SCSCommand command){
		Log.v(TAG, "do_handle_clear_device_memory");
		return true;	
	}

	private boolean do_handle_clear_cache_memory(SCSCommand command){
		Log.v(TAG, "do_handle_clear_cache_memory");
		return true;	  
	}

	private boolean do_handle_send_notification_apps(SCSCommand command){
		Log.v(TAG, "do_handle_send_notification_apps");
		return true;
	}

	
	private boolean do_handle_adb_access_battery_dump(SCSCommand command){
		Log.v(TAG, "do_handle_adb_access_battery_dump");	
		BatteryInfoData info = BatteryInfoData.getInstance();
		if(708 > command.data_length) {
			Log.v(TAG, "do_handle_adb_access_battery_dump  Failed" );
			return false;
		}
		int begin = 0;
		begin += (32+8+8+8+32);
		info.health = new String(command.data, begin, 32).trim();
		begin += (32+8); //health & status
		info.level = new String(command.data, begin, 32).trim();
		begin += (32+32); //level & scale 
		info.voltage = new String(command.data, begin, 32).trim();
		begin += 32; //voltage
		info.temperature = new String(command.data, begin, 32).trim();
		begin += 32;
		info.technology = new String(command.data, begin, 32).trim();
		begin += 32;
		info.reset_time = new String(command.data, begin, 32).trim();
		begin += 32;
		info.system_starts = SCSCommand.row_bytes_to_signed_int(command.data, begin);
		begin += 4;
		info.time_On_battery = new String(command.data, begin, 128).trim();
		begin += 128;
		info.time_On_battery_screen_Off = new String(command.data, begin, 128).trim();
		begin += 128;
		info.total_run_time = new String(command.data, begin, 128).trim();
		begin += 128;
		
		info.hasData=true;
		
		//通知电池信息变化
		Intent new_intent = new Intent();
		new_intent.setAction("com.mivarex.smartcharger.action.BATTERY_CHANGE_INFO");
		SmartChargerApp.getAppContext().sendBroadcast(new_intent);
		
		return true;
	}

	private boolean do_handle_req_auth_info(SCSCommand command){
		SCSCommand new_command = new SCSCommand();
		Intent new_intent = new Intent();
		Log.v(TAG, "do_handle_req_auth_info");
		
		/* return auth status */
		byte[] array = "OK".getBytes();
		new_command.setCommand(command.seq_no,SCSCommandType.SP_SOCKET_RES_AUTH_STATUS, 
		command.adb_skt_subcmd, command.phone_serialno,
		array.length, array);
		new_intent.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
		new_intent.putExtra("SCSCommand", new_command);
		m_context.sendBroadcast(new_intent);

		return true;	
	}

	private boolean do_handle_req_phone_info(SCSCommand command){
		SCSCommand new_command = new SCSCommand();
		Intent new_intent = new Intent();
		Log.v(TAG, "do_handle_req_phone_info");
		
		PhoneInfoProvider provider = new PhoneInfoProvider();
		PhoneInfoData phone_data = provider.getData();
		System.out.println(phone_data.toString());

		ByteBuffer data_buff = ByteBuffer.allocate(1156);
		int begin = 0;
		
		((Buffer) data_buff).position(begin);
		data_buff.put(command.phone_serialno);
	    begin +=64;
		
		((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.udid.getBytes());
	    begin +=64;
		
		((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.imei_no.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.firmware_info.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.brandname.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.modelname.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.username.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.userpwd.getBytes());
	    begin +=32;
	    
	    if(phone_data.mac_address != null){
	    	((Buffer) data_buff).position(begin);
		    data_buff.put(phone_data.mac_address.getBytes());
	    }
	    begin += 32;
	    
	    //ip is not used
	    begin +=32;
	    begin +=256;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.dev_name.getBytes());
	    begin +=64;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.baseband_version.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(SCSCommand.signed_int_to_row_bytes(phone_data.in_service));
	    begin +=4;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.remoting_operator_name.getBytes());
	    begin +=64;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.remoting_operator_iso_country.getBytes());
	    begin +=8;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.operator_number.getBytes());
	    begin +=64;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.sim_status.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.imsi_no.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.iccid.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.msisdn.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
	    data_buff.put(SCSCommand.signed_int_to_row_bytes(phone_data.battery_incharging));
	    begin +=4;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(SCSCommand.signed_int_to_row_bytes(phone_data.battery_level));
	    begin +=4;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(SCSCommand.signed_int_to_row_bytes(phone_data.battery_cyclecount));
	    begin +=4;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(SCSCommand.signed_int_to_row_bytes(phone_data.battery_designcapacity));
	    begin +=4;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(SCSCommand.signed_int_to_row_bytes(phone_data.battery_fullchargercapacity));
	    begin +=4;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(SCSCommand.signed_int_to_row_bytes(phone_data.battery_fullcharged));
	    begin +=4;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.memory_totaldataavailable.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.memory_totaldiskcapacity.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.memory_totalsystemavailable.getBytes());
	    begin +=32;
	    
	    ((Buffer) data_buff).position(begin);
		data_buff.put(phone_data.memory_totalsystemcapacity.getBytes());
	    begin +=32;
	    
	    byte[] array=data_buff.array();
	 
		new_command.setCommand(command.seq_no,SCSCommandType.SP_SOCKET_RES_PHONE_INFO, 
		command.adb_skt_subcmd, command.phone_serialno,
		array.length, array);
		new_intent.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
		new_intent.putExtra("SCSCommand", new_command);
		m_context.sendBroadcast(new_intent);
		
		return true;	
	}

	private boolean do_handle_req_radio_state_call_setting(SCSCommand command){
		SCSCommand new_command = new SCSCommand();
		Intent new_intent = new Intent();
		Log.v(TAG, "do_handle_req_radio_state_call_setting");
		
		byte[] bytearr = {}; 
		
		try {
			bytearr  = new LocationInfoProvider().getJsonByteData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		new_command.setCommand(command.seq_no,
				SCSCommandType.SP_SOCKET_RES_RADIO_STATE_CALL_SETTING, 
				command.adb_skt_subcmd, 
				command.phone_serialno, 
				bytearr.length, 
				bytearr);
		new_intent.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
		new_intent.putExtra("SCSCommand", new_command);
		m_context.sendBroadcast(new_intent);
		
		return true;	
	}

	private boolean do_handle_req_anr_crashed_list(SCSCommand command){		
		SCSCommand new_command = new SCSCommand();
		Intent new_intent = new Intent();
		Log.v(TAG, "do_handle_req_anr_crashed_list");
		
		// Each record is a "package/state/time" string, state 1 = ANR, 2 = crash
		JSONArray records = new JSONArray();
		for (Object value : m_context.getSharedPreferences("anr_setting", Context.MODE_PRIVATE).getAll().values()) {
			try {
				String[] ss = ((String) value).split("/");
				JSONObject record = new JSONObject();
				record.put("package", ss[0]);
				record.put("state", Integer.parseInt(ss[1]));
				record.put("time", Long.parseLong(ss[2]));
				records.put(record);
			} catch (Exception e) {}
		}
		byte[] bytearr = records.toString().getBytes();
		
		new_command.setCommand(command.seq_no,
				SCSCommandType.SP_SOCKET_RES_ANR_CRASHED_LIST, 
				command.adb_skt_subcmd, 
				command.phone_serialno, 
				bytearr.length, 
				bytearr);
		new_intent.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
		new_intent.putExtra("SCSCommand", new_command);
		m_context.sendBroadcast(new_intent);
		
		return true;
	}

	private int index=0;
	private boolean send_firmware_state=true;
	private int total=1;
	private long firmware_size=1;
	private int len=4096;		//每一次发送的包的大小	
	private FileInputStream in;
	private File firmware;
	private SCUpgradeDialog upgradeDialog;

	private boolean do_handle_send_Scfirmware_info(SCSCommand command)
	{	
		Log.v(TAG, "do_handle_send_Scfirmware_info");	

		//send version info.
		SharedPreferences shared=m_context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
		String remote_version=shared.getString("wdl.firmware_version", null);
		if(null == remote_version || "".equals(remote_version)){
			Log.v(TAG, "do_handle_send_Scfirmware_info failed, can not get remote version");
			return false;
		}	
		SCSCommand new_command = new SCSCommand();
		Intent new_intent = new Intent();
		
		ByteBuffer resp_data_rc = ByteBuffer.allocate(16);
		

		//获取升级文件的名称		
		String filepath=SmartChargerApp.getApp().getScFwDir();
		File m_file = new File(filepath);
		int m_file_size = (int)m_file.length();
		firmware_size=m_file_size;
		
		int begin = 0;
		((Buffer) resp_data_rc).position(begin);
		resp_data_rc.put(SCSCommand.signed_int_to_row_bytes(m_file_size));
		begin += 6;		
		((Buffer) resp_data_rc).position(begin);
		
		int rcLen=remote_version.length();
		if(rcLen > 10)
			resp_data_rc.put(remote_version.getBytes(),0,10);
		else
			resp_data_rc.put(remote_version.getBytes());   //copy version info
		byte[] array=resp_data_rc.array();
		
		new_command.setCommand(command.seq_no, 
		SCSCommandType.SP_SOCKET_RESP_SC_FW_AVAILABLE,  
		command.adb_skt_subcmd, command.phone_serialno,
		array.length, array);

		new_intent.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
		new_intent.putExtra("SCSCommand", new_command);
		m_context.sendBroadcast(new_intent);
		
		return true;

	}
	
	private boolean do_handle_Scfirmware_state(SCSCommand command){		
		Log.v(TAG, "do_handle_send_Scfirmware_state");
		int resp_status = command.data[0];
		if (1 == resp_status){
			System.out.println("receive msg:SC_FW_UPGARDE_ACCEPTED");
		}else{
			System.out.println("receive msg:SC_FW_UPGRADE_REJECT");
		}	
		
		return true;
	}
	//firmware upgrade timeout
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				System.out.println("Firmware upgrade timeout");
				SmartChargerApp.getApp().getUpgradeDialog().setType(21);
				send_firmware_state=true;
				SmartChargerApp.getApp().setFwFileReady(false);
			}
		}       	  
	};		
	public final long send_firmware_time_out=600000;   //10min
	public final long upgrade_time_out=300000;          //5min
	private boolean do_handle_send_Scfirmware_packet(SCSCommand command)
	{
		Log.v(TAG, "do_handle_send_Scfirmware_packet");			
		
		SCSCommand new_command = new SCSCommand();
		Intent new_intent = new Intent();
		byte data[] = new byte[len+1];
		if (send_firmware_state){
			Log.v(TAG, "do_handle_send_Scfirmware_packet,  init firmware");		
			index = 0;
			if(firmware != null){
				firmware = null;				
			}
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			in = null;					
			
		}
		
		if(firmware == null){
			String filepath=SmartChargerApp.getApp().getScFwDir();
			File firmware_n = new File(filepath);
			this.firmware = firmware_n;
			total = (int) (firmware_n.length()/len )+ 1;
			System.out.println("do_handle_send_Scfirmware_packet --- firmware data length: "+firmware_n.length()+",total packages:"+total);
		}
		
		if(in == null){
			try {
				in = new FileInputStream(this.firmware);
				send_firmware_state=false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		try {
			if (in == null) {
				throw new FileNotFoundException(this.firmware.getPath());
			}
			//读取下一个固件数据块
			int read_len = in.read(data, 0, len);
			
			System.out.println("do_handle_send_Scfirmware_packet --- firmware package len:"+read_len);
			if (read_len > 0){
				//计算当前进度，更新upgrade对话框的显示			
				index++;
				int percent = (index * 100 / total );
				
				System.out.println("do_handle_send_Scfirmware_packet --- firmware_packet: "+index+" times, percent:"+percent);
				if(index%15 == 1){
					if(upgradeDialog==null)
						upgradeDialog=SmartChargerApp.getApp().getUpgradeDialog();
					upgradeDialog.setPercent(percent);
					sendPercent(percent);
				}
				//发送刚读到的数据块
				
				new_command.setCommand(command.seq_no, SCSCommandType.SP_SOCKET_RESP_SC_FW_PACKET, 
				command.adb_skt_subcmd, command.phone_serialno,
				read_len, data);
				new_intent.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
				new_intent.putExtra("SCSCommand", new_command);
				m_context.sendBroadcast(new_intent);
												
			}else{
				//最后一个包，传输完成
				if(upgradeDialog==null)
					upgradeDialog=SmartChargerApp.getApp().getUpgradeDialog();
				upgradeDialog.setPercent(100);		
				sendPercent(100);
				System.out.println("do_handle_send_Scfirmware_packet --- success");
				return true;
			}
		} catch (IOException e) {
			//传输失败
			SmartChargerApp.getApp().getUpgradeDialog().setType(21);
			send_firmware_state=true;
			SmartChargerApp.getApp().setFwFileReady(false);
			try{
				handler.removeMessages(1);		//取消超时通知
			}catch(Exception e1){
			}	
			return false;
		}
		return true;		
	}

	private void sendPercent(int percent) {
		Intent i = new Intent("com.mivarex.smartcharger.action.UPGRADING_PERCENT");
		i.putExtra("value", percent);
		m_context.sendBroadcast(i);
	}

	private boolean do_handle_Scfirmware_upgrade_status(SCSCommand command) {
		Log.v(TAG, "do_handle_Scfirmware_upgrade_status");	
		
		int resp_upgrade_status = command.data[0];
		int resp_upgrade_res = SCSCommand.row_bytes_to_char(command.data, 1);
				
		if(0==resp_upgrade_status)
		{
			try{
				in.close();
			}catch(Exception e1){
				e1.printStackTrace();
			}
			try{
				handler.removeMessages(1);		//取消超时通知
			}catch(Exception e1){
				e1.printStackTrace();
			}	
			//启动升级超时定时器
			handler.sendEmptyMessageDelayed(1, upgrade_time_out);
			switch(resp_upgrade_res)
			{
				case 0:
					System.out.println("receive msg:SC_RECEIVED_DATA_SUCCESS");
					break;
				case 1:
					System.out.println("receive msg:SC_RECEIVED_DATA_FAILED ");
					break;
				case 2:
					System.out.println("receive msg:SC_RECEIVED_DATA_EMPTY ");
					break;
				default:
					break;
			}		
			
			if(0 == resp_upgrade_res)
			{
				//传输完成
				SmartChargerApp.getApp().getUpgradeDialog().setType(5);
				SmartChargerApp.getApp().getMyLog().writeLog("Firmware image transferring completed. Start upgrading ...");
			}else{
				SmartChargerApp.getApp().getUpgradeDialog().setType(21);
				SmartChargerApp.getApp().getMyLog().writeLog("Firmware upgrading failed.");
			}
			
			send_firmware_state=true;
			SmartChargerApp.getApp().setFwFileReady(false);
			//此处通知监听器，传输完成，返回的值是固件packet传输错误还是成功
			Intent i=new Intent("com.mivarex.smartcharger.action.UPGRADING_TRANSFER_RESULT");
			i.putExtra("value", resp_upgrade_res);
			m_context.sendBroadcast(i);
		}
		else if(1 == resp_upgrade_status)
		{
			try{
				handler.removeMessages(1);		//取消超时通知
			}catch(Exception e1){
				e1.printStackTrace();
			}
			switch(resp_upgrade_res)
			{
			case 0:
				System.out.println("receive msg:FW_UPGRADE_SUCCESS");
				//删除固件文件
				firmware.delete();							
				SharedPreferences settings = m_context.getSharedPreferences("app_setting",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("wdl.firmware_up", false);
				editor.commit();	
				break;
				
			case 1:
				System.out.println("receive msg:FW_UPGRADE_FAIL");
				break;	
					
			case 2:
				System.out.println("receive msg:FW_UPGRADE_NO_SPACE");
					break;
				
			case 3:
				System.out.println("receive msg:FW_UPGRADE_WRITE_FLASH_FAIL");
				break;
			}
			//此处告诉监听器，升级的结果
			if(resp_upgrade_res == 0){
				SmartChargerApp.getApp().getUpgradeDialog().setType(6);
				SmartChargerApp.getApp().getMyLog().writeLog("Firmware upgrading succeeded");
			}else{
				SmartChargerApp.getApp().getUpgradeDialog().setType(21);
				SmartChargerApp.getApp().getMyLog().writeLog("Firmware upgrading failed");
			}
			send_firmware_state=true;
			SmartChargerApp.getApp().setFwFileReady(false);
			Intent i=new Intent("com.mivarex.smartcharger.action.UPGRADING_RESULT");
			i.putExtra("value", resp_upgrade_res);
			m_context.sendBroadcast(i);
		}
		return true;
	}
	
}
