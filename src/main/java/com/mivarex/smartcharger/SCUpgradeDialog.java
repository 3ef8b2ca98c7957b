/*
 * Shows a single non-cancelable upgrade dialog for the charger firmware, driven by an integer
 * state in type and a transfer percent. While the dialog is on screen, setType and setPercent
 * rewrite its button label, message and clipped progress image in place. While it is not, only the
 * final states 6 and 21 build and show a new dialog on the app's top activity, after which the
 * stored state drops to idle. getDialog must run before setMsg, because the text and progress
 * views are assigned only there, and clear forgets the dialog without dismissing it.
 */
package com.mivarex.smartcharger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ClipDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SCUpgradeDialog {

    private AlertDialog dialog;
    private TextView textView;
    private ImageView progressView;
    private ClipDrawable drawable;

    private int type = 1;
    // 1 - charger not connect
    // 2 - get/update info
    // 3 - idle, no dialog content
    // 4 - get firmware image
    // 5 - upgrade start
    // 6 - upgrade completed, reboot
    // 21 - upgrade failed

    private int percent = 0;
    // used only when type equals 4

    public void setMsg(String msg) {
        // textView stays null until getDialog has run, so this call must come after it.
        textView.setText(msg);
    }

    public int getType() {
        return type;
    }

    /**
     * The new state is stored first because both the refresh path and getDialog read the field.
     */
    public void setType(int type) {
        this.type = type;
        if (isShowing()) {
            setButText();
            setMessage();
        }else {
            // Other states are only recorded while no dialog is showing; they appear the next time
            // getDialog is called.
            if ((type == 6) || (type == 21)) {
                getDialog(SmartChargerApp.getApp().getTopActivity());
                // Reset after getDialog has already shown the final message, so a later getDialog
                // call without a new state returns early and shows nothing.
                this.type = 3;
            }
        }
    }

    /**
     * Stored even while hidden, so a dialog built later in state 4 starts from this value.
     */
    public void setPercent(int percent) {
        this.percent = percent;
        if (isShowing()) {
            setMessage();
        }
    }

    public boolean isShowing() {
        // Returns false after clear, since clear drops the reference.
        return (dialog != null) && dialog.isShowing();
    }

    /**
     * Only relabels the negative button that getDialog created; state 3 leaves the label as it
     * was.
     */
    private void setButText(){
        if (dialog != null) {
            if (type == 1) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Cancel");
            } else if (type == 2) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Cancel");
            } else if (type == 3) {

            } else if (type == 4) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Ok");
            } else if (type == 5) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Ok");
            } else if (type == 6) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Ok");
            } else if (type == 21) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Ok");
            }
        }
    }

    private void setMessage() {
        if (dialog != null) {
            if (type == 1) {
                textView.setText("Please ensure USB cable plugged in.");
                progressView.setVisibility(View.GONE);
            } else if (type == 2) {
                textView.setText("Data retrieving, please wait...");
                progressView.setVisibility(View.GONE);
            } else if (type == 3) {

            } else if (type == 4) {
                progressView.setVisibility(View.VISIBLE);
                // Zero marks the start of the transfer, and any other value marks the ongoing
                // transfer.
                if (percent == 0) {
                    textView.setText("Firmware image upgrade started.");
                }else {
                    textView.setText("Firmware image transferring...");
                }
                // ClipDrawable levels run from 0 to 10000, so percent 0 to 100 spans the full
                // width; for example, 37 gives level 3700 and reveals 37 percent of the image.
                drawable.setLevel(percent * 100);
            } else if (type == 5) {
                textView.setText("Firmware image transferring completed. Start upgrading ...");
                progressView.setVisibility(View.GONE);
            } else if (type == 6) {
                textView.setText("Upgrading completed. Please wait a few minutes for Smart Charger rebooting.");
                progressView.setVisibility(View.GONE);
            } else if (type == 21) {
                textView.setText("Firmware upgrading failed.");
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a fresh dialog on each call and overwrites the fields, so views from an earlier
     * dialog stop receiving updates.
     */
    public void getDialog(Context context) {
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        // Not cancelable, so the back key does not close it; only the negative button dismisses
        // it.
        dialog.setCancelable(false);
        View v = LayoutInflater.from(context).inflate(R.layout.upgrade_dialog, null);
        dialog.setView(v);

        textView = (TextView)v.findViewById(R.id.upgrade_dialog_msg);
        progressView = (ImageView)v.findViewById(R.id.upgrade_dialog_seekbar);
        // The cast needs the layout's progress image to be a ClipDrawable.
        drawable = (ClipDrawable)progressView.getDrawable();

        if (type == 1) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else if (type == 2) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else if (type == 3) {
            // idle state: the dialog is created but not shown
            return;
        } else if (type == 4) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else if (type == 5) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else if (type == 6) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else if (type == 21) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // setMessage runs before show, so the first frame already has the text and progress
        // visibility of the current state.
        setMessage();
        dialog.show();
    }

    public void clear() {
        // The dialog is not dismissed here; if it is still on screen, it stays up but no longer
        // receives updates.
        dialog = null;
        percent = 0;
        type = 3;
    }
}
