/*
 * Binds the forgot password screen layout: a LinearLayout root with an email TextInputLayout, a
 * close image, the email edit field and a send text view. Both inflate paths end in bind, which
 * resolves the ids in the order emailLayout, framework_close, framework_email, send, and throws
 * naming the first one missing, so each instance holds four non-null views.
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
import com.cytevo.framework.view.FontableEditText;
import com.cytevo.framework.view.FontableTextView;
import com.google.android.material.textfield.TextInputLayout;

public final class FrameworkFragmentForgotPassBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final ImageView frameworkClose;

  @NonNull
  public final FontableEditText frameworkEmail;

  @NonNull
  public final FontableTextView send;

  private FrameworkFragmentForgotPassBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout emailLayout, @NonNull ImageView frameworkClose,
      @NonNull FontableEditText frameworkEmail, @NonNull FontableTextView send) {
    this.rootView = rootView;
    this.emailLayout = emailLayout;
    this.frameworkClose = frameworkClose;
    this.frameworkEmail = frameworkEmail;
    this.send = send;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentForgotPassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null; otherwise parent only supplies layout
   * params.
   */
  @NonNull
  public static FrameworkFragmentForgotPassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.framework_fragment_forgot_pass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout for the final cast, or ClassCastException is thrown.
   */
  @NonNull
  public static FrameworkFragmentForgotPassBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.emailLayout;
      TextInputLayout emailLayout = rootView.findViewById(id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.framework_close;
      ImageView frameworkClose = rootView.findViewById(id);
      if (frameworkClose == null) {
        break missingId;
      }

      // framework_email is searched from the root, not from inside emailLayout, so it is found at
      // any depth under the root.
      id = R.id.framework_email;
      FontableEditText frameworkEmail = rootView.findViewById(id);
      if (frameworkEmail == null) {
        break missingId;
      }

      // A view with id send that is not a FontableTextView fails on this assignment with
      // ClassCastException, not with the missing-view message.
      id = R.id.send;
      FontableTextView send = rootView.findViewById(id);
      if (send == null) {
        break missingId;
      }

      return new FrameworkFragmentForgotPassBinding((LinearLayout) rootView, emailLayout,
          frameworkClose, frameworkEmail, send);
    }
    // The message carries the full resource name, for example package:id/emailLayout when the
    // outer input layout is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
