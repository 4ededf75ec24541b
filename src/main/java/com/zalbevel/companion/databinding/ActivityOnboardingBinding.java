/*
 * Binds the activity_onboarding layout to eleven typed view fields plus its ConstraintLayout root.
 * inflate expands the layout and hands the layout's own root to bind. bind looks up each child by
 * id in a fixed order and builds the binding only when all of them are present. The first absent
 * id aborts with a NullPointerException naming its resource entry.
 */
package com.zalbevel.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalbevel.companion.R;

public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * Top element returned by getRoot; bind casts it to ConstraintLayout, so the layout must start
   * with one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomNavPanel;

  @NonNull
  public final Button btnNext;

  /**
   * A TextView despite the btn prefix, so only TextView methods apply to it without a cast.
   */
  @NonNull
  public final TextView btnSkip;

  /**
   * Typed as plain View, so any element class in the layout satisfies the lookup, but only View
   * methods are available here.
   */
  @NonNull
  public final View dot1;

  @NonNull
  public final View dot2;

  @NonNull
  public final View dot3;

  @NonNull
  public final LinearLayout dotsLayout;

  @NonNull
  public final TextView onboardDesc;

  @NonNull
  public final ImageView onboardIcon;

  @NonNull
  public final TextView onboardTitle;

  @NonNull
  public final LinearLayout slideContainer;

  private ActivityOnboardingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomNavPanel, @NonNull Button btnNext, @NonNull TextView btnSkip,
      @NonNull View dot1, @NonNull View dot2, @NonNull View dot3, @NonNull LinearLayout dotsLayout,
      @NonNull TextView onboardDesc, @NonNull ImageView onboardIcon, @NonNull TextView onboardTitle,
      @NonNull LinearLayout slideContainer) {
    this.rootView = rootView;
    this.bottomNavPanel = bottomNavPanel;
    this.btnNext = btnNext;
    this.btnSkip = btnSkip;
    this.dot1 = dot1;
    this.dot2 = dot2;
    this.dot3 = dot3;
    this.dotsLayout = dotsLayout;
    this.onboardDesc = onboardDesc;
    this.onboardIcon = onboardIcon;
    this.onboardTitle = onboardTitle;
    this.slideContainer = slideContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value the layout's own root rather than the parent; the parent, if
    // given, only supplies layout params here.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    // attachToParent true requires a non-null parent, since the view is added to it by hand.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Checked first, so if both bottom_nav_panel and btn_next are missing, the message names
      // bottom_nav_panel.
      id = R.id.bottom_nav_panel;
      LinearLayout bottomNavPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavPanel == null) {
        break missingId;
      }

      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_skip;
      TextView btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.dot_1;
      View dot1 = ViewBindings.findChildViewById(rootView, id);
      if (dot1 == null) {
        break missingId;
      }

      id = R.id.dot_2;
      View dot2 = ViewBindings.findChildViewById(rootView, id);
      if (dot2 == null) {
        break missingId;
      }

      id = R.id.dot_3;
      View dot3 = ViewBindings.findChildViewById(rootView, id);
      if (dot3 == null) {
        break missingId;
      }

      id = R.id.dots_layout;
      LinearLayout dotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dotsLayout == null) {
        break missingId;
      }

      id = R.id.onboard_desc;
      TextView onboardDesc = ViewBindings.findChildViewById(rootView, id);
      if (onboardDesc == null) {
        break missingId;
      }

      id = R.id.onboard_icon;
      ImageView onboardIcon = ViewBindings.findChildViewById(rootView, id);
      if (onboardIcon == null) {
        break missingId;
      }

      id = R.id.onboard_title;
      TextView onboardTitle = ViewBindings.findChildViewById(rootView, id);
      if (onboardTitle == null) {
        break missingId;
      }

      id = R.id.slide_container;
      LinearLayout slideContainer = ViewBindings.findChildViewById(rootView, id);
      if (slideContainer == null) {
        break missingId;
      }

      // All eleven views were found; the cast throws ClassCastException if the root element is not
      // a ConstraintLayout.
      return new ActivityOnboardingBinding((ConstraintLayout) rootView, bottomNavPanel, btnNext,
          btnSkip, dot1, dot2, dot3, dotsLayout, onboardDesc, onboardIcon, onboardTitle,
          slideContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a caller handling a missing onboarding view must catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
