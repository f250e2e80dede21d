/*
 * Writes string values into Android views, choosing the change to make by DataSetType. It also
 * formats yyyy-MM-dd dates using month and weekday names taken from app resources.
 * getInstance(Context) must run first: it creates the single instance and fills the shared name
 * tables that getDate and the STRING_TO_CUTE_DATE case read. getInstance() only returns that
 * instance or throws. set casts the view to the widget class each type needs, so the caller must
 * pass a matching view.
 */
package com.symetix.neoapplib.controls.viewdata;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.neoapplib.R;
import com.symetix.neoapplib.db.DataSetType;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Setting string value in View accordingly with {@link DataSetType} setType
 */
public final class Setter {

	/**
	 * Twelve month names, with element 0 for January, in the order DateFormatSymbols.setMonths
	 * expects.
	 */
	public static String[] russianMon;
	/**
	 * Eight entries because DateFormatSymbols weekday arrays are indexed by Calendar day
	 * constants, Sunday 1 to Saturday 7, which leaves element 0 unused.
	 */
	public static String[] russianWeek;

    private static Setter instance;

    public static Setter getInstance(Context cntx) {
        // Only the first call's context is read; later calls return the existing instance and
        // ignore the context passed.
        if (instance == null) {
            instance = new Setter();

            russianMon = new String[12];
            // The cast needs each string resource to be plain text, since getText returns styled
            // text as a CharSequence that is not a String.
            russianMon[0] = (String) cntx.getResources().getText(R.string.month_jan);
            russianMon[1] = (String) cntx.getResources().getText(R.string.month_feb);
            russianMon[2] = (String) cntx.getResources().getText(R.string.month_march);
            russianMon[3] = (String) cntx.getResources().getText(R.string.month_apr);
            russianMon[4] = (String) cntx.getResources().getText(R.string.month_may);
            russianMon[5] = (String) cntx.getResources().getText(R.string.month_june);
            russianMon[6] = (String) cntx.getResources().getText(R.string.month_july);
            russianMon[7] = (String) cntx.getResources().getText(R.string.month_aug);
            russianMon[8] = (String) cntx.getResources().getText(R.string.month_sept);
            russianMon[9] = (String) cntx.getResources().getText(R.string.month_okt);
            russianMon[10] = (String) cntx.getResources().getText(R.string.month_nov);
            russianMon[11] = (String) cntx.getResources().getText(R.string.month_dec);

            russianWeek = new String[8];
            russianWeek[0] = (String) cntx.getResources().getText(R.string.week_nop);
            russianWeek[1] = (String) cntx.getResources().getText(R.string.week_sunday);
            russianWeek[2] = (String) cntx.getResources().getText(R.string.week_monday);
            russianWeek[3] = (String) cntx.getResources().getText(R.string.week_tuesday);
            russianWeek[4] = (String) cntx.getResources().getText(R.string.week_wednesday);
            russianWeek[5] = (String) cntx.getResources().getText(R.string.week_thursday);
            russianWeek[6] = (String) cntx.getResources().getText(R.string.week_friday);
            russianWeek[7] = (String) cntx.getResources().getText(R.string.week_saturday);
        }

        return instance;
    }

    public static Setter getInstance() throws Exception {
        // Fails until getInstance(Context) has run, because the name tables would still be null.
        if (instance == null)
            throw new Exception("context initialisation required first");

        return instance;
    }

    /**
     * Returns dateStr as a weekday name, a comma, the day and the month name; a value with day 8
     * in month 3 becomes the russianWeek name for that weekday, then ", 8 ", then russianMon[2].
     */
    public String getDate(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // parse reads from the start and may stop before the end, so trailing text after the
            // date, such as a time, is ignored.
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            // As STRING_TO_CUTE_DATE does, a value in another form is given back as it is.
            return dateStr;
        }

        // The month and weekday names are replaced by the resource tables, so they follow the
        // app's strings instead of the default locale; all other symbols still come from that
        // locale.
        DateFormatSymbols russSymbol = new DateFormatSymbols(Locale.getDefault());
        russSymbol.setMonths(russianMon);
        russSymbol.setWeekdays(russianWeek);

