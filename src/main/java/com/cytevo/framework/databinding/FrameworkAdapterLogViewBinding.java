/*
 * Wraps one log entry row laid out in a LinearLayout and exposes its verText and versionType text
 * views. Both inflate overloads finish in bind. bind requires both children and a LinearLayout
 * root before it builds the holder, and otherwise throws.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkAdapterLogViewBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout, so callers get the concrete layout without casting.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FontableTextView verText;

  @NonNull
  public final FontableTextView versionType;

  private FrameworkAdapterLogViewBinding(@NonNull LinearLayout rootView,
      @NonNull FontableTextView verText, @NonNull FontableTextView versionType) {
    this.rootView = rootView;
    this.verText = verText;
    this.versionType = versionType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAdapterLogViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterLogViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate's result as the row itself; the parent, if given, still provides layout
    // params.
    View root = inflater.inflate(R.layout.framework_adapter_log_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterLogViewBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    missingId: {
      // Children are required in the order ver_text, version_type. For example, with ver_text
      // missing the error names ver_text even if version_type is also missing.
      id = R.id.ver_text;
      FontableTextView verText = rootView.findViewById(id);
      if (verText == null) {
        break missingId;
      }

      id = R.id.version_type;
      FontableTextView versionType = rootView.findViewById(id);
      if (versionType == null) {
        break missingId;
      }

      return new FrameworkAdapterLogViewBinding((LinearLayout) rootView, verText, versionType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
