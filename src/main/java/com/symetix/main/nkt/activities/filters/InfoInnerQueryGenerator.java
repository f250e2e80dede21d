/*
 * Builds a query for info_categories rows whose 'parent' matches the flagged filter ids, ordered
 * by the sort column. Only DB requests are accepted, and start, limit and the total count go
 * unused.
 */
package com.symetix.main.nkt.activities.filters;

import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

/**
 *
 * Query generator for InfoInner. Filter values:
 *  - parent: (parent category)
 *
 */
public class InfoInnerQueryGenerator implements IUniFilterQueryGenerator {
   /**
    * Each pair with a true flag and a non-null key becomes key=value, and these are joined with
    * OR. Example: ('parent', [(3, true)]) gives 'WHERE parent=3'. If none qualify, the result is
    * empty and every row is selected.
    */
   private String getWhere(List<Pair<String, List<Object>>> filter_vals) {
      final int fs = filter_vals.size();
      String where = "";
      for (int i = 0; i < fs; i++) {
         Pair<String, List<Object>> p = filter_vals.get(i);
         final int fvs = (p.value).size();
         for (int j = 0; j < fvs; j++) {
            final Object obj = (p.value).get(j);
            Pair<Integer, Boolean> pv;
            if (obj instanceof Pair) {
               pv = (Pair<Integer, Boolean>) obj;
            } else {
               continue;
            }
            if (pv.value && pv.key != null) {
               if (where.length() != 0) {
                  where += " OR ";
               }
               where += (p.key + "=" + String.valueOf(pv.key));
            }
         }
      }
      if (where.length() > 0) {
         where = "WHERE " + where;
      }
      return where;
   }
   @Override
   public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {
      if (req_type != DBRequestType.DB) {
         throw new URISyntaxException("cannot process rest requests", "incorrect request type");
      }

      String where = getWhere(filter_vals);
      String query = "SELECT count, link, name, cat_id FROM info_categories " +
          where + " ORDER BY sort";

      // Writes the full SQL to the debug log under the tag MY.
      Log.d("MY", "Inner activity query: " + query);

      return new Pair<String, DBRequestType>(query, req_type);
   }

   @Override
   public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
      // No count query is given, so the result is null.
      return null;
   }
}
