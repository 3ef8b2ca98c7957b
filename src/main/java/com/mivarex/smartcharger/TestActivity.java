/*
 * Diagnostic screen whose buttons read telephony and location data into the matching text views.
 * Button 1 shows the SIM state, button 2 the serving cell's identifiers, and button 3 a
 * latitude/longitude fix from GPS or the network. LocationListener callbacks store fixes in the
 * location field, where later button 3 taps read them. onDestroy releases the JSON_READY receiver
 * and the location listener registered during the activity's life.
 */
package com.mivarex.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;

public class TestActivity extends SwipeBackActivity implements View.OnClickListener{

    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TelephonyManager tm;

    /**
     * Registered in onCreate and unregistered in onDestroy. A JSON_READY broadcast is matched but
     * triggers no action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.mivarex.smartcharger.action.JSON_READY")) {

            }

        }
    };

    /**
     * Messages 1, 2 and anything else all fall through without action.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

                case 1:
                    break;
                case 2:
                    break;
                default:

            }
        }
    };

    /**
     * Only onLocationChanged does work: it stores the fix so a later button 3 tap can display it.
     */
    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            TestActivity.this.location = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * Null until a fix arrives, either from the listener or from the last known location. Once set
     * it is reused on later taps instead of being refreshed.
     */
    private Location location = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // A translucent status bar needs API 19, and SystemBarTintManager then paints the colour
        // behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(TestActivity.this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        setTitle("Test");
        Toolbar toolbar = (Toolbar)findViewById(R.id.test_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button1 = (Button)findViewById(R.id.test_but1);
        button2 = (Button)findViewById(R.id.test_but2);
        button3 = (Button)findViewById(R.id.test_but3);
        button4 = (Button)findViewById(R.id.test_but4);
        textView1 = (TextView)findViewById(R.id.test_tv1);
        textView2 = (TextView)findViewById(R.id.test_tv2);
        textView3 = (TextView)findViewById(R.id.test_tv3);
        textView4 = (TextView)findViewById(R.id.test_tv4);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivarex.smartcharger.action.JSON_READY");
        // Registered without a permission, so any app's JSON_READY broadcast reaches it.
        registerReceiver(receiver, intentFilter);

        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_but1:
                // Shows the raw integer SIM state constant from TelephonyManager.
                textView1.setText("" + tm.getSimState());
                break;
            case R.id.test_but2:
                CellLocation cellLocation;
                cellLocation = tm.getCellLocation();
                // Only GSM and CDMA locations are shown. A null or other cell location leaves
                // textView2 unchanged.
                if(cellLocation instanceof GsmCellLocation){
                    GsmCellLocation gsmCellLocation= (GsmCellLocation) cellLocation;
                    String cid = "" + gsmCellLocation.getCid();
                    String l_cid = "" + gsmCellLocation.getLac();
                    // GSM shows "cid///lac".
                    textView2.setText(cid + "///" + l_cid);
                }else if(cellLocation instanceof CdmaCellLocation){
                    CdmaCellLocation cdmaCellLocation= (CdmaCellLocation) cellLocation;
                    String bid = "" + cdmaCellLocation.getBaseStationId();
                    String b_lat = "" + cdmaCellLocation.getBaseStationLatitude();
                    String b_lng = "" + cdmaCellLocation.getBaseStationLongitude();
                    String sid = "" + cdmaCellLocation.getSystemId();
                    String nid = "" + cdmaCellLocation.getNetworkId();
                    // CDMA shows base station id, latitude, longitude, system id and network id,
                    // in that order, separated by "///".
                    textView2.setText(bid + "///" + b_lat + "///" + b_lng + "///" + sid + "///" + nid);
                }
                break;
            case R.id.test_but3:
                LocationManager locationManager;
                String provider;
                String mobile_latitude;
                String mobile_longitude;
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // GPS is preferred when enabled; otherwise the network provider is used. Updates
                // are requested at most every 3000 ms or after 8 m of movement.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    provider = LocationManager.GPS_PROVIDER;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 8, listener);
                } else {
                    provider = LocationManager.NETWORK_PROVIDER;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 8, listener);
                }

                if (location == null) {
                    // The first tap usually has no listener fix yet, so the provider's last known
                    // location is used as a fallback.
                    location = locationManager.getLastKnownLocation(provider);
                }

                if (location != null) {
                    mobile_latitude = "" + location.getLatitude();
                    mobile_longitude = "" + location.getLongitude();
                    // Updates stop once a fix is shown. Without a fix they keep running, so a
                    // later tap can show the fix the listener stored.
                    locationManager.removeUpdates(listener);
                    textView3.setText(mobile_latitude + "///" + mobile_longitude);
                }

                break;
            case R.id.test_but4:

                break;

            default:
                break;

        }
    }



    /**
     * Writes the cell identifiers as raw ints to textView1, in the same formats as button 2 but
     * with CDMA fields in the order id, network, system, latitude, longitude.
     */
    private void test() {
        CellLocation cellLocation;
        cellLocation = tm.getCellLocation();
        if(cellLocation instanceof GsmCellLocation){
            GsmCellLocation gsmCellLocation= (GsmCellLocation) cellLocation;
            int cid = gsmCellLocation.getCid();
            int l_cid = gsmCellLocation.getLac();
            textView1.setText(cid + "///" + l_cid);
        }else if(cellLocation instanceof CdmaCellLocation){
            CdmaCellLocation cdmaCellLocation= (CdmaCellLocation) cellLocation;
            int bid = cdmaCellLocation.getBaseStationId();
            int nid = cdmaCellLocation.getNetworkId();
            int sid = cdmaCellLocation.getSystemId();
            int b_lat = cdmaCellLocation.getBaseStationLatitude();
            int b_lng = cdmaCellLocation.getBaseStationLongitude();
            textView1.setText(bid + "///" + nid + "///" + sid + "///" + b_lat + "///" + b_lng);
        }
    }

    /**
     * Returns the ASU level of the last registered cell in getAllCellInfo's list, or -1 when the
     * list is null, empty or has no registered LTE, CDMA, WCDMA or GSM cell.
     */
    private int getAsu() {
        int asu = -1;
        List<CellInfo> cellInfos = tm.getAllCellInfo();
        if (cellInfos!=null && cellInfos.size() > 0) {
            for (CellInfo info : cellInfos) {
                if (info.isRegistered()) {
                    if (info instanceof CellInfoLte) {
                        asu = ((CellInfoLte) info).getCellSignalStrength().getAsuLevel();
                    } else if(info instanceof CellInfoCdma){
                        asu = ((CellInfoCdma) info).getCellSignalStrength().getAsuLevel();
                    }else if(info instanceof CellInfoWcdma){
                        asu = ((CellInfoWcdma) info).getCellSignalStrength().getAsuLevel();
                    }else if(info instanceof CellInfoGsm) {
                        asu = ((CellInfoGsm) info).getCellSignalStrength().getAsuLevel();
                    }
                }
            }
        }

        return asu;
    }


    @Override
    protected void onDestroy() {
        // Both the receiver and the location updates must be released here, or the activity would
        // keep receiving callbacks after it is gone.
        unregisterReceiver(receiver);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        super.onDestroy();
    }
}
