/*
 * Binds the color list layout, a RelativeLayout root holding one RecyclerView with id color_list.
 * Inflation goes through bind, which throws with the resource name of color_list when that view is
 * absent, so an instance always carries both the root and the list.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;

public final class FrameworkColorListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView colorList;

  private FrameworkColorListBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView colorList) {
    this.rootView = rootView;
    this.colorList = colorList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkColorListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent lends its layout params; attachToParent true with a null parent fails at
   * addView.
   */
  @NonNull
  public static FrameworkColorListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.framework_color_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only one lookup runs, so any exception here names color_list; the root must be a
   * RelativeLayout for the cast below.
   */
  @NonNull
  public static FrameworkColorListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.color_list;
      RecyclerView colorList = rootView.findViewById(id);
      if (colorList == null) {
        break missingId;
      }

      return new FrameworkColorListBinding((RelativeLayout) rootView, colorList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
