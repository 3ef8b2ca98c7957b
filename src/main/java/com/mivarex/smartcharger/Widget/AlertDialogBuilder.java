/*
 * Builds a dialog docked at the bottom of the screen from the my_dialog_view layout. The
 * constructor inflates that layout, finds its icon, title, message and two button views, and gives
 * the layout to one AlertDialog. Each setter writes straight into one of those views and returns
 * the builder, so calls can be chained before show(). The same dialog object is kept for the
 * builder's whole life, so show() and dismiss() always act on it.
 */
package com.mivarex.smartcharger.Widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarex.smartcharger.R;

public class AlertDialogBuilder {
    private Context context;

    private LinearLayout layout;
    private AlertDialog dialog;

    private ImageView icon;
    private TextView title;
    private TextView message;
    private TextView positiveButton;
    private TextView negativeButton;

    public AlertDialogBuilder(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.my_dialog_view, null);

        GradientDrawable shape = new GradientDrawable();
        // Corner radii come as x/y pairs for the four corners, so eight equal values give every
        // corner the same 5-pixel rounding.
        float[] radii = new float[8];
        float radius = 5.0f;
        for (int i = 0; i < 8; i++) {
            radii[i] = radius;
        }
        shape.setCornerRadii(radii);
        layout.setBackground(shape);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The minimum width is the full display width in pixels, so the dialog content stretches
        // from edge to edge.
        layout.setMinimumWidth(display.getWidth());

        icon = (ImageView) layout.findViewById(R.id.my_dialog_view_icon);
        title = (TextView) layout.findViewById(R.id.my_dialog_view_title);
        message = (TextView) layout.findViewById(R.id.my_dialog_view_message);
        positiveButton = (TextView) layout.findViewById(R.id.my_dialog_view_but_positive);
        negativeButton = (TextView) layout.findViewById(R.id.my_dialog_view_but_negative);

        // The inflated layout becomes the whole dialog content; no stock title, message or buttons
        // are set on the AlertDialog itself.
        dialog.setView(layout);

        Window window = dialog.getWindow();
        // Docks the window to the bottom of the screen; setting x and y to 0 removes any offset
        // from that edge.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = 0;
        window.setAttributes(wl);
    }

    /**
     * Returns the same AlertDialog object on every call.
     */
    public AlertDialog show() {
        dialog.show();
        return dialog;
    }

    public AlertDialogBuilder setIcon(Drawable drawable){
        icon.setImageDrawable(drawable);
        return this;
    }

    public AlertDialogBuilder setTitle(CharSequence text){
        title.setText(text);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence text){
        message.setText(text);
        return this;
    }

    /**
     * The listener is attached as given and does not dismiss the dialog; a listener that should
     * close it must call dismiss() itself.
     */
    public AlertDialogBuilder setPositiveButton(CharSequence text,View.OnClickListener listener){
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text,View.OnClickListener listener){
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
        return this;
    }

    public AlertDialogBuilder setPositiveButtonBackground(int backGroundColor , int textColor){
        positiveButton.setBackgroundColor(backGroundColor);
        positiveButton.setTextColor(textColor);
        return this;
    }

    public AlertDialogBuilder setNegativeButtonBackground(int backGroundColor , int textColor){
        negativeButton.setBackgroundColor(backGroundColor);
        negativeButton.setTextColor(textColor);
        return this;
    }

    public void dismiss(){
        dialog.dismiss();
    }
}
