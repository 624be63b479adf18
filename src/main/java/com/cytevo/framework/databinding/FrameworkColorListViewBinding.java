/*
 * Binds the color list view layout, whose root is itself the RecyclerView, so no child lookup is
 * needed and the same object is stored as both root and colorList.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;

public final class FrameworkColorListViewBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView colorList;

  private FrameworkColorListViewBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView colorList) {
    this.rootView = rootView;
    this.colorList = colorList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkColorListViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkColorListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.framework_color_list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Unlike the other binders here this never calls findViewById; the only checks are the null test
   * and the cast, which throws ClassCastException if rootView is not a RecyclerView.
   */
  @NonNull
  public static FrameworkColorListViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both arguments are the same instance, so colorList and getRoot always return one view.
    return new FrameworkColorListViewBinding((RecyclerView) rootView, (RecyclerView) rootView);
  }
}
