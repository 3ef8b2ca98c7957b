/*
 * Holds the text and click behaviour for a four-tab device information screen. `titles` names the
 * tabs. `phone_info_title` and `ticker` give, per tab, a short row label and a longer description
 * at the same positions. `getListeners` builds one handler slot for each of the 28 Setting-tab
 * rows, in the same order, where null means the row does nothing when tapped. Most handlers try to
 * open a system settings screen, and fall back to `redirectFailed`'s toast when every launch
 * throws. Others start this app's own list activities, some gated on socket status, cached data or
 * Android version.
 */
package com.mivarex.smartcharger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.mivarex.smartcharger.DataProvider.JsonResolver;
import com.mivarex.smartcharger.SocketServer.SmartChargerSocketServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless holder of static tables and factory methods; nothing here keeps state between calls,
 * so every `getListeners` call builds fresh handler objects bound to the given context.
 */
public class InfoActivityUtil {
    /**
     * title init
     */
    public static final String[] titles = {"General","Carrier","Setting","Log"};

    /**
     * Row labels per tab, indexed first by the tab position in `titles` and then by row: 7
     * General, 12 Carrier, 28 Setting and 2 Log entries. Adding or moving a Setting row shifts
     * every later position that `getListeners` relies on.
     */
    public static final String[][] phone_info_title = {
            {"Model Name","Firmware Version","Serial Number","IMEI","OS Version","Brightness","BYOD"},
            {"Carrier","Country","Phone Number","ICCID","IMSI","MCC","MNC","Network type","RSSI","ASU","CID","LAC"},
            {"Contacts Number","Messages on Device","Message Storage on Device","Photos/Videos","Airplane Mode","Default Language","TalkBack","Rooted","Last Reboot",
            "Wi-Fi","GPS","Cellular Data","Default APN","DND Mode","Number of Applications","Power Usage of Applications","Memory Usage of Applications","Total Time Usage of Applications",
            "ANR and Crash Applications","Auto Care List","Auto Backup","Device Developer Mode","Unknown Sources","Browser","Home Screen","Dialer","SMS","Keyboard"},
            {"App Log", "Crash Log"}
    };

    /**
     * Longer descriptions with the same shape as `phone_info_title`, so `ticker[t][r]` describes
     * `phone_info_title[t][r]`; both arrays must be edited together to keep the row counts (7, 12,
     * 28, 2) equal.
     */
    public static final String[][] ticker = {
            {"Android Device Model Name","Installed System Version","Device Serial Number","International Mobile Equipment Identity","Installed Android Version","Screen Brightness","Become Your Office Device"},
            {"Telecom Carrier","Country of Current Carrier","Smart Phone Number","Integrate Circuit Card Identity","International Mobile Subscriber Identification Number","Mobile Country Code",
            "Mobile Network Code","Current Network Type Connected","Received Signal Strength Indication","Alone Signal Unit","Cell Identity","Location Area Code"},
            {"Number of Contacts in Device","Number of Messages on Device","Disk Usage of Message on Device","Storage Used By Photos and Videos","Airplane Mode","Device Language","Android TalkBack Enabled",
            "Device Rooted","Time of Device Last Boot","Device Wi-Fi Enabled","Device Location Service","Device Cellular Data Enabled","Device APN Setting","Do Not Disturb",
            "Number of Applications Installed in Device","Power Usage of Applications","Memory Usage of Applications","Total time in the foreground run of Applications",
            "ANR and Crash time of Applications","Auto Care List","Device Auto Backup Enabled","Device Developer Mode Enabled","Allow installation of apps from unknown sources",
            "Default Browser Application","Default Home Screen Application","Default Contacts Application","Default Message Application","Default Input Method"},
            {"The Application Running Log", "The Application Crash Log"}
    };

