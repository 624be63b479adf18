/*
 * Holds the views of one about-us list entry: a name and a url text view under a RelativeLayout
 * root. bind finds both children beneath the given root and returns a holder only when both are
 * present. Otherwise it throws NullPointerException with the missing ID's resource name.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkAdapterAboutUsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FontableTextView name;

  @NonNull
  public final FontableTextView url;

  private FrameworkAdapterAboutUsBinding(@NonNull RelativeLayout rootView,
      @NonNull FontableTextView name, @NonNull FontableTextView url) {
    this.rootView = rootView;
    this.name = name;
    this.url = url;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAdapterAboutUsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterAboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.framework_adapter_about_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterAboutUsBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    missingId: {
      // name is searched first, so when both children are absent the error reports name, not url.
      id = R.id.name;
      FontableTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.url;
      FontableTextView url = rootView.findViewById(id);
      if (url == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new FrameworkAdapterAboutUsBinding((RelativeLayout) rootView, name, url);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
