/*
 * Inflates or wraps the about-screen layout and exposes its recycler list and its versions text
 * view as typed fields. Both inflate overloads end in bind. bind looks up each required child
 * under the root, casts the root to CoordinatorLayout and builds the immutable holder. A missing
 * child raises an exception that names its resource.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkAcitivityAboutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView myRecyclerView;

  @NonNull
  public final FontableTextView versions;

  private FrameworkAcitivityAboutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView myRecyclerView, @NonNull FontableTextView versions) {
    this.rootView = rootView;
    this.myRecyclerView = myRecyclerView;
    this.versions = versions;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAcitivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAcitivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the inflated root rather than the parent, and
    // attachment is done by hand below. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.framework_acitivity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAcitivityAboutBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // A failed lookup breaks out of this labeled block to the throw below, so only a complete set
    // of views reaches the return.
    missingId: {
      id = R.id.my_recycler_view;
      RecyclerView myRecyclerView = rootView.findViewById(id);
      if (myRecyclerView == null) {
        break missingId;
      }

      id = R.id.versions;
      FontableTextView versions = rootView.findViewById(id);
      if (versions == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CoordinatorLayout; any other view type throws
      // ClassCastException here.
      return new FrameworkAcitivityAboutBinding((CoordinatorLayout) rootView, myRecyclerView,
          versions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
