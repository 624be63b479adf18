/*
 * Binds the consent layout's accept and reject buttons and its web view to typed fields for
 * callers to wire up. Inflation always goes through bind, which checks the three children in the
 * order accept, reject, webview and stops at the first absent one. The root is kept so getRoot can
 * return it typed as a RelativeLayout.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;

public final class FrameworkAcitivityConsentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button accept;

  @NonNull
  public final Button reject;

  @NonNull
  public final WebView webview;

  private FrameworkAcitivityConsentBinding(@NonNull RelativeLayout rootView, @NonNull Button accept,
      @NonNull Button reject, @NonNull WebView webview) {
    this.rootView = rootView;
    this.accept = accept;
    this.reject = reject;
    this.webview = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAcitivityConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAcitivityConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent still supplies the root's layout params. addView then
    // attaches the root, so bind receives this layout rather than the parent.
    View root = inflater.inflate(R.layout.framework_acitivity_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAcitivityConsentBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // id is reassigned before each lookup, so after a break it names exactly the child that was
    // absent. For example, if accept and reject exist but webview does not, the message names the
    // webview ID.
    missingId: {
      id = R.id.accept;
      Button accept = rootView.findViewById(id);
      if (accept == null) {
        break missingId;
      }

      id = R.id.reject;
      Button reject = rootView.findViewById(id);
      if (reject == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = rootView.findViewById(id);
      if (webview == null) {
        break missingId;
      }

      return new FrameworkAcitivityConsentBinding((RelativeLayout) rootView, accept, reject,
          webview);
    }
    // getResourceName turns the numeric ID into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
