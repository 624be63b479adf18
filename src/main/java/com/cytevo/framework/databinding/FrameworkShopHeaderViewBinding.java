/*
 * Binds the shop header layout, a LinearLayout root holding one text view found by the id
 * info_text. Either inflate overload inflates the layout and hands its root to bind, and callers
 * that already hold an inflated header view can call bind directly.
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

public final class FrameworkShopHeaderViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FontableTextView infoText;

  private FrameworkShopHeaderViewBinding(@NonNull LinearLayout rootView,
      @NonNull FontableTextView infoText) {
    this.rootView = rootView;
    this.infoText = infoText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkShopHeaderViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkShopHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. The root is attached afterwards so that bind wraps the
    // header root and not the parent, which must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.framework_shop_header_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkShopHeaderViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.info_text;
      FontableTextView infoText = rootView.findViewById(id);
      if (infoText == null) {
        break missingId;
      }

      return new FrameworkShopHeaderViewBinding((LinearLayout) rootView, infoText);
    }
    // This is reached only when info_text is absent, and it turns that id into a readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
