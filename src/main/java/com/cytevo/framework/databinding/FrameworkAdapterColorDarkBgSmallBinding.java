/*
 * Binds the small dark-background color swatch. Its RelativeLayout root serves as both rootView
 * and color, and a selected image view is found beneath it. Both inflate overloads end in bind,
 * which throws when the selected child is absent.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;

public final class FrameworkAdapterColorDarkBgSmallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout color;

  /**
   * Found by ID under the root; bind never returns a holder without it.
   */
  @NonNull
  public final ImageView selected;

  private FrameworkAdapterColorDarkBgSmallBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout color, @NonNull ImageView selected) {
    this.rootView = rootView;
    this.color = color;
    this.selected = selected;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAdapterColorDarkBgSmallBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving the swatch detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterColorDarkBgSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the swatch root. When attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.framework_adapter_color_dark_bg_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterColorDarkBgSmallBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    missingId: {
      RelativeLayout color = (RelativeLayout) rootView;

      // This is the only lookup, so on failure id can only hold R.id.selected.
      id = R.id.selected;
      ImageView selected = rootView.findViewById(id);
      if (selected == null) {
        break missingId;
      }

      return new FrameworkAdapterColorDarkBgSmallBinding((RelativeLayout) rootView, color, selected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
