/*
 * Holds the small light-background color swatch's views: the RelativeLayout root, reused as color,
 * and a selected image view. Inflation passes through bind, which checks only the selected child
 * because color is the root itself.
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

public final class FrameworkAdapterColorLightBgSmallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same instance as rootView, so any change made through color applies to the whole swatch root.
   */
  @NonNull
  public final RelativeLayout color;

  @NonNull
  public final ImageView selected;

  private FrameworkAdapterColorLightBgSmallBinding(@NonNull RelativeLayout rootView,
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
  public static FrameworkAdapterColorLightBgSmallBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the swatch is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterColorLightBgSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.framework_adapter_color_light_bg_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterColorLightBgSmallBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    missingId: {
      // Cast before the block's first lookup, so a root that is not a RelativeLayout throws here
      // rather than at the return.
      RelativeLayout color = (RelativeLayout) rootView;

      id = R.id.selected;
      ImageView selected = rootView.findViewById(id);
      if (selected == null) {
        break missingId;
      }

      return new FrameworkAdapterColorLightBgSmallBinding((RelativeLayout) rootView, color,
          selected);
    }
    // With a single lookup, the message always names the selected ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
