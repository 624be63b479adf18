/*
 * Binds the login screen layout: a FrameLayout root holding email and password edit fields, two
 * social sign-in images, a forgot link, login and register buttons, a logo image and a FrameLayout
 * child with id dummy. The inflate methods pass the new root to bind, which finds the nine
 * children in a fixed order and throws naming the first one absent, so a built instance holds ten
 * non-null views counting the root.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableEditText;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkFragmentLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Required like every other child: bind throws if the layout has no view with this id.
   */
  @NonNull
  public final FrameLayout dummy;

  @NonNull
  public final FontableEditText frameworkEmail;

  @NonNull
  public final ImageView frameworkFacebookSignin;

  @NonNull
  public final ImageView frameworkGoogleSignin;

  @NonNull
  public final FontableTextView frameworkLinkForgot;

  /**
   * Login and register are plain Buttons, while the text fields use the Fontable view types; a
   * view with one of these ids but a different class fails on assignment with ClassCastException.
   */
  @NonNull
  public final Button frameworkLogin;

  @NonNull
  public final ImageView frameworkLogoImage;

  @NonNull
  public final FontableEditText frameworkPassword;

  @NonNull
  public final Button frameworkRegister;

  private FrameworkFragmentLoginBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout dummy,
      @NonNull FontableEditText frameworkEmail, @NonNull ImageView frameworkFacebookSignin,
      @NonNull ImageView frameworkGoogleSignin, @NonNull FontableTextView frameworkLinkForgot,
      @NonNull Button frameworkLogin, @NonNull ImageView frameworkLogoImage,
      @NonNull FontableEditText frameworkPassword, @NonNull Button frameworkRegister) {
    this.rootView = rootView;
    this.dummy = dummy;
    this.frameworkEmail = frameworkEmail;
    this.frameworkFacebookSignin = frameworkFacebookSignin;
    this.frameworkGoogleSignin = frameworkGoogleSignin;
    this.frameworkLinkForgot = frameworkLinkForgot;
    this.frameworkLogin = frameworkLogin;
    this.frameworkLogoImage = frameworkLogoImage;
    this.frameworkPassword = frameworkPassword;
    this.frameworkRegister = frameworkRegister;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true; when it is false, parent still lends
   * layout params to the root.
   */
  @NonNull
  public static FrameworkFragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view as the FrameLayout root rather than the
    // parent, which bind relies on for its cast.
    View root = inflater.inflate(R.layout.framework_fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout for the cast during construction.
   */
  @NonNull
  public static FrameworkFragmentLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.dummy;
      FrameLayout dummy = rootView.findViewById(id);
      if (dummy == null) {
        break missingId;
      }

      id = R.id.framework_email;
      FontableEditText frameworkEmail = rootView.findViewById(id);
      if (frameworkEmail == null) {
        break missingId;
      }

      id = R.id.framework_facebook_signin;
      ImageView frameworkFacebookSignin = rootView.findViewById(id);
      if (frameworkFacebookSignin == null) {
        break missingId;
      }

      id = R.id.framework_google_signin;
      ImageView frameworkGoogleSignin = rootView.findViewById(id);
      if (frameworkGoogleSignin == null) {
        break missingId;
      }

      id = R.id.framework_link_forgot;
      FontableTextView frameworkLinkForgot = rootView.findViewById(id);
      if (frameworkLinkForgot == null) {
        break missingId;
      }

      id = R.id.framework_login;
      Button frameworkLogin = rootView.findViewById(id);
      if (frameworkLogin == null) {
        break missingId;
      }

      // This id mixes underscores and camel case, framework_logoImage, and must be spelled exactly
      // so in the layout.
      id = R.id.framework_logoImage;
      ImageView frameworkLogoImage = rootView.findViewById(id);
      if (frameworkLogoImage == null) {
        break missingId;
      }

      id = R.id.framework_password;
      FontableEditText frameworkPassword = rootView.findViewById(id);
      if (frameworkPassword == null) {
        break missingId;
      }

      id = R.id.framework_register;
      Button frameworkRegister = rootView.findViewById(id);
      if (frameworkRegister == null) {
        break missingId;
      }

      return new FrameworkFragmentLoginBinding((FrameLayout) rootView, dummy, frameworkEmail,
          frameworkFacebookSignin, frameworkGoogleSignin, frameworkLinkForgot, frameworkLogin,
          frameworkLogoImage, frameworkPassword, frameworkRegister);
    }
    // The exception names the resource, for instance package:id/framework_register when the
    // register button is the only view missing, since all earlier lookups succeed and the last
    // value assigned to id stands.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
