/*
 * Binds one log header row: a line frame, a verNum text view and a version text view under a
 * RelativeLayout root. bind looks them up in the order line, ver_num, version, and the first
 * absent one stops the search. Its resource name goes into a NullPointerException. Otherwise all
 * three plus the root form the immutable holder.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkAdapterLogHeaderViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout line;

  @NonNull
  public final FontableTextView verNum;

  @NonNull
  public final FontableTextView version;

  private FrameworkAdapterLogHeaderViewBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout line, @NonNull FontableTextView verNum,
      @NonNull FontableTextView version) {
    this.rootView = rootView;
    this.line = line;
    this.verNum = verNum;
    this.version = version;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAdapterLogHeaderViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the row comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterLogHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, lends its layout params to the row during inflation. With attachToParent
    // true, addView below appends the row as the parent's last child.
    View root = inflater.inflate(R.layout.framework_adapter_log_header_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterLogHeaderViewBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.line;
      FrameLayout line = rootView.findViewById(id);
      if (line == null) {
        break missingId;
      }

      // Reached only if line was found; id now names ver_num, so a failure below reports it.
      id = R.id.ver_num;
      FontableTextView verNum = rootView.findViewById(id);
      if (verNum == null) {
        break missingId;
      }

      id = R.id.version;
      FontableTextView version = rootView.findViewById(id);
      if (version == null) {
        break missingId;
      }

      return new FrameworkAdapterLogHeaderViewBinding((RelativeLayout) rootView, line, verNum,
          version);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
