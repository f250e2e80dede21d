/*
 * Builds the schedule query from an inner select of ev_fav events, sorted by day and paged. It
 * then adds one header row for each distinct date in ev_dates and sorts the merged rows by day.
 * Only DB requests are served, and filter values are ignored.
 */
package com.symetix.main.nkt.activities.filters;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class CabinetScheduleQueryGenerator implements IUniFilterQueryGenerator {

   @Override
   public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {
      if (req_type != DBRequestType.DB) {
         throw new URISyntaxException("cannot process rest requests", "incorrect request type");
      }

      // time is str_time when that is set. Otherwise it is empty for a negative start_time, a
      // single HH:MM for a negative end_time, and else 'HH:MM - HH:MM'. Rows with str_time get a
      // null day, which SQLite sorts before every date.
      String query = "SELECT * FROM " +
          "(SELECT case when str_time!='' then null else date(start_time,'unixepoch') end as day, -1 as _sep, ev_dates.ev_id as ev_id, " +
          "case when str_time!='' then str_time when start_time<0 then '' when end_time<0 then strftime('%H:%M',start_time, 'unixepoch') else " +
          "strftime('%H:%M',start_time, 'unixepoch')||' - '|| strftime('%H:%M',end_time, 'unixepoch') end as time, title, description, start_time||''as sort2, end_time||''as sort3 FROM ev_dates " +
              "INNER JOIN ev_fav ON (ev_dates.ev_id = ev_fav.ev_id) ";
      // A positive limit with a negative start is treated as starting from 0. Paging follows
      // ORDER BY; LIMIT -1 with an offset means no limit.
      if (limit > 0 && start < 0) start = 0;
      query += "ORDER BY day, sort2 ";
      // Example: start 20 and limit 10 give LIMIT 10 OFFSET 20. A negative start with a limit of 0
      // or less adds no LIMIT clause.
      if (start > -1) {
         query += "LIMIT " + (limit > 0 ? limit : -1) + " OFFSET " + start + " ";
      }
      query += ") ";
      // The date headers cover every date in ev_dates, not only favourites. They use _sep 0 and
      // '-1' placeholders. Their empty sort2 sorts before the time text of events, so each header
      // lands above its day's events.
      query+= "UNION SELECT distinct(date(start_time,'unixepoch')), 0 as _sep,'-1', '-1', '-1', '-1','', '' FROM ev_dates ORDER BY day, sort2";
      return new Pair<String, DBRequestType>(query, req_type);
   }

   @Override
   public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
      // Counts every ev_fav row, whatever the paging.
      return "SELECT COUNT(*) FROM (SELECT ev_id FROM ev_fav)";
   }
}
