/*
 * Shows a tutorial dialog for an activity unless the user has opted out, and records opt-outs in
 * the SharedPreferences file TUTORIAL. Each tutorial has its own int flag, keyed by the
 * TutorialSetting tag and the ID or by the ID alone. One shared RemoveAll flag hides every
 * tutorial. The dialog's text, title and image come from the TutorialSetting, and its two
 * checkboxes are read when the dialog is confirmed or cancelled.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class TutorialHandler {
    private static TutorialHandler instance;

    /**
     * Lazily creates one shared instance; the class holds no other state.
     */
    public static TutorialHandler getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new TutorialHandler();
        }
        return instance;
    }

    public void showTutorial(Activity context, int tutorialID, TutorialSetting setting) {
        showTutorial(context, tutorialID, setting, false);
    }

    /**
     * wantToDisplay forces the dialog even when a skip flag is set. The key is tag + "_" + ID, so
     * ID 3 with tag A gives A_3, or just "3" with no setting; mode 0 is Context.MODE_PRIVATE.
     */
    public void showTutorial(Activity context, int tutorialID, TutorialSetting setting, boolean wantToDisplay) {
        SharedPreferences pref = context.getSharedPreferences("TUTORIAL", 0);
        int display;
        if (setting != null) {
            display = pref.getInt(setting.getTag() + "_" + tutorialID, 0);
        } else {
            display = pref.getInt("" + tutorialID, 0);
        }
        int removeAll = pref.getInt("RemoveAll", 0);

        if (wantToDisplay || (removeAll == 0 && display == 0)) {
            final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
            LayoutInflater inflater = context.getLayoutInflater();
            final View layout = inflater.inflate(R.layout.framework_alert_dialog_tutorial, null);
            alertDialog.setView(layout);
            TextView textView = (TextView) layout.findViewById(R.id.framework_msg);
            ImageView imageView = (ImageView) layout.findViewById(R.id.framework_image);
            // With a null setting the dialog keeps the layout's own text and image and gets no
            // title.
            if (setting != null) {
                textView.setText(setting.getTutorialMsg(tutorialID));
                textView.setMovementMethod(new ScrollingMovementMethod());
                alertDialog.setTitle(setting.getTutorialTitle(tutorialID));
                int v = setting.getTutorialDrawable(tutorialID);
                // A drawable value of 0 or less hides the image view.
                if (v > 0) {
                    imageView.setImageResource(v);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
            // OK and cancel both save the checkbox choices through apply(), which writes in the
            // background; the two handlers store the same keys, so they must be kept in step.
            alertDialog.setPositiveButton(R.string.framework_ok, (dialog, which) -> {
                CheckBox skipForever = (CheckBox) layout.findViewById(R.id.framework_skip_forever);
                if (skipForever.isChecked()) {
                    SharedPreferences pref1 = context.getSharedPreferences("TUTORIAL", 0);
                    if (setting != null) {
                        pref1.edit().putInt(setting.getTag() + "_" + tutorialID, 1).apply();
                    } else {
                        pref1.edit().putInt("" + tutorialID, 1).apply();
                    }
                }

                // Ticking skip-all sets RemoveAll, which suppresses every later non-forced
                // tutorial regardless of its own flag.
                CheckBox skipAll = (CheckBox) layout.findViewById(R.id.framework_skip_all);
                if (skipAll.isChecked()) {
                    SharedPreferences pref2 = context.getSharedPreferences("TUTORIAL", 0);
                    pref2.edit().putInt("RemoveAll", 1).apply();
                }
            });

            alertDialog.setOnCancelListener(dialog -> {
                CheckBox skipForever = (CheckBox) layout.findViewById(R.id.framework_skip_forever);
                if (skipForever.isChecked()) {
                    SharedPreferences pref1 = context.getSharedPreferences("TUTORIAL", 0);
                    if (setting != null) {
                        pref1.edit().putInt(setting.getTag() + "_" + tutorialID, 1).apply();
                    } else {
                        pref1.edit().putInt("" + tutorialID, 1).apply();
                    }
                }

                CheckBox skipAll = (CheckBox) layout.findViewById(R.id.framework_skip_all);
                if (skipAll.isChecked()) {
                    SharedPreferences pref2 = context.getSharedPreferences("TUTORIAL", 0);
                    pref2.edit().putInt("RemoveAll", 1).apply();
                }
            });

            alertDialog.show();
        }
    }
}
