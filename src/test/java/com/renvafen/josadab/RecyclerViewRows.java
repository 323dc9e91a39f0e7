package com.renvafen.josadab;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a screen's track list, laid out as the user sees it.
 */
final class RecyclerViewRows {
	private RecyclerViewRows() {
	}

	static View row(Activity activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
