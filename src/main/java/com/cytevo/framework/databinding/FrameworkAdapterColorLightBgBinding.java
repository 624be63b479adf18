/*
 * Gives typed access to the light-background color swatch, where the root RelativeLayout is also
 * the color view and a selected image view sits under it. bind reads the root and looks up only
 * selected. It then either returns the holder or throws, naming the missing resource.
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

public final class FrameworkAdapterColorLightBgBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Shares its reference with rootView; both point at the inflated root.
   */
  @NonNull
  public final RelativeLayout color;

  @NonNull
  public final ImageView selected;

  private FrameworkAdapterColorLightBgBinding(@NonNull RelativeLayout rootView,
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
  public static FrameworkAdapterColorLightBgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterColorLightBgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then optionally added to parent, so bind always gets the swatch root.
    View root = inflater.inflate(R.layout.framework_adapter_color_light_bg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterColorLightBgBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    missingId: {
      RelativeLayout color = (RelativeLayout) rootView;

      id = R.id.selected;
      ImageView selected = rootView.findViewById(id);
      if (selected == null) {
        break missingId;
      }

      return new FrameworkAdapterColorLightBgBinding((RelativeLayout) rootView, color, selected);
    }
    // Reached only after the selected lookup returned null. getResourceName converts that ID to
    // its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
