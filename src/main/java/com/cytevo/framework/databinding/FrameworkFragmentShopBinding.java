/*
 * Wraps the shop fragment layout, whose root is a single RecyclerView, so the root and
 * myRecyclerView are the same object. Either inflate overload inflates the layout and hands its
 * root to bind, which does no id lookup and only checks for null and casts.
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

public final class FrameworkFragmentShopBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView myRecyclerView;

  private FrameworkFragmentShopBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView myRecyclerView) {
    this.rootView = rootView;
    this.myRecyclerView = myRecyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentShopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkFragmentShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.framework_fragment_shop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFragmentShopBinding bind(@NonNull View rootView) {
    // An explicit null check takes the place of the missing-id path used by layouts that have
    // child views. A root that is not a RecyclerView fails at the cast below with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RecyclerView myRecyclerView = (RecyclerView) rootView;

    return new FrameworkFragmentShopBinding((RecyclerView) rootView, myRecyclerView);
  }
}
