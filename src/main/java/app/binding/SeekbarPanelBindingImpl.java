/*
 * Binds the three URL-page inputs to a TileLayerViewModel in both directions. Bit flags record
 * which values are stale, and executeBindings writes only those. Inverse listeners copy the user's
 * edits back into the model. The model is observed as local field 0, so its property changes
 * arrive in onFieldChange as flags.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.AdapterViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.wizard.TileLayerViewModel;

import com.miberen.mapapp.BR;

/**
 * The binding of the wizard's URL page (layout wizard_seekbar_panel): base URL, URL suffix and tiling scheme,
 * both ways between the fields and the TileLayerViewModel.
 */
public class SeekbarPanelBindingImpl extends SeekbarPanelBinding {

  /**
   * Each inverse listener does nothing while no model is set.
   */
  private final InverseBindingListener firstTextListener = () -> {
    TileLayerViewModel model = mModel;
    if (model != null) model.setBaseUrl(TextViewBindingAdapter.getTextString(firstInput));
  };
  private final InverseBindingListener secondTextListener = () -> {
    TileLayerViewModel model = mModel;
    if (model != null) model.setUrlSuffix(TextViewBindingAdapter.getTextString(secondInput));
  };
  private final InverseBindingListener spinnerListener = () -> {
    TileLayerViewModel model = mModel;
    if (model != null) model.setTilingSchemeIndex(spinner.getSelectedItemPosition());
  };

  // 0x1 the model, 0x2 baseUrl, 0x4 urlSuffix, 0x8 tilingSchemeIndex, 0x10 listeners
  private long mDirtyFlags = -1L;

  public SeekbarPanelBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings collects the layout's 10 tagged views, and the array indexes below pick them
    // out.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, null));
  }

  private SeekbarPanelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1,
        (com.google.android.material.textfield.TextInputEditText) bindings[3],
        (com.google.android.material.textfield.TextInputEditText) bindings[4],
        (androidx.cardview.widget.CardView) bindings[8],
        (androidx.fragment.app.FragmentContainerView) bindings[9],
        (com.miberen.mapapp.view.SegmentsSeekbar) bindings[7],
        (com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView) bindings[6],
        (android.widget.Spinner) bindings[5],
        (android.widget.TextView) bindings[2],
        (android.widget.LinearLayout) bindings[1]);
    firstInput.setTag(null);
    secondInput.setTag(null);
    spinner.setTag(null);
    setRootTag(root);
    // Every flag starts dirty, so the first pass writes all three fields and attaches the
    // listeners.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x1f sets all five bits, including 0x10, which makes the listeners attach.
      mDirtyFlags = 0x1fL;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Only the "model" variable is accepted. Any other id returns false.
    if (BR.model == variableId) {
      setModel((TileLayerViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setModel(@Nullable TileLayerViewModel model) {
    // Registers the model under local field id 0, so its property changes reach onFieldChange with
    // localFieldId 0.
    updateRegistration(0, model);
    mModel = model;
    synchronized (this) {
      // 0xf marks the model and its three fields but not 0x10, so a new model doesn't attach the
      // listeners again.
      mDirtyFlags |= 0xfL;
    }
    notifyPropertyChanged(BR.model);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Example: a baseUrl change sets 0x2, so the next pass rewrites only firstInput.
    if (localFieldId != 0) return false;
    long flag;
    if (fieldId == BR._all) flag = 0xfL;
    else if (fieldId == BR.baseUrl) flag = 0x2L;
    else if (fieldId == BR.urlSuffix) flag = 0x4L;
    else if (fieldId == BR.tilingSchemeIndex) flag = 0x8L;
    else return false;
    synchronized (this) {
      mDirtyFlags |= flag;
    }
    return true;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // The flags are copied and cleared under the lock, so a change that arrives during this pass
      // stays set for the next one.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    TileLayerViewModel model = mModel;
    // With no model, the field writes are skipped and the views keep what they show.
    if (model != null) {
      if ((dirtyFlags & 0x2L) != 0) TextViewBindingAdapter.setText(firstInput, model.getBaseUrl());
      if ((dirtyFlags & 0x4L) != 0) TextViewBindingAdapter.setText(secondInput, model.getUrlSuffix());
      if ((dirtyFlags & 0x8L) != 0) AdapterViewBindingAdapter.setSelectedItemPosition(spinner, model.getTilingSchemeIndex());
    }
    // Only invalidateAll sets 0x10, so the watchers are attached on the first pass or after a full
    // invalidation.
    if ((dirtyFlags & 0x10L) != 0) {
      TextViewBindingAdapter.setTextWatcher(firstInput, null, null, null, firstTextListener);
      TextViewBindingAdapter.setTextWatcher(secondInput, null, null, null, secondTextListener);
      AdapterViewBindingAdapter.setOnItemSelectedListener(spinner, null, null, spinnerListener);
    }
  }
}
