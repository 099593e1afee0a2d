/*
 * Gives the data-binding library a binding for a layout id only when the root view's tag matches
 * that layout's "_0" tag, and maps tags back to layout ids.
 */
package app.binding;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.BR;
import com.miberen.mapapp.R;

import java.lang.reflect.Field;

/**
 * Maps the app's binding layouts (the root view's tag "layout/NAME_0") to their binding classes.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    // A view without a tag fails at once instead of returning null.
    if (tag == null) throw new RuntimeException("view must have a tag");
    if (layoutId == R.layout.wizard_form && "layout/wizard_form_0".equals(tag)) {
      return new FormBindingImpl(component, view);
    }
    if (layoutId == R.layout.wizard_seekbar_panel && "layout/wizard_seekbar_panel_0".equals(tag)) {
      return new SeekbarPanelBindingImpl(component, view);
    }
    // Any other layout, or a tag that doesn't match its layout, gets null: this mapper has no
    // binding for it.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Layouts with several root views are never bound here.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/wizard_form_0".equals(tag)) return R.layout.wizard_form;
    if ("layout/wizard_seekbar_panel_0".equals(tag)) return R.layout.wizard_seekbar_panel;
    // Unknown tags map to 0.
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Scans BR's public fields by reflection and returns the name of the first one whose value
    // equals id. It returns null when there is no match or a field can't be read.
    for (Field f : BR.class.getFields()) {
      try {
        if (f.getInt(null) == id) return f.getName();
      } catch (IllegalAccessException e) {
        return null;
      }
    }
    return null;
  }
}
