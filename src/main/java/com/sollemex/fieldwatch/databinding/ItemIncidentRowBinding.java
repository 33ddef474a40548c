/*
 * Inflates the item_incident_row layout and binds three TextViews (header, description, evidence)
 * and three Buttons (edit, delete, QR) under a LinearLayout root. inflate builds the tree and
 * calls bind, which checks the six children one after another and throws at the first missing one.
 * A returned binding therefore always has all six fields non-null.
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

public final class ItemIncidentRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button rowDeleteButton;

  @NonNull
  public final TextView rowDescription;

  @NonNull
  public final Button rowEditButton;

  @NonNull
  public final TextView rowEvidence;

  @NonNull
  public final TextView rowHeader;

  @NonNull
  public final Button rowQrButton;

  /**
   * Three Button and three TextView parameters share types, so swapping two of them at the call in
   * bind would compile yet wire the wrong views.
   */
  private ItemIncidentRowBinding(@NonNull LinearLayout rootView, @NonNull Button rowDeleteButton,
      @NonNull TextView rowDescription, @NonNull Button rowEditButton,
      @NonNull TextView rowEvidence, @NonNull TextView rowHeader, @NonNull Button rowQrButton) {
    this.rootView = rootView;
    this.rowDeleteButton = rowDeleteButton;
    this.rowDescription = rowDescription;
    this.rowEditButton = rowEditButton;
    this.rowEvidence = rowEvidence;
    this.rowHeader = rowHeader;
    this.rowQrButton = rowQrButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIncidentRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIncidentRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from it; the attach is
    // left to the next lines.
    View root = inflater.inflate(R.layout.item_incident_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIncidentRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The lookup order is delete button, description, edit button, evidence, header, then QR
    // button. If rowEvidence and rowHeader were both missing, id would hold the rowEvidence id at
    // the break, and only that view is named.
    missingId: {
      id = R.id.rowDeleteButton;
      Button rowDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (rowDeleteButton == null) {
        break missingId;
      }

      id = R.id.rowDescription;
      TextView rowDescription = ViewBindings.findChildViewById(rootView, id);
      if (rowDescription == null) {
        break missingId;
      }

      id = R.id.rowEditButton;
      Button rowEditButton = ViewBindings.findChildViewById(rootView, id);
      if (rowEditButton == null) {
        break missingId;
      }

      id = R.id.rowEvidence;
      TextView rowEvidence = ViewBindings.findChildViewById(rootView, id);
      if (rowEvidence == null) {
        break missingId;
      }

      id = R.id.rowHeader;
      TextView rowHeader = ViewBindings.findChildViewById(rootView, id);
      if (rowHeader == null) {
        break missingId;
      }

      id = R.id.rowQrButton;
      Button rowQrButton = ViewBindings.findChildViewById(rootView, id);
      if (rowQrButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast.
      return new ItemIncidentRowBinding((LinearLayout) rootView, rowDeleteButton, rowDescription,
          rowEditButton, rowEvidence, rowHeader, rowQrButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with the resolved name, so a layout mismatch can be
    // traced to one specific view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
