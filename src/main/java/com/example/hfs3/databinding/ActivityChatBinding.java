/*
 * Wraps the activity_chat layout so callers can use its eight required child views without
 * repeated lookups. Control runs from inflate to bind to the private constructor, and bind also
 * works on a view that was inflated elsewhere. The root and all child references are final, so a
 * binding stays tied to one view tree.
 */
package com.example.hfs3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.hfs3.R;

/**
 * The constructor is private and bind calls it only after every lookup succeeds, so each public
 * field is non-null once a binding exists.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which narrows the return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final EditText chatEditText;

  @NonNull
  public final Button confirmSendButton;

  @NonNull
  public final ImageView photoPreview;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final ImageButton sendImageButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backButton,
      @NonNull EditText chatEditText, @NonNull Button confirmSendButton,
      @NonNull ImageView photoPreview, @NonNull RecyclerView recyclerView,
      @NonNull ImageButton sendButton, @NonNull ImageButton sendImageButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.chatEditText = chatEditText;
    this.confirmSendButton = confirmSendButton;
    this.photoPreview = photoPreview;
    this.recyclerView = recyclerView;
    this.sendButton = sendButton;
    this.sendImageButton = sendImageButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the layout root from it.
    // attachToRoot stays false so the returned view is always the layout root and not the parent;
    // attaching is done by the explicit addView below.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in field order and stop at the first absent view. For example, if backButton is
    // found but chatEditText is not, id still holds R.id.chatEditText at the break, so that is the
    // name the exception reports.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.chatEditText;
      EditText chatEditText = ViewBindings.findChildViewById(rootView, id);
      if (chatEditText == null) {
        break missingId;
      }

      id = R.id.confirmSendButton;
      Button confirmSendButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmSendButton == null) {
        break missingId;
      }

      id = R.id.photoPreview;
      ImageView photoPreview = ViewBindings.findChildViewById(rootView, id);
      if (photoPreview == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.sendImageButton;
      ImageButton sendImageButton = ViewBindings.findChildViewById(rootView, id);
      if (sendImageButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityChatBinding((LinearLayout) rootView, backButton, chatEditText,
          confirmSendButton, photoPreview, recyclerView, sendButton, sendImageButton, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
