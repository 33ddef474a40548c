/*
 * Inflates the dialog_net_label layout and binds its labelInput EditText under a LinearLayout
 * root. The inflate overloads build the tree and call bind, which finds the child by id and throws
 * a NullPointerException naming it if absent. As a result, a returned binding always has both
 * fields set.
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

public final class DialogNetLabelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText labelInput;

  private DialogNetLabelBinding(@NonNull LinearLayout rootView, @NonNull EditText labelInput) {
    this.rootView = rootView;
    this.labelInput = labelInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNetLabelBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach, so the result is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNetLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_net_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNetLabelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.labelInput;
      // Looks the id up among the root's child views; null here means the inflated layout has no
      // view with this id.
      EditText labelInput = ViewBindings.findChildViewById(rootView, id);
      if (labelInput == null) {
        break missingId;
      }

      return new DialogNetLabelBinding((LinearLayout) rootView, labelInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
