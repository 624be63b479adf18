/*
 * Binds the loading dialog layout, a LinearLayout root with one text view. inflate builds the
 * layout and passes its root to bind, which finds the text view by id and throws if it is missing.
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

public final class FrameworkLayoutLoadingDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FontableTextView text;

  private FrameworkLayoutLoadingDialogBinding(@NonNull LinearLayout rootView,
      @NonNull FontableTextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkLayoutLoadingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkLayoutLoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.framework_layout_loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkLayoutLoadingDialogBinding bind(@NonNull View rootView) {
    int id;
    // With only one required view, the labeled block holds a single lookup. On a null result id is
    // left as R.id.text, and the message below names that resource.
    missingId: {
      id = R.id.text;
      FontableTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout root is of
      // another type.
      return new FrameworkLayoutLoadingDialogBinding((LinearLayout) rootView, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
