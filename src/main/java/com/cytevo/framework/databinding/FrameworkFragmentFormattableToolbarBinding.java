/*
 * Binds the formattable toolbar layout: a LinearLayout root holding image views for link, bold,
 * character paint, italic, underline and reset format, two custom image views and a font color
 * container. bind resolves each child id in a fixed order and throws with the resource name of the
 * first one absent. formatterView is never looked up: it is the root itself, so formatterView and
 * getRoot return the same object.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;

public final class FrameworkFragmentFormattableToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addLinkBtn;

  @NonNull
  public final ImageView boldBtn;

  @NonNull
  public final ImageView charPaintBtn;

  @NonNull
  public final ImageView customBtn1;

  @NonNull
  public final ImageView customBtn2;

  /**
   * Unlike the other controls, the font color entry is a RelativeLayout container rather than an
   * image view.
   */
  @NonNull
  public final RelativeLayout fontColorBtn;

  /**
   * Holds the same object as rootView.
   */
  @NonNull
  public final LinearLayout formatterView;

  @NonNull
  public final ImageView italicBtn;

  @NonNull
  public final ImageView resetFormatBtn;

  @NonNull
  public final ImageView underlineBtn;

  private FrameworkFragmentFormattableToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView addLinkBtn, @NonNull ImageView boldBtn, @NonNull ImageView charPaintBtn,
      @NonNull ImageView customBtn1, @NonNull ImageView customBtn2,
      @NonNull RelativeLayout fontColorBtn, @NonNull LinearLayout formatterView,
      @NonNull ImageView italicBtn, @NonNull ImageView resetFormatBtn,
      @NonNull ImageView underlineBtn) {
    this.rootView = rootView;
    this.addLinkBtn = addLinkBtn;
    this.boldBtn = boldBtn;
    this.charPaintBtn = charPaintBtn;
    this.customBtn1 = customBtn1;
    this.customBtn2 = customBtn2;
    this.fontColorBtn = fontColorBtn;
    this.formatterView = formatterView;
    this.italicBtn = italicBtn;
    this.resetFormatBtn = resetFormatBtn;
    this.underlineBtn = underlineBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentFormattableToolbarBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent with attachToParent true throws at addView; a non-null parent supplies layout
   * params either way.
   */
  @NonNull
  public static FrameworkFragmentFormattableToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is always the toolbar's LinearLayout and not the
    // parent.
    View root = inflater.inflate(R.layout.framework_fragment_formattable_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every lookup searches the whole subtree from rootView, so a child nested inside fontColorBtn
   * is found the same way as a direct child.
   */
  @NonNull
  public static FrameworkFragmentFormattableToolbarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.add_link_btn;
      ImageView addLinkBtn = rootView.findViewById(id);
      if (addLinkBtn == null) {
        break missingId;
      }

      id = R.id.bold_btn;
      ImageView boldBtn = rootView.findViewById(id);
      if (boldBtn == null) {
        break missingId;
      }

      id = R.id.char_paint_btn;
      ImageView charPaintBtn = rootView.findViewById(id);
      if (charPaintBtn == null) {
        break missingId;
      }

      id = R.id.custom_btn_1;
      ImageView customBtn1 = rootView.findViewById(id);
      if (customBtn1 == null) {
        break missingId;
      }

      id = R.id.custom_btn_2;
      ImageView customBtn2 = rootView.findViewById(id);
      if (customBtn2 == null) {
        break missingId;
      }

      id = R.id.font_color_btn;
      RelativeLayout fontColorBtn = rootView.findViewById(id);
      if (fontColorBtn == null) {
        break missingId;
      }

      // The root is reused instead of searched for, so id still holds font_color_btn here; if the
      // root is not a LinearLayout, a ClassCastException results instead of the missing-view
      // message.
      LinearLayout formatterView = (LinearLayout) rootView;

      id = R.id.italic_btn;
      ImageView italicBtn = rootView.findViewById(id);
      if (italicBtn == null) {
        break missingId;
      }

      id = R.id.reset_format_btn;
      ImageView resetFormatBtn = rootView.findViewById(id);
      if (resetFormatBtn == null) {
        break missingId;
      }

      id = R.id.underline_btn;
      ImageView underlineBtn = rootView.findViewById(id);
      if (underlineBtn == null) {
        break missingId;
      }

      return new FrameworkFragmentFormattableToolbarBinding((LinearLayout) rootView, addLinkBtn,
          boldBtn, charPaintBtn, customBtn1, customBtn2, fontColorBtn, formatterView, italicBtn,
          resetFormatBtn, underlineBtn);
    }
    // Reports the first missing id by name, for example package:id/custom_btn_1 when the first
    // custom image view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
