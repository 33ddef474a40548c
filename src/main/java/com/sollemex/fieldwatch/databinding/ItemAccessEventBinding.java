/*
 * Inflates the item_access_event layout and binds its eventLabel and eventTimestamp TextViews
 * under a LinearLayout root. inflate builds the tree and passes it to bind, which looks the two
 * children up in order and throws on the first one absent. Both fields are therefore set on any
 * returned binding. The three-argument inflate lets a container be given as parent for layout
 * params without attaching to it.
 */
package com.sollemex.fieldwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollemex.fieldwatch.R;

public final class ItemAccessEventBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView eventLabel;

  @NonNull
  public final TextView eventTimestamp;

  /**
   * Private, and only bind calls it, after both lookups.
   */
  private ItemAccessEventBinding(@NonNull LinearLayout rootView, @NonNull TextView eventLabel,
      @NonNull TextView eventTimestamp) {
    this.rootView = rootView;
    this.eventLabel = eventLabel;
    this.eventTimestamp = eventTimestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccessEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccessEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_access_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccessEventBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // With eventLabel present but eventTimestamp absent, the block breaks with id equal to the
    // eventTimestamp id, and the message names that view.
    missingId: {
      id = R.id.eventLabel;
      TextView eventLabel = ViewBindings.findChildViewById(rootView, id);
      if (eventLabel == null) {
        break missingId;
      }

      id = R.id.eventTimestamp;
      TextView eventTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (eventTimestamp == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout's root element must be one.
      return new ItemAccessEventBinding((LinearLayout) rootView, eventLabel, eventTimestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
