/*
 * Keeps schedule filter state for the UniFilter base with no view, and fillVals returns true on
 * every call. setFilter overwrites flags in the existing filter_vals from a list supplied by the
 * caller, matching groups and then items by key.
 */
package com.symetix.main.nkt.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.Iterator;
import java.util.List;

public class CabinetScheduleFilter extends UniFilter {
   public CabinetScheduleFilter(List<Pair<String, List<Object>>> filters) throws Exception {
      super(filters);
   }

   @Override
   public void generate(LinearLayout parentView, Context context) {}

   @Override
   protected boolean fillVals() {
      return true;
   }

   /**
    * For each group in filter_vals, the first input group with the same key supplies new flags.
    * Each item takes the flag of the first input item with an equal key. Items and groups with no
    * match keep their flags, and nothing is added or removed. Example: a stored group 'a' holding
    * ('x', false) and input 'a' holding ('x', true) leave ('x', true).
    */
   public void setFilter(List<Pair<String, List<Pair<String, Boolean>>>> filter_v) {
      for (Pair<String, List<Object>> p : filter_vals) {
         int vl = p.value.size();
         for (Iterator<Pair<String, List<Pair<String, Boolean>>>> it = filter_v.iterator(); it.hasNext(); ) {
            Pair<String, List<Pair<String, Boolean>>> set_f = it.next();
            if (set_f.key.equals(p.key)) {
               for (int j = 0; j < vl; j++) {
                  Pair<String, Boolean> pv = (Pair<String, Boolean>) p.value.get(j);
                  for (Iterator<Pair<String, Boolean>> it_pair = set_f.value.iterator(); it_pair.hasNext(); ) {
                     Pair<String, Boolean> set_fv = it_pair.next();
                     if (set_fv.key.equals(pv.key)) {
                        pv.value = set_fv.value;
                        break;
                     }
                  }
               }
               break;
            }
         }
      }
   }
}
