/*
 * Binds the activity_hfslevel layout, whose root is a DrawerLayout holding a NavigationView, a
 * toolbar, a menu button and text views. inflate creates the tree and hands it to bind, which
 * checks every required child before it constructs the binding. The root appears twice, as the
 * private rootView returned by getRoot and as the public drawerLayout field; both refer to the
 * same object.
 */
package com.example.hfs3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.hfs3.R;
import com.google.android.material.navigation.NavigationView;

/**
 * The constructor is private, so a binding exists only after bind has found every view.
 */
public final class ActivityHfslevelBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final TextView appBarTitle;

  @NonNull
  public final Button backHomeButton;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final TextView diagnosisTextView;

  /**
   * Same object as rootView, exposed as a named DrawerLayout field so callers do not have to go
   * through getRoot.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageButton hamburgerMenu;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityHfslevelBinding(@NonNull DrawerLayout rootView, @NonNull TextView appBarTitle,
      @NonNull Button backHomeButton, @NonNull TextView dateTextView,
      @NonNull TextView diagnosisTextView, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageButton hamburgerMenu, @NonNull NavigationView navigationView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarTitle = appBarTitle;
    this.backHomeButton = backHomeButton;
    this.dateTextView = dateTextView;
    this.diagnosisTextView = diagnosisTextView;
    this.drawerLayout = drawerLayout;
    this.hamburgerMenu = hamburgerMenu;
    this.navigationView = navigationView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHfslevelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHfslevelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_hfslevel, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHfslevelBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // The lookup order decides which id is reported. If both hamburgerMenu and toolbar are absent,
    // the break happens at hamburgerMenu, and only that name appears in the exception.
    missingId: {
      id = R.id.appBarTitle;
      TextView appBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (appBarTitle == null) {
        break missingId;
      }

      id = R.id.backHomeButton;
      Button backHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (backHomeButton == null) {
        break missingId;
      }

      id = R.id.dateTextView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.diagnosisTextView;
      TextView diagnosisTextView = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisTextView == null) {
        break missingId;
      }

      // The drawer is the root view itself rather than a descendant, so it is taken by a cast
      // instead of a lookup and cannot be reported missing. id is left unchanged, and a root that
      // is not a DrawerLayout throws ClassCastException here.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.hamburgerMenu;
      ImageButton hamburgerMenu = ViewBindings.findChildViewById(rootView, id);
      if (hamburgerMenu == null) {
        break missingId;
      }

      id = R.id.navigationView;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The same rootView is passed twice, once as the root and once as drawerLayout.
      return new ActivityHfslevelBinding((DrawerLayout) rootView, appBarTitle, backHomeButton,
          dateTextView, diagnosisTextView, drawerLayout, hamburgerMenu, navigationView, toolbar);
    }
    // Reached only through a break, so id always holds a view that was searched for and not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
