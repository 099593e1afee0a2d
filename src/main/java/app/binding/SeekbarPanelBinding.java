/*
 * Declares the seekbar panel layout's binding type: public final references to its nine views,
 * among them a CardView, a FragmentContainerView, a SegmentsSeekbar and its
 * SegmentsSeekbarTouchIndicatorView, plus a bindable mModel slot. No binding logic lives here; a
 * subclass implements setModel. The inflate overloads load ResourceIdTable.seekbarPanelLayout
 * through ViewDataBinding.inflateInternal.
 */
package app.binding;

import app.wizard.TileLayerViewModel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.miberen.mapapp.ResourceIdTable;
import com.miberen.mapapp.view.SegmentsSeekbar;
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView;
import com.google.android.material.textfield.TextInputEditText;

public abstract class SeekbarPanelBinding extends ViewDataBinding {
  @NonNull
  public final TextInputEditText firstInput;

  @NonNull
  public final TextInputEditText secondInput;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final SegmentsSeekbar seekbar;

  @NonNull
  public final SegmentsSeekbarTouchIndicatorView seekbarIndicator;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView label;

  /**
   * Unlike FormBinding, the root LinearLayout is exposed here as a public field.
   */
  @NonNull
  public final LinearLayout rootLayout;

  /**
   * Written by the subclass's setModel; null until one is set.
   */
  @Bindable
  protected TileLayerViewModel mModel;

  /**
   * Assigns the views handed over by the subclass; the base constructor receives the observable
   * count.
   */
  protected SeekbarPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText firstInput, TextInputEditText secondInput, CardView cardView,
      FragmentContainerView fragmentContainer, SegmentsSeekbar seekbar,
      SegmentsSeekbarTouchIndicatorView seekbarIndicator, Spinner spinner, TextView label,
      LinearLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.cardView = cardView;
    this.fragmentContainer = fragmentContainer;
    this.seekbar = seekbar;
    this.seekbarIndicator = seekbarIndicator;
    this.spinner = spinner;
    this.label = label;
    this.rootLayout = rootLayout;
  }

  public abstract void setModel(@Nullable TileLayerViewModel model);

  @NonNull
  public static SeekbarPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to DataBindingUtil's default component when none is given.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * root and attachToRoot follow LayoutInflater's usual meaning; component is passed through to
   * inflateInternal.
   */
  @NonNull
  public static SeekbarPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SeekbarPanelBinding>inflateInternal(inflater, ResourceIdTable.seekbarPanelLayout, root, attachToRoot, component);
  }
}
