/*
 * Watches every touch at the activity level before any view sees it. On ACTION_DOWN it remembers
 * the position and whether the touch began within 24 dp of the left edge. On ACTION_UP it finishes
 * the activity if the finger travelled far enough, mostly to the right, and the swipe is enabled.
 * Subclasses use setScrollAble to turn the swipe off around widgets that drag sideways.
 */
package com.mivarex.smartcharger.Widget;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.mivarex.smartcharger.SmartChargerApp;

/**
 * Base of the settings screens: a rightward swipe that starts at the left edge of the screen
 * closes the screen, unless setScrollAble(false) turned that off.
 */
public class SwipeBackActivity extends AppCompatActivity {
    /**
     * Both thresholds are in dp and are turned into pixels with the screen density on every event.
     */
    private static final float EDGE_DP = 24;
    private static final float DISTANCE_DP = 100;

    private boolean scrollAble = true;
    private boolean fromEdge = false;
    private float downX, downY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float density = getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // At density 2 the edge band is 48 px, so a down at x = 30 counts as starting from
                // the edge.
                fromEdge = ev.getX() < EDGE_DP * density;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                // Checked before the views see the event, so a colour pick that ends here still
                // finds the swipe turned off.
                if (scrollAble && fromEdge && dx > DISTANCE_DP * density && dx > Math.abs(ev.getY() - downY)) {
                    // For example, at density 2, a down at x = 30 and a lift at x = 260 with 40 px
                    // of vertical travel gives dx = 230, which is over 200 and over 40, so the
                    // screen closes.
                    fromEdge = false;
                    finish();
                    // super is skipped, so the views never receive this ACTION_UP.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setScrollAble(boolean scrollAble) {
        this.scrollAble = scrollAble;
    }

    public boolean isScrollAble() {
        return scrollAble;
    }

    /**
     * Makes the home screen's upgrade menu item follow the upgrade dialog's state.
     */
    public void checkUpgradeIcon() {
        sendBroadcast(new Intent(SmartChargerApp.BroadcastMessage.REMOVE_MENU_UPGRADE_ICON));
    }
}
