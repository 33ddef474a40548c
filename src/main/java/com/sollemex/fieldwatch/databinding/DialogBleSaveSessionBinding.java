/*
 * Inflates the dialog_ble_save_session layout and binds its sessionLabelInput EditText under a
 * LinearLayout root. inflate creates the view tree and bind verifies the single required child.
 * bind either returns the binding or throws with that id's resource name, so sessionLabelInput is
 * never null on a returned instance.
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

public final class DialogBleSaveSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText sessionLabelInput;

  /**
   * Private, and bind is the only caller, so the fields are set only after the lookup succeeds.
   */
  private DialogBleSaveSessionBinding(@NonNull LinearLayout rootView,
      @NonNull EditText sessionLabelInput) {
    this.rootView = rootView;
    this.sessionLabelInput = sessionLabelInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBleSaveSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBleSaveSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_ble_save_session, parent, false);
    // Requires a non-null parent when attachToParent is true; the add happens after inflation, not
    // inside it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBleSaveSessionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.sessionLabelInput;
      EditText sessionLabelInput = ViewBindings.findChildViewById(rootView, id);
      if (sessionLabelInput == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise the cast throws ClassCastException.
      return new DialogBleSaveSessionBinding((LinearLayout) rootView, sessionLabelInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
