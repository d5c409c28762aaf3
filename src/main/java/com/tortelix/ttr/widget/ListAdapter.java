/*
 * Shows a list of items as rows of one layout. getView inflates that layout only when the list
 * view offers no recycled row, then passes the row, its position and its item to the subclass's
 * fillView. setList swaps the backing list and notifies observers, so getCount and getItem read
 * from the current list.
 */
package com.tortelix.ttr.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items shown one row layout each; subclasses fill a row from its item.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
	private final Context context;
	private final int rowLayout;
	private List<T> list = new ArrayList<T>();

	public ListAdapter(Context context, int rowLayout) {
		this.context = context;
		this.rowLayout = rowLayout;
	}

	protected abstract void fillView(View view, int position, T item);

	/**
	 * Replaces the items and redraws the list.
	 */
	public void setList(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView may still show an earlier item, so fillView has to set every part
		// of the row it uses.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
		fillView(view, position, getItem(position));
		return view;
	}
}
