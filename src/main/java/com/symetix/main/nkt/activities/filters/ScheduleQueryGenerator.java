/*
 * Turns the checked filter values into an SQLite query over ev_dates joined to ev_fav, and builds
 * a matching count query. getWhere builds the WHERE clause that both queries share. getQuery puts
 * ordering and paging inside a subquery and, when a day is checked in the day filter, unions fixed
 * separator rows for that day around it. Only DB requests are handled; any other type throws
 * URISyntaxException.
 */
package com.symetix.main.nkt.activities.filters;

import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleQueryGenerator implements IUniFilterQueryGenerator {
    /**
     * ORs the checked values within one filter and ANDs the filters together: theme with A and B
     * checked and day with none checked gives "WHERE  ( theme='A' OR theme='B' ) ". A filter with
     * no checked value adds no condition, and if no value is checked at all the result is empty.
     * Single quotes are doubled so that the value stays inside the literal.
     */
    private String getWhere(List<Pair<String, List<Object> > > filter_vals)
    {
        int fs = filter_vals.size();
        String where = "";

        for(int i=0; i<fs; i++)
        {
            Pair<String, List<Object> > p = filter_vals.get(i);

            int fvs = p.value.size();
            String sub_where = "";

            for(int j=0; j<fvs; j++)
            {
                Object obj = p.value.get(j);

                if( obj instanceof Pair<?,?> )
                {
                    Pair<String, Boolean > pv = (Pair<String, Boolean >)obj;

                    if( pv.value && pv.key != null )
                    {
                        if( sub_where.length() != 0 )
                            sub_where += " OR ";

                        sub_where += p.key + "='"+pv.key.replace("'", "''")+"'";
                    }
                }
            }

            if( sub_where.length() != 0 )
            {
                if( where.length()!=0 )
                    where += " AND ";

                where += " ( " + sub_where + " ) ";
            }
        }

        if( where.length() > 0 )
            where = "WHERE " + where;

        return where;
    }

    /**
     * Returns the first checked, non-null value of the day_filter entry, or null when none is
     * checked.
     */
    private String getDayFilter(List<Pair<String, List<Object> > > filter_vals)
    {
        int fs=filter_vals.size();
        String day_filt = null;

        for(int i=0; i<fs; i++)
        {
            Pair<String, List<Object> > p = filter_vals.get(i);

            int fvs = p.value.size();
            Log.d("DATE", p.key+" "+fvs);
            if( p.key == "day_filter" )
            {
                for(int j=0; j<fvs; j++)
                {
                    Object obj = p.value.get(j);

                    if( obj instanceof Pair<?,?> )
                    {
                        @SuppressWarnings("unchecked")
                        Pair<String, Boolean > pv = (Pair<String, Boolean >)obj;

                        if( pv.value && pv.key != null )
                        {
                            day_filt = pv.key;
                            break;
                        }
                    }
                }

                if( day_filt != null )
                    break;
            }
        }

        return day_filt;
    }

    @Override
    public Pair<String, DBRequestType > getQuery(List<Pair<String, List<Object> > > filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException
    {
        if( req_type != DBRequestType.DB )
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

        String where = getWhere(filter_vals);
        String day_filter = getDayFilter(filter_vals);
        // The inner select yields ten columns, with _sep -1 for event rows; each separator row
        // unioned below supplies ten values in the same order, with _sep 0.
        String query = "SELECT * FROM (SELECT case when str_time!='' then null else date(start_time,'unixepoch') end as day, -1 as _sep, ev_dates.ev_id as ev_id, case when str_time!='' then str_time when start_time<0 then '' when end_time<0 then strftime('%H:%M',start_time, 'unixepoch') else strftime('%H:%M',start_time, 'unixepoch')||' - '|| strftime('%H:%M',end_time, 'unixepoch') end as time, title, description, start_time||''as sort2, end_time||''as sort3, case when (date() > date(start_time,'unixepoch') and date() < date(end_time,'unixepoch') )!=1 then null else 'сейчас' end as now_text, case when ev_fav.ev_id IS NULL then 0 else 1 end as added FROM ev_dates OUTER LEFT JOIN ev_fav ON ev_dates.ev_id = ev_fav.ev_id ";

        query += where+" ";
        // A positive limit with a negative start pages from 0. A negative start with no limit adds
        // no paging. Paging follows ORDER BY; LIMIT -1 with an offset means no limit.
        if(limit > 0 && start < 0)
            start = 0;

        query += "ORDER BY day, sort2 ";

        // Worked cases: start -1 and limit 20 give LIMIT 20 OFFSET 0; start 40 and limit 0 give
        // LIMIT -1 OFFSET 40; start -1 and limit 0 add nothing.
        if( start > -1 )
        {
            query += "LIMIT "+(limit > 0 ? limit : -1)+" OFFSET "+start + " ";
        }

        // Paging applies only inside this subquery, so LIMIT never cuts off the separator rows
        // added below.
        query += ") ";

        if( day_filter!=null )
        {
            // The chosen value must read as MM.dd.yy; since it is parsed in UTC, day_t is the
            // epoch second of that day's UTC midnight.
            DateFormat df = new SimpleDateFormat("MM.dd.yy");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date result = df.parse(day_filter);

                long day_t = result.getTime()/1000;
                Log.d("DATE", ""+(result.getTime()/1000+19800));
                // separator rows for morning, afternoon and evening of the chosen day
                query+="UNION SELECT date("+day_t+",'unixepoch'), 0 as _sep,'-1', '-1', 'Утром', '-1',"+"'"+(day_t+19800)+"', '', '', 0 FROM ev_dates ORDER BY day, sort2";
                // Each step wraps the query built so far and unions one more separator, whose
                // sort2 is day_t plus a fixed offset, so ORDER BY day, sort2 places it by time
                // among that day's events. Selecting from ev_dates repeats the row once per event;
                // UNION collapses the copies to one, and adds none when ev_dates is empty.
                query = "SELECT * FROM ("+query+") UNION SELECT date("+day_t+",'unixepoch'), 0 as _sep,'-1', '-1', 'Днем', '-1',"+"'"+(day_t+43200)+"', '', '', 0 FROM ev_dates ORDER BY day, sort2";
                query = "SELECT * FROM ("+query+") UNION SELECT date("+day_t+",'unixepoch'), 0 as _sep,'-1', '-1', 'Вечером', '-1',"+"'"+(day_t+61200)+"', '', '', 0 FROM ev_dates ORDER BY day, sort2";
            } catch (ParseException e) {
                // If the value does not parse, the query is returned without separator rows.
                e.printStackTrace();
            }
        }
        return new Pair<String, DBRequestType>(query, req_type);
    }

    @Override
    public  String getTotalQuery(List<Pair<String, List<Object> > > filter_vals, DBRequestType req_type)
    {
        String where = getWhere(filter_vals);
        // Counts the rows that match the same WHERE clause, with no paging and no separator rows.
        String query = "SELECT COUNT(*) FROM (SELECT day_filter, theme_filter FROM ev_dates " + where + ")";
        return query;
    }
}
