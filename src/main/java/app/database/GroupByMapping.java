/*
 * Maps a route grouping (1 day, 2 week, 3 month, 4 year), at index grouping - 1, to the case of
 * RouteDatabase.getRoutes' switch: 1 year, 2 month, 3 week; 0 keeps the day default.
 */
package app.database;

final class GroupByMapping {

    static final int[] ordinals = {0, 3, 2, 1};
}
