/*
 * Inflates the dialog_qr_export layout and binds its qrExportImage ImageView under a LinearLayout
 * root. inflate produces the view tree and bind checks for the one required child. bind either
 * returns a binding whose fields are non-null or throws with the missing id's resource name.
 */
package com.sollemex.fieldwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollemex.fieldwatch.R;

public final class DialogQrExportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set only by the private constructor after bind's lookup has found it, so never null.
   */
  @NonNull
  public final ImageView qrExportImage;

  private DialogQrExportBinding(@NonNull LinearLayout rootView, @NonNull ImageView qrExportImage) {
    this.rootView = rootView;
    this.qrExportImage = qrExportImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQrExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQrExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When parent is null, the root is inflated without layout params from a container.
    View root = inflater.inflate(R.layout.dialog_qr_export, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQrExportBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.qrExportImage;
      ImageView qrExportImage = ViewBindings.findChildViewById(rootView, id);
      if (qrExportImage == null) {
        break missingId;
      }

      return new DialogQrExportBinding((LinearLayout) rootView, qrExportImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the resolved name, in package:id/qrExportImage form, rather than the
    // raw integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
