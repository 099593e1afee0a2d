package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name (the data-binding compiler writes it in a Gradle build): it hands
 * the inflation of the app's binding layouts to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new app.binding.DataBinderMapperImpl());
  }
}
