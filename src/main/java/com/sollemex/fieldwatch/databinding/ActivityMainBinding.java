/*
 * Wraps the view tree of the activity_main layout in one object whose public final fields give
 * typed, non-null references to its buttons, text fields, scroll panels, list containers and
 * bottom navigation. Callers either call inflate, which builds the tree from the layout resource
 * and passes it on, or call bind on a tree they already have. bind looks up every required ID in a
 * fixed order and, if any is absent, throws before an instance exists, so a binding object always
 * has all fields filled. The class holds no state beyond these references and attaches no
 * listeners, adapters or text itself.
 */
package com.sollemex.fieldwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sollemex.fieldwatch.R;

/**
 * Implements ViewBinding, so generic code that only knows the interface can still reach the root
 * through getRoot; every other view is reached through the typed fields below.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with its FrameLayout type.
   * bind casts the view it is given to FrameLayout, so the root element of the layout must be a
   * FrameLayout or a subclass of it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout accessEventListContainer;

  /**
   * The NestedScrollView fields here and further down are plain references. Showing, hiding or
   * scrolling them is left entirely to the caller; nothing in this class changes their visibility.
   */
  @NonNull
  public final NestedScrollView accessLogPanel;

  @NonNull
  public final LinearLayout afterIncidentContainer;

  /**
   * The TextView fields only give access to the views. Whatever they show comes from the layout
   * until the caller sets text on them.
   */
  @NonNull
  public final TextView auditAccessibilityStatusText;

  @NonNull
  public final TextView auditAdbStatusText;

  @NonNull
  public final TextView auditCellularDetailText;

  @NonNull
  public final TextView auditCellularStatusText;

  @NonNull
  public final NestedScrollView auditPanel;

  @NonNull
  public final TextView auditVpnStatusText;

  /**
   * No click listeners are set on any Button here, so a button does nothing from this class's side
   * until the caller registers a handler on it.
   */
  @NonNull
  public final Button bleClearButton;

  /**
   * The LinearLayout containers start with whatever children the layout declares. Any rows the
   * caller adds or removes later are not tracked by the binding.
   */
  @NonNull
  public final LinearLayout bleDeviceListContainer;

  @NonNull
  public final Button bleFilterToggleButton;

  @NonNull
  public final NestedScrollView blePanel;

  @NonNull
  public final Button bleSaveSessionButton;

  @NonNull
  public final Button bleScanToggleButton;

  @NonNull
  public final TextView bleStatusText;

  /**
   * Typed as the Material Components BottomNavigationView, so that library must be on the
   * classpath for this class to load and for the cast in bind to succeed.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final NestedScrollView cadencePanel;

  @NonNull
  public final CheckBox followUpOnlyCheck;

  @NonNull
  public final LinearLayout homeContainer;

  @NonNull
  public final NestedScrollView homePanel;

  @NonNull
  public final Button incidentCancelEditButton;

  /**
   * The EditText fields give access to the raw input views. Nothing here reads, parses or
   * validates what the user types, so empty or malformed text reaches the caller unchanged.
   */
  @NonNull
  public final EditText incidentDateInput;

  @NonNull
  public final EditText incidentDescInput;

  @NonNull
  public final EditText incidentEvidenceInput;

  /**
   * No adapter is set on the Spinner here. Until the caller sets one it has no items to select.
   */
  @NonNull
  public final Spinner incidentFilterSpinner;

  @NonNull
  public final TextView incidentFormTitle;

  @NonNull
  public final EditText incidentHandleInput;

  @NonNull
  public final LinearLayout incidentListContainer;

  @NonNull
  public final EditText incidentPlatformInput;

  @NonNull
  public final Button incidentSaveButton;

  @NonNull
  public final EditText incidentSearchInput;

  @NonNull
  public final NestedScrollView incidentsPanel;

  @NonNull
  public final Button lockButton;

  @NonNull
  public final LinearLayout monthlyContainer;

  @NonNull
  public final Button netClearButton;

  @NonNull
  public final LinearLayout netDeviceListContainer;

  @NonNull
  public final NestedScrollView netPanel;

  @NonNull
  public final Button netScanToggleButton;

  @NonNull
  public final TextView netStatusText;

  @NonNull
  public final Button notesQuickNoteButton;

  @NonNull
  public final LinearLayout quarterlyContainer;

  @NonNull
  public final Button runAuditButton;

  @NonNull
  public final EditText safeStartBufferInput;

  @NonNull
  public final Button safeStartCalculateButton;

  @NonNull
  public final EditText safeStartDepartureInput;

  @NonNull
  public final LinearLayout safeStartEntryListContainer;

  @NonNull
  public final NestedScrollView safeStartPanel;

  @NonNull
  public final TextView safeStartResultText;

  @NonNull
  public final Button safeStartSaveButton;

  @NonNull
  public final EditText safeStartSessionLengthInput;

  @NonNull
  public final TextView screenSubtitle;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final LinearLayout sweepContainer;

  @NonNull
  public final NestedScrollView sweepPanel;

  @NonNull
  public final Button toolsButton;

  @NonNull
  public final LinearLayout weeklyContainer;

  /**
   * Private, so instances come only from bind, which guarantees that every argument passed here
   * was found in the tree. Arguments are positional and many neighbours share a type, such as the
   * consecutive TextView and Button parameters. Swapping two of them in the call from bind would
   * still compile but would point a field at the wrong view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout accessEventListContainer, @NonNull NestedScrollView accessLogPanel,
      @NonNull LinearLayout afterIncidentContainer,
      @NonNull TextView auditAccessibilityStatusText, @NonNull TextView auditAdbStatusText,
      @NonNull TextView auditCellularDetailText, @NonNull TextView auditCellularStatusText,
      @NonNull NestedScrollView auditPanel, @NonNull TextView auditVpnStatusText,
      @NonNull Button bleClearButton, @NonNull LinearLayout bleDeviceListContainer,
      @NonNull Button bleFilterToggleButton, @NonNull NestedScrollView blePanel,
      @NonNull Button bleSaveSessionButton, @NonNull Button bleScanToggleButton,
      @NonNull TextView bleStatusText, @NonNull BottomNavigationView bottomNav,
      @NonNull NestedScrollView cadencePanel, @NonNull CheckBox followUpOnlyCheck,
      @NonNull LinearLayout homeContainer, @NonNull NestedScrollView homePanel,
      @NonNull Button incidentCancelEditButton, @NonNull EditText incidentDateInput,
      @NonNull EditText incidentDescInput, @NonNull EditText incidentEvidenceInput,
      @NonNull Spinner incidentFilterSpinner, @NonNull TextView incidentFormTitle,
      @NonNull EditText incidentHandleInput, @NonNull LinearLayout incidentListContainer,
      @NonNull EditText incidentPlatformInput, @NonNull Button incidentSaveButton,
      @NonNull EditText incidentSearchInput, @NonNull NestedScrollView incidentsPanel,
      @NonNull Button lockButton, @NonNull LinearLayout monthlyContainer,
      @NonNull Button netClearButton, @NonNull LinearLayout netDeviceListContainer,
      @NonNull NestedScrollView netPanel, @NonNull Button netScanToggleButton,
      @NonNull TextView netStatusText, @NonNull Button notesQuickNoteButton,
      @NonNull LinearLayout quarterlyContainer, @NonNull Button runAuditButton,
      @NonNull EditText safeStartBufferInput, @NonNull Button safeStartCalculateButton,
      @NonNull EditText safeStartDepartureInput,
      @NonNull LinearLayout safeStartEntryListContainer, @NonNull NestedScrollView safeStartPanel,
      @NonNull TextView safeStartResultText, @NonNull Button safeStartSaveButton,
      @NonNull EditText safeStartSessionLengthInput, @NonNull TextView screenSubtitle,
      @NonNull TextView screenTitle, @NonNull LinearLayout sweepContainer,
      @NonNull NestedScrollView sweepPanel, @NonNull Button toolsButton,
      @NonNull LinearLayout weeklyContainer) {
    // Plain reference assignments with no null checks of their own; non-nullness rests entirely on
    // the checks in bind that run before this constructor is called.
    this.rootView = rootView;
    this.accessEventListContainer = accessEventListContainer;
    this.accessLogPanel = accessLogPanel;
    this.afterIncidentContainer = afterIncidentContainer;
    this.auditAccessibilityStatusText = auditAccessibilityStatusText;
    this.auditAdbStatusText = auditAdbStatusText;
    this.auditCellularDetailText = auditCellularDetailText;
    this.auditCellularStatusText = auditCellularStatusText;
    this.auditPanel = auditPanel;
    this.auditVpnStatusText = auditVpnStatusText;
    this.bleClearButton = bleClearButton;
    this.bleDeviceListContainer = bleDeviceListContainer;
    this.bleFilterToggleButton = bleFilterToggleButton;
    this.blePanel = blePanel;
    this.bleSaveSessionButton = bleSaveSessionButton;
    this.bleScanToggleButton = bleScanToggleButton;
    this.bleStatusText = bleStatusText;
    this.bottomNav = bottomNav;
    this.cadencePanel = cadencePanel;
    this.followUpOnlyCheck = followUpOnlyCheck;
    this.homeContainer = homeContainer;
    this.homePanel = homePanel;
    this.incidentCancelEditButton = incidentCancelEditButton;
    this.incidentDateInput = incidentDateInput;
    this.incidentDescInput = incidentDescInput;
    this.incidentEvidenceInput = incidentEvidenceInput;
    this.incidentFilterSpinner = incidentFilterSpinner;
    this.incidentFormTitle = incidentFormTitle;
    this.incidentHandleInput = incidentHandleInput;
    this.incidentListContainer = incidentListContainer;
    this.incidentPlatformInput = incidentPlatformInput;
    this.incidentSaveButton = incidentSaveButton;
    this.incidentSearchInput = incidentSearchInput;
    this.incidentsPanel = incidentsPanel;
    this.lockButton = lockButton;
    this.monthlyContainer = monthlyContainer;
    this.netClearButton = netClearButton;
    this.netDeviceListContainer = netDeviceListContainer;
    this.netPanel = netPanel;
    this.netScanToggleButton = netScanToggleButton;
    this.netStatusText = netStatusText;
    this.notesQuickNoteButton = notesQuickNoteButton;
    this.quarterlyContainer = quarterlyContainer;
    this.runAuditButton = runAuditButton;
    this.safeStartBufferInput = safeStartBufferInput;
    this.safeStartCalculateButton = safeStartCalculateButton;
    this.safeStartDepartureInput = safeStartDepartureInput;
    this.safeStartEntryListContainer = safeStartEntryListContainer;
    this.safeStartPanel = safeStartPanel;
    this.safeStartResultText = safeStartResultText;
    this.safeStartSaveButton = safeStartSaveButton;
    this.safeStartSessionLengthInput = safeStartSessionLengthInput;
    this.screenSubtitle = screenSubtitle;
    this.screenTitle = screenTitle;
    this.sweepContainer = sweepContainer;
    this.sweepPanel = sweepPanel;
    this.toolsButton = toolsButton;
    this.weeklyContainer = weeklyContainer;
  }

  /**
   * Returns the same FrameLayout on every call, the view that was passed to bind or produced by
   * inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the layout's root has no parent to resolve its layout
   * parameters against and the caller must attach the returned root itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds its root to parent, then binds it. If attachToParent is
   * true, parent must be non-null, because it is dereferenced directly to add the view.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets attachToRoot false, so it returns the layout's own root rather than
    // parent. When parent is non-null the inflater still uses it to build layout parameters for
    // that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflating so that root is always the layout's root, which
    // bind needs for its FrameLayout cast. addView with no index appends root after parent's
    // existing children.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, this throws after the root may already have been added to
    // parent, so parent is left holding the inflated tree.
    return bind(root);
  }

  /**
   * Checks every required ID under rootView and either returns a fully populated binding or
   * throws, never a partial one. The first missing ID in the order below is the one reported.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break the ID that failed is still
    // readable for the error message.
    int id;
    // The labeled block is exited normally only through the return at its end. Any break for a
    // missing view jumps past it straight to the error code below.
    missingId: {
      // id is updated before each lookup. For example, if accessEventListContainer and
      // accessLogPanel are found but afterIncidentContainer is not, id still holds
      // R.id.afterIncidentContainer when the break happens, and that name goes into the message.
      id = R.id.accessEventListContainer;
      // findChildViewById returns a generic View subtype that is inferred from the assignment. If
      // a view with this ID exists but is of an incompatible class, the assignment throws
      // ClassCastException instead of the missing-view message.
      LinearLayout accessEventListContainer = ViewBindings.findChildViewById(rootView, id);
      if (accessEventListContainer == null) {
        break missingId;
      }

      id = R.id.accessLogPanel;
      NestedScrollView accessLogPanel = ViewBindings.findChildViewById(rootView, id);
      if (accessLogPanel == null) {
        break missingId;
      }

      id = R.id.afterIncidentContainer;
      LinearLayout afterIncidentContainer = ViewBindings.findChildViewById(rootView, id);
      if (afterIncidentContainer == null) {
        break missingId;
      }

      id = R.id.auditAccessibilityStatusText;
      TextView auditAccessibilityStatusText = ViewBindings.findChildViewById(rootView, id);
      if (auditAccessibilityStatusText == null) {
        break missingId;
      }

      id = R.id.auditAdbStatusText;
      TextView auditAdbStatusText = ViewBindings.findChildViewById(rootView, id);
      if (auditAdbStatusText == null) {
        break missingId;
      }

      id = R.id.auditCellularDetailText;
      TextView auditCellularDetailText = ViewBindings.findChildViewById(rootView, id);
      if (auditCellularDetailText == null) {
        break missingId;
      }

      id = R.id.auditCellularStatusText;
      TextView auditCellularStatusText = ViewBindings.findChildViewById(rootView, id);
      if (auditCellularStatusText == null) {
        break missingId;
      }

      id = R.id.auditPanel;
      NestedScrollView auditPanel = ViewBindings.findChildViewById(rootView, id);
      if (auditPanel == null) {
        break missingId;
      }

      id = R.id.auditVpnStatusText;
      TextView auditVpnStatusText = ViewBindings.findChildViewById(rootView, id);
      if (auditVpnStatusText == null) {
        break missingId;
      }

      id = R.id.bleClearButton;
      Button bleClearButton = ViewBindings.findChildViewById(rootView, id);
      if (bleClearButton == null) {
        break missingId;
      }

      id = R.id.bleDeviceListContainer;
      LinearLayout bleDeviceListContainer = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceListContainer == null) {
        break missingId;
      }

      id = R.id.bleFilterToggleButton;
      Button bleFilterToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (bleFilterToggleButton == null) {
        break missingId;
      }

      id = R.id.blePanel;
      NestedScrollView blePanel = ViewBindings.findChildViewById(rootView, id);
      if (blePanel == null) {
        break missingId;
      }

      id = R.id.bleSaveSessionButton;
      Button bleSaveSessionButton = ViewBindings.findChildViewById(rootView, id);
      if (bleSaveSessionButton == null) {
        break missingId;
      }

      id = R.id.bleScanToggleButton;
      Button bleScanToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (bleScanToggleButton == null) {
        break missingId;
      }

      id = R.id.bleStatusText;
      TextView bleStatusText = ViewBindings.findChildViewById(rootView, id);
      if (bleStatusText == null) {
        break missingId;
      }

      // Checks follow alphabetical order of the field names, not layout order. A tree missing both
      // bottomNav and homePanel therefore reports bottomNav, because it is checked first.
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.cadencePanel;
      NestedScrollView cadencePanel = ViewBindings.findChildViewById(rootView, id);
      if (cadencePanel == null) {
        break missingId;
      }

      id = R.id.followUpOnlyCheck;
      CheckBox followUpOnlyCheck = ViewBindings.findChildViewById(rootView, id);
      if (followUpOnlyCheck == null) {
        break missingId;
      }

      id = R.id.homeContainer;
      LinearLayout homeContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeContainer == null) {
        break missingId;
      }

      id = R.id.homePanel;
      NestedScrollView homePanel = ViewBindings.findChildViewById(rootView, id);
      if (homePanel == null) {
        break missingId;
      }

      id = R.id.incidentCancelEditButton;
      Button incidentCancelEditButton = ViewBindings.findChildViewById(rootView, id);
      if (incidentCancelEditButton == null) {
        break missingId;
      }

      id = R.id.incidentDateInput;
      EditText incidentDateInput = ViewBindings.findChildViewById(rootView, id);
      if (incidentDateInput == null) {
        break missingId;
      }

      id = R.id.incidentDescInput;
      EditText incidentDescInput = ViewBindings.findChildViewById(rootView, id);
      if (incidentDescInput == null) {
        break missingId;
      }

      id = R.id.incidentEvidenceInput;
      EditText incidentEvidenceInput = ViewBindings.findChildViewById(rootView, id);
      if (incidentEvidenceInput == null) {
        break missingId;
      }

      id = R.id.incidentFilterSpinner;
      Spinner incidentFilterSpinner = ViewBindings.findChildViewById(rootView, id);
      if (incidentFilterSpinner == null) {
        break missingId;
      }

      id = R.id.incidentFormTitle;
      TextView incidentFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (incidentFormTitle == null) {
        break missingId;
      }

      id = R.id.incidentHandleInput;
      EditText incidentHandleInput = ViewBindings.findChildViewById(rootView, id);
      if (incidentHandleInput == null) {
        break missingId;
      }

      id = R.id.incidentListContainer;
      LinearLayout incidentListContainer = ViewBindings.findChildViewById(rootView, id);
      if (incidentListContainer == null) {
        break missingId;
      }

      id = R.id.incidentPlatformInput;
      EditText incidentPlatformInput = ViewBindings.findChildViewById(rootView, id);
      if (incidentPlatformInput == null) {
        break missingId;
      }

      id = R.id.incidentSaveButton;
      Button incidentSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (incidentSaveButton == null) {
        break missingId;
      }

      id = R.id.incidentSearchInput;
      EditText incidentSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (incidentSearchInput == null) {
        break missingId;
      }

      id = R.id.incidentsPanel;
      NestedScrollView incidentsPanel = ViewBindings.findChildViewById(rootView, id);
      if (incidentsPanel == null) {
        break missingId;
      }

      id = R.id.lockButton;
      Button lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.monthlyContainer;
      LinearLayout monthlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (monthlyContainer == null) {
        break missingId;
      }

      id = R.id.netClearButton;
      Button netClearButton = ViewBindings.findChildViewById(rootView, id);
      if (netClearButton == null) {
        break missingId;
      }

      id = R.id.netDeviceListContainer;
      LinearLayout netDeviceListContainer = ViewBindings.findChildViewById(rootView, id);
      if (netDeviceListContainer == null) {
        break missingId;
      }

      id = R.id.netPanel;
      NestedScrollView netPanel = ViewBindings.findChildViewById(rootView, id);
      if (netPanel == null) {
        break missingId;
      }

      id = R.id.netScanToggleButton;
      Button netScanToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (netScanToggleButton == null) {
        break missingId;
      }

      id = R.id.netStatusText;
      TextView netStatusText = ViewBindings.findChildViewById(rootView, id);
      if (netStatusText == null) {
        break missingId;
      }

      id = R.id.notesQuickNoteButton;
      Button notesQuickNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (notesQuickNoteButton == null) {
        break missingId;
      }

      id = R.id.quarterlyContainer;
      LinearLayout quarterlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (quarterlyContainer == null) {
        break missingId;
      }

      id = R.id.runAuditButton;
      Button runAuditButton = ViewBindings.findChildViewById(rootView, id);
      if (runAuditButton == null) {
        break missingId;
      }

      id = R.id.safeStartBufferInput;
      EditText safeStartBufferInput = ViewBindings.findChildViewById(rootView, id);
      if (safeStartBufferInput == null) {
        break missingId;
      }

      id = R.id.safeStartCalculateButton;
      Button safeStartCalculateButton = ViewBindings.findChildViewById(rootView, id);
      if (safeStartCalculateButton == null) {
        break missingId;
      }

      id = R.id.safeStartDepartureInput;
      EditText safeStartDepartureInput = ViewBindings.findChildViewById(rootView, id);
      if (safeStartDepartureInput == null) {
        break missingId;
      }

      id = R.id.safeStartEntryListContainer;
      LinearLayout safeStartEntryListContainer = ViewBindings.findChildViewById(rootView, id);
      if (safeStartEntryListContainer == null) {
        break missingId;
      }

      id = R.id.safeStartPanel;
      NestedScrollView safeStartPanel = ViewBindings.findChildViewById(rootView, id);
      if (safeStartPanel == null) {
        break missingId;
      }

      id = R.id.safeStartResultText;
      TextView safeStartResultText = ViewBindings.findChildViewById(rootView, id);
      if (safeStartResultText == null) {
        break missingId;
      }

      id = R.id.safeStartSaveButton;
      Button safeStartSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (safeStartSaveButton == null) {
        break missingId;
      }

      id = R.id.safeStartSessionLengthInput;
      EditText safeStartSessionLengthInput = ViewBindings.findChildViewById(rootView, id);
      if (safeStartSessionLengthInput == null) {
        break missingId;
      }

      id = R.id.screenSubtitle;
      TextView screenSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (screenSubtitle == null) {
        break missingId;
      }

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.sweepContainer;
      LinearLayout sweepContainer = ViewBindings.findChildViewById(rootView, id);
      if (sweepContainer == null) {
        break missingId;
      }

      id = R.id.sweepPanel;
      NestedScrollView sweepPanel = ViewBindings.findChildViewById(rootView, id);
      if (sweepPanel == null) {
        break missingId;
      }

      id = R.id.toolsButton;
      Button toolsButton = ViewBindings.findChildViewById(rootView, id);
      if (toolsButton == null) {
        break missingId;
      }

      // This is the last required lookup. Reaching the return below means all of them succeeded.
      id = R.id.weeklyContainer;
      LinearLayout weeklyContainer = ViewBindings.findChildViewById(rootView, id);
      if (weeklyContainer == null) {
        break missingId;
      }

      // The cast to FrameLayout happens only after all child lookups pass. A root of another type
      // therefore fails with ClassCastException only when every ID is present; otherwise the
      // missing-view exception comes first.
      return new ActivityMainBinding((FrameLayout) rootView, accessEventListContainer,
          accessLogPanel, afterIncidentContainer, auditAccessibilityStatusText,
          auditAdbStatusText, auditCellularDetailText, auditCellularStatusText, auditPanel,
          auditVpnStatusText, bleClearButton, bleDeviceListContainer, bleFilterToggleButton,
          blePanel, bleSaveSessionButton, bleScanToggleButton, bleStatusText, bottomNav,
          cadencePanel, followUpOnlyCheck, homeContainer, homePanel, incidentCancelEditButton,
          incidentDateInput, incidentDescInput, incidentEvidenceInput, incidentFilterSpinner,
          incidentFormTitle, incidentHandleInput, incidentListContainer, incidentPlatformInput,
          incidentSaveButton, incidentSearchInput, incidentsPanel, lockButton, monthlyContainer,
          netClearButton, netDeviceListContainer, netPanel, netScanToggleButton, netStatusText,
          notesQuickNoteButton, quarterlyContainer, runAuditButton, safeStartBufferInput,
          safeStartCalculateButton, safeStartDepartureInput, safeStartEntryListContainer,
          safeStartPanel, safeStartResultText, safeStartSaveButton, safeStartSessionLengthInput,
          screenSubtitle, screenTitle, sweepContainer, sweepPanel, toolsButton, weeklyContainer);
    }
    // getResourceName returns the full package:type/entry form. A missing bottomNav, for example,
    // gives a name like com.sollemex.fieldwatch:id/bottomNav, which is clearer than the raw
    // integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching a more specific type will not see it. No
    // binding object has been built at this point, and none of the views already found are kept.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
