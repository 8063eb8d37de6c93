/*
 * Deletes one route's waypoints from RouteDatabase over its start-to-end time range. It then
 * removes that Track from the fragment's adapter and calls onLoadFailed on the host activity when
 * the activity implements RouteListener.
 */
package com.pelvador.igotugps.ui.route;

import android.util.Range;

import androidx.fragment.app.FragmentActivity;

import app.database.RouteDatabase;
import app.database.Track;

import java.util.List;

public final class RemoveRouteTask implements Runnable {
                public final RouteListFragment fragment;
                public final Track route;

                @Override
                public final void run() {
                    Track copyRoute = this.route;
                    Range timeRange = new Range<>(copyRoute.getStartTime(), copyRoute.getEndTime());
                    RouteDatabase.removeWaypoints(null,
                            copyRoute.getId(), timeRange);

                    RouteListFragment fr = this.fragment;
                    // Clearing selectedIndex means the next row click passes the fragment's check
                    // and loads points again.
                    fr.selectedIndex = -1;
                    RouteSummaryAdapter recyclerView = fr.adapter;
                    for (int index = 0; index < recyclerView.getItemCount(); ++index) {
                        // Matches by identity, so only this exact Track instance is removed; the
                        // loop stops at the first match, so the notified index is that row.
                        if (recyclerView.getItem(index) == copyRoute) {
                            List<Track> items = recyclerView.items;
                            // The list shrinks before notifyItemRemoved, so the adapter's count
                            // already matches the removal.
                            items.remove(copyRoute);
                            recyclerView.notifyItemRemoved(index);
                            break;
                        }
                    }

                    FragmentActivity activity = fr.getActivity();
                    if (activity instanceof RouteListFragment.RouteListener) {
                        ((RouteListFragment.RouteListener) activity).onLoadFailed();
                    }

                }

                public RemoveRouteTask(RouteListFragment fragment, Track route) {
                    this.fragment = fragment;
                    this.route = route;
                }
            }