    /**
     * listeners init
     */
    public static List<View.OnClickListener> getListeners(final Context context){
        // Handlers are matched to rows purely by list position, so each add below stands for one
        // Setting row, 0 through 27; the nulls must stay in place to hold the positions of the
        // rows after them.
        List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
        // Positions 0 to 3 (contacts, messages, message storage, photos/videos) get no handler.
        listeners.add(null);
        listeners.add(null);
        listeners.add(null);
        listeners.add(null);
        // Position 4, Airplane Mode. A failed launch is retried once with the same intent before
        // the failure toast is shown.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent air_view_intent
                        = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
                try {
                    context.startActivity(air_view_intent);
                } catch (Exception failed) {
                    try {
                        context.startActivity(air_view_intent);
                    } catch(Exception e) {
                        InfoActivityUtil.redirectFailed(context);
                    }
                }
            }
        });
        // Position 5, Default Language. It first names the settings app's input method and
        // language screen as an explicit component, which throws if the device has no such
        // activity.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent language_intent = new Intent("android.intent.action.MAIN");
                language_intent.setClassName("com.android.settings",
                        "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
                try {
                    context.startActivity(language_intent);
                } catch(Exception e0) {
                    try {
                        context.startActivity(language_intent);
                    } catch(Exception e1) {
                        // recover
                        language_intent = new Intent("android.settings.LOCALE_SETTINGS");
                        // After two failed explicit launches, the generic locale settings action
                        // is tried, also twice, and only then the failure toast appears.
                        try {
                            context.startActivity(language_intent);
                        } catch(Exception e2) {
                            try {
                                context.startActivity(language_intent);
                            } catch(Exception e3) {
                                InfoActivityUtil.redirectFailed(context);
                            }
                        }
                    }
                }
            }
        });
        // Position 6, TalkBack; opens the accessibility settings screen with one retry.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent talkback_intent
                        = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                try {
                    context.startActivity(talkback_intent);
                } catch (Exception failed) {
                    try {
                        context.startActivity(talkback_intent);
                    } catch(Exception e) {
                        InfoActivityUtil.redirectFailed(context);
                    }
                }
            }
        });
        // Positions 7 to 9 (Rooted, Last Reboot, Wi-Fi) get no handler.
        listeners.add(null);
        listeners.add(null);
        listeners.add(null);
        // Position 10, GPS, opens location source settings.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent location_intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                try {
                    context.startActivity(location_intent);
                } catch(Exception e0) {
                    try {
                        context.startActivity(location_intent);
                    } catch(Exception e1) {
                        InfoActivityUtil.redirectFailed(context);
                    }
                }
            }
        });
        // Position 11, Cellular Data. The path depends on the device brand.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String device = Build.BRAND;
                // The comparison ignores case, so a brand of "samsung" or "HTC" takes the data
                // usage screen path. Any other brand, for example "Google", goes straight to the
                // phone app's mobile network screens.
                if(device.equalsIgnoreCase("htc") || device.equalsIgnoreCase("Nexus")
                        || device.equalsIgnoreCase("Samsung")) {
                    Intent data_intent = new Intent("android.intent.action.MAIN");
                    data_intent.setClassName("com.android.settings",
                            "com.android.settings.Settings$DataUsageSummaryActivity");
                    try {
                        context.startActivity(data_intent);
                    } catch(Exception e0) {
                        try {
                            context.startActivity(data_intent);
                        } catch(Exception e1) {
                            // When the data usage screen fails twice, the phone app's network
                            // screens are tried before giving up.
                            if (!InfoActivityUtil.enterNetworkSetting(context)) {
                                InfoActivityUtil.redirectFailed(context);
                            }
                        }
                    }
                } else {
                    // `enterNetworkSetting` already tries two component names. The nested call
                    // runs that whole sequence a second time, so up to four launches happen before
                    // the toast.
                    if (!InfoActivityUtil.enterNetworkSetting(context)) {
                        if (!InfoActivityUtil.enterNetworkSetting(context)) {
                            InfoActivityUtil.redirectFailed(context);
                        }
                    }
                }
            }
        });
        // Position 12, Default APN, opens the APN settings action with one retry.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent apn_intent = new Intent("android.settings.APN_SETTINGS");
                try {
                    context.startActivity(apn_intent);
                } catch(Exception e0) {
                    try {
                        context.startActivity(apn_intent);
                    } catch(Exception e1) {
                        InfoActivityUtil.redirectFailed(context);
                    }
                }
            }
        });
        // Position 13, DND Mode.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String device = Build.BRAND;
                // On Samsung the sound settings screen is tried first, with no retry. If it
                // throws, the zen mode screen is tried twice, the same path every other brand
                // takes directly.
                if(device.equalsIgnoreCase("Samsung")) {
                    Intent volume_intent = new Intent("android.intent.action.MAIN");
                    volume_intent.setClassName("com.android.settings",
                            "com.android.settings.Settings$SoundSettingsActivity");
                    try {
                        context.startActivity(volume_intent);
                    } catch(Exception e) {
                        Intent dnd_intent_0 = new Intent("android.intent.action.MAIN");
                        dnd_intent_0.setClassName("com.android.settings",
                                "com.android.settings.Settings$ZenModeSettingsActivity");
                        try {
                            context.startActivity(dnd_intent_0);
                        } catch(Exception e0) {
                            try {
                                context.startActivity(dnd_intent_0);
                            } catch(Exception e1) {
                                InfoActivityUtil.redirectFailed(context);
                            }
                        }
                    }
                } else {
                    Intent dnd_intent = new Intent("android.intent.action.MAIN");
                    dnd_intent.setClassName("com.android.settings",
                            "com.android.settings.Settings$ZenModeSettingsActivity");
                    try {
                        context.startActivity(dnd_intent);
                    } catch(Exception e0) {
                        try {
                            context.startActivity(dnd_intent);
                        } catch(Exception e1) {
                            InfoActivityUtil.redirectFailed(context);
                        }
                    }
                }
            }
        });
        // Position 14, Number of Applications. The launch has no try/catch, so a failure here is
        // not turned into the toast.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent app_info_intent = new Intent(context, ApplicationListActivity.class);
                context.startActivity(app_info_intent);
            }
        });
        // Index 15, Power Usage. The list opens only when the socket is running and battery
        // data is already present. Running with no data yet, it shows the waiting toast.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a running socket server lets the list open. Any other status falls to the
                // battery check below, which only picks which toast to show.
                if(SmartChargerApp.getApp().getSocketConnectStatus() == SmartChargerSocketServer.STATUS_RUNNING){
                    // Battery data may still be missing while the server runs. The list then stays
                    // closed and the waiting toast appears.
                    if(JsonResolver.isBatteryExist()){
                        Intent battery_intent = new Intent(context, ApplicationListPowerUsageActivity.class);
                        context.startActivity(battery_intent);
                    }else{
                        Toast.makeText(context, "Data retrieving, please wait...", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // A null receiver registers nothing. The call just returns the last sticky
                    // ACTION_BATTERY_CHANGED intent, which carries the current battery state.
                    Intent batteryStatus = context.registerReceiver(null, ifilter);

                    // -1 is returned when the extra is absent. It equals neither charging
                    // constant, so that case gets the cable toast.
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // A battery reported as full still counts as charging, so a plugged-in device
                    // at 100% gets the waiting toast rather than the cable prompt.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;

                    if(isCharging){
                        Toast.makeText(context, "Data retrieving, please wait...", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, "Please ensure USB cable plugged in", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Position 16, Memory Usage. Same gating as position 15, but it checks for memory data and
        // opens the memory list.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SmartChargerApp.getApp().getSocketConnectStatus() == SmartChargerSocketServer.STATUS_RUNNING){
                    if(JsonResolver.isMemoryExist()){
                        Intent memory_info_intent = new Intent(context, ApplicationListMemUsageActivity.class);
                        context.startActivity(memory_info_intent);
                    }else{
                        Toast.makeText(context, "Data retrieving, please wait...", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    Intent batteryStatus = context.registerReceiver(null, ifilter);

                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;

                    if(isCharging){
                        Toast.makeText(context, "Data retrieving, please wait...", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, "Please ensure USB cable plugged in", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Index 17, Total Time Usage. Lollipop is Android 5.0, the version named in the toast.
        // Below it the list is never opened.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Intent App_Uptime_Intent = new Intent(context, ApplicationListUptimeActivity.class);
                context.startActivity(App_Uptime_Intent);
                }else{
                    Toast.makeText(context, "This feature only supports Android 5.0 or above.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Position 18, ANR and Crash Applications; opens the crash list directly, without a
        // try/catch.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent crash_intent = new Intent(context, ApplicationListCrashActivity.class);
                context.startActivity(crash_intent);
            }
        });
        // Position 19, Auto Care List; opens its list directly, without a try/catch.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent autocare_intent = new Intent(context, ApplicationListAutoCareActivity.class);
                context.startActivity(autocare_intent);
            }
        });
        // Position 20, Auto Backup, gets no handler.
        listeners.add(null);
        // Position 21, Device Developer Mode.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent develop_intent =
                        new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                try {
                    context.startActivity(develop_intent);
                } catch (Exception failed) {
                    try {
                        // The fallback names the development settings activity as an explicit
                        // component. The launch then depends only on that class existing, whatever
                        // the action string.
                        ComponentName componentName;
                        componentName =  new ComponentName("com.android.settings",
                                "com.android.settings.DevelopmentSettings");
                        Intent intent = new Intent();
                        intent.setComponent(componentName);
                        intent.setAction("android.intent.action.View");
                        context.startActivity(intent);
                    } catch(Exception e) {
                        InfoActivityUtil.redirectFailed(context);
                    }
                }
            }
        });
        // Position 22, Unknown Sources, sends the user to security settings, where that option is
        // reached.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent security_intent =
                        new Intent("android.settings.SECURITY_SETTINGS");
                try {
                    context.startActivity(security_intent);
                } catch (Exception failed) {
                    try {
                        context.startActivity(security_intent);
                    } catch(Exception e) {
                        InfoActivityUtil.redirectFailed(context);
                    }
                }
            }
        });
        // Position 23, Browser. The default apps screen is tried twice, then the full application
        // list, then the toast.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser_intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                try {
                    context.startActivity(browser_intent);
                } catch (Exception failed) {
                    try {
                        context.startActivity(browser_intent);
                    } catch(Exception e) {
                        try{
                            // The all-applications screen is the last launch tried before the
                            // toast.
                            browser_intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                            context.startActivity(browser_intent);
                        }catch (Exception f) {
                            InfoActivityUtil.redirectFailed(context);
                        }
                    }
                }
            }
        });
        // Position 24, Home Screen. Same three-step chain as the browser row.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launcher_intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                try {
                    context.startActivity(launcher_intent);
                } catch (Exception failed) {
                    try {
                        context.startActivity(launcher_intent);
                    } catch(Exception e) {
                        try{
                            launcher_intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                            context.startActivity(launcher_intent);
                        }catch (Exception f)
                        {
                            InfoActivityUtil.redirectFailed(context);
                        }
                    }
                }
            }
        });
        // Position 25, Dialer. Same three-step chain as the browser row.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phone_intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                try {
                    context.startActivity(phone_intent);
                } catch (Exception failed) {
                    try {
                        context.startActivity(phone_intent);
                    } catch(Exception e) {
                        try{
                            phone_intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                            context.startActivity(phone_intent);
                        }catch (Exception f)
                        {
                            InfoActivityUtil.redirectFailed(context);
                        }
                    }
                }
            }
        });
        // Position 26, SMS. Same three-step chain as the browser row.
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sms_intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                try {
                    context.startActivity(sms_intent);
                } catch (Exception failed) {
                    try {
                        context.startActivity(sms_intent);
                    } catch(Exception e) {
                        try{
                            sms_intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                            context.startActivity(sms_intent);
                        }catch (Exception f)
                        {
                            InfoActivityUtil.redirectFailed(context);
                        }
                    }
                }
            }
        });
        // Position 27, Keyboard. It opens the same component as position 5, but after two failures
        // it goes straight to the toast, with no locale settings fallback.
        listeners.add(new View.OnClickListener(){
        @Override
            public void onClick(View v) {
                Intent language_intent = new Intent("android.intent.action.MAIN");
                language_intent.setClassName("com.android.settings",
                        "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
                try {
                    context.startActivity(language_intent);
                } catch(Exception e0) {
                    try {
                        context.startActivity(language_intent);
                    } catch(Exception e1) {
                            InfoActivityUtil.redirectFailed(context);
                    }
                }
            }
        });
        // The list holds 28 entries, one for each Setting-tab title, in order.
        return listeners;
    }

    /**
     * Enter to system ui failed, toast occurs
     */
    private static void redirectFailed(Context context) {
        // Shared last step of the settings launch chains; shows a short toast with the given
        // context.
        Toast.makeText(context, "Enter to system UI failed!", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Enter to network setting ui
     * @param context
     */
    private static boolean enterNetworkSetting(Context context) {
        // Tries two activity class names in the phone app and stops at the first that launches. It
        // returns true on success and false only when both launches throw, so callers can choose
        // their own next fallback.
        try {
            Intent data_intent = new Intent("android.intent.action.MAIN");
            data_intent.setClassName("com.android.phone",
                    "com.android.phone.MobileNetworkSettings");
            context.startActivity(data_intent);
        } catch(Exception e0) {
            try {
                Intent data_intent = new Intent("android.intent.action.MAIN");
                data_intent.setClassName("com.android.phone",
                        "com.android.phone.settings.MobileNetworkSettings");
                context.startActivity(data_intent);
            } catch(Exception e1) {
                return false;
            }
        }
        // Reached when either launch went through.
        return true;
    }
}
