/*
 * Binds the sign-in fragment layout: a LinearLayout root holding a close image, four text inputs
 * and a register text view. Either inflate overload inflates the layout detached and passes its
 * root to bind, and attaches it to the parent afterwards only when asked. bind resolves the six
 * children by id in a fixed order and throws on the first one missing, so a returned binding never
 * holds a null field.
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

public final class FrameworkFragmentSigninBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView frameworkClose;

  @NonNull
  public final FontableEditText frameworkConfirmPassword;

  @NonNull
  public final FontableEditText frameworkEmail;

  @NonNull
  public final FontableEditText frameworkInsertName;

  @NonNull
  public final FontableEditText frameworkPassword;

  @NonNull
  public final FontableTextView frameworkRegister;

  private FrameworkFragmentSigninBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView frameworkClose, @NonNull FontableEditText frameworkConfirmPassword,
      @NonNull FontableEditText frameworkEmail, @NonNull FontableEditText frameworkInsertName,
      @NonNull FontableEditText frameworkPassword, @NonNull FontableTextView frameworkRegister) {
    this.rootView = rootView;
    this.frameworkClose = frameworkClose;
    this.frameworkConfirmPassword = frameworkConfirmPassword;
    this.frameworkEmail = frameworkEmail;
    this.frameworkInsertName = frameworkInsertName;
    this.frameworkPassword = frameworkPassword;
    this.frameworkRegister = frameworkRegister;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentSigninBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkFragmentSigninBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then calling addView means bind receives the layout
    // root in both cases, whereas inflate with attach set to true would return the parent. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.framework_fragment_signin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFragmentSigninBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so after a break it holds the id that was not found,
    // for example framework_password when the layout lacks that field. The remaining lookups are
    // skipped.
    missingId: {
      id = R.id.framework_close;
      ImageView frameworkClose = rootView.findViewById(id);
      if (frameworkClose == null) {
        break missingId;
      }

      id = R.id.framework_confirm_password;
      FontableEditText frameworkConfirmPassword = rootView.findViewById(id);
      if (frameworkConfirmPassword == null) {
        break missingId;
      }

      id = R.id.framework_email;
      FontableEditText frameworkEmail = rootView.findViewById(id);
      if (frameworkEmail == null) {
        break missingId;
      }

      id = R.id.framework_insert_name;
      FontableEditText frameworkInsertName = rootView.findViewById(id);
      if (frameworkInsertName == null) {
        break missingId;
      }

      id = R.id.framework_password;
      FontableEditText frameworkPassword = rootView.findViewById(id);
      if (frameworkPassword == null) {
        break missingId;
      }

      id = R.id.framework_register;
      FontableTextView frameworkRegister = rootView.findViewById(id);
      if (frameworkRegister == null) {
        break missingId;
      }

      // The root is cast only after all six children are found, so a wrong root type shows up as
      // ClassCastException only in a layout that has every id.
      return new FrameworkFragmentSigninBinding((LinearLayout) rootView, frameworkClose,
          frameworkConfirmPassword, frameworkEmail, frameworkInsertName, frameworkPassword,
          frameworkRegister);
    }
    // getResourceName turns the numeric id into its full resource name, so the message names the
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
