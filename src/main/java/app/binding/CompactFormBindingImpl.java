/*
 * Keeps the compact form's widgets and a TileLayerViewModel in step in both directions. A model
 * property change reaches onFieldChange through the registration made in setModel. It sets one bit
 * in mDirtyFlags and leads to a rebind, and executeBindings then takes and clears those bits,
 * rereads only the affected model values and writes them to the views. Going the other way, six
 * inverse listeners read a widget's state and call the matching model setter. Unlike
 * FormBindingImpl, it binds no terms text, so a termsText change is ignored and the
 * full-invalidate bit is 0x100.
 */
package app.binding;

import app.wizard.TileLayerViewModel;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.BR;
import com.miberen.mapapp.ResourceIds;

public class CompactFormBindingImpl extends FormBinding {
  /**
   * Null because the layout binds no included layouts; it is passed to mapBindings as is.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // Slots 7 and 8 follow the seven tagged views in slots 0 to 6 of the array mapBindings fills;
    // the private constructor reads slot 8 as firstLabel and slot 7 as secondLabel.
    sViewsWithIds.put(ResourceIds.secondLabelId, 7);
    sViewsWithIds.put(ResourceIds.firstLabelId, 8);
  }
  // views
  @NonNull
  private final LinearLayout rootLayout;
  // listeners
  private InverseBindingListener firstCheckListener = new InverseBindingListener() {
    // Fired when firstCheckBox's checked state changes; pushes the new state into setCachable.
    // With mModel null the change is dropped and lives only in the widget until the next rebind
    // overwrites it.
    @Override
    public void onChange() {
      // Inverse of model.isCachable()
      boolean modelCachable = firstCheckBox.isChecked();
      // model
      TileLayerViewModel model = mModel;
      // model != null
      boolean modelJavaLangObjectNull = false;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setCachable(modelCachable);
      }
    }
  };
  private InverseBindingListener secondCheckListener = new InverseBindingListener() {
    // Same pattern for secondCheckBox and setOverlay; mModel is read at change time, so after
    // setModel swaps models the listener already writes to the new one.
    @Override
    public void onChange() {
      // Inverse of model.isOverlay()
      boolean modelOverlay = secondCheckBox.isChecked();
      // model
      TileLayerViewModel model = mModel;
      // model != null
      boolean modelJavaLangObjectNull = false;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setOverlay(modelOverlay);
      }
    }
  };
  private InverseBindingListener thirdCheckListener = new InverseBindingListener() {
    // Copies thirdCheckBox's checked state into setTermsAccepted; skipped while mModel is null.
    @Override
    public void onChange() {
      // Inverse of model.isTermsAccepted()
      boolean modelTermsAccepted = thirdCheckBox.isChecked();
      // model
      TileLayerViewModel model = mModel;
      // model != null
      boolean modelJavaLangObjectNull = false;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setTermsAccepted(modelTermsAccepted);
      }
    }
  };
  private InverseBindingListener firstTextListener = new InverseBindingListener() {
    // Reads firstInput's text as a String and stores it with setLayerName whenever the text
    // watcher fires.
    @Override
    public void onChange() {
      // Inverse of model.getLayerName()
      java.lang.String modelLayerName = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(firstInput);
      // model
      TileLayerViewModel model = mModel;
      // model != null
      boolean modelJavaLangObjectNull = false;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setLayerName(((java.lang.String) (modelLayerName)));
      }
    }
  };
  private InverseBindingListener secondTextListener = new InverseBindingListener() {
    // Same as above for secondInput and setLocalCacheName; secondInput is disabled by
    // executeBindings while cachable is false.
    @Override
    public void onChange() {
      // Inverse of model.getLocalCacheName()
      java.lang.String modelLocalCacheName = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(secondInput);
      // model
      TileLayerViewModel model = mModel;
      // model != null
      boolean modelJavaLangObjectNull = false;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setLocalCacheName(((java.lang.String) (modelLocalCacheName)));
      }
    }
  };
  private InverseBindingListener spinnerListener = new InverseBindingListener() {
    // Passes the spinner's selected position to setImageExtensionIndex unchanged; when nothing is
    // selected Android reports AdapterView.INVALID_POSITION, which is -1.
    @Override
    public void onChange() {
      // Inverse of model.getImageExtensionIndex()
      int modelImageExtensionIndex = spinner.getSelectedItemPosition();
      // model
      TileLayerViewModel model = mModel;
      // model != null
      boolean modelJavaLangObjectNull = false;

      modelJavaLangObjectNull = (model) != (null);
      if (modelJavaLangObjectNull) {
        model.setImageExtensionIndex(((int) (modelImageExtensionIndex)));
      }
    }
  };
  // Dirty flag
  private  long mDirtyFlags = -1L;

  /**
   * mapBindings walks the inflated tree and collects 9 views into an array: tagged views in slots
   * 0 to 6, plus the two labels found through sViewsWithIds.
   */
  public CompactFormBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private CompactFormBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 1 is the number of observables this binding tracks; only the model, at local id 0, is
    // registered.
    super(bindingComponent, root, 1
        , (android.widget.CheckBox) bindings[2]
        , (android.widget.CheckBox) bindings[5]
        , (android.widget.CheckBox) bindings[6]
        , (com.google.android.material.textfield.TextInputEditText) bindings[1]
        , (com.google.android.material.textfield.TextInputEditText) bindings[3]
        , (android.widget.Spinner) bindings[4]
        , (android.widget.TextView) bindings[8]
        , (android.widget.TextView) bindings[7]
        );
    // Clears the tags mapBindings used to locate these views.
    this.firstCheckBox.setTag(null);
    this.secondCheckBox.setTag(null);
    this.thirdCheckBox.setTag(null);
    this.firstInput.setTag(null);
    this.secondInput.setTag(null);
    this.rootLayout = (android.widget.LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.spinner.setTag(null);
    // Stores this binding on the root view so DataBindingUtil can look it up from the view later.
    setRootTag(root);
    // Replaces the initial -1L flags with the full-invalidate bit, so the first pass writes every
    // value and attaches the listeners.
    invalidateAll();
  }

