/*
 * Wraps the lock screen's inflated layout and keeps typed references to its buttons, progress bar,
 * text views and password field. Callers either inflate the layout through one of the inflate
 * methods or pass an already inflated root to bind. Both paths end in bind, which resolves every
 * child by id before it builds an instance. A successful bind therefore leaves every public field
 * non-null, so callers can use them without checks.
 */
package com.sollemex.fieldwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollemex.fieldwatch.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class ActivityLockBinding implements ViewBinding {
  /**
   * Top of the view tree; getRoot returns it so the owner can show the whole layout.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button appDisguiseButton;

  @NonNull
  public final Button backupButton;

  @NonNull
  public final Button legacyButton;

  @NonNull
  public final ProgressBar lockProgress;

  @NonNull
  public final Button phoneLockButton;

  @NonNull
  public final Button restoreButton;

  @NonNull
  public final TextView stateDescription;

  @NonNull
  public final Button unlockButton;

  @NonNull
  public final TextView unlockError;

  @NonNull
  public final EditText unlockPassInput;

  @NonNull
  public final Button vaultOptionsButton;

  /**
   * Only stores the views that bind has already found; no lookup or validation happens here.
   */
  private ActivityLockBinding(@NonNull NestedScrollView rootView, @NonNull Button appDisguiseButton,
      @NonNull Button backupButton, @NonNull Button legacyButton,
      @NonNull ProgressBar lockProgress, @NonNull Button phoneLockButton,
      @NonNull Button restoreButton, @NonNull TextView stateDescription,
      @NonNull Button unlockButton, @NonNull TextView unlockError, @NonNull EditText unlockPassInput,
      @NonNull Button vaultOptionsButton) {
    this.rootView = rootView;
    this.appDisguiseButton = appDisguiseButton;
    this.backupButton = backupButton;
    this.legacyButton = legacyButton;
    this.lockProgress = lockProgress;
    this.phoneLockButton = phoneLockButton;
    this.restoreButton = restoreButton;
    this.stateDescription = stateDescription;
    this.unlockButton = unlockButton;
    this.unlockError = unlockError;
    this.unlockPassInput = unlockPassInput;
    this.vaultOptionsButton = vaultOptionsButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the root stays detached
    // and gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because inflate with attach true returns the parent rather
    // than the layout's own root, and bind needs that root. Attaching happens in the next step.
    View root = inflater.inflate(R.layout.activity_lock, parent, false);
    // When attachToParent is true, parent must be non-null, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLockBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on the first one missing, reports its id.
    int id;
    // Each failed lookup breaks out of this block while id still holds the id that failed, so the
    // code after the block knows which view was missing. For example, if backupButton is absent,
    // the first lookup succeeds, id becomes R.id.backupButton, that lookup returns null, and the
    // break skips every later lookup.
    missingId: {
      id = R.id.appDisguiseButton;
      Button appDisguiseButton = ViewBindings.findChildViewById(rootView, id);
      if (appDisguiseButton == null) {
        break missingId;
      }

      id = R.id.backupButton;
      Button backupButton = ViewBindings.findChildViewById(rootView, id);
      if (backupButton == null) {
        break missingId;
      }

      id = R.id.legacyButton;
      Button legacyButton = ViewBindings.findChildViewById(rootView, id);
      if (legacyButton == null) {
        break missingId;
      }

      id = R.id.lockProgress;
      ProgressBar lockProgress = ViewBindings.findChildViewById(rootView, id);
      if (lockProgress == null) {
        break missingId;
      }

      id = R.id.phoneLockButton;
      Button phoneLockButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneLockButton == null) {
        break missingId;
      }

      id = R.id.restoreButton;
      Button restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.stateDescription;
      TextView stateDescription = ViewBindings.findChildViewById(rootView, id);
      if (stateDescription == null) {
        break missingId;
      }

      id = R.id.unlockButton;
      Button unlockButton = ViewBindings.findChildViewById(rootView, id);
      if (unlockButton == null) {
        break missingId;
      }

      id = R.id.unlockError;
      TextView unlockError = ViewBindings.findChildViewById(rootView, id);
      if (unlockError == null) {
        break missingId;
      }

      id = R.id.unlockPassInput;
      EditText unlockPassInput = ViewBindings.findChildViewById(rootView, id);
      if (unlockPassInput == null) {
        break missingId;
      }

      id = R.id.vaultOptionsButton;
      Button vaultOptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (vaultOptionsButton == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast throws ClassCastException if the
      // given root is not a NestedScrollView.
      return new ActivityLockBinding((NestedScrollView) rootView, appDisguiseButton, backupButton,
          legacyButton, lockProgress, phoneLockButton, restoreButton, stateDescription,
          unlockButton, unlockError, unlockPassInput, vaultOptionsButton);
    }
    // Turns the numeric id into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
