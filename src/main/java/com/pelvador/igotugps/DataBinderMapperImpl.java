/*
 * Maps data-binding layout ids to binding classes for six fragment layouts. A static table turns
 * each known layout id into a case number. getDataBinder then checks the view's tag against the
 * tag expected for that layout before it builds the matching binding. collectDependencies hands
 * the framework the androidx base-adapters mapper as the one dependency.
 */
package com.pelvador.igotugps;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import binding.DeviceListCardBinding;
import binding.NoDevicesCardBinding;
import binding.DeviceRecyclerBinding;
import binding.ImportBinding;
import binding.NoDevicesActionBinding;
import binding.DeviceSettingBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl
  extends DataBinderMapper
{
  public static final SparseIntArray layoutIds;
  
  static
  {
    // Maps each layout resource id to a small case number used by the switch in getDataBinder.
    SparseIntArray localSparseIntArray = new SparseIntArray(6);
    layoutIds = localSparseIntArray;
    localSparseIntArray.put(R.layout.fragment_gw1_home, 1);
    localSparseIntArray.put(R.layout.fragment_gw1_scan, 2);
    localSparseIntArray.put(R.layout.fragment_home, 3);
    localSparseIntArray.put(R.layout.fragment_import, 4);
    localSparseIntArray.put(R.layout.fragment_scan_wizard_scan, 5);
    localSparseIntArray.put(R.layout.fragment_scan_wizard_setting, 6);
  }
  
  /**
   * Builds a new one-element list holding a new base-adapters mapper on every call.
   */
  @Override
  public final List<DataBinderMapper> collectDependencies()
  {
    ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
    dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return dependencies;
  }
  
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId)
  {
    // SparseIntArray.get returns 0 for an unmapped key, so any layout id missing from the table
    // fails the check below and ends at the final null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if (localizedLayoutId > 0)
    {
      Object tag = view.getTag();
      // A known layout with an untagged view is an error, not a null result.
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      StringBuilder builder;
      switch (localizedLayoutId)
      {
      // Cannot be reached with the current table, which stores only the case numbers 1 to 6.
      default: 
        return null;
      case 1: 
        // The tag must equal the layout path with the suffix _0 exactly; any other tag for this
        // layout throws an IllegalArgumentException naming the layout and the tag it received, and
        // the other five cases follow the same pattern.
        if ("layout/fragment_gw1_home_0".equals(tag)) {
          return new DeviceListCardBinding(view);
        }
        builder = new StringBuilder();
        builder.append("The tag for fragment_gw1_home is invalid. Received: ");
        builder.append(tag);
        throw new IllegalArgumentException(builder.toString());
      case 2: 
        if ("layout/fragment_gw1_scan_0".equals(tag)) {
          return new NoDevicesCardBinding(view);
        }
        builder = new StringBuilder();
        builder.append("The tag for fragment_gw1_scan is invalid. Received: ");
        builder.append(tag);
        throw new IllegalArgumentException(builder.toString());
      case 3: 
        if ("layout/fragment_home_0".equals(tag)) {
          return new DeviceRecyclerBinding(view);
        }
        builder = new StringBuilder();
        builder.append("The tag for fragment_home is invalid. Received: ");
        builder.append(tag);
        throw new IllegalArgumentException(builder.toString());
      case 4: 
        if ("layout/fragment_import_0".equals(tag)) {
          return new ImportBinding(view);
        }
        builder = new StringBuilder();
        builder.append("The tag for fragment_import is invalid. Received: ");
        builder.append(tag);
        throw new IllegalArgumentException(builder.toString());
      case 5: 
        if ("layout/fragment_scan_wizard_scan_0".equals(tag)) {
          return new NoDevicesActionBinding(view);
        }
        builder = new StringBuilder();
        builder.append("The tag for fragment_scan_wizard_scan is invalid. Received: ");
        builder.append(tag);
        throw new IllegalArgumentException(builder.toString());
      case 6: 
        if ("layout/fragment_scan_wizard_setting_0".equals(tag)) {
          return new DeviceSettingBinding(view);
        }
        builder = new StringBuilder();
        builder.append("The tag for fragment_scan_wizard_setting is invalid. Received: ");
        builder.append(tag);
        throw new IllegalArgumentException(builder.toString());
      }
    }
    // Reached for every layout id the table does not hold.
    return null;
  }
}
