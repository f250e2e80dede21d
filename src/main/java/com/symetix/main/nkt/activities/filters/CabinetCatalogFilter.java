/*
 * Keeps filter state for the UniFilter base without building any filter view, and fillVals returns
 * true on every call.
 */
package com.symetix.main.nkt.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.List;

/**
 *
 * Filter keeping cabinet catalog state
 *
 */

public class CabinetCatalogFilter extends UniFilter {
   public CabinetCatalogFilter(List<Pair<String, List<Object>>> filters) throws Exception {
      super(filters);
   }

   // no filter view
   @Override
   public void generate(LinearLayout parentView, Context context) {
   }

   /**
    * Nothing is compared here, so the base class is told the values changed each time it asks.
    */
   @Override
   protected boolean fillVals() {
      return true;
   }
}
