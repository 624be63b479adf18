/*
 * Binds one store element row: buy, description, title and token text views, an image view and a
 * left-side RelativeLayout, all found under a RelativeLayout root. Callers inflate through either
 * overload or pass an existing view to bind. bind tries the six IDs in declaration order and stops
 * at the first absent one. Only when every lookup succeeds does it build the holder, whose public
 * final fields keep those six references for the holder's lifetime; a holder cannot be rebound to
 * another view.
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
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkAdapterViewStoreElementBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FontableTextView frameworkStoreElementBuy;

  @NonNull
  public final FontableTextView frameworkStoreElementDesc;

  @NonNull
  public final ImageView frameworkStoreElementImage;

  @NonNull
  public final FontableTextView frameworkStoreElementTitle;

  @NonNull
  public final FontableTextView frameworkStoreElementToken;

  /**
   * Looked up by ID under the root, unlike rootView, which is the layout's root itself.
   */
  @NonNull
  public final RelativeLayout frameworkStoreLeftSide;

  private FrameworkAdapterViewStoreElementBinding(@NonNull RelativeLayout rootView,
      @NonNull FontableTextView frameworkStoreElementBuy,
      @NonNull FontableTextView frameworkStoreElementDesc,
      @NonNull ImageView frameworkStoreElementImage,
      @NonNull FontableTextView frameworkStoreElementTitle,
      @NonNull FontableTextView frameworkStoreElementToken,
      @NonNull RelativeLayout frameworkStoreLeftSide) {
    this.rootView = rootView;
    this.frameworkStoreElementBuy = frameworkStoreElementBuy;
    this.frameworkStoreElementDesc = frameworkStoreElementDesc;
    this.frameworkStoreElementImage = frameworkStoreElementImage;
    this.frameworkStoreElementTitle = frameworkStoreElementTitle;
    this.frameworkStoreElementToken = frameworkStoreElementToken;
    this.frameworkStoreLeftSide = frameworkStoreLeftSide;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAdapterViewStoreElementBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attachment; the caller must add getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterViewStoreElementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate never attaches here. When attachToParent is true, addView below does it, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.framework_adapter_view_store_element, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterViewStoreElementBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // For example, if buy, desc and image are present but title is missing, the break happens with
    // id set to framework_store_element_title, and token and left_side are never looked up.
    missingId: {
      id = R.id.framework_store_element_buy;
      FontableTextView frameworkStoreElementBuy = rootView.findViewById(id);
      if (frameworkStoreElementBuy == null) {
        break missingId;
      }

      id = R.id.framework_store_element_desc;
      FontableTextView frameworkStoreElementDesc = rootView.findViewById(id);
      if (frameworkStoreElementDesc == null) {
        break missingId;
      }

      id = R.id.framework_store_element_image;
      ImageView frameworkStoreElementImage = rootView.findViewById(id);
      if (frameworkStoreElementImage == null) {
        break missingId;
      }

      id = R.id.framework_store_element_title;
      FontableTextView frameworkStoreElementTitle = rootView.findViewById(id);
      if (frameworkStoreElementTitle == null) {
        break missingId;
      }

      id = R.id.framework_store_element_token;
      FontableTextView frameworkStoreElementToken = rootView.findViewById(id);
      if (frameworkStoreElementToken == null) {
        break missingId;
      }

      id = R.id.framework_store_left_side;
      RelativeLayout frameworkStoreLeftSide = rootView.findViewById(id);
      if (frameworkStoreLeftSide == null) {
        break missingId;
      }

      // All six children are non-null here, matching their @NonNull fields; the cast requires a
      // RelativeLayout root.
      return new FrameworkAdapterViewStoreElementBinding((RelativeLayout) rootView,
          frameworkStoreElementBuy, frameworkStoreElementDesc, frameworkStoreElementImage,
          frameworkStoreElementTitle, frameworkStoreElementToken, frameworkStoreLeftSide);
    }
    // getResourceName renders the int ID as its resource name, so the message is readable rather
    // than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
