/*
 * Gives typed access to the tutorial alert dialog layout: a LinearLayout root holding an image, a
 * message text and two check views. Both inflate methods end in bind, which can also take a view
 * that is already inflated. bind looks the children up by id in a fixed order and throws on the
 * first one it cannot find, so every instance holds four non-null views.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableCheckView;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkAlertDialogTutorialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView frameworkImage;

  @NonNull
  public final FontableTextView frameworkMsg;

  @NonNull
  public final FontableCheckView frameworkSkipAll;

  @NonNull
  public final FontableCheckView frameworkSkipForever;

  private FrameworkAlertDialogTutorialBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView frameworkImage, @NonNull FontableTextView frameworkMsg,
      @NonNull FontableCheckView frameworkSkipAll,
      @NonNull FontableCheckView frameworkSkipForever) {
    this.rootView = rootView;
    this.frameworkImage = frameworkImage;
    this.frameworkMsg = frameworkMsg;
    this.frameworkSkipAll = frameworkSkipAll;
    this.frameworkSkipForever = frameworkSkipForever;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAlertDialogTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params even when the view is not attached, and it must be non-null when
   * attachToParent is true because addView is called on it.
   */
  @NonNull
  public static FrameworkAlertDialogTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching by hand keeps bind working on the inflated root, since inflating with attachment
    // would return the parent instead.
    View root = inflater.inflate(R.layout.framework_alert_dialog_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must itself be a LinearLayout, or the cast during construction throws
   * ClassCastException.
   */
  @NonNull
  public static FrameworkAlertDialogTutorialBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.framework_image;
      ImageView frameworkImage = rootView.findViewById(id);
      if (frameworkImage == null) {
        break missingId;
      }

      id = R.id.framework_msg;
      FontableTextView frameworkMsg = rootView.findViewById(id);
      if (frameworkMsg == null) {
        break missingId;
      }

      id = R.id.framework_skip_all;
      FontableCheckView frameworkSkipAll = rootView.findViewById(id);
      if (frameworkSkipAll == null) {
        break missingId;
      }

      id = R.id.framework_skip_forever;
      FontableCheckView frameworkSkipForever = rootView.findViewById(id);
      if (frameworkSkipForever == null) {
        break missingId;
      }

      return new FrameworkAlertDialogTutorialBinding((LinearLayout) rootView, frameworkImage,
          frameworkMsg, frameworkSkipAll, frameworkSkipForever);
    }
    // Reports the id by resource name rather than as a bare number, in the form
    // package:id/framework_msg when the message view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
