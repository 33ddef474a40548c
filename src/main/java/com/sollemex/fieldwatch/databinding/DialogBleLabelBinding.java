/*
 * Inflates the dialog_ble_label layout and hands back typed references to its LinearLayout root
 * and its labelInput EditText. Both inflate overloads end in bind, which looks up each required
 * child by id. It either builds the instance or throws a NullPointerException naming the missing
 * id, so every field of a returned binding is non-null.
 */
package com.sollemex.fieldwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollemex.fieldwatch.R;

public final class DialogBleLabelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText labelInput;

  /**
   * Private, so bind is the only way to get an instance and its null checks always run first.
   */
  private DialogBleLabelBinding(@NonNull LinearLayout rootView, @NonNull EditText labelInput) {
    this.rootView = rootView;
    this.labelInput = labelInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBleLabelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBleLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_ble_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBleLabelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.labelInput;
      EditText labelInput = ViewBindings.findChildViewById(rootView, id);
      if (labelInput == null) {
        break missingId;
      }

      return new DialogBleLabelBinding((LinearLayout) rootView, labelInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
