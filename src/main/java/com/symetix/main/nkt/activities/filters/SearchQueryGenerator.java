/*
 * Builds SQLite full-text queries over comp_search and event_search, along with their COUNT(*)
 * versions. The search text is the first checked value found among the filters. With no text,
 * every company and event is listed; with text, only rows whose table MATCHes it are listed, each
 * with an FTS snippet. In both cases a header row precedes each group, and myorder keeps each
 * header above its group. Only getQuery checks that the request type is DB.
 */
package com.symetix.main.nkt.activities.filters;

import android.content.Context;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.net.URISyntaxException;
import java.util.List;

public class SearchQueryGenerator implements IUniFilterQueryGenerator{

    /**
     * Header titles read from resources; they are used only when no search text is given.
     */
    private final String strCompanies;
    private final String strEvents;

    public SearchQueryGenerator(Context ctx)
    {
        strCompanies = ctx.getResources().getString(R.string.searchactivity_companies);
        strEvents = ctx.getResources().getString(R.string.searchactivity_events);
    }

    /**
     * Scans the filters in order and returns the key of the first checked value that has a
     * non-null key, or null if there is none.
     */
    private String getFilterString(List<Pair<String, List<Object> > > filter_vals)
    {
        int fs = filter_vals.size();

        for(int i=0; i<fs; i++)
        {
            Pair<String, List<Object> > p = filter_vals.get(i);
            int fvs = p.value.size();

            for(int j=0; j<fvs; j++)
            {
                Object obj = p.value.get(j);

                if( obj instanceof Pair<?, ?> )
                {
                    Pair<String, Boolean> pv = (Pair<String, Boolean>)obj;

                    if( pv.value && pv.key != null )
                        return pv.key;
                }
            }
        }

        return null;
    }

