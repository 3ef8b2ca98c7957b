/*
 * Settings screen for a nightlight, with a master switch, an optional from/to time window, a
 * brightness slider and a colour swatch that opens LedSetColorActivity. onCreate reads the stored
 * values from the "app_setting" preferences, except the on/off state, which comes from
 * SmartChargerApp. It fills the views and only then attaches the listeners. Each listener saves
 * its value through the shared editor and calls broadcast(), which sends SET_NIGHTLIGHT while the
 * light is on and NIGHTLIGHT_CLOSE while it is off. The colour is not edited here; onResume reads
 * it again each time the screen returns to the front.
 */
package com.mivarex.smartcharger;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.mivarex.smartcharger.Widget.SwitchButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class NightlightSetActivity extends SwipeBackActivity implements View.OnClickListener{

    /**
     * Passed as the "package" extra to LedSetColorActivity; the same string is also the
     * preferences key that onResume reads the swatch colour from.
     */
    private final String packageName = "wdl.nightlight";
    /**
     * Preference keys for the start and end of the time window. Hours are 0–23 and minutes 0–59,
     * as delivered by the 24-hour TimePickerDialog.
     */
    private final String p_time_from_hour = "wdl.nightlight.from_hour";
    private final String p_time_from_minute = "wdl.nightlight.from_minute";
    private final String p_time_to_hour = "wdl.nightlight.to_hour";
    private final String p_time_to_minute = "wdl.nightlight.to_minute";

    private RelativeLayout time_from_layout, time_to_layout, set_color_layout;
    private LinearLayout set_layout;
    private TextView time_from, time_to;
    private View color_view;
    private SwitchButton state_switch, time_switch;
    private SeekBar brightness_seekbar;

    private SharedPreferences setting;
    private SharedPreferences.Editor editor;
    private GradientDrawable color_view_drawable;

    /**
     * Whether the time window is enabled. It is mirrored in "wdl.nightlight_time_state" and
     * decides whether the from/to rows are visible.
     */
    private boolean time_state;

    /**
     * Cached copy of the stored window, so the pickers open at the current values; the default 0
     * shows "00 : 00" for both ends.
     */
    private int from_hour, from_minute, to_hour, to_minute;
    /**
     * Last saved brightness; the slider listener compares the final drag value against it to skip
     * unchanged drags.
     */
    private int brightness;
    /**
     * Master on/off state. It is held by SmartChargerApp rather than by these preferences, and it
     * selects the action that broadcast() sends.
     */
    private boolean led_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_nightlight_set);

        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_nightlight_set_toolbar);
        setTitle("Nightlight");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // On KitKat and later the status bar is made translucent and tinted with status_bar_color
        // through SystemBarTintManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        set_layout = (LinearLayout) findViewById(R.id.setting_nightlight_set_layout);
        state_switch = (SwitchButton) findViewById(R.id.setting_nightlight_set_switch);
        time_switch = (SwitchButton) findViewById(R.id.setting_nightlight_set_time_switch);
        color_view = findViewById(R.id.setting_nightlight_set_color_view);
        time_from = (TextView) findViewById(R.id.setting_nightlight_set_time_from);
        time_to = (TextView) findViewById(R.id.setting_nightlight_set_time_to);
        time_from_layout = (RelativeLayout) findViewById(R.id.setting_nightlight_set_from_layout);
        time_to_layout = (RelativeLayout) findViewById(R.id.setting_nightlight_set_to_layout);
        set_color_layout = (RelativeLayout) findViewById(R.id.setting_nightlight_set_color_layout);
        brightness_seekbar = (SeekBar) findViewById(R.id.setting_nightlight_set_brightness_seekbar);

        time_from_layout.setOnClickListener(this);
        time_to_layout.setOnClickListener(this);
        set_color_layout.setOnClickListener(this);

        // One editor is created here and reused by every listener; each change is written with
        // commit(), which writes synchronously before the broadcast goes out.
        setting = this.getSharedPreferences("app_setting", MODE_PRIVATE);
        editor = setting.edit();

        led_state = SmartChargerApp.getApp().getNightlight_status();
        time_state = setting.getBoolean("wdl.nightlight_time_state", false);
        brightness = setting.getInt("wdl.nightlight_brightness", 100);

        from_hour = setting.getInt(p_time_from_hour, 0);
        from_minute = setting.getInt(p_time_from_minute, 0);
        to_hour = setting.getInt(p_time_to_hour, 0);
        to_minute = setting.getInt(p_time_to_minute, 0);

        time_from.setText(formatTime(from_hour, from_minute));
        time_to.setText(formatTime(to_hour, to_minute));

        color_view_drawable = new GradientDrawable();
        color_view_drawable.setShape(GradientDrawable.OVAL);
        color_view.setBackground(color_view_drawable);

        state_switch.setTintColor(Color.rgb(33, 211, 39));
        time_switch.setTintColor(Color.rgb(33, 211, 39));
        // Both switches get their saved state before their listeners are attached, so restoring
        // the state neither writes preferences nor sends a broadcast.
        state_switch.setChecked(led_state);
        if (led_state) {
            set_layout.setVisibility(View.VISIBLE);
        } else {
            set_layout.setVisibility(View.GONE);
        }
        state_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The master state is saved through SmartChargerApp and broadcast at once; hiding
                // set_layout hides every other control together with it.
                led_state = isChecked;
                if (isChecked) {
                    set_layout.setVisibility(View.VISIBLE);
                } else {
                    set_layout.setVisibility(View.GONE);
                }
                SmartChargerApp.getApp().setNightlight_status(led_state);
                broadcast();
            }
        });

        time_switch.setChecked(time_state);
        time_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the window off only hides the from/to rows; the stored times are kept
                // and show again when it is turned back on.
                time_state = isChecked;
                editor.putBoolean("wdl.nightlight_time_state", isChecked);
                editor.commit();
                int visibility;
                if (isChecked) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                time_from_layout.setVisibility(visibility);
                time_to_layout.setVisibility(visibility);
                broadcast();
            }
        });
        // Hides the rows at start-up for a disabled window, matching what the listener does on
        // uncheck.
        if (!time_state) {
            time_from_layout.setVisibility(View.GONE);
            time_to_layout.setVisibility(View.GONE);
        }

        // setProgress runs before the listener is attached, so restoring the saved value triggers
        // no save or broadcast.
        brightness = setting.getInt("wdl.nightlight_brightness", 100);
        brightness_seekbar.setProgress(brightness);
        brightness_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest value during a drag; only the value at the end of the touch is
            // acted on.
            private int progress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seeded with the current value, so a touch without movement leaves progress equal
                // to brightness and nothing is saved.
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Example: with brightness 100, a drag ending at 60 commits 60 and sends one
                // broadcast; a drag that ends back at 100 does nothing.
                if (progress != brightness) {
                    brightness = progress;
                    editor.putInt("wdl.nightlight_brightness", progress);
                    editor.commit();
                    broadcast();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on first show and on each return from LedSetColorActivity; the default 0xFF000000
        // gives an opaque black swatch when no colour is stored.
        int color = setting.getInt("wdl.nightlight", 0xFF000000);
        color_view_drawable.setColor(color);
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_nightlight_set_from_layout:
                // The dialog opens at the cached start time in 24-hour mode. The field, the
                // preference and the label change together, and only when the user confirms a
                // time.
                TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                from_hour = hour;
                                from_minute = minute;
                                editor.putInt(p_time_from_hour, hour);
                                editor.putInt(p_time_from_minute, minute);
                                editor.commit();
                                time_from.setText(formatTime(hour, minute));
                                broadcast();
                            }
                        }, from_hour, from_minute, true);
                timePickerDialog.show();
                break;
            case R.id.setting_nightlight_set_to_layout:
                timePickerDialog = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                to_hour = hour;
                                to_minute = minute;
                                editor.putInt(p_time_to_hour, hour);
                                editor.putInt(p_time_to_minute, minute);
                                editor.commit();
                                time_to.setText(formatTime(hour, minute));
                                broadcast();
                            }
                        }, to_hour, to_minute, true);
                timePickerDialog.show();
                break;
            // Opens the shared colour screen with this screen's package key and title; the swatch
            // picks up the result in onResume.
            case R.id.setting_nightlight_set_color_layout:
                Intent i = new Intent(NightlightSetActivity.this, LedSetColorActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("title", "Nightlight");
                startActivity(i);
                break;
        }
    }

    /**
     * Pads each part to two digits and joins them with " : ". For example, (7, 5) gives "07 : 05"
     * and (13, 45) gives "13 : 45".
     */
    private String formatTime(int hour, int minute) {
        String hours, minutes;
        if (hour < 10) {
            hours = "0" + hour;
        } else {
            hours = String.valueOf(hour);
        }
        if (minute < 10) {
            minutes = "0" + minute;
        } else {
            minutes = String.valueOf(minute);
        }
        return hours + " : " + minutes;
    }

    /**
     * The intent carries no extras, so the action alone tells receivers the state. Any time or
     * brightness change while the light is on resends SET_NIGHTLIGHT.
     */
    private void broadcast() {
        Intent i = new Intent();
        if (led_state) {
            i.setAction("com.mivarex.smartcharger.home.SET_NIGHTLIGHT");
        } else {
            i.setAction("com.mivarex.smartcharger.home.NIGHTLIGHT_CLOSE");
        }
        sendBroadcast(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