        // Four or more E letters and four M letters select the full weekday and month names rather
        // than abbreviations.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEE, d MMMM", russSymbol);
        return sdf.format(date);
    }

    //view may be any type, but for some DataSetType this method must have special child class as an argument
    public void set(String value, View view, DataSetType dataType, IImageDisplayer displayer, final ISetterCallback cb) {
        // A null view makes the call do nothing.
        if (view == null)
            return;

        // A null dataType throws NullPointerException, as switching on a null enum does.
        switch (dataType) {
            case STRING_TO_TEXTVIEW_SIMPLE:
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(value);
                break;
            case STRING_TO_TEXTVIEW_HTML:
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(Html.fromHtml(value));
                break;
            case STRING_TO_TEXTVIEW_CNT:
                // A count of "0" hides the view and any other value is shown; value must not be
                // null here.
                if (!value.equals("0")) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                } else
                    view.setVisibility(View.GONE);
                break;
            case STRING_TO_HEADER_TEXTVIEW_CNT:
                // Works like the plain count case, but the text is wrapped in parentheses, so "5"
                // shows as "(5)".
                if (!value.equals("0")) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText("(" + value + ")");
                } else
                    view.setVisibility(View.GONE);
                break;
            case STRING_TO_IMAGE_BLINK:
                view.setVisibility(View.VISIBLE);
                // Only the exact string "true" leaves the view visible; any other value makes it
                // INVISIBLE, so it keeps its layout space.
                view.setVisibility(value.equals("true") ? View.VISIBLE : View.INVISIBLE);
                break;
            case STRING_TO_CUTE_DATE:
                // Uses the same date formatting as getDate; on a parse failure, non-empty text is
                // shown unchanged and empty text hides the view.
                SimpleDateFormat sdfmt = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date dt = sdfmt.parse(value);
                    DateFormatSymbols russSymbol = new DateFormatSymbols(Locale.getDefault());
                    russSymbol.setMonths(russianMon);
                    russSymbol.setWeekdays(russianWeek);
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEEE, d MMMM", russSymbol);
                    value = sdf.format(dt);
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                } catch (ParseException e) {
                    e.printStackTrace();

                    if (value != null && value.length() != 0) {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(value);
                    } else
                        view.setVisibility(View.GONE);
                }
                break;
            case STRING_TO_TEXTVIEW_MEDIUM:
                // Null or empty text hides the view instead of showing a blank line.
                if (value != null && value.length() > 0) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                } else
                    view.setVisibility(View.GONE);
                break;
            case STRING_TO_IMAGEVIEW:
                // displayer must be non-null here, unlike the OR_GONE case, which hides the view
                // when it is missing.
                displayer.displayImage(value, (ImageView) view);
                break;
            case STRING_TO_IMAGEVIEW_OR_GONE:
                final ImageView iv = (ImageView) view;
                // A missing displayer or an empty value hides the image instead of loading it.
                if (displayer != null && value != null && value.length() != 0) {
                    iv.setVisibility(View.VISIBLE);
                    displayer.displayImage(value, iv);
                } else
                    iv.setVisibility(View.GONE);
                break;
            case BOOL_TO_CHECKBOX_STATE:
                // Empty text leaves the checkbox as it is; "0" unchecks it and any other value
                // checks it.
                if (value.length() > 0) {
                    ((CheckBox) view).setChecked(!value.equals("0"));
                    // Without a callback no listener is set, so a listener set earlier on this
                    // view stays.
                    if (cb != null)
                        ((CheckBox) view).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The click has already toggled the box, so isChecked gives the
                                // new state, which is sent as a one-element array.
                                Object[] v = {((CheckBox) view).isChecked()};
                                cb.callback(DataSetType.BOOL_TO_CHECKBOX_STATE, v);
                            }
                        });
                }
                break;
            case BOOL_TO_VISIBILITY:
                // Empty text or "0" removes the view from layout with GONE; any other value shows
                // it.
                if (value.length() > 0 && !value.equals("0"))
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.GONE);
                break;
            // Other types leave the view unchanged.
            default:
                break;
        }
    }

}
