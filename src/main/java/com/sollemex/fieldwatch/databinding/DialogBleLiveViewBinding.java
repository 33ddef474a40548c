/*
 * Inflates the dialog_ble_live_view layout, whose root is a ScrollView, and exposes its seven
 * TextViews as public final fields. Both inflate overloads pass the new view to bind. bind checks
 * the children in a fixed order and stops at the first absent one, so a returned binding never
 * holds a null field.
 */
package com.sollemex.fieldwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollemex.fieldwatch.R;

public final class DialogBleLiveViewBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView liveViewBand;

  @NonNull
  public final TextView liveViewLabel;

  @NonNull
  public final TextView liveViewMinMax;

  @NonNull
  public final TextView liveViewPayload;

  @NonNull
  public final TextView liveViewRssi;

  @NonNull
  public final TextView liveViewSeenCount;

  @NonNull
  public final TextView liveViewTimestamps;

  /**
   * Private and reached only from bind after all seven lookups succeed, so each argument is
   * non-null.
   */
  private DialogBleLiveViewBinding(@NonNull ScrollView rootView, @NonNull TextView liveViewBand,
      @NonNull TextView liveViewLabel, @NonNull TextView liveViewMinMax,
      @NonNull TextView liveViewPayload, @NonNull TextView liveViewRssi,
      @NonNull TextView liveViewSeenCount, @NonNull TextView liveViewTimestamps) {
    this.rootView = rootView;
    this.liveViewBand = liveViewBand;
    this.liveViewLabel = liveViewLabel;
    this.liveViewMinMax = liveViewMinMax;
    this.liveViewPayload = liveViewPayload;
    this.liveViewRssi = liveViewRssi;
    this.liveViewSeenCount = liveViewSeenCount;
    this.liveViewTimestamps = liveViewTimestamps;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBleLiveViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBleLiveViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater give the root the parent's layout
    // params while leaving the add to the next step.
    View root = inflater.inflate(R.layout.dialog_ble_live_view, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBleLiveViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Checks run in field order, band first and timestamps last, and only the first missing view
    // in that order is reported. For example, with liveViewRssi and liveViewTimestamps both
    // absent, the block breaks at liveViewRssi and the message names that id.
    missingId: {
      id = R.id.liveViewBand;
      TextView liveViewBand = ViewBindings.findChildViewById(rootView, id);
      if (liveViewBand == null) {
        break missingId;
      }

      id = R.id.liveViewLabel;
      TextView liveViewLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveViewLabel == null) {
        break missingId;
      }

      id = R.id.liveViewMinMax;
      TextView liveViewMinMax = ViewBindings.findChildViewById(rootView, id);
      if (liveViewMinMax == null) {
        break missingId;
      }

      id = R.id.liveViewPayload;
      TextView liveViewPayload = ViewBindings.findChildViewById(rootView, id);
      if (liveViewPayload == null) {
        break missingId;
      }

      id = R.id.liveViewRssi;
      TextView liveViewRssi = ViewBindings.findChildViewById(rootView, id);
      if (liveViewRssi == null) {
        break missingId;
      }

      id = R.id.liveViewSeenCount;
      TextView liveViewSeenCount = ViewBindings.findChildViewById(rootView, id);
      if (liveViewSeenCount == null) {
        break missingId;
      }

      id = R.id.liveViewTimestamps;
      TextView liveViewTimestamps = ViewBindings.findChildViewById(rootView, id);
      if (liveViewTimestamps == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type would throw
      // ClassCastException here.
      return new DialogBleLiveViewBinding((ScrollView) rootView, liveViewBand, liveViewLabel,
          liveViewMinMax, liveViewPayload, liveViewRssi, liveViewSeenCount, liveViewTimestamps);
    }
    // getResourceName turns the numeric id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
