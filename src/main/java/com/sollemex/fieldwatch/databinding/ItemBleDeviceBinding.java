/*
 * Inflates the item_ble_device layout and binds two TextViews, deviceHeader and deviceMeta, plus
 * the flagButton Button, under a LinearLayout root. inflate creates the tree and calls bind, which
 * checks the three children in that order and throws at the first missing one. All fields are
 * therefore non-null once a binding is returned.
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

public final class ItemBleDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceHeader;

  @NonNull
  public final TextView deviceMeta;

  /**
   * The lookup result is assigned to this Button type, so a view with this id of an incompatible
   * type would fail with ClassCastException in bind.
   */
  @NonNull
  public final Button flagButton;

  private ItemBleDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceHeader,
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
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the add below can be made conditional.
    View root = inflater.inflate(R.layout.item_ble_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBleDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The order is header, meta, then flag button; a layout lacking both deviceMeta and flagButton
    // reports only deviceMeta.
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

      return new ItemBleDeviceBinding((LinearLayout) rootView, deviceHeader, deviceMeta,
          flagButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
