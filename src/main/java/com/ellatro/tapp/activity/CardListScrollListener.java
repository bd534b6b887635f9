/*
 * Clears the card selection when the user starts dragging the list. It sets selectedPosition to -1
 * and notifies the adapter, so the rows redraw with no card selected.
 */
package com.ellatro.tapp.activity;

import android.widget.AbsListView;

import com.ellatro.tapp.helpers.Feedback;

class CardListScrollListener implements AbsListView.OnScrollListener {
    final CardListActivity activity;

    CardListScrollListener(CardListActivity cardListActivity) {
        activity = cardListActivity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the finger-drag state counts; fling and idle changes leave the selection alone.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            Feedback.log("scroll state changed");

            activity.selectedPosition = -1;

            activity.adapter.notifyDataSetChanged();
        }
    }
}
