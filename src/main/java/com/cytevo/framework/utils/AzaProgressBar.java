/*
 * Wraps a non-cancelable Material alert dialog that shows a loading layout with a message. The two
 * factories differ only in layout, indeterminate or finite, and keep the message in a field.
 * show() applies the message after dialog.show(), because the dialog's views can only be found by
 * id once it is shown, and updateFiniteProgress likewise needs a shown dialog.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AzaProgressBar {
    private AlertDialog dialog;
    private String msg;

    public static AzaProgressBar createProgressBar(Context context, String msg){
        AzaProgressBar az = new AzaProgressBar();
        final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        dialog.setCancelable(false);
        dialog.setView(R.layout.framework_layout_loading_dialog);
        az.dialog = dialog.create();
        az.msg = msg;
        return az;
    }
    public static AzaProgressBar createFiniteProgressBar(Context context, String msg){
        AzaProgressBar az = new AzaProgressBar();
        final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        dialog.setCancelable(false);
        dialog.setView(R.layout.framework_finite_loading_dialog);
        az.dialog = dialog.create();
        az.msg = msg;
        return az;
    }

    /**
     * Progress goes straight to the layout's ProgressBar, so its range is that bar's max; the
     * message is also kept for a later show().
     */
    public void updateFiniteProgress(final int progress, final String msg){
        this.msg = msg;
        System.out.println("AZA updateFiniteProgress "+msg+" "+progress);
        ((ProgressBar) dialog.findViewById(R.id.framework_progress)).setProgress(progress);
        ((TextView) dialog.findViewById(R.id.text)).setText(msg);
    }

    public void show(){
        dialog.show();
        ((TextView) dialog.findViewById(R.id.text)).setText(msg);
    }

    public void show(String msg){
        this.msg = msg;
        dialog.show();
        ((TextView) dialog.findViewById(R.id.text)).setText(this.msg);
    }

    /**
     * False for an instance made with the public constructor, whose dialog is null.
     */
    public boolean isShowing(){
        return dialog != null && dialog.isShowing();
    }

    public void dismiss(){
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

}
