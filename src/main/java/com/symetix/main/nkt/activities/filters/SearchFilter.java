/*
 * Holds one search text as the single value of the "parent" filter, always marked checked, and
 * shows no controls. setFilter replaces the text and resets the previous state to unchecked.
 * fillVals compares only the checked flags, so its next call reports a change, and later calls
 * report none until setFilter runs again.
 */
package com.symetix.main.nkt.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class SearchFilter extends UniFilter{

    private final static String CATEGORY_KEY = "parent";
    private List<Pair<String, List<Object> > > prev_filter_vals = new ArrayList<Pair<String, List<Object> > >();

    /**
     * Accepts only a single filter with a single value and throws otherwise; the content of that
     * value is ignored, and filter_vals holds the given text instead.
     */
    public SearchFilter(List<Pair<String, List<Object> > > filters, String filter) throws Exception{
        super(filters);
        filter_vals = new ArrayList<Pair<String, List<Object> > >();
        prev_filter_vals = new ArrayList<Pair<String, List<Object> > >();

        if( filters.size() != 1 || filters.get(0).key != CATEGORY_KEY )
            throw new Exception("Incorrect filters");

        List<Pair<Object, Integer>> filt_val = this.filters.get(0).value;

        if( filt_val.size() != 1 )
            throw new Exception("Incorrect filters");

        List<Object > cat_list = new ArrayList<Object >();
        List<Object > nocat_list = new ArrayList<Object  >();

        cat_list.add(new Pair<String, Boolean>(filter, true));
        nocat_list.add(new Pair<String, Boolean>(filter, false));

        filter_vals.add(new Pair<String, List<Object> >(CATEGORY_KEY, cat_list));
        // Prev starts unchecked so that the first fillVals returns true.
        prev_filter_vals.add(new Pair<String, List<Object> >(CATEGORY_KEY, nocat_list));
    }

    public void setFilter(String filter)
    {
        filter_vals.get(0).value.set(0, new Pair<String, Boolean>(filter, true));
        prev_filter_vals.get(0).value.set(0, new Pair<String, Boolean>(filter, false));
    }

    @Override
    public void generate(LinearLayout parentView, Context context) {
        // Adds no views; the text arrives only through the constructor and setFilter.
        return;
    }

    @Override
    protected boolean fillVals() {
        boolean changed = false;
        int fs = filter_vals.size();
        for(int i=0; i<fs; i++)
        {
            Pair<String, List<Object> > p = filter_vals.get(i);
            int vl = p.value.size();
            for(int j=0; j<vl; j++)
            {
                Pair<String, Boolean> pv = (Pair<String, Boolean>)p.value.get(j);
                Pair<String, Boolean> pr_f_v = (Pair<String, Boolean>) prev_filter_vals.get(i).value.get(j);

                if( pr_f_v.value.booleanValue() != pv.value.booleanValue() )
                {
                    changed = true;
                    prev_filter_vals.get(i).value.set(j, new Pair<String, Boolean >(pv.key, pv.value));
                }
            }
        }

        return changed;
    }
}
