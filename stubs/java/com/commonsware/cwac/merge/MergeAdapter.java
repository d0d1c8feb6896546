/*
 * Joins the rows of the added adapters and views into one list, in the order they were added, with
 * an inactive piece counted as empty.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for cwac-merge's MergeAdapter (the library is not served): one ListAdapter showing
 * the rows of several adapters and single views one after another. A piece that is set inactive
 * is left out; a change in any joined adapter is passed on to the list.
 */
public class MergeAdapter extends BaseAdapter {

    private static class Piece {
        final ListAdapter adapter;
        final View view;
        final boolean enabled;
        boolean active = true;

        Piece(ListAdapter adapter, View view, boolean enabled) {
            this.adapter = adapter;
            this.view = view;
            this.enabled = enabled;
        }

        int getCount() {
            return !active ? 0 : adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> mPieces = new ArrayList<>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(new Piece(adapter, null, true));
        adapter.registerDataSetObserver(mObserver);
    }

    public void addView(View view, boolean enabled) {
        mPieces.add(new Piece(null, view, enabled));
    }

    public void setActive(View view, boolean active) {
        for (Piece piece : mPieces) {
            if (piece.view == view) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    /** The piece holding list position {@code position}, with that position made local to it. */
    private Piece find(int[] position) {
        for (Piece piece : mPieces) {
            int count = piece.getCount();
            if (position[0] < count) {
                return piece;
            }
            position[0] -= count;
        }
        // Here a position past the last row throws, so getItem, getItemId, getView,
        // getItemViewType and isEnabled throw as well. cwac-merge's MergeAdapter instead returns
        // null, -1, null, -1 or false for such a position.
        throw new IndexOutOfBoundsException("No row at this position");
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] local = {position};
        Piece piece = find(local);
        return piece.adapter != null ? piece.adapter.getItem(local[0]) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        int[] local = {position};
        Piece piece = find(local);
        return piece.adapter != null ? piece.adapter.getItemId(local[0]) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = {position};
        Piece piece = find(local);
        return piece.adapter != null ? piece.adapter.getView(local[0], convertView, parent) : piece.view;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            if (piece.adapter != null) {
                count += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = {position};
        int offset = 0;
        Piece piece = find(local);
        for (Piece other : mPieces) {
            if (other == piece) {
                break;
            }
            if (other.adapter != null) {
                offset += other.adapter.getViewTypeCount();
            }
        }
        if (piece.adapter == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = piece.adapter.getItemViewType(local[0]);
        return type < 0 ? type : offset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = {position};
        Piece piece = find(local);
        return piece.adapter != null ? piece.adapter.isEnabled(local[0]) : piece.enabled;
    }
}
