/*
 * Builds the catalog query. It lists subcategories matching the 'parent' filter, then the featured
 * and non-featured companies of that category, each company block after a header row. getWhere
 * turns flagged filter pairs into the WHERE clause for the category rows, and getCatId gives the
 * parent id used by both company blocks. Header texts are read from string resources in the
 * constructors. Only DB requests are served, and start and limit are ignored.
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
 * Query generator for Catalog. Filter values:
 *  - parent: (parent category)
 *
 */
public class CatalogQueryGenerator implements IUniFilterQueryGenerator {
   private final String strFeatured;
   private final String strAllCompanies;
   /**
    * Written as 1 or 0 into the is_comp column of company rows. Category and header rows get 0 in
    * all cases.
    */
   private final boolean is_comp;

   /**
    * Same as the two-argument constructor with is_comp set to true.
    */
   public CatalogQueryGenerator(Context ctx) {
      strFeatured = ctx.getResources().getString(R.string.catalogactivity_featured_companies);
      strAllCompanies = ctx.getResources().getString(R.string.catalogactivity_all_companies);
      is_comp =true;
   }

   public CatalogQueryGenerator(Context ctx, boolean is_comp) {
      strFeatured = ctx.getResources().getString(R.string.catalogactivity_featured_companies);
      strAllCompanies = ctx.getResources().getString(R.string.catalogactivity_all_companies);
      this.is_comp =is_comp;
   }
   /**
    * Example: ('parent', [(5,true), (7,false), (9,true)]) gives 'WHERE parent=5 OR parent=9'.
    * Items that are not Pairs are skipped, and so are pairs with a false flag or a null key. When
    * nothing is selected the result is empty, so all categories are listed.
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
      // Only local DB requests can be answered with SQL, so every other type throws.
      if (req_type != DBRequestType.DB) {
         throw new URISyntaxException("cannot process rest requests", "incorrect request type");
      }
String is_comp_str;
      String where = getWhere(filter_vals);
      String catId = getCatId(filter_vals);
      is_comp_str = (is_comp)? "1":"0";

    // Categories get myorder '0', and their counter shows counter_cats, or counter_comp when
    // counter_cats is 0. Headers get myorder '1' and '3' with type -1. Companies get '2' when
    // featured and '4' otherwise, with type 1. A company is included only if cat_to_comp links it
    // to catId. added is 1 when a comp_fav row exists. The pavilion join also matches on level,
    // and companies with no pavilion get null pav_id and dest_id.
    String query = "SELECT -1 as _sep, lower(name) as sort1," +
          " cat_id as id, (CASE counter_cats WHEN 0 THEN counter_comp ELSE counter_cats END) as counter, name as name, 0 as type, '' as pav_id, -1 as dest_id, '' as icon, '0' as myorder, 0 as bolded, 0 as is_comp, 0 as added FROM categories " +
          where + " COLLATE NOCASE UNION " +
          "SELECT 0 as _sep, '' as sort1, -1 as id, 0 as counter, '" + strFeatured + "' as name, -1 as type, '' as pav_id, -1 as dest_id, '' as icon, '1' as myorder, 0 as bolded, 0 as is_comp, 0 as added " +
          "UNION SELECT -1 as _sep, '' as sort1, companies.comp_id as id, 0 as counter, companies.name as name, 1 as type, " +
          "t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '2' as myorder, companies.bolded as bolded," +
          " " + is_comp_str + " as is_comp, case when comp_fav.comp_id IS NULL then 0 else 1 end as added FROM companies " +
          "LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
          "LEFT OUTER JOIN (" +
          "SELECT  pavilions.name_id as name_id, pavilions.level as level_id, dest_id, pav_to_comp.comp_id as comp_id " +
          "FROM pavilions " +
          "INNER JOIN pav_to_comp ON (name_id = pav_name_id AND level_id = pav_to_comp.level)) as t " +
          "ON (companies.comp_id = t.comp_id) " +
          "WHERE  featured=1 AND companies.comp_id IN (SELECT comp_id FROM cat_to_comp WHERE cat_id=" + catId + ") UNION SELECT 0 as _sep, '' as sort1, -1 as id, 0 as counter, '" + strAllCompanies + "' as name, -1 as type, " +
          "'' as pav_id, -1 as dest_id, '' as icon, '3' as myorder, 0 as bolded, 0 as is_comp, 0 as added " +
          "UNION SELECT -1 as _sep, lower(companies.name) as sort1, companies.comp_id as id, 0 as counter, companies.name as name, 1 as type, " +
          "t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '4' as myorder, companies.bolded as bolded," +
          " "+is_comp_str+" as is_comp, case when comp_fav.comp_id IS NULL then 0 else 1 end as added " +
          "FROM companies " +
          "LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
          "LEFT OUTER JOIN (" +
          "SELECT  pavilions.name_id as name_id, pavilions.level as level_id, dest_id, pav_to_comp.comp_id as comp_id " +
          "FROM pavilions " +
          "INNER JOIN pav_to_comp ON (name_id = pav_name_id AND level_id = pav_to_comp.level)) as t " +
          "ON (companies.comp_id = t.comp_id) " +
          "WHERE  featured=0 AND companies.comp_id IN (SELECT comp_id FROM cat_to_comp WHERE cat_id=" + catId + ") ORDER BY myorder,sort1 COLLATE NOCASE";

      return new Pair<String, DBRequestType>(query, req_type);
   }

   @Override
   public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
      // No count query is given, so the result is null.
      return null;
   }

   /**
    * Returns the key of the first value in the first 'parent' group as text, without checking its
    * flag. It returns null when no such group exists. Example: ('parent', [(12, false)]) gives
    * '12'.
    */
   private String getCatId (List<Pair<String, List<Object>>> fvs) {
      for (Pair<String, List<Object>> fv : fvs) {
         if ("parent".equals(fv.key)) {
            Pair<Integer, Boolean> sfv = (Pair<Integer, Boolean>) fv.value.get(0);
            return sfv.key.toString();
         }
      }
      return null;
   }
}
