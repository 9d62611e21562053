/*
 * Binds the activity_hfs layout. inflate builds the view tree, bind resolves eight required
 * children by id, and the private constructor stores them with the root. Callers then reach the
 * toolbar, the title and date text, the camera, save and painLVButton controls, the photo list and
 * the nested button group directly. Every field is final and set once.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.hfs3.R;

/**
 * Only bind constructs this type, so each public field is known to be present.
 */
public final class ActivityHfsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appBarTitle;

  @NonNull
  public final ImageButton cameraButton;

  @NonNull
  public final TextView dateTextView;

  /**
   * A ConstraintLayout nested inside the root and separate from rootView, even though both have
   * the same type.
   */
  @NonNull
  public final ConstraintLayout groupButtons;

  @NonNull
  public final Button painLVButton;

  @NonNull
  public final RecyclerView photoRecyclerView;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityHfsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appBarTitle,
      @NonNull ImageButton cameraButton, @NonNull TextView dateTextView,
      @NonNull ConstraintLayout groupButtons, @NonNull Button painLVButton,
      @NonNull RecyclerView photoRecyclerView, @NonNull Button saveButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarTitle = appBarTitle;
    this.cameraButton = cameraButton;
    this.dateTextView = dateTextView;
    this.groupButtons = groupButtons;
    this.painLVButton = painLVButton;
    this.photoRecyclerView = photoRecyclerView;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHfsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing from which to build layout params for the layout
    // root; use the three-argument form when a parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHfsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so this returns the layout root itself, and attaching happens
    // afterwards only when it is requested.
    View root = inflater.inflate(R.layout.activity_hfs, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, because addView is called on
      // it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHfsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Each id is assigned before its lookup, so after a break it names exactly the view that
    // failed, and the views after it are never searched.
    missingId: {
      id = R.id.appBarTitle;
      TextView appBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (appBarTitle == null) {
        break missingId;
      }

      id = R.id.cameraButton;
      ImageButton cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.dateTextView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.groupButtons;
      ConstraintLayout groupButtons = ViewBindings.findChildViewById(rootView, id);
      if (groupButtons == null) {
        break missingId;
      }

      id = R.id.painLVButton;
      Button painLVButton = ViewBindings.findChildViewById(rootView, id);
      if (painLVButton == null) {
        break missingId;
      }

      id = R.id.photoRecyclerView;
      RecyclerView photoRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (photoRecyclerView == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout, so a layout with a different root type fails here
      // with ClassCastException.
      return new ActivityHfsBinding((ConstraintLayout) rootView, appBarTitle, cameraButton,
          dateTextView, groupButtons, painLVButton, photoRecyclerView, saveButton, toolbar);
    }
    // Builds the message from the resource name rather than the integer id, which the earlier
    // assignment of id makes possible.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
