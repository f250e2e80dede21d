/*
 * Shows each filter as a label followed by one checkbox per value, and tracks which values are
 * checked. The constructor builds two lists that match by index: filter_vals is the current state,
 * with every value checked, and prev_filter_vals is the last reported state, with every value
 * unchecked. generate builds the checkboxes from filter_vals and keeps the parent view. fillVals
 * reads the boxes back into filter_vals, returns whether any flag differs from prev_filter_vals,
 * and then brings prev up to date. setFilter changes filter_vals by filter key and value name.
 */
package com.symetix.main.nkt.activities.filters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduleFilter extends UniFilter{
    /**
     * Set by generate and searched by fillVals for checkboxes; while it is null, fillVals reads no
     * boxes and only compares the stored states.
     */
    private LinearLayout parView = null;
    private List<Pair<String, List<Object> > > prev_filter_vals = new ArrayList<Pair<String, List<Object> > >();

    public ScheduleFilter(List<Pair<String, List<Object> > > filters)
    {
        super(filters);
        filter_vals = new ArrayList<Pair<String, List<Object> > >();
        prev_filter_vals = new ArrayList<Pair<String, List<Object> > >();

        // Both lists get one entry per filter, in the same order, with one Pair per value, and
        // generate and fillVals rely on this alignment by index.
        for(Pair<String, List<Pair<Object, Integer> > >  p : this.filters)
        {
            List<Object > checked_list = new ArrayList< Object >();
            List<Object > unchecked_list = new ArrayList< Object >();

            for(Pair<Object, Integer> pv : p.value) {
                // Only the value's key is kept, as a String; its Integer is not used here, and a
                // null key stays null in both lists.
                String toset = null;
                if( pv.key != null )
                    toset = pv.key.toString();

                checked_list.add(new Pair<String, Boolean>(toset, true));
                unchecked_list.add(new Pair<String, Boolean>(toset, false));
            }

            filter_vals.add(new Pair<String, List<Object> >(p.key, checked_list));
            // Prev starts unchecked while the current state starts checked, so the first fillVals
            // returns true as long as any box stays checked.
            prev_filter_vals.add(new Pair<String, List<Object> >(p.key, unchecked_list));
        }
    }

    private String getFilterTitle(Context context, String filter_key) {
        Log.d("FILTER", "get filter title: "+filter_key);
        return filter_key;
    }


    @Override
    public void generate(LinearLayout parentView, Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        int fs = filters.size();
        // Views are cleared first so that a repeated call does not append a second set of
        // controls.
        parentView.removeAllViews();

        for(int i=0; i<fs; i++)
        {
            Pair<String, List<Pair<Object,Integer> > > p = filters.get(i);

            List<Object> checked_list = new ArrayList<Object>();

            View v = layoutInflater.inflate(R.layout.alib_filter_label, null, false);
            TextView tv = (TextView)v.findViewById(R.id.filter_label);
            tv.setText(getFilterTitle(context, p.key));
            parentView.addView(v);

            int vl = p.value.size();
            for(int j=0; j<vl; j++)
            {
                v = layoutInflater.inflate(R.layout.alib_filter_checkbox, null, false);
                CheckBox chb = ((CheckBox)v.findViewById(R.id.filter_checkbox));
                chb.setTextColor(Color.BLACK);

                try
                {
                    // If the font asset can't be loaded, the exception is swallowed and the
                    // checkbox keeps its default typeface.
                    Typeface tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
                    chb.setTypeface(tf);
                }
                catch(Exception e)
                {

                }

                Pair<Object, Integer> pv = p.value.get(j);
                // A null key, kept by the constructor, shows an empty label.
                String text = pv.key != null ? pv.key.toString() : null;
                chb.setText(text);

                // The box shows the stored state, so values changed by setFilter before generate
                // appear with that state.
                boolean checked = ((Pair<String, Boolean>)filter_vals.get(i).value.get(j)).value;
                chb.setChecked(checked);

                checked_list.add(new Pair<String, Boolean>(text, checked));
                // the id encodes the filter index and the value index
                chb.setId(i*100 + j);
                parentView.addView(v);
            }
        }

        parView = parentView;
    }

    /**
     * Walks the tree depth-first and collects views of the given class in layout order; a matching
     * view is not searched further, and a null parent gives an empty list.
     */
    private <T extends View> List<T> getChildrenByInstance(ViewGroup par, Class<T> inst)
    {
        List<T> result = new ArrayList<T>();

        if (null != par) {
            int childCount = par.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View child = par.getChildAt(i);
                if (inst.isInstance(child))
                    result.add(inst.cast(child));
                else if (child instanceof ViewGroup)
                    for (T ret : getChildrenByInstance((ViewGroup) child, inst))
                        result.add(ret);
            }
        }

        return result;
    }

    @Override
    protected boolean fillVals()
    {
        List<CheckBox> checkboxes = getChildrenByInstance(parView, CheckBox.class);

        for(CheckBox chb : checkboxes)
        {
            int id = chb.getId();
            // Decodes the id set in generate: id 203 maps to filter 2, value 3, which holds only
            // while each filter has at most 100 values.
            Pair<String, Boolean> chp = (Pair<String, Boolean>)( filter_vals.get(id/100).value.get(id%100) );
            chp.value = chb.isChecked();
        }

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

                // Each differing value is copied into prev, so a second call with no box changed
                // returns false.
                if( pr_f_v.value.booleanValue() != pv.value.booleanValue() )
                {
                    changed = true;
                    prev_filter_vals.get(i).value.set(j, new Pair<String, Boolean >(pv.key, pv.value));
                }
            }
        }

        return changed;
    }

    /**
     * For each filter whose key matches an entry of filter_v, copies the flag of the first value
     * with an equal name; filters and values not named keep their state. After generate, the next
     * fillVals overwrites these flags with the checkbox states, so call this before generate for
     * them to show.
     */
    public void setFilter(List<Pair<String, List<Pair<String, Boolean> > > > filter_v)
    {
        for(Pair<String, List<Object> > p : filter_vals)
        {
            int vl = p.value.size();

            for(Pair<String, List<Pair<String, Boolean> > > set_f : filter_v)
            {
                if( set_f.key.equals(p.key))
                {
                    for (int j = 0; j < vl; j++) {
                        Pair<String, Boolean> pv = (Pair<String, Boolean>) p.value.get(j);

                        for (Pair<String, Boolean > set_fv : set_f.value)
                        {
                            if( set_fv.key.equals(pv.key) )
                            {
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
