/*
 * Builds one SQLite query that lists companies having a comp_fav row, split into a featured block
 * and a non-featured block, each after a header row. The two header texts are read from string
 * resources once in the constructor and written into the SQL as literals. Only DB requests are
 * served. Filter values, start and limit are ignored, and no total-count query is offered.
 */
package com.symetix.main.nkt.activities.filters;

import android.content.Context;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.net.URISyntaxException;
import java.util.List;

/**
 *
 * Query generator for the cabinet catalog (favourite companies).
 *
 */

public class CabinetCatalogQueryGenerator implements IUniFilterQueryGenerator {
   /**
    * Header captions are kept as plain text and placed between single quotes inside the SQL.
    */
   private final String strFeatured;
   private final String strAllCompanies;

   public CabinetCatalogQueryGenerator(Context ctx) {
      strFeatured = ctx.getResources().getString(R.string.catalogactivity_featured_companies);
      strAllCompanies = ctx.getResources().getString(R.string.catalogactivity_all_companies);
   }

   @Override
   public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {
      // Any request type other than DB gets a URISyntaxException, because the result can only be a
      // local SQL string.
      if (req_type != DBRequestType.DB) {
         throw new URISyntaxException("cannot process rest requests", "incorrect request type");
      }
      // Header rows have _sep 0 and id -1, and company rows have _sep -1. myorder '1' to '4' puts
      // the blocks in the order header, featured, header, the rest. sort1 is the lower-cased name,
      // and headers get an empty sort1 so each stays at the top of its block. The LEFT OUTER JOIN
      // keeps companies with no pavilion, which then get null name_id and dest_id. A company
      // linked to several pavilions gives one row per pavilion.
      String query = "SELECT 0 as _sep, '' as sort1, " +
          "-1 as id, '" + strFeatured + "' as name, '' as name_id, -1 as dest_id, 0 as bolded, '' as icon, '1' as myorder " +
           "UNION SELECT -1 as _sep, lower(name) as sort1, " +
          "comp_id as id, name, name_id, dest_id, bolded, icon, '2' as myorder " +
           "FROM (SELECT * FROM companies INNER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
              "LEFT OUTER JOIN (SELECT  pavilions.name_id as name_id, dest_id, pav_to_comp.comp_id as comp_id " +
                  "FROM pavilions INNER JOIN pav_to_comp ON (name_id = pav_name_id)) as t " +
                  "ON (companies.comp_id = t.comp_id) " +
              "WHERE featured = 1) " +
          "UNION SELECT 0 as _sep, '' as sort1, " +
          "-1 as id, '" + strAllCompanies + "' as name, '' as name_id, -1 as dest_id, 0 as bolded, '' as icon, '3' as myorder " +
           "UNION SELECT -1 as _sep, lower(name) as sort1, " +
          "comp_id as id, name, name_id, dest_id, bolded, icon, '4' as myorder " +
           "FROM (SELECT * FROM companies " +
              "INNER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
              "LEFT OUTER JOIN (" +
                  "SELECT  pavilions.name_id as name_id, dest_id, pav_to_comp.comp_id as comp_id " +
                  "FROM pavilions " +
                  "INNER JOIN pav_to_comp ON (name_id = pav_name_id)) as t " +
              "ON (companies.comp_id = t.comp_id) " +
              "WHERE featured = 0) " +
            "ORDER BY myorder, sort1";

      return new Pair<String, DBRequestType>(query, req_type);
   }

   @Override
   public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
      // No count query is given, so the result is null.
      return null;
   }

}