    /**
     * The MATCH prefix query for the escaped text: each word is quoted ('"word" "text*"'), split
     * where the tokenizer splits, so a dash or an operator word (OR, NOT, NEAR) is searched as text.
     */
    private static String matchExpression(String filter) {
        // Example: FOO-BAR BAZ becomes "FOO" "BAR" "BAZ*"; only the last word is a prefix match,
        // and the others must match whole.
        return "\"" + filter.replaceAll("[^\\p{L}\\p{N}]+", " ").trim().replace(" ", "\" \"") + "*\"";
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object> > > filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {

        if( req_type != DBRequestType.DB )
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

        String filter = getFilterString(filter_vals);
        String query;

        // An empty string also takes this branch. The companies header shares myorder 1 with the
        // companies and sorts first because its sort1 is empty; the events header has its own
        // myorder, 2, ahead of the events at 3.
        if( filter == null || filter.equals("") )
            // return all
            query = "SELECT _sep, sort1, myorder, CASE WHEN ct ='4' OR ct='' OR ct='-1' THEN type ELSE '2' END as type, search, id, title, speakers, organizers, ct FROM(SELECT 0 as _sep, '' as sort1, '1' as myorder, '0' as type,-1 as ct,-1 as id,'"+strCompanies+"' as title,'' as search,'-1' as speakers,'-1' as organizers UNION SELECT -1 as _sep, lower(comp_search.title) as sort1, '1' as myorder, '0' as type,cat_type as ct,comp_id as id,comp_search.title as title,comp_search.descr as search,'-1' as speakers,'-1' as organizers FROM comp_search UNION SELECT 0 as _sep, '' as sort1, '2' as myorder, '0' as type,-1 as ct,-1 as id,'"+strEvents+"' as title,'' as search,'-1' as speakers,'-1' as organizers UNION SELECT -1 as _sep, lower(event_search.title) as sort1, '3' as myorder, '1' as type,'-1' as ct,id_ev as id,event_search.title as title,event_search.descr as search,event_search.speakers as speakers, event_search.organizers as organizers FROM event_search)ORDER BY myorder,sort1 COLLATE NOCASE";
        else {
            // return filtered
            filter = filter.toUpperCase();
            // The same escaped text feeds both a LIKE prefix test and a MATCH prefix query, so
            // quotes are doubled to keep it inside both literals. A double quote would open an FTS
            // phrase; the tokenizer splits words at it anyway, so it becomes a space.
            filter = filter.replace("'", "''").replace('"', ' ');
            // The apostrophes, already doubled, are among the characters that matchExpression
            // turns into spaces.
            String match = matchExpression(filter);

            // sort1 is 1 when the title starts with the text, so sort1 DESC lists prefix matches
            // first within each group, followed by the rest in lowercased-title order. myorder 0
            // and 2 mark the headers, and 1 and 3 mark companies and events. The CASE sets type to
            // '2' for company rows whose cat_type is not 4, empty or -1.
            query = "SELECT _sep, sort1, myorder, CASE WHEN ct ='4' OR ct='' OR ct='-1' THEN type ELSE '2' END as type, id, title, search, speakers, organizers, ct, sort1, sort2, myorder FROM(" +
                    "SELECT 0 as _sep, '' as sort1, '' as sort2, '0' as myorder, '0' as type,-1 as ct,-1 as id,'Компании' as title,'' as search, '-1' as speakers,'-1' as organizers " +
                        "UNION SELECT -1 as _sep, comp_search.title LIKE '"+filter+"%' as sort1, lower(comp_search.title) as sort2, '1' as myorder, '0' as type,cat_type as ct,comp_id as id, comp_search.title as title, snippet(comp_search) as search,'-1' as speakers,'-1' as organizers FROM comp_search WHERE comp_search MATCH '"+match+"' " +
                    "UNION SELECT 0 as _sep, '' as sort1,  '' as sort2, '2' as myorder, '0' as type,-1 as ct,-1 as id,'Программа' as title,'' as search, '-1' as speakers,'-1' as organizers " +
                        "UNION SELECT -1 as _sep, event_search.title LIKE '"+filter+"%' as sort1, lower(event_search.title) as sort2, '3' as myorder, '1' as type,'-1' as ct,id_ev as id, event_search.title as title, snippet(event_search) as search, event_search.speakers as speakers, event_search.organizers as organizers FROM event_search WHERE event_search MATCH '"+match+"') ORDER BY myorder ASC, sort1 DESC, sort2 ASC";
        }

        return new Pair<String, DBRequestType>(query, req_type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object> > > filter_vals, DBRequestType req_type) {
        // Unlike getQuery, this method does not check the request type.
        String filter = getFilterString(filter_vals);
        String query;

        // Counts every unioned row, header rows included, so the total equals the number of rows
        // getQuery lists.
        if( filter == null || filter.equals("") )
            // return all
            query = "SELECT COUNT(*) FROM(SELECT 0 as _sep, '' as sort1, '1' as myorder, '0' as type,-1 as ct,-1 as id,'"+strCompanies+"' as title,'' as search,'-1' as speakers,'-1' as organizers UNION SELECT -1 as _sep, lower(comp_search.title) as sort1, '1' as myorder, '0' as type,cat_type as ct,comp_id as id,comp_search.title as title,comp_search.descr as search,'-1' as speakers,'-1' as organizers FROM comp_search UNION SELECT 0 as _sep, '' as sort1, '2' as myorder, '0' as type,-1 as ct,-1 as id,'"+strEvents+"' as title,'' as search,'-1' as speakers,'-1' as organizers UNION SELECT -1 as _sep, lower(event_search.title) as sort1, '3' as myorder, '1' as type,'-1' as ct,id_ev as id,event_search.title as title,event_search.descr as search,event_search.speakers as speakers, event_search.organizers as organizers FROM event_search)";
        else {
            // return filtered
            filter = filter.toUpperCase();
            filter = filter.replace("'", "''").replace('"', ' ');
            String match = matchExpression(filter);

            // Uses the same unions as the filtered getQuery, so the two header rows are counted
            // even when no company or event matches.
            query = "SELECT COUNT(*) FROM(" +
                    "SELECT 0 as _sep, '' as sort1, '' as sort2, '0' as myorder, '0' as type,-1 as ct,-1 as id,'Компании' as title,'' as search, '-1' as speakers,'-1' as organizers " +
                    "UNION SELECT -1 as _sep, comp_search.title LIKE '"+filter+"%' as sort1, lower(comp_search.title) as sort2, '1' as myorder, '0' as type,cat_type as ct,comp_id as id, comp_search.title as title, snippet(comp_search) as search,'-1' as speakers,'-1' as organizers FROM comp_search WHERE comp_search MATCH '"+match+"' " +
                    "UNION SELECT 0 as _sep, '' as sort1,  '' as sort2, '2' as myorder, '0' as type,-1 as ct,-1 as id,'Программа' as title,'' as search, '-1' as speakers,'-1' as organizers " +
                    "UNION SELECT -1 as _sep, event_search.title LIKE '"+filter+"%' as sort1, lower(event_search.title) as sort2, '3' as myorder, '1' as type,'-1' as ct,id_ev as id, event_search.title as title, snippet(event_search) as search, event_search.speakers as speakers, event_search.organizers as organizers FROM event_search WHERE event_search MATCH '"+match+"') ";
        }

        return query;
    }
}