  /**
   * Bit map of mDirtyFlags: 0x1 model reference or all properties, 0x2 layerName, 0x4 cachable,
   * 0x8 localCacheName, 0x10 imageExtensionIndex, 0x20 overlay, 0x40 termsAccepted, 0x80
   * termsVisibility, 0x100 full invalidate. Assigning 0x100 instead of OR-ing is enough because
   * every mask in executeBindings contains 0x100.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x100L;
    }
    requestRebind();
  }

  /**
   * True while any bit is set, including between construction and the first executeBindings.
   */
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Accepts only BR.model and returns false for any other id; a value of the wrong type for that
   * id fails the cast with ClassCastException.
   */
  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.model == variableId) {
      setModel((TileLayerViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setModel(@Nullable TileLayerViewModel Model) {
    // Moves the registration at local id 0 to the new model, so changes of the old one no longer
    // reach onFieldChange; a null model leaves nothing registered.
    updateRegistration(0, Model);
    this.mModel = Model;
    synchronized(this) {
      // Bit 0x1 is in every value mask, so a model swap rereads and rewrites all seven values but
      // does not reattach the listeners, which need 0x100.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.model);
    super.requestRebind();
  }

  /**
   * Only local id 0, the model, is registered; returning true makes the base class schedule a
   * rebind, false means the change is ignored.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeModel((TileLayerViewModel) object, fieldId);
    }
    return false;
  }
  /**
   * Maps each bindable property id to one dirty bit; BR._all uses 0x1 like a model swap. Any other
   * id, termsText included, returns false and triggers no rebind.
   */
  private boolean onChangeModel(TileLayerViewModel Model, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == BR.layerName) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == BR.cachable) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == BR.localCacheName) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    else if (fieldId == BR.imageExtensionIndex) {
      synchronized(this) {
          mDirtyFlags |= 0x10L;
      }
      return true;
    }
    else if (fieldId == BR.overlay) {
      synchronized(this) {
          mDirtyFlags |= 0x20L;
      }
      return true;
    }
    else if (fieldId == BR.termsAccepted) {
      synchronized(this) {
          mDirtyFlags |= 0x40L;
      }
      return true;
    }
    else if (fieldId == BR.termsVisibility) {
      synchronized(this) {
          mDirtyFlags |= 0x80L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Snapshot and clear under the lock: a bit set while this pass runs is kept for the next pass
    // instead of being wiped.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Defaults used when mModel is null: checkboxes are unchecked, texts get null, the spinner
    // goes to position 0 and visibility 0 is View.VISIBLE.
    boolean modelCachable = false;
    boolean modelOverlay = false;
    int modelImageExtensionIndex = 0;
    java.lang.String modelLocalCacheName = null;
    boolean modelTermsAccepted = false;
    int modelTermsVisibility = 0;
    java.lang.String modelLayerName = null;
    TileLayerViewModel model = mModel;
    boolean modelJavaLangObjectNull = false;

    // Each block rereads one value only if its own bit, 0x1 or 0x100 is set. Example: a cachable
    // change alone yields flags 0x4; 0x4 & 0x105 is 4, so cachable is read, while 0x4 & 0x103 is 0
    // and layerName is skipped.
    if ((dirtyFlags & 0x105L) != 0) {
        // read model != null
        modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
            // read model.cachable
            modelCachable = model.isCachable();
        }
    }
    if ((dirtyFlags & 0x121L) != 0) {
        // read model != null
        modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
            // read model.overlay
            modelOverlay = model.isOverlay();
        }
    }
    if ((dirtyFlags & 0x111L) != 0) {
        // read model != null
        modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
            // read model.getImageExtensionIndex()
            modelImageExtensionIndex = model.getImageExtensionIndex();
        }
    }
    if ((dirtyFlags & 0x109L) != 0) {
        // read model != null
        modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
            // read model.getLocalCacheName()
            modelLocalCacheName = model.getLocalCacheName();
        }
    }
    if ((dirtyFlags & 0x141L) != 0) {
        // read model != null
        modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
            // read model.termsAccepted
            modelTermsAccepted = model.isTermsAccepted();
        }
    }
    if ((dirtyFlags & 0x181L) != 0) {
        // read model != null
        modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
            // read model.termsVisibility
            modelTermsVisibility = model.getTermsVisibility();
        }
    }
    if ((dirtyFlags & 0x103L) != 0) {
        // read model != null
        modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
            // read model.getLayerName()
            modelLayerName = model.getLayerName();
        }
    }
    // secondInput is enabled only while cachable is true. On the first pass these writes happen
    // before the listeners below are attached; writes after that can fire a listener, which stores
    // the value just read back into the model.
    if ((dirtyFlags & 0x105L) != 0) {
        androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.firstCheckBox, modelCachable);
        this.secondInput.setEnabled(modelCachable);
    }
    // Listeners are attached only on passes that follow invalidateAll; they read mModel when
    // fired, so they need no reattaching after setModel.
    if ((dirtyFlags & 0x100L) != 0) {
        androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.firstCheckBox, (android.widget.CompoundButton.OnCheckedChangeListener)null, firstCheckListener);
        androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.secondCheckBox, (android.widget.CompoundButton.OnCheckedChangeListener)null, secondCheckListener);
        androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.thirdCheckBox, (android.widget.CompoundButton.OnCheckedChangeListener)null, thirdCheckListener);
        androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.firstInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, firstTextListener);
        androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.secondInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, secondTextListener);
        androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected)null, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, spinnerListener);
    }
    if ((dirtyFlags & 0x121L) != 0) {
        androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.secondCheckBox, modelOverlay);
    }
    if ((dirtyFlags & 0x141L) != 0) {
        androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.thirdCheckBox, modelTermsAccepted);
    }
    if ((dirtyFlags & 0x181L) != 0) {
        // The int goes straight to View.setVisibility, so getTermsVisibility is expected to return
        // VISIBLE, INVISIBLE or GONE.
        this.thirdCheckBox.setVisibility(modelTermsVisibility);
    }
    if ((dirtyFlags & 0x103L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.firstInput, modelLayerName);
    }
    if ((dirtyFlags & 0x109L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secondInput, modelLocalCacheName);
    }
    if ((dirtyFlags & 0x111L) != 0) {
        // Selects the spinner item at the model's index, position 0 when no model is set.
        androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, modelImageExtensionIndex);
    }
}
}
