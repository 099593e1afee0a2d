/*
 * Binds a TileLayerViewModel both ways to a form with two text inputs and a spinner. setModel or a
 * model property event ORs a bit into dirtyFlags and asks for a rebind. executeBindings later
 * takes and clears those bits under the instance lock, reads only the model getters whose bits are
 * set, and pushes the values into the views. In the other direction, three
 * InverseBindingListeners, attached on the first full pass, copy view edits back into the model's
 * setters. The bits are 0x1 for model replaced or all properties, 0x2 for baseUrl, 0x4 for
 * urlSuffix, 0x8 for tilingSchemeIndex and 0x10 for full invalidation.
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

public class RouteFormBindingImpl extends SeekbarPanelBinding  {

    /**
     * There are no included layouts, so mapBindings fills slots only for the root, the tagged
     * views and the ids listed below.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array, and each slot must match a cast in the private
     * constructor. For example, segmentsSeekbar lands at index 7 and is passed as the
     * SegmentsSeekbar argument.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ResourceIds.labelText, 4);
        sViewsWithIds.put(ResourceIds.seekbarContainer, 5);
        sViewsWithIds.put(ResourceIds.touchIndicator, 6);
        sViewsWithIds.put(ResourceIds.segmentsSeekbar, 7);
        sViewsWithIds.put(ResourceIds.cardView, 8);
        sViewsWithIds.put(ResourceIds.fragmentContainer, 9);
    }
    // views
    @NonNull
    private final LinearLayout rootLayout2;
    // listeners
    private InverseBindingListener aTextListener = new InverseBindingListener() {
        // Runs when firstInput's text changes and copies the current text into the model. The edit
        // is dropped while no model is set.
        @Override
        public void onChange() {
            // Inverse of model.getBaseUrl()
            String modelBaseUrl = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(firstInput);
            // model != null
            TileLayerViewModel modelVar = mModel;
            // model.setBaseUrl(modelBaseUrl)
            if (modelVar != null) {
                modelVar.setBaseUrl(modelBaseUrl);
            }
        }
    };
    /**
     * Does the same round trip for secondInput and the model's urlSuffix.
     */
    private InverseBindingListener bTextListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of model.getUrlSuffix()
            String modelUrlSuffix = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(secondInput);
            // model != null
            TileLayerViewModel modelVar = mModel;
            // model.setUrlSuffix(modelUrlSuffix)
            if (modelVar != null) {
                modelVar.setUrlSuffix(modelUrlSuffix);
            }
        }
    };
    /**
     * Sends the spinner's selected position back into tilingSchemeIndex. The change is dropped if
     * no model is set.
     */
    private InverseBindingListener spinnerListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of model.getTilingSchemeIndex()
            int modelTilingSchemeIndex = spinner.getSelectedItemPosition();
            // model != null
            TileLayerViewModel modelVar = mModel;
            // model.setTilingSchemeIndex(modelTilingSchemeIndex)
            if (modelVar != null) {
                modelVar.setTilingSchemeIndex(modelTilingSchemeIndex);
            }
        }
    };
    // dirty flag
    private  long dirtyFlags = -1L;

    public RouteFormBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // There are ten slots. Index 0 is the root layout, 1 and 2 are the text inputs, 3 is the
        // spinner, and 4 to 9 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private RouteFormBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields. The model is that single field, registered
        // under id 0 by setModel.
        super(bindingComponent, root, 1
            , (com.google.android.material.textfield.TextInputEditText) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[8]
            , (androidx.fragment.app.FragmentContainerView) bindings[9]
            , (com.miberen.mapapp.view.SegmentsSeekbar) bindings[7]
            , (com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView) bindings[6]
            , (android.widget.Spinner) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            );
        // These tags were only needed to find the views while mapping, so they are reset.
        this.firstInput.setTag(null);
        this.secondInput.setTag(null);
        this.rootLayout2 = (android.widget.LinearLayout) bindings[0];
        this.rootLayout2.setTag(null);
        this.spinner.setTag(null);
        setRootTag(root);
        // Schedules the first pass. Because invalidateAll sets bit 0x10, that pass also attaches
        // the inverse listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so the initial -1 from the field declaration and
                // any pending bits are replaced by 0x10. Since 0x10 is in each of the masks 0x13,
                // 0x15 and 0x19, the next pass still reads and writes every value.
                dirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts as pending, including bits recorded but not yet executed.
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only BR.model belongs to this binding. Any other id returns false, which tells the
        // caller the variable was not taken.
        boolean variableSet = true;
        if (BR.model == variableId) {
            setModel((app.wizard.TileLayerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setModel(@Nullable app.wizard.TileLayerViewModel Model) {
        // Registers the new model under local field id 0, so its property events arrive in
        // onFieldChange with that id.
        updateRegistration(0, Model);
        this.mModel = Model;
        synchronized(this) {
            // Bit 0x1 is in all three read masks, so replacing the model refreshes every view.
            // With a null model the local defaults apply, giving null text and spinner position 0.
            dirtyFlags |= 0x1L;
        }
        // Tells observers of this binding itself that its model variable changed.
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local id 0 is ever registered, so any other id is ignored and reports no change.
        switch (localFieldId) {
            case 0 :
                return onModelFieldChanged((app.wizard.TileLayerViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onModelFieldChanged(app.wizard.TileLayerViewModel Model, int fieldId) {
        // Each recognised property ORs its own bit and returns true to request a rebind. An
        // unknown field id returns false and leaves the views alone. For example, a baseUrl event
        // sets 0x2, and the next pass touches only firstInput.
        if (fieldId == BR._all) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.baseUrl) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.urlSuffix) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.tilingSchemeIndex) {
            synchronized(this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing the bits in one locked step means a change arriving during this
            // pass sets fresh bits and leads to another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // These defaults stay in place when the model is null.
        java.lang.String modelBaseUrl = null;
        int modelTilingSchemeIndex = 0;
        app.wizard.TileLayerViewModel model = this.mModel;
        java.lang.String modelUrlSuffix = null;

        // 0x1f covers every bit, so with no bits set nothing is read from the model.
        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 is full invalidation, model replaced, or tilingSchemeIndex changed.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (model != null) {
                        // read model.tilingSchemeIndex
                        modelTilingSchemeIndex = model.getTilingSchemeIndex();
                    }
            }
            // 0x15 is full invalidation, model replaced, or urlSuffix changed.
            if ((dirtyFlags & 0x15L) != 0) {

                    if (model != null) {
                        // read model.urlSuffix
                        modelUrlSuffix = model.getUrlSuffix();
                    }
            }
            // 0x13 is full invalidation, model replaced, or baseUrl changed. For example, flags of
            // 0x2 pass this test but fail 0x15 and 0x19, so only baseUrl is read.
            if ((dirtyFlags & 0x13L) != 0) {

                    if (model != null) {
                        // read model.baseUrl
                        modelBaseUrl = model.getBaseUrl();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x13L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.firstInput, modelBaseUrl);
        }
        // Listeners are attached only on full invalidation, not on each property change, so an
        // edit typed by the user does not re-register the watchers.
        if ((dirtyFlags & 0x10L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.firstInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, aTextListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.secondInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, bTextListener);
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected)null, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, spinnerListener);
        }
        if ((dirtyFlags & 0x15L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secondInput, modelUrlSuffix);
        }
        // Moves the spinner to the model's index, which is position 0 when no model is set.
        if ((dirtyFlags & 0x19L) != 0) {
            // api target 1

            androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, modelTilingSchemeIndex);
        }
    }
}
