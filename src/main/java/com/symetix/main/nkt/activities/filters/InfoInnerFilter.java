/*
 * Holds the selected info category as one 'parent' filter entry and tells the UniFilter base when
 * it has changed. The constructor and setFilter store (id, true) in filter_vals and (id, false) in
 * prev_filter_vals. The next fillVals therefore sees differing flags, returns true and copies the
 * current pair into prev. Later calls return false until setFilter runs again.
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
 * Filter keeping InfoInner state
 *
 */

public class InfoInnerFilter extends UniFilter {
   private static final String CATEGORY_KEY = "parent";
   /**
    * This is the snapshot that fillVals compares by index against filter_vals, so both lists must
    * match in shape.
    */
   private List<Pair<String, List<Object>>> prev_filter_vals = new ArrayList<Pair<String, List<Object>>>();

   public InfoInnerFilter(List<Pair<String, List<Object>>> filters, long cat_id) throws Exception {
      super(filters);

      filter_vals = new ArrayList<Pair<String, List<Object>>>();
      prev_filter_vals = new ArrayList<Pair<String, List<Object>>>();

      // Exactly one 'parent' group with exactly one value is required. Any other layout throws.
      if (filters.size() != 1 || !CATEGORY_KEY.equals(filters.get(0).key)) {
         throw new Exception("Incorrect filters");
      }
      List<Pair<Object, Integer>> filt_val = this.filters.get(0).value;
      if (filt_val.size() != 1) {
         throw new Exception("Incorrect filters");
      }

      List<Object> cat_list = new ArrayList<Object>();
      List<Object> nocat_list = new ArrayList<Object>();

      // cat_id is boxed to a Long here and read back through the Pair<Long, Boolean> cast in
      // fillVals.
      cat_list.add(new Pair<Object, Boolean>(cat_id, true));
      nocat_list.add(new Pair<Object, Boolean>(cat_id, false));

      filter_vals.add(new Pair<String, List<Object>>(CATEGORY_KEY, cat_list));
      prev_filter_vals.add(new Pair<String, List<Object>>(CATEGORY_KEY, nocat_list));
   }

   /**
    * Both lists are replaced, so the next fillVals reports a change even for the same cat_id.
    */
   public void setFilter (long cat_id) {
      filter_vals.get(0).value.set(0, new Pair<Object, Boolean>(cat_id, true));
      prev_filter_vals.get(0).value.set(0, new Pair<Object, Boolean>(cat_id, false));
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
            Pair<Long, Boolean> pv = (Pair<Long, Boolean>) p.value.get(j);
            Pair<Long, Boolean> pr_f_v = (Pair<Long, Boolean>) prev_filter_vals.get(i).value.get(j);
            // Only the flags decide a change. Copying the current pair into prev makes the next
            // call see no difference.
            if (pr_f_v.value.booleanValue() != pv.value.booleanValue()) {
               changed = true;
               prev_filter_vals.get(i).value.set(j, new Pair<Long, Boolean>(pv.key, pv.value));
            }
         }
      }
      return changed;
   }
}
