/*
 * Inflates the item_cadence_entry layout and binds the itemLabel and itemMeta TextViews and the
 * markDoneButton Button under a LinearLayout root. Both inflate overloads end in bind, which
 * searches for the three children in order. It throws a NullPointerException naming the first one
 * absent, so a returned binding never has a null field.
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

public final class ItemCadenceEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemLabel;

  @NonNull
  public final TextView itemMeta;

  @NonNull
  public final Button markDoneButton;

  /**
   * Private; instances come only from bind, once all three lookups have returned non-null views.
   */
  private ItemCadenceEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView itemLabel,
      @NonNull TextView itemMeta, @NonNull Button markDoneButton) {
    this.rootView = rootView;
    this.itemLabel = itemLabel;
    this.itemMeta = itemMeta;
    this.markDoneButton = markDoneButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCadenceEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCadenceEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_cadence_entry, parent, false);
    if (attachToParent) {
      // Needs a non-null parent here; with the single-argument inflate this branch is never taken.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCadenceEntryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.itemLabel;
      TextView itemLabel = ViewBindings.findChildViewById(rootView, id);
      if (itemLabel == null) {
        break missingId;
      }

      id = R.id.itemMeta;
      TextView itemMeta = ViewBindings.findChildViewById(rootView, id);
      if (itemMeta == null) {
        break missingId;
      }

      id = R.id.markDoneButton;
      // The found view is cast to Button at this assignment, so a view with this id of another
      // type would throw ClassCastException.
      Button markDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (markDoneButton == null) {
        break missingId;
      }

      return new ItemCadenceEntryBinding((LinearLayout) rootView, itemLabel, itemMeta,
          markDoneButton);
    }
    // Reached only by a break, with id left at the first missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
