/*
 * Lets the user pick an LED color for one package, from a drag picker, eight preset swatches or up
 * to four recently used colors, and stores it in the "app_setting" preferences under the package
 * name from the launching intent. onCreate binds the views and loads the saved color into a round
 * preview. Picker drags only retint the preview, while lifting the finger and clicking a swatch
 * both go through setColor, which saves, commits and broadcasts the color. The recent list is read
 * once at start as a comma-separated string and rewritten in onDestroy with the last chosen color
 * at the front.
 */
package com.mivarex.smartcharger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.mivarex.smartcharger.Widget.ColorPickView;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class LedSetColorActivity extends SwipeBackActivity implements View.OnClickListener{
	private ColorPickView colorPickView;
	private View color_view,orange,yellow,green,blue,cyan,purple,red,white,
			recent1,recent2,recent3,recent4;
	/**
	 * Index order matches classicViews in onCreate (red, orange, yellow, green, blue, cyan,
	 * purple, white) and the indexes in onClick, so all three must change together; every channel
	 * is a multiple of 8, the same grid formatColor snaps preview colors to.
	 */
	private static int[] classicColors = {0xfff80000,0xfff87000,0xfff8f800,0xff00f800,0xff0000f8,0xff00f8f8,
			0xff780078,0xfff8f8f8};
	private GradientDrawable drawable;
	private int[] recentColors;
	private SharedPreferences setting;
	private String packageName;
	private SharedPreferences.Editor editor;
	private View[] classicViews,recentViews;
	/**
	 * Stays null until the user picks a color, and onDestroy only rewrites the recent list when it
	 * is non-null; the local color in onCreate shadows it and does not set it.
	 */
	private Integer color = null;
	/**
	 * Number of leading valid entries in recentColors, never above max_recent_color_count; onClick
	 * uses it to ignore clicks on empty recent slots.
	 */
	private int recent_color_count = 0;
	/**
	 * Must not exceed the four entries of recentViews, which setRecentColorView indexes up to this
	 * count.
	 */
	private static int max_recent_color_count = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_led_set_color);
		Toolbar toolbar = (Toolbar) findViewById(R.id.setting_led_set_color_toolbar);
		Intent intent = this.getIntent();
		String title = intent.getStringExtra("title");
		// Used as the preference key for the color and by broadcast() to choose the intent action.
		packageName = intent.getStringExtra("package");
		setTitle(title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LedSetColorActivity.this.finish();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
			tintManager.setStatusBarTintEnabled(true);
		}
		colorPickView = (ColorPickView) findViewById(R.id.setting_led_set_color_pick);
		color_view = findViewById(R.id.setting_led_set_color_color_view);
		orange = findViewById(R.id.setting_led_set_color_orange);
		yellow = findViewById(R.id.setting_led_set_color_yellow);
		green = findViewById(R.id.setting_led_set_color_green);
		blue = findViewById(R.id.setting_led_set_color_blue);
		cyan = findViewById(R.id.setting_led_set_color_cyan);
		purple = findViewById(R.id.setting_led_set_color_purple);
		red = findViewById(R.id.setting_led_set_color_red);
		white = findViewById(R.id.setting_led_set_color_white);
		recent1 = findViewById(R.id.setting_led_set_color_recent1);
		recent2 = findViewById(R.id.setting_led_set_color_recent2);
		recent3 = findViewById(R.id.setting_led_set_color_recent3);
		recent4 = findViewById(R.id.setting_led_set_color_recent4);

		classicViews = new View[]{red,orange,yellow,green,blue,cyan,purple,white};
		recentViews = new View[]{recent1,recent2,recent3,recent4};

		setting = getSharedPreferences("app_setting",MODE_PRIVATE);
		editor = setting.edit();
		// With nothing saved, the preview starts as opaque black.
		int color = setting.getInt(packageName,0xff000000);
		drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		// The preview keeps this one drawable instance, so later setColor calls on it update the
		// preview without replacing the background.
		color_view.setBackground(drawable);
		drawable.setColor(color);

		setClassicColorView();
		setRecentColorView();
		setColorViewListener();


		colorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
			@Override
			public void onColorChange(int c) {
                // Scrolling is switched off for the length of the drag and switched back on in
                // onStopTrackingTouch.
                if(isScrollAble())
                    setScrollAble(false);
				// Only the preview is snapped with formatColor; the final c from
				// onStopTrackingTouch goes to setColor, which saves and broadcasts it.
				int i = formatColor(c);
				drawable.setColor(i);
			}

			@Override
			public void onStopTrackingTouch(int c) {
				setScrollAble(true);
				setColor(c);
			}
		});
	}

	private void setRecentColorView() {
		// Values are decimal ints as written by onDestroy, for example "-524288,-16777216"; an
		// empty preference splits into a single "" token, so the loop below stops at once and the
		// count stays 0.
		String[] array_recent_color = setting.getString("recent_color","").split(",");

		// Sized to the token count, so slots past recent_color_count keep 0 and carry no meaning.
		recentColors = new int[array_recent_color.length];
		for (int i = 0;i<array_recent_color.length;i++) {
			if (array_recent_color[i].equals("")) {
				break;
			}
			try{
				// Stops reading after four parsed colors even if the string holds more.
				if (recent_color_count == max_recent_color_count)
					break;
				int c = Integer.parseInt(array_recent_color[i]);
				recentColors[i] = c;
				recent_color_count++;
			}catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Only filled slots get a colored oval; the other recent views keep their layout
		// background.
		for (int i = 0;i<recent_color_count;i++) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setColor(recentColors[i]);
			recentViews[i].setBackground(drawable);
		}
	}

	private void setClassicColorView() {
		for (int i = 0;i<classicViews.length;i++) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setColor(classicColors[i]);
			classicViews[i].setBackground(drawable);
		}
	}

	private void setColorViewListener() {
		red.setOnClickListener(this);
		white.setOnClickListener(this);
		orange.setOnClickListener(this);
		yellow.setOnClickListener(this);
		green.setOnClickListener(this);
		blue.setOnClickListener(this);
		cyan.setOnClickListener(this);
		purple.setOnClickListener(this);
		recent1.setOnClickListener(this);
		recent2.setOnClickListener(this);
		recent3.setOnClickListener(this);
		recent4.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every case either assigns c or returns, so this default is never passed on.
		int c = 0xffffffff;
		switch (v.getId()) {
			case R.id.setting_led_set_color_recent1:
				// An empty recent slot ignores the click rather than selecting a color.
				if (recent_color_count < 1) return;
				c = recentColors[0];
				break;
			case R.id.setting_led_set_color_recent2:
				if (recent_color_count < 2) return;
				c = recentColors[1];
				break;
			case R.id.setting_led_set_color_recent3:
				if (recent_color_count < 3) return;
				c = recentColors[2];
				break;
			case R.id.setting_led_set_color_recent4:
				if (recent_color_count < 4) return;
				c = recentColors[3];
				break;
			case R.id.setting_led_set_color_red:
				c = classicColors[0];
				break;
			case R.id.setting_led_set_color_orange:
				c = classicColors[1];
				break;
			case R.id.setting_led_set_color_yellow:
				c = classicColors[2];
				break;
			case R.id.setting_led_set_color_green:
				c = classicColors[3];
				break;
			case R.id.setting_led_set_color_blue:
				c = classicColors[4];
				break;
			case R.id.setting_led_set_color_cyan:
				c = classicColors[5];
				break;
			case R.id.setting_led_set_color_purple:
				c = classicColors[6];
				break;
			case R.id.setting_led_set_color_white:
				c = classicColors[7];
				break;
				// Clicks from any other view are ignored.
				default:return;
		}
		setColor(c);
	}

	/**
	 * Used for both swatch clicks and the end of a picker drag; also records the color so
	 * onDestroy can add it to the recent list.
	 */
	private void setColor(int c) {
		drawable.setColor(c);
		color = Integer.valueOf(c);
		editor.putInt(packageName,c);
		// commit() writes synchronously, so the new value is stored before broadcast() notifies
		// receivers.
		editor.commit();
        broadcast();
	}

    /**
     * Rounds each of red, green and blue down to a multiple of 8 and keeps alpha, e.g. 0xff7b3c19
     * becomes 0xff783818; the red term keeps every bit from bit 19 up, which covers alpha and the
     * top five red bits.
     */
    private int formatColor(int color) {
        long c = getUnsignedInt(color);
        int red = (int)(c / (256 * 256 * 8) * 256 * 256 * 8);
        int green = (int) (c % (256 * 256) / 256 / 8 * 256 * 8);
        int blue = (int) (c % 256 / 8 * 8);
        return red + green + blue;
    }

    /**
     * Masking to an unsigned long keeps formatColor's divisions from going wrong on opaque colors,
     * whose alpha byte makes the int negative.
     */
    public long getUnsignedInt(int data) // 将int数据转换为0~4294967295
    {
        return data&0x0FFFFFFFFL;
    }

    private void broadcast() {
        System.out.println("Set LED color UI");
        // Any package other than "wdl.nightlight" uses the same action that NLService sends for a
        // posted notification.
        if (packageName.equals("wdl.nightlight")) {
            Intent i = new Intent();
            i.setAction("com.mivarex.smartcharger.home.SET_NIGHTLIGHT");
            sendBroadcast(i);
        }else{
            Intent i = new Intent();
            i.setAction("com.mivarex.smartcharger.action.Notification_Posted");
            sendBroadcast(i);
        }
    }

    @Override
	protected void onDestroy() {
		if (color != null) {
			boolean changed = true;
			// If the chosen color is already one of the recents, the stored list is left as it was
			// and the color is not moved to the front.
			for (int recent_color:recentColors) {
				if (color.intValue() == recent_color) {
					changed = false;
					break;
				}
			}
			if (changed) {
				// The new color goes first and is followed by at most three earlier ones, so
				// recents A,B,C,D plus a new pick E are saved as "E,A,B,C".
				String recent_color_array = "";
				recent_color_array += color;
				if (recentColors != null && recentColors.length > 0) {
					for (int i = 0; i < recent_color_count; i++) {
						if (i + 1 >= max_recent_color_count)
							break;
						recent_color_array += "," + recentColors[i];
					}
				}
				editor.putString("recent_color", recent_color_array);
				editor.commit();
			}
		}
		super.onDestroy();
	}
}
