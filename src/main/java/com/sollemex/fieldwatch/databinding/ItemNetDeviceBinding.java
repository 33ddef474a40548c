/*
 * Holds typed references to the views of the item_net_device layout: a LinearLayout root, two
 * TextViews (deviceHeader, deviceMeta) and a Button (flagButton). Both inflate overloads end in
 * bind, and bind can also be called on a view that is already inflated. Bind looks up every child
 * by id and throws if any is missing, so a built instance never holds null fields. The class only
 * exposes the views and does not set text or listeners on them.
 */
package com.sollemex.fieldwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollemex.fieldwatch.R;

public final class ItemNetDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceHeader;

  @NonNull
  public final TextView deviceMeta;

  @NonNull
  public final Button flagButton;

  private ItemNetDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceHeader,
      @NonNull TextView deviceMeta, @NonNull Button flagButton) {
    this.rootView = rootView;
    this.deviceHeader = deviceHeader;
    this.deviceMeta = deviceMeta;
    this.flagButton = flagButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNetDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach false gives a detached view that gets no layout params from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNetDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach false and added by hand below, so the inflated
    // root itself is passed to bind rather than the parent.
    View root = inflater.inflate(R.layout.item_net_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNetDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each failed lookup breaks out of this labeled block to the shared error path, with id still
    // holding the id that failed; for example, if deviceHeader is found but deviceMeta is not, id
    // equals R.id.deviceMeta when the message is built.
    missingId: {
      id = R.id.deviceHeader;
      TextView deviceHeader = ViewBindings.findChildViewById(rootView, id);
      if (deviceHeader == null) {
        break missingId;
      }

      id = R.id.deviceMeta;
      TextView deviceMeta = ViewBindings.findChildViewById(rootView, id);
      if (deviceMeta == null) {
        break missingId;
      }

      id = R.id.flagButton;
      Button flagButton = ViewBindings.findChildViewById(rootView, id);
      if (flagButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemNetDeviceBinding((LinearLayout) rootView, deviceHeader, deviceMeta,
          flagButton);
    }
    // The numeric id is turned into its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
