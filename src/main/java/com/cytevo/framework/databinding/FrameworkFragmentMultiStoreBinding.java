/*
 * Holds typed references to the coordinator root and seven child views of the multi-store fragment
 * layout. Either inflate overload inflates the layout and passes its root to bind, and bind can
 * also be called on a view that is already inflated. bind resolves each child by id in a fixed
 * order and builds the instance only when all of them are found, so no field of a returned binding
 * is null.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;
import com.google.android.material.tabs.TabLayout;

public final class FrameworkFragmentMultiStoreBinding implements ViewBinding {
  /**
   * This is the same object as coordinator, because the layout root is the coordinator itself.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final ImageView frameworkStoreBack;

  @NonNull
  public final FontableTextView frameworkStoreCounter;

  @NonNull
  public final ImageView frameworkStoreImage;

  @NonNull
  public final TabLayout frameworkStoreSelector;

  @NonNull
  public final FontableTextView frameworkStoreTitle;

  @NonNull
  public final RelativeLayout frameworkTopBar;

  @NonNull
  public final RecyclerView myRecyclerView;

  private FrameworkFragmentMultiStoreBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinator, @NonNull ImageView frameworkStoreBack,
      @NonNull FontableTextView frameworkStoreCounter, @NonNull ImageView frameworkStoreImage,
      @NonNull TabLayout frameworkStoreSelector, @NonNull FontableTextView frameworkStoreTitle,
      @NonNull RelativeLayout frameworkTopBar, @NonNull RecyclerView myRecyclerView) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.frameworkStoreBack = frameworkStoreBack;
    this.frameworkStoreCounter = frameworkStoreCounter;
    this.frameworkStoreImage = frameworkStoreImage;
    this.frameworkStoreSelector = frameworkStoreSelector;
    this.frameworkStoreTitle = frameworkStoreTitle;
    this.frameworkTopBar = frameworkTopBar;
    this.myRecyclerView = myRecyclerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentMultiStoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkFragmentMultiStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always passed as false here, because inflate with true would return the parent
    // instead of the layout root. The root is added by hand below so that bind always receives it,
    // and parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.framework_fragment_multi_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFragmentMultiStoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it holding the id of the first missing view
    // and skips the lookups after it.
    missingId: {
      // The root is cast rather than looked up, so a layout whose root is not a CoordinatorLayout
      // fails here with ClassCastException instead of the missing-view error.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.framework_store_back;
      ImageView frameworkStoreBack = rootView.findViewById(id);
      if (frameworkStoreBack == null) {
        break missingId;
      }

      id = R.id.framework_store_counter;
      FontableTextView frameworkStoreCounter = rootView.findViewById(id);
      if (frameworkStoreCounter == null) {
        break missingId;
      }

      id = R.id.framework_store_image;
      ImageView frameworkStoreImage = rootView.findViewById(id);
      if (frameworkStoreImage == null) {
        break missingId;
      }

      id = R.id.framework_store_selector;
      TabLayout frameworkStoreSelector = rootView.findViewById(id);
      if (frameworkStoreSelector == null) {
        break missingId;
      }

      id = R.id.framework_store_title;
      FontableTextView frameworkStoreTitle = rootView.findViewById(id);
      if (frameworkStoreTitle == null) {
        break missingId;
      }

      id = R.id.framework_top_bar;
      RelativeLayout frameworkTopBar = rootView.findViewById(id);
      if (frameworkTopBar == null) {
        break missingId;
      }

      id = R.id.my_recycler_view;
      RecyclerView myRecyclerView = rootView.findViewById(id);
      if (myRecyclerView == null) {
        break missingId;
      }

      return new FrameworkFragmentMultiStoreBinding((CoordinatorLayout) rootView, coordinator,
          frameworkStoreBack, frameworkStoreCounter, frameworkStoreImage, frameworkStoreSelector,
          frameworkStoreTitle, frameworkTopBar, myRecyclerView);
    }
    // getResourceName gives the full resource name of that id, so the message names the absent
    // view, for instance framework_store_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
