/*
 * Shows and edits the LED settings of the one package named in the launching intent. Each setting
 * is stored in the "app_setting" preferences under a key built from that package name: "_state",
 * "_flash" and "_brightness" suffixes, and the bare name for the colour. onCreate loads the stored
 * values into the views and then attaches listeners. Each listener commits its change and then
 * sends a broadcast through notifyChanged. The colour is picked in LedSetColorActivity and read
 * back in onResume.
 */
package com.mivarex.smartcharger;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.mivarex.smartcharger.Widget.SwitchButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class AppLedItemActivity extends SwipeBackActivity implements View.OnClickListener {

    private TextView flash_text;
    private SwitchButton switchButton;
    private SeekBar brightness_seekbar;
    private RelativeLayout set_color_layout, flash_layout;
    private LinearLayout set_layout;
    private View color_view;

    private String packageName;
    private boolean state;

    private GradientDrawable color_view_drawable;
    private int flash_state;
    private String title;
    /**
     * The position of a label in this array is the integer stored under "_flash", so stored values
     * 0 to 3 map to these labels in this order. The dialog shows this same array, so the tapped
     * position is saved directly.
     */
    private final String[] flash_mode = {"Heart Beat", "Slow Flashing", "Fast Flashing", "Solid"};

    private SharedPreferences setting;
    private SharedPreferences.Editor editor;
    private int brightness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_led_item_set);

        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_led_item_set_toolbar);

        //设置Title
        Intent intent = getIntent();
        // Kept so it can be passed on to LedSetColorActivity along with the package name.
        title = intent.getStringExtra("title");
        setTitle(title);

        // Prefix of every preference key used here; the list screen passes the pseudo package
        // "wdl.incoming" for its Incoming Call row.
        packageName = intent.getStringExtra("package");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        //init ui
        switchButton = (SwitchButton) findViewById(R.id.setting_led_item_set_switch);
        brightness_seekbar = (SeekBar) findViewById(R.id.setting_led_item_set_brightness_seekbar);
        color_view = findViewById(R.id.setting_led_item_set_color_view);
        set_layout = (LinearLayout) findViewById(R.id.setting_led_item_set_layout);
        set_color_layout = (RelativeLayout) findViewById(R.id.setting_led_item_set_color_layout);
        flash_layout = (RelativeLayout) findViewById(R.id.setting_led_item_set_flash_layout);
        flash_text = (TextView) findViewById(R.id.setting_led_item_set_flash_text);

        //init SharedPreferences
        setting = getSharedPreferences("app_setting", MODE_PRIVATE);
        editor = setting.edit();
        // Defaults to false, so a package with no stored entry opens switched off with the
        // settings panel hidden.
        state = setting.getBoolean(packageName + "_state", false);
        switchButton.setChecked(state);

        //init color view
        color_view_drawable = new GradientDrawable();
        color_view_drawable.setShape(GradientDrawable.OVAL);
        color_view.setBackground(color_view_drawable);
        switchButton.setTintColor(Color.rgb(33, 211, 39));

        //init flash
        flash_state = setting.getInt(packageName + "_flash", 0);
        // The stored value only ever comes from a dialog position, so it indexes flash_mode within
        // 0 to 3.
        flash_text.setText(flash_mode[flash_state]);

        //init brightness
        brightness = setting.getInt(packageName + "_brightness", 100);
        brightness_seekbar.setProgress(brightness);

        //第一次进入设置隐藏
        if (state) {
            set_layout.setVisibility(View.VISIBLE);
        } else {
            set_layout.setVisibility(View.GONE);
        }

        // Attached only after setChecked(state), so restoring the saved state does not write it
        // back or send a broadcast.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                state = isChecked;
                editor.putBoolean(packageName + "_state", isChecked);
                editor.commit();

                if (isChecked) {
                    set_layout.setVisibility(View.VISIBLE);
                } else {
                    set_layout.setVisibility(View.GONE);
                }

                notifyChanged();
            }
        });

        brightness_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the latest position during a drag, so the value is saved once when the touch
            // ends rather than on every step.
            private int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.progress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves only on a real change: dragging from 100 to 60 commits 60 and broadcasts
                // once, while dragging away and back to 100 writes nothing.
                if (progress != brightness) {
                    brightness = progress;
                    editor.putInt(packageName + "_brightness", progress);
                    editor.commit();
                    notifyChanged();
                }
            }
        });

        //添加点击事件
        set_color_layout.setOnClickListener(this);
        flash_layout.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        // The colour is read here rather than in onCreate so the swatch shows a colour chosen in
        // LedSetColorActivity on return. Its key is the bare package name, and opaque black is the
        // default.
        int color = setting.getInt(packageName, 0xFF000000);
        color_view_drawable.setColor(color);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_led_item_set_color_layout:
                Intent i = new Intent(this, LedSetColorActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("title", title);
                startActivity(i);
                break;
            case R.id.setting_led_item_set_flash_layout:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                dialog.setTitle("LED Flashing");
                dialog.setItems(flash_mode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the mode already in use only closes the dialog, with no commit
                        // and no broadcast.
                        if (which != flash_state) {
                            flash_state = which;
                            flash_text.setText(flash_mode[which]);
                            editor.putInt(packageName + "_flash", which);
                            editor.commit();

                            notifyChanged();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
        }
    }

    /**
     * The broadcast carries no extras, so receivers have to reread the preferences to see what
     * changed.
     */
    private void notifyChanged() {
        Intent i = new Intent("com.mivarex.smartcharger.action.Notification_Posted");
        sendBroadcast(i);
    }

    @Override
    protected void onDestroy() {
        setResult(1);
        super.onDestroy();
    }
}
