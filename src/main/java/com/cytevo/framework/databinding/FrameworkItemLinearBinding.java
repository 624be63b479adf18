/*
 * Binds the linear item layout, a LinearLayout root with an icon image and a title text. It uses
 * the same ids, image_icon and text_title, and the same field types as the grid item binding, so
 * code that fills either item can treat the two alike. inflate creates the layout and passes its
 * root to bind, which throws on the first id it cannot find.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkItemLinearBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageIcon;

  @NonNull
  public final FontableTextView textTitle;

  private FrameworkItemLinearBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageIcon,
      @NonNull FontableTextView textTitle) {
    this.rootView = rootView;
    this.imageIcon = imageIcon;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkItemLinearBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkItemLinearBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment happens through addView rather than through the inflater, so the returned binding
    // wraps this layout's root. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.framework_item_linear, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkItemLinearBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // When image_icon is absent, the break skips the text_title lookup and id still holds the id
    // of image_icon, so only the first missing view is reported.
    missingId: {
      id = R.id.image_icon;
      ImageView imageIcon = rootView.findViewById(id);
      if (imageIcon == null) {
        break missingId;
      }

      id = R.id.text_title;
      FontableTextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      return new FrameworkItemLinearBinding((LinearLayout) rootView, imageIcon, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
