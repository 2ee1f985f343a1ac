/*
 * Builds a quad tree from the markers once, then on each query splits the visible region into a
 * grid whose size depends on the zoom. It collects the markers in each cell through the tree. Each
 * non-empty cell becomes either one PoiMarker or a ClusterMarker placed at the mean position of
 * the cell's markers. The result pairs the point list first and the cluster list second.
 */
package com.torvatec.chargenow.clustering;

import android.support.v4.util.Pair;

import com.torvatec.chargenow.data.model.ClusterMarker;
import com.torvatec.chargenow.data.model.Marker;
import com.torvatec.chargenow.data.model.PoiMarker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class FBClusteringManager {
    private FBQuadTree tree;

    /**
     * These are running coordinate sums for the cell being processed. The anonymous callback
     * writes them, since it cannot assign to a local variable, and getCluster reads them.
     */
    private double totalLatitude = 0.0;
    private double totalLongitude = 0.0;

    public FBClusteringManager(List<Marker> markerList) {
        addAnnotation(markerList);
    }

    private void addAnnotation(List<Marker> markerList) {
        tree = new FBQuadTree();
        for (Marker marker : markerList) {
            tree.insertAnnotation(marker);
        }
    }

    public Pair<List<Marker>, List<Marker>> clusteredAnnotationsWithinMapRect(
            VisibleRegion visibleRegion, double zoomLevel, int minimumClusterCount) {

            double outerMinX = visibleRegion.latLngBounds.southwest.latitude;
            double outerMaxX = visibleRegion.latLngBounds.northeast.latitude;
            double outerMinY = visibleRegion.latLngBounds.southwest.longitude;
            double outerMaxY = visibleRegion.latLngBounds.northeast.longitude;

        List<Marker> clusterMarkerList = new ArrayList<>();
        List<Marker> poiMarkerList = new ArrayList<>();

        double latSpan = outerMaxX - outerMinX;
        double longSpan = outerMaxY - outerMinY;

        Pair<Integer, Integer> pairRowAndColumns = calculateAreaByZoomLevel(zoomLevel);

        int columns = pairRowAndColumns.first;
        int rows = pairRowAndColumns.second;

        // The latitude span is divided by columns and the longitude span by rows. At zoom 8 the
        // grid is 3 by 2, so a 3-degree latitude span gives 1-degree cells and there are six cells
        // in all.
        double latChunk = latSpan / columns;
        double longChunk = longSpan / rows;

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                // The sums are reset so that each cell's mean uses only that cell's own markers.
                totalLatitude = 0.0;
                totalLongitude = 0.0;

                double innerMinX = outerMinX + x * latChunk;
                double innerMaxX = innerMinX + latChunk;
                double innerMinY = outerMinY + y * longChunk;
                double innerMaxY = innerMinY + longChunk;

                FBBoundingBox mapBox = new FBBoundingBox(innerMinX, innerMinY, innerMaxX, innerMaxY);
                final List<Marker> annotations = new ArrayList<>();

                // Because contains is inclusive, a marker lying exactly on a cell boundary is
                // collected by both neighbouring cells.
                tree.enumerateAnnotationsInBox(mapBox, new FBQuadTree.EnumerateBlock() {
                    @Override
                    public void execute(Marker marker) {
                        totalLatitude += marker.getPosition().latitude;
                        totalLongitude += marker.getPosition().longitude;

                        annotations.add(marker);
                    }
                });

                int count = annotations.size();

                // A count from 1 up to minimumClusterCount yields a single PoiMarker built from
                // the first marker only, so the cell's other markers get no marker here. With a
                // minimum of 3 and two markers in a cell, only one point is returned.
                if (count > 0 && count <= minimumClusterCount) {
                    Marker marker = getGenericMarker(annotations.get(0));
                    poiMarkerList.add(marker);
                } else if (count > 0) {
                    ClusterMarker clusterMarker = getCluster(count, annotations);
                    clusterMarkerList.add(clusterMarker);
                }
            }
        }

        return new Pair<>(poiMarkerList, clusterMarkerList);
    }

    private Pair<Integer, Integer> calculateAreaByZoomLevel(double zoomLevel) {
        int columns;
        int rows;

        // Zoom 5 or less gives 2 columns by 1 row, zoom up to 10 gives 3 by 2, and anything higher
        // gives 5 by 4.
        if (zoomLevel <= 5) {
            columns = 2;
            rows = 1;
        } else if (zoomLevel <= 10) {
            columns = 3;
            rows = 2;
        } else {
            columns = 5;
            rows = 4;
        }

        return new Pair<>(columns, rows);
    }

    private PoiMarker getGenericMarker(Marker genericMarker) {
        PoiMarker marker = new PoiMarker(genericMarker.getPosition());
        marker.setId(genericMarker.getId());

        return marker;
    }

    private ClusterMarker getCluster(int count, List<Marker> annotations) {
        // The position is the arithmetic mean of the sums filled during enumeration. For example,
        // latitudes 10 and 12 give 11.
        LatLng coordinate = new LatLng(totalLatitude / count, totalLongitude / count);
        ClusterMarker clusterMarker = new ClusterMarker(annotations);
        clusterMarker.setPosition(coordinate);
        return clusterMarker;
    }
}
