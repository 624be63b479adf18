/*
 * Binds the finite loading dialog layout: a LinearLayout root with a ProgressBar and a text view.
 * inflate hands the fresh root to bind, which finds framework_progress first and then text,
 * throwing with the resource name of the first one that is absent; a constructed instance thus
 * holds both views.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkFiniteLoadingDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar frameworkProgress;

  @NonNull
  public final FontableTextView text;

  private FrameworkFiniteLoadingDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar frameworkProgress, @NonNull FontableTextView text) {
    this.rootView = rootView;
    this.frameworkProgress = frameworkProgress;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFiniteLoadingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since addView is called on it.
   */
  @NonNull
  public static FrameworkFiniteLoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view as the layout root, which bind then
    // casts to LinearLayout.
    View root = inflater.inflate(R.layout.framework_finite_loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFiniteLoadingDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.framework_progress;
      ProgressBar frameworkProgress = rootView.findViewById(id);
      if (frameworkProgress == null) {
        break missingId;
      }

      // The id here is the generic name text; if the layout lacks it, the message reads
      // package:id/text.
      id = R.id.text;
      FontableTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new FrameworkFiniteLoadingDialogBinding((LinearLayout) rootView, frameworkProgress,
          text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
