/*
 * Holds one 'parent' category as filter state and tells the UniFilter base when it changes.
 * filter_vals stores (category, true) and prev_filter_vals stores (category, false). Because of
 * this, the first fillVals after the constructor or setFilter finds differing flags, reports a
 * change and copies the current pair into prev. Later calls report no change until setFilter runs
 * again.
 */
package com.symetix.main.nkt.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Filter keeping Catalog state
 *
 */
public class CatalogFilter extends UniFilter {
   private static final String CATEGORY_KEY = "parent";
   /**
    * This is the snapshot that fillVals checks against. It is indexed in step with filter_vals, so
    * both lists must keep the same groups and items.
    */
   private List<Pair<String, List<Object>>> prev_filter_vals = new ArrayList<Pair<String, List<Object>>>();

   public CatalogFilter(List<Pair<String, List<Object>>> filters, int parent_cat) throws Exception {
      super(filters);

      filter_vals = new ArrayList<Pair<String, List<Object>>>();
      prev_filter_vals = new ArrayList<Pair<String, List<Object>>>();

      // Only a single filter group keyed 'parent' holding exactly one value is accepted. Anything
      // else throws before any state is built.
      if (filters.size() != 1 || !CATEGORY_KEY.equals(filters.get(0).key)) {
         throw new Exception("Incorrect filters");
      }
      List<Pair<Object, Integer>> filt_val = this.filters.get(0).value;
      if (filt_val.size() != 1) {
         throw new Exception("Incorrect filters");
      }

      List<Object> cat_list = new ArrayList<Object>();
      List<Object> nocat_list = new ArrayList<Object>();

      cat_list.add(new Pair<Object, Boolean>(parent_cat, true));
      nocat_list.add(new Pair<Object, Boolean>(parent_cat, false));

      filter_vals.add(new Pair<String, List<Object>>(CATEGORY_KEY, cat_list));
      prev_filter_vals.add(new Pair<String, List<Object>>(CATEGORY_KEY, nocat_list));
   }

   /**
    * Resetting both lists makes the next fillVals report a change, even when parent_cat is the
    * same as before.
    */
   public void setFilter (int parent_cat) {
      filter_vals.get(0).value.set(0, new Pair<Object, Boolean>(parent_cat, true));
      prev_filter_vals.get(0).value.set(0, new Pair<Object, Boolean>(parent_cat, false));
   }

   // no filter view
   @Override
   public void generate(LinearLayout parentView, Context context) {
   }

   @Override
   protected boolean fillVals() {
      boolean changed = false;
      int fs = filter_vals.size();
      for (int i = 0; i < fs; i++) {
         Pair<String, List<Object>> p = filter_vals.get(i);
         int vl = p.value.size();
         for (int j = 0; j < vl; j++) {
            Pair<Integer, Boolean> pv = (Pair<Integer, Boolean>) p.value.get(j);
            Pair<Integer, Boolean> pr_f_v = (Pair<Integer, Boolean>) prev_filter_vals.get(i).value.get(j);
            // Only the flags are compared. When they differ, the current key and flag are copied
            // into prev, so a second call finds them equal.
            if (pr_f_v.value.booleanValue() != pv.value.booleanValue()) {
               changed = true;
               prev_filter_vals.get(i).value.set(j, new Pair<Integer, Boolean>(pv.key, pv.value));
            }
         }
      }
      return changed;
   }
}
