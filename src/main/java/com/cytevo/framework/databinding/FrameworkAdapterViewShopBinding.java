/*
 * Binds a shop card: msg, price and title text views, a picture image view and a shopButton frame,
 * all under a CardView root. The inflate overloads hand the inflated card to bind, which checks
 * the five children in a fixed order. It throws on the first missing one, giving its resource
 * name, and otherwise returns a holder whose fields never change.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkAdapterViewShopBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final FontableTextView msg;

  @NonNull
  public final ImageView picture;

  @NonNull
  public final FontableTextView price;

  /**
   * Typed as FrameLayout, so the view found by this ID is cast to FrameLayout; a view of another
   * type makes bind throw ClassCastException.
   */
  @NonNull
  public final FrameLayout shopButton;

  @NonNull
  public final FontableTextView title;

  private FrameworkAdapterViewShopBinding(@NonNull CardView rootView, @NonNull FontableTextView msg,
      @NonNull ImageView picture, @NonNull FontableTextView price,
      @NonNull FrameLayout shopButton, @NonNull FontableTextView title) {
    this.rootView = rootView;
    this.msg = msg;
    this.picture = picture;
    this.price = price;
    this.shopButton = shopButton;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkAdapterViewShopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkAdapterViewShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lends layout params only, and the card is attached by addView when asked, so bind
    // always gets the card.
    View root = inflater.inflate(R.layout.framework_adapter_view_shop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkAdapterViewShopBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // The lookup order msg, picture, price, shop_button, title decides which ID is reported when
    // several are missing.
    missingId: {
      id = R.id.msg;
      FontableTextView msg = rootView.findViewById(id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.picture;
      ImageView picture = rootView.findViewById(id);
      if (picture == null) {
        break missingId;
      }

      id = R.id.price;
      FontableTextView price = rootView.findViewById(id);
      if (price == null) {
        break missingId;
      }

      id = R.id.shop_button;
      FrameLayout shopButton = rootView.findViewById(id);
      if (shopButton == null) {
        break missingId;
      }

      id = R.id.title;
      FontableTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a CardView fails this cast even after all five children were found.
      return new FrameworkAdapterViewShopBinding((CardView) rootView, msg, picture, price,
          shopButton, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
