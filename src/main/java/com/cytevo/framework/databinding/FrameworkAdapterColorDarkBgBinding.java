/*
 * Wraps the dark-background color swatch layout, whose root RelativeLayout doubles as the color
 * view and holds a selected image view. bind takes the color view straight from the root without a
 * lookup. Only the selected child can therefore be missing and trigger the exception.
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

public final class FrameworkAdapterColorDarkBgBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as rootView, exposed under a second name.
   */
  @NonNull
  public final RelativeLayout color;

  @NonNull
  public final ImageView selected;

  private FrameworkAdapterColorDarkBgBinding(@NonNull RelativeLayout rootView,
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
  public static FrameworkAdapterColorDarkBgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterColorDarkBgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation; attachment is done by addView so
    // the returned root stays this swatch.
    View root = inflater.inflate(R.layout.framework_adapter_color_dark_bg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterColorDarkBgBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    missingId: {
      // The root itself is the color view, so a root that is not a RelativeLayout fails here with
      // ClassCastException before any ID lookup.
      RelativeLayout color = (RelativeLayout) rootView;

      id = R.id.selected;
      ImageView selected = rootView.findViewById(id);
      if (selected == null) {
        break missingId;
      }

      return new FrameworkAdapterColorDarkBgBinding((RelativeLayout) rootView, color, selected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
