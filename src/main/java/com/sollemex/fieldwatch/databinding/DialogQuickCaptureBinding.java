/*
 * Inflates the dialog_quick_capture layout and binds its two EditText fields, quickHandleInput and
 * quickNoteInput, under a LinearLayout root. inflate creates the tree and hands it to bind, which
 * looks the children up in that order and throws at the first one missing. Both inputs are
 * therefore non-null on any returned binding.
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

public final class DialogQuickCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText quickHandleInput;

  @NonNull
  public final EditText quickNoteInput;

  /**
   * Private, so construction always follows bind's two lookups.
   */
  private DialogQuickCaptureBinding(@NonNull LinearLayout rootView,
      @NonNull EditText quickHandleInput, @NonNull EditText quickNoteInput) {
    this.rootView = rootView;
    this.quickHandleInput = quickHandleInput;
    this.quickNoteInput = quickNoteInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQuickCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQuickCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_quick_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQuickCaptureBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If quickHandleInput is missing, the block exits at once with id still set to its id.
    // quickNoteInput is then never searched for, even if it is missing too.
    missingId: {
      id = R.id.quickHandleInput;
      EditText quickHandleInput = ViewBindings.findChildViewById(rootView, id);
      if (quickHandleInput == null) {
        break missingId;
      }

      id = R.id.quickNoteInput;
      EditText quickNoteInput = ViewBindings.findChildViewById(rootView, id);
      if (quickNoteInput == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails the cast.
      return new DialogQuickCaptureBinding((LinearLayout) rootView, quickHandleInput,
          quickNoteInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
