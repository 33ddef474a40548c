/*
 * Holds typed references to the views of the item_safe_start_entry layout: a LinearLayout root,
 * two TextViews (entryLabel, entryDetail) and two Buttons (entryUseButton, entryDeleteButton).
 * Callers get an instance either from an inflate overload, which inflates the layout and then
 * passes it to bind, or by calling bind on an already inflated view. Bind checks the four children
 * in a fixed order and stops at the first missing one, naming it in a NullPointerException, so
 * every public field is non-null once an instance exists. The instance does not fill in text or
 * wire click handlers; that is left to the code that owns it.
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

public final class ItemSafeStartEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button entryDeleteButton;

  @NonNull
  public final TextView entryDetail;

  @NonNull
  public final TextView entryLabel;

  @NonNull
  public final Button entryUseButton;

  private ItemSafeStartEntryBinding(@NonNull LinearLayout rootView,
      @NonNull Button entryDeleteButton, @NonNull TextView entryDetail,
      @NonNull TextView entryLabel, @NonNull Button entryUseButton) {
    this.rootView = rootView;
    this.entryDeleteButton = entryDeleteButton;
    this.entryDetail = entryDetail;
    this.entryLabel = entryLabel;
    this.entryUseButton = entryUseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSafeStartEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach false yields a view with no parent and no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSafeStartEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when attachToParent is true the view is added to parent
    // afterwards, and bind always receives the inflated root, not the parent.
    View root = inflater.inflate(R.layout.item_safe_start_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSafeStartEntryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // A failed lookup breaks out of this labeled block with id left at the id that failed, so the
    // error below reports that view; for example, if entryDetail is absent, the lookup stops there
    // and entryLabel and entryUseButton are never searched.
    missingId: {
      id = R.id.entryDeleteButton;
      Button entryDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (entryDeleteButton == null) {
        break missingId;
      }

      id = R.id.entryDetail;
      TextView entryDetail = ViewBindings.findChildViewById(rootView, id);
      if (entryDetail == null) {
        break missingId;
      }

      id = R.id.entryLabel;
      TextView entryLabel = ViewBindings.findChildViewById(rootView, id);
      if (entryLabel == null) {
        break missingId;
      }

      id = R.id.entryUseButton;
      Button entryUseButton = ViewBindings.findChildViewById(rootView, id);
      if (entryUseButton == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout for this cast to succeed.
      return new ItemSafeStartEntryBinding((LinearLayout) rootView, entryDeleteButton, entryDetail,
          entryLabel, entryUseButton);
    }
    // The missing id is turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
