/*
 * Checks that DetachingRecyclerView drops its adapter once it is removed from the window, using a
 * one-item adapter inside an activity's content view.
 */
package com.draderen.avamaxalbumoffline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void letsGoOfItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter with one plain TextView row, enough for the view to hold an adapter
        // while attached.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(recyclerView);
        assertNotNull(recyclerView.getAdapter());

        // Removing the view detaches it from the window, which is what clears the adapter.
        root.removeView(recyclerView);

        assertNull(recyclerView.getAdapter());
    }
}
