/*
 * Adapts an IListCursor to an Android list whose rows are items or separators, a separator being a
 * row whose separator column holds 0, and narrows the items with a lowercase text filter. mycount
 * scans the cursor into per-row match and is_sep flags, the visible count cnt and per-separator
 * item counts; myposition then maps a visible position to a cursor row and moves the shared cursor
 * there, which getView and isEnabled read. When more data can be loaded, one expander row follows
 * the visible rows. A UniFilter drives loading: InitTask replaces the cursor through refresh on
 * the UI thread, and LoadMoreTask appends a page to an in-memory cursor; InitTask waits while the
 * loading flag is set, and expand does not start while it is set.
 */
package com.symetix.neoapplib.controls.list;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.filter.IUniFilterListener;
import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.controls.viewdata.IImageDisplayer;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.Setter;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoapplib.utils.PairSearch;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ListUniAdapter extends BaseAdapter implements IUniFilterListener {
	
	public final static String SEPARATOR_COUNTER_COLUMN_NAME = "sepCounter";
	public Activity context;
	public IListCursor cursor;
	/**
	 * Resolved column and view ids, built from uni_params_str on the first refresh only, so later
	 * cursors reuse the column indices found in the first.
	 */
	private ListUniIdParams[] uni_params = null;
	/**
	 * One or two row descriptions from init: entry 0 for items, entry 1 for separators.
	 */
	private ListUniParams[] uni_params_str = null;
	/**
	 * Raw cursor row count, separators included, as of the last full scan.
	 */
	int allcnt;
	/**
	 * Visible row count: matching items plus kept separators, without the expander row.
	 */
	private int cnt;
	private boolean separated = false;
	int expanderid = 0;
	private boolean hide_separators = false;
	/**
	 * Column index of the row id passed to checkbox callbacks, or -1 for none.
	 */
	int itemId = -1;
	/**
	 * One pair of separator row and item count of its group per separator row, in row order; rows
	 * [S, a, b, S, c] give (0,2) and (3,1).
	 */
	private ArrayList<Pair<Integer, Integer>> sep_cnt;
	/**
	 * Cursor column index of the separator flag, or -1 when there is no separator column.
	 */
	int sep_col;
	/**
	 * Lowercased and trimmed; a length of 0 or 1 turns filtering off.
	 */
	String str_filter;
	/**
	 * Column the filter is tested against; -1 makes every item fail an active filter.
	 */
	int str_filter_col;
	/**
	 * Per raw row: whether it is a separator.
	 */
	boolean[] is_sep;
	public int layout;
	/**
	 * Per raw row: an item passes the filter, or a separator has a passing item in its group.
	 */
	boolean[] match;
	String str_filter_col_str;
	String sep_col_str;
	private IImageDisplayer displayer;
	private UniFilter filter;
	public IUniAdapterRefreshListener refreshListener;
	/**
	 * Adds one expander row after the cnt visible rows.
	 */
	boolean to_expand = false;
	/**
	 * Set while a load task runs; InitTask polls it before starting its query.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	public boolean isLoading = loading.get();

	/**
	 * Total item count reported by the filter, compared with the loaded items in shouldExpand.
	 */
	private int total;

	// item count stored for the separator at the given row, or -1 if there is none
	private int getFromSepPair(int key) {
		Integer ret = (Integer)(PairSearch.search(sep_cnt, key));
		return (ret!= null ? ret : -1);
	}

	
	public ListUniAdapter() {
		
	}
	/**
	 * Full setup: init, then refresh with the given cursor; refresh reads uni_params_str, which
	 * init stores.
	 */
	public ListUniAdapter(String sep_col, int itemId, String str_filter, String str_filter_col,
			Activity context, int layout, IListCursor cursor, ListUniParams[] uni_params,
			int expanderid, boolean hide_separators, IImageDisplayer displayer) {
		init(sep_col, itemId, str_filter, str_filter_col, context, layout, uni_params, expanderid, hide_separators, displayer);
		refresh(cursor);
		
	}

	/**
	 * Stores configuration without touching a cursor; column names are resolved later, in refresh.
	 */
	public void init(String sep_col, int itemId, String str_filter, String str_filter_col,
			Activity context, int layout, ListUniParams[] uni_params,
			int expanderid, boolean hide_separators, IImageDisplayer displayer) {
		int uni_p_length = uni_params.length;
		uni_params_str = uni_params;
		if (uni_p_length > 2) {
			throw new UnsupportedOperationException("Can not have more then two different listview types");
		} else if (uni_p_length == 0) {
			throw new UnsupportedOperationException("Can not have zero listview types");
		}
		// Two descriptions mean separator rows are drawn with the second one.
		separated = (uni_p_length == 1 ? false : true);
		// The context is passed to Setter.getInstance here, before getView uses the no-argument
		// getInstance.
		Setter.getInstance(context);
		this.itemId = itemId;
		this.expanderid = expanderid;
		this.context = context;
		this.layout = layout;
		sep_col_str = sep_col;
		// Lowercased as in resetStringFilter, which Finder needs because it lowercases only the
		// row text.
		this.str_filter = str_filter.toLowerCase().trim();
		str_filter_col_str = str_filter_col;
		this.displayer = displayer;
		this.hide_separators = hide_separators;
	}
	
	//refresh adapter's cursor with a new one
	private void refresh(IListCursor cursor) {
		// Synchronized with getView, so a row is not drawn while the cursor and counts are being
		// swapped.
		synchronized (this) {
			Log.d("ADAPTER", "TRY REFRESH");
			if (uni_params == null) {
				int uni_p_length = uni_params_str.length;
				uni_params = new ListUniIdParams[uni_p_length];
				for (int i = 0; i < uni_p_length; i++) {
					uni_params[i] = uni_params_str[i].toIdParams(cursor);
					String ids = "";
					for (int j = 0; j < uni_params[i].column.length; j++) {
						ids += uni_params[i].column[j]+", ";
					}
					Log.d("ADAPTER", ids);
					String ids_str = "";
					for (int j = 0; j < uni_params_str[i].columnName.length; j++) {
						ids_str += uni_params_str[i].columnName[j]+", ";
					}
					Log.d("ADAPTER", ids_str);
				}
			}
			Log.d("MY", "Separator column: "+sep_col_str);
			// Without a separator column every row is treated as an item.
			if (sep_col_str != null) {
				sep_col = cursor.getColumnIndex(sep_col_str);
			} else {
				sep_col = -1;
			}
			// Column indices are looked up by name again on each new cursor.
			str_filter_col = cursor.getColumnIndex(str_filter_col_str);
			// The previous cursor is closed here, so no one may keep reading it.
			if (this.cursor != null) this.cursor.close();
			this.cursor = cursor;
			// Counts and the expander flag are recomputed before the listener hears of the new
			// cursor.
			cnt = mycount();
			to_expand = shouldExpand();
			Log.d("ADAPTER", "END REFRESH");
			if (refreshListener != null) refreshListener.refreshed(this.cursor);
		}
	}
	
	/**
	 * Applies a new filter to the current cursor without re-querying; it does not call
	 * notifyDataSetChanged itself.
	 */
	public void resetStringFilter(String str_filter) {
		this.str_filter = str_filter.toLowerCase().trim();
		cnt = mycount();
		to_expand = shouldExpand();
	} 
	
	/**
	 * Scans every cursor row from the first, rebuilding match, is_sep and sep_cnt, and returns the
	 * visible count; with no cursor it returns 0.
	 */
	private int mycount() {
		int k = 0;
		if (cursor == null) {
			allcnt = 0;
		} else {
			allcnt = cursor.getCount();
			match = new boolean[allcnt];
			is_sep = new boolean[allcnt];
			cursor.moveToFirst();
			int start_sep_count = -1;
			int sep_count = 0;
			sep_cnt = new ArrayList<Pair<Integer,Integer>>();
			for (int i = 0; i < allcnt; i++) {
				is_sep[i] = false;
				// A separator closes the previous group's pair and starts a new count; items
				// before the first separator are counted but get no pair.
				if (sep_col > -1 && cursor.getInt(sep_col) == 0) {
					is_sep[i] = true;
					if (start_sep_count != -1) sep_cnt.add(new Pair<Integer, Integer>(start_sep_count, sep_count));
					start_sep_count = i;
					sep_count = 0;
				} else {
					sep_count++;
				}
				// Separators get a text match here too, but the backward pass overwrites it.
				match[i] = str_filter.length() <= 1 ||
						(str_filter_col != -1 && Finder.check(cursor.getString(str_filter_col), str_filter));
				cursor.moveToNext();
			}
			// Closes the last group, so sep_cnt holds exactly one pair per separator row.
			if (start_sep_count != -1) sep_cnt.add(new Pair<Integer, Integer>(start_sep_count, sep_count));
			// Backward pass: a separator's match is true only if a matching item follows it before
			// the next separator, so myposition skips empty groups. k counts matching items plus
			// the separators myposition keeps: with a filter those with matches, else every one.
			boolean needflag = false;	
			k = 0;
			// Rows [S, a, b, S, c] with only c matching: c makes k 1, the second S makes k 2 and
			// keeps match true, the first S stays false; cnt is 2. With no filter all 5 rows
			// count.
			for (int i = allcnt-1; i >=0; i--) {
				if (!is_sep[i]) {
					if (match[i]) {
						needflag = true;
						k++;
					}
				}
				else {
					if (needflag || str_filter.length() <= 1) k++;
					match[i] = needflag;
					needflag = false;
				}
			}
		}
		
		return k;
	}
	
	/**
	 * Extends match and is_sep to rows appended since the last scan, scanning only those rows, and
	 * returns the previous cnt plus the new visible rows without storing it.
	 */
	private int expandMycount() {
		int cnt;
		if (cursor != null) {
			int newallcnt = cursor.getCount();
			if (allcnt == newallcnt) {
				cnt = this.cnt;
			} else {
				boolean[] newmatch = new boolean[newallcnt];
				boolean[] newis_sep = new boolean[newallcnt];
				System.arraycopy(match, 0, newmatch, 0, allcnt);
				System.arraycopy(is_sep, 0, newis_sep, 0, allcnt);
				cursor.moveToPosition(allcnt);
				int start_sep_count = -1;
				int sep_count = 0;
				// The last group is reopened so items appended after the last separator keep
				// adding to its count.
				if (sep_cnt.size() > 0) {
					Pair<Integer, Integer> sc = sep_cnt.get(sep_cnt.size()-1);
					start_sep_count = sc.key;
					sep_count = sc.value;
					sep_cnt.remove(sep_cnt.size()-1);
				}
				for (int i = allcnt; i < newallcnt; i++) {
					newis_sep[i] = false;
					if (sep_col > -1 && cursor.getInt(sep_col) == 0) {
						newis_sep[i] = true;
						if (start_sep_count != -1) sep_cnt.add(new Pair<Integer, Integer>(start_sep_count, sep_count));
						start_sep_count = i;
						sep_count = 0;
					} else {
						sep_count++;
					}
					newmatch[i] = str_filter.length() <= 1 ||
							(str_filter_col != -1 && Finder.check(cursor.getString(str_filter_col), str_filter));
					cursor.moveToNext();
				}
				if (start_sep_count != -1) sep_cnt.add(new Pair<Integer, Integer>(start_sep_count, sep_count));
				for (int i = 0; i < sep_cnt.size(); i++) Log.d("ADAPTER", "SEP_CNT: "+sep_cnt.get(i).key+" "+sep_cnt.get(i).value);
				boolean needflag = false;	
				int k = 0;
				// Backward pass over the new rows only, with the same separator rule as mycount.
				for (int i = newallcnt-1; i >= allcnt; i--) {
					if (!newis_sep[i]) {
						if (newmatch[i]) {
							needflag = true;
							k++;
						}
					}
					else {
						if (needflag) k++;
						newmatch[i] = needflag;
						needflag = false;
					}
				}
				is_sep = newis_sep;
				match = newmatch;
				cnt = this.cnt+k;
			}
		} else {
			cnt = 0;
		}
		return cnt;
	}
	
	/**
	 * Maps a visible position to its raw row and moves the shared cursor there. With a filter it
	 * counts true match entries from row 0: match [F,F,F,T,T] and pos 1 give row 4. pos must be
	 * below cnt, which equals the number of true entries.
	 */
	public int myposition(int pos) {
		if (str_filter.length() > 1) {
			int sum = 0;
			int i = 0;
			while (true) {
				if (match[i++]) sum++;
				if (sum == pos+1) {
					pos = i - 1;
					cursor.moveToPosition(pos);
					break;
				}
			}
		} else {
			cursor.moveToPosition(pos);
		}
		return pos;
	}
	
	/**
	 * When to_expand is set, the expander is the last row.
	 */
	@Override
	public int getCount() {
		synchronized (this) {
			return (to_expand ?
					  cnt + 1
					: cnt);
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View newView(Context context, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		return layoutInflater.inflate(layout, parent, false);
	}

	/**
	 * Child views in a fixed order: item ids, separator ids, the item part, the separator part,
	 * then the expander; getView indexes this list by those offsets.
	 */
	static class ViewHolder {
		ArrayList<View> views = new ArrayList<View>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (this) {
			View view;
			ViewHolder holder;
			if (convertView != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = newView(context, parent);
				holder = new ViewHolder();
				/* get view´s children */
				for (ListUniIdParams param: uni_params) {
					if (param.id != null) {
						for (int viewid: param.id) {
							View viewtoset = view.findViewById(viewid);
							holder.views.add(viewtoset);
						}
					}
				}
				for (ListUniIdParams param: uni_params) {
					View viewtoset = view.findViewById(param.part_id);
					holder.views.add(viewtoset);
				}
				if (expanderid != 0) {
					View viewtoset = view.findViewById(expanderid);
					holder.views.add(viewtoset);
				}
				view.setTag(holder);
			}
			/* set view´s data */
			 
			int pos = (position < cnt ? myposition(position) : position);
	
			// Expander row: blid = l1+l2 is the first part_id slot, so the part views are hidden
			// and the expander after them shown.
			if (position >= cnt) {
				int l1 = 0;
				if (uni_params[0].id != null) l1 = (uni_params[0].id).length;
				int l2 = 0;
				if (separated && uni_params[1].id != null) l2 = (uni_params[1].id).length;
				int blid  = l1+l2;
				(holder.views.get(blid)).setVisibility(View.GONE);
				if (separated) (holder.views.get(blid+1)).setVisibility(View.GONE);
				if (expanderid != 0) {
					(holder.views.get(blid+uni_params.length)).setVisibility(View.VISIBLE);
				}
			} else {
				// For positions below cnt the cursor already sits on this row, moved there by
				// myposition; rows count as items when there is no separator column.
				int sepValue = 1;
				if (sep_col > -1) {
					sepValue = cursor.getInt(sep_col);
				}
				
				// Separator: fill the separator views from entry 1, hide the item part and show
				// the separator part.
				if (sepValue == 0) {
					int id_shift = uni_params[0].id.length; 
					ListUniIdParams p = uni_params[1];
					int id_l = p.id.length;
					for (int i = 0; i < id_l; i++) {
						IStringDataMonade monade = p.monades[i];
						if (p.setType[i] != DataSetType.FAKE) {
							View viewtoset = holder.views.get(id_shift+i);
							try {
								int col_i = p.column[i];
								// Column -2 stands for the unfiltered item count of this
								// separator's group, looked up by its raw row.
								if (col_i == -2) {
									String data = ""+getFromSepPair(pos);
									if (monade != null) data = monade.apply(data);
									Setter.getInstance().set(data, viewtoset, p.setType[i], displayer, null);
								} else {
									String data = cursor.getString(col_i);
									if (monade != null) data = monade.apply(data);
									Setter.getInstance().set(data, viewtoset, p.setType[i], displayer, null);
								}
							} catch (Exception e) {
								// Only logged; the remaining views are still filled.
								e.printStackTrace();
							}
						}
					}
					(holder.views.get(id_shift+id_l)).setVisibility(View.GONE);
					View viewtoblind = holder.views.get(id_shift+id_l+1);
					// With hide_separators, a separator whose group has no items is hidden, though
					// its row stays in the count.
					if (hide_separators && getFromSepPair(pos) == 0) {
						viewtoblind.setVisibility(View.GONE);			
					} else {
						viewtoblind.setVisibility(View.VISIBLE);			
					}
					if (p.backgroundResourceSetter != null) {
						p.backgroundResourceSetter.setBackground(viewtoblind, false, false, false, false);
					}
					if (expanderid != 0) {
						(holder.views.get(id_shift+id_l+2)).setVisibility(View.GONE);
					}
				} else {
					// Item: views from index 0 use entry 0; the item part is shown and the
					// separator part hidden.
					int id_shift = 0; 
					ListUniIdParams p = uni_params[0];
					int id_l = p.id.length;
					for (int i = 0; i < id_l; i++) {
						if (p.setType[i] != DataSetType.FAKE) {
							View viewtoset = holder.views.get(i); 
							final int col_i = p.column[i];
							// Row, column and row id are captured now because the callback can run
							// after the cursor has moved on.
							final int raw_i = cursor.getPosition();
							int tempId = -1;
							if (itemId > -1) tempId = cursor.getInt(itemId);
							final int the_id = tempId;
							final ISetterCallback theCallBack = p.callbacks[i];
							IStringDataMonade monade = p.monades[i];
							String data = cursor.getString(col_i);
							if (monade != null) data = monade.apply(data);
							try {
								Setter.getInstance().set(data, viewtoset, p.setType[i], displayer, new ISetterCallback() {	
									@Override
									public void callback(DataSetType type, Object[] args) {
										// Locks the adapter so the callback's cursor moves do not
										// interleave with getView.
										synchronized (ListUniAdapter.this) {
											switch (type) {										
												case BOOL_TO_CHECKBOX_STATE:
													// The shared cursor goes to the clicked row and back
													// to prevPos afterwards, since getView relies on its
													// position.
													int prevPos = cursor.getPosition();
													cursor.moveToPosition(raw_i);
													if ((Boolean)args[0]) {
														// Only a real change writes "1" or "0" and reports
														// the row id and new state; there is no report
														// without a callback or when the row id is -1.
														if (!cursor.getString(col_i).equals("1")) {
															cursor.setString(raw_i, col_i, "1");
															if (theCallBack != null && the_id != -1) {
																Object[] a = {the_id, true};
																theCallBack.callback(DataSetType.BOOL_TO_CHECKBOX_STATE, a);
															}
														}
													}  else {
														if (!cursor.getString(col_i).equals("0")) {
															cursor.setString(raw_i, col_i, "0");
															if (theCallBack != null && the_id != -1) {
																Object[] a = {the_id, false};
																theCallBack.callback(DataSetType.BOOL_TO_CHECKBOX_STATE, a);
															}
														}
													}
													cursor.moveToPosition(prevPos);
												break;
												default:
												break;
											}
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// With separators, id_shift becomes the separator id count, so l1+l2 is the
					// item part and the next slot the separator part.
					if (separated) {
						if (uni_params[1].id != null) id_shift = (uni_params[1].id).length;
						(holder.views.get(id_shift+id_l+1)).setVisibility(View.GONE);
					}
					View viewtoblind = holder.views.get(id_shift+id_l);
					viewtoblind.setVisibility(View.VISIBLE);
					if (p.backgroundResourceSetter != null) {
						boolean first_after_sep = false;
						boolean last_before_sep = false;
						// Neighbours are tested by moving the shared cursor to the previous and
						// next visible rows, then back to this one.
						if (sep_col > -1) {
							if (position == 0) {
								first_after_sep = true;
							} else {
								myposition(position-1);
								if (cursor.getInt(sep_col) == 0) {
									first_after_sep = true;
								}
								if (position+1 >= cnt) {
									last_before_sep = true;
								} else {
									myposition(position+1);
									if (cursor.getInt(sep_col) == 0) {
										last_before_sep = true;
									}
								}
								myposition(position);
							}
						}
						myposition(position);
						// First and last in the whole list come from the visible position and cnt.
						p.backgroundResourceSetter.setBackground(viewtoblind, position == 0, position+1 >= cnt, first_after_sep, last_before_sep);
					}
					// Without separators the expander sits at l1+1, with them at l1+l2+2.
					if (expanderid != 0) {
						(holder.views.get(id_shift+id_l+uni_params.length)).setVisibility(View.GONE);
					}
				}
			}
			return view;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Separators and the expander row past the end are disabled; a visible position is mapped
		// to its row first.
		return !(to_expand && position >= cnt) && !is_sep[myposition(position)];
	}

	/**
	 * False because separators and the expander row are disabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public void filterChanged(UniFilter filter) {

	}
	
	/**
	 * Keeps the filter for later requery and expand calls and reloads from it in the background.
	 */
	@Override
	public synchronized void filterApplied(UniFilter filter) throws ClientProtocolException, IOException, JSONException, URISyntaxException {
		this.filter = filter;
		new InitTask().execute(new String[]{});
	}	
	
	/**
	 * Reloads with the filter last passed to filterApplied.
	 */
	public synchronized void requery() {
		new InitTask().execute(new String[]{});
	}
	
	/**
	 * True before the first load, or when an in-memory cursor holds fewer items than total. Total
	 * 50, allcnt 23 with 3 separators: 20 loaded, so expand.
	 */
	public boolean shouldExpand() {
		// sep_cnt.size() equals the number of separator rows, so allcnt minus it is the loaded
		// item count.
		return  (sep_cnt == null || cursor == null ||
				((total - (allcnt - sep_cnt.size())) > 0) &&
				(cursor instanceof InMemListCursor));
	}
	
	/**
	 * Starts loading the next page only when no load is running, a filter is set and the in-memory
	 * cursor holds fewer items than total.
	 */
	public void expand() throws ClientProtocolException, IOException, JSONException, URISyntaxException {
		if (!loading.get() && filter != null && cursor instanceof InMemListCursor && shouldExpand()) {
			new LoadMoreTask().execute(new String[]{});
		}
	}
	
	/**
	 * Fetches the next page in the background and appends it to the in-memory cursor on the UI
	 * thread.
	 */
	private class LoadMoreTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			// Runs inside execute, before the background work, so a repeated expand call already
			// sees the flag.
			loading.set(true);
			Log.d("ASYNC", "LoadMoreTask onprexec");
		};	
		
		@Override
		protected void onPostExecute(Integer result) {
			// The append Runnable was posted during doInBackground, so it runs before this and
			// notifyDataSetChanged sees the new rows.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
			// Also cleared after a failed query, since doInBackground catches the checked
			// exceptions and returns.
			loading.set(false);
		};	

		@Override
		protected void onCancelled() {
			Log.d("ASYNC", "LoadMoreTask onpcancelled");
		};	
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				List<InMemRaw> l = ((InMemListCursor)cursor).getInMemList();
				InMemRaw lastraw = null;
				if (l.size() > 0) lastraw = l.get(l.size() - 1);
				// Offset is the number of loaded items (allcnt less separators); the last loaded raw
				// is passed along with it.
				final IListCursor c = ListUniAdapter.this.filter.queryWithCursor(allcnt - sep_cnt.size(), lastraw);
				c.moveToFirst();
				// A result of any other cursor type is dropped.
				if (c instanceof InMemListCursor) {
					final int newtotal = ListUniAdapter.this.filter.getTotal();
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Rows and counts change on the UI thread, where getView reads them.
							((InMemListCursor) cursor).appendList(((InMemListCursor) c).getInMemList());
							total = newtotal;
							cnt = mycount();
							to_expand = shouldExpand();
						}
					});
				} 
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return 0;
		};	
		
	}	
	
	/**
	 * Runs the filter's full query in the background and installs the result with refresh on the
	 * UI thread.
	 */
	private class InitTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			
		};	
		
		@Override
		protected void onPostExecute(Integer result) {
			// Releases the flag taken in doInBackground, also after a caught failure.
			loading.set(false);
		};	
		
		@Override
		protected void onCancelled() {
			Log.d("ASYNC", "LoadMoreTask onpcancelled");
		};	
		
		@Override
		protected Integer doInBackground(String... params) {
			// Polls every 100 ms until a running load finishes, then takes the flag itself.
			while (loading.get() == true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
			loading.set(true);
			try {
				synchronized (this) {
					final IListCursor c = ListUniAdapter.this.filter.queryWithCursor();
					c.moveToFirst();
					// total is set here on the background thread, before refresh recounts on the
					// UI thread.
					total = ListUniAdapter.this.filter.getTotal();
					if (c != null) {
						context.runOnUiThread(new Runnable() {
										
							@Override
							public void run() {
								// refresh closes the old cursor and recounts; notifyDataSetChanged
								// then redraws the list.
								refresh(c);
								notifyDataSetChanged();
							}
						});
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return 0;
		};	
		
	}	


}
