/*
 * Inflates the dialog_safe_start_label layout and binds its safeStartLabelInput EditText under a
 * LinearLayout root. Both inflate overloads funnel into bind, which verifies the child by id. bind
 * either returns the binding or throws a NullPointerException carrying the id's resource name.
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

public final class DialogSafeStartLabelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Non-null once constructed, since bind throws before construction if the lookup fails.
   */
  @NonNull
  public final EditText safeStartLabelInput;

  private DialogSafeStartLabelBinding(@NonNull LinearLayout rootView,
      @NonNull EditText safeStartLabelInput) {
    this.rootView = rootView;
    this.safeStartLabelInput = safeStartLabelInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSafeStartLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSafeStartLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds afterwards only when asked; attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_safe_start_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSafeStartLabelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.safeStartLabelInput;
      EditText safeStartLabelInput = ViewBindings.findChildViewById(rootView, id);
      if (safeStartLabelInput == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new DialogSafeStartLabelBinding((LinearLayout) rootView, safeStartLabelInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
