/*
 * Declares the form layout's binding type: public final references to its eight views, the
 * bindable mModel slot and inflate helpers. Subclasses such as FormBindingImpl and
 * CompactFormBindingImpl supply setModel and the binding logic. The inflate overloads load
 * ResourceIdTable.formLayout through ViewDataBinding.inflateInternal and return the subclass data
 * binding creates for it.
 */
package app.binding;

import app.wizard.TileLayerViewModel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.ResourceIdTable;
import com.google.android.material.textfield.TextInputEditText;

public abstract class FormBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox firstCheckBox;

  @NonNull
  public final CheckBox secondCheckBox;

  @NonNull
  public final CheckBox thirdCheckBox;

  @NonNull
  public final TextInputEditText firstInput;

  @NonNull
  public final TextInputEditText secondInput;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView secondLabel;

  /**
   * Shared with subclasses, which set it in setModel and read it in their listeners and
   * executeBindings; null means no model.
   */
  @Bindable
  protected TileLayerViewModel mModel;

  /**
   * Only stores views the subclass has already located; _localFieldCount is the number of
   * observables the subclass will register.
   */
  protected FormBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox firstCheckBox, CheckBox secondCheckBox, CheckBox thirdCheckBox,
      TextInputEditText firstInput, TextInputEditText secondInput, Spinner spinner,
      TextView firstLabel, TextView secondLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
    this.thirdCheckBox = thirdCheckBox;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.spinner = spinner;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
  }

  public abstract void setModel(@Nullable TileLayerViewModel model);

  @NonNull
  public static FormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default binding component when the caller gives none.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FormBinding>inflateInternal(inflater, ResourceIdTable.formLayout, root, attachToRoot, component);
  }
}
