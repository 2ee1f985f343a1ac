/*
 * A quad tree node holding its box, the markers stored directly in it, and four children that are
 * either all null or all set. FBQuadTree enforces the node capacity and adds to the list.
 */
package com.torvatec.chargenow.clustering;

import com.torvatec.chargenow.data.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class FBQuadTreeNode {
    private final FBBoundingBox fbBoundingBox;
    private FBQuadTreeNode northEast;
    private FBQuadTreeNode northWest;
    private FBQuadTreeNode southEast;
    private FBQuadTreeNode southWest;
    private final List<Marker> markerList;

    public FBQuadTreeNode(FBBoundingBox fbBoundingBox) {
        this.fbBoundingBox = fbBoundingBox;
        this.markerList = new ArrayList<>();
    }

    /**
     * Only northEast is checked because subdivide always sets all four children together.
     */
    public boolean isLeaf() {
        return northEast == null;
    }

    public void subdivide() {
        // These are the midpoints of latitude and longitude. For a box with latitude 0 to 10 and
        // longitude 0 to 20, xMid is 5 and yMid is 10.
        double xMid = (fbBoundingBox.getMaxLat() + fbBoundingBox.getMinLat()) / 2.0;
        double yMid = (fbBoundingBox.getMaxLng() + fbBoundingBox.getMinLng()) / 2.0;

        // In that example the child stored as northEast covers latitude 5 to 10 and longitude 0 to
        // 10. Together the four children tile the parent, and they share the midlines.
        FBBoundingBox boundingBoxNE = new FBBoundingBox(xMid, fbBoundingBox.getMinLng(), fbBoundingBox.getMaxLat(), yMid);
        FBBoundingBox boundingBoxNW = new FBBoundingBox(fbBoundingBox.getMinLat(), fbBoundingBox.getMinLng(), xMid, yMid);
        FBBoundingBox boundingBoxSE = new FBBoundingBox(xMid, yMid, fbBoundingBox.getMaxLat(), fbBoundingBox.getMaxLng());
        FBBoundingBox boundingBoxSW = new FBBoundingBox(fbBoundingBox.getMinLat(), yMid, xMid, fbBoundingBox.getMaxLng());

        northEast = new FBQuadTreeNode(boundingBoxNE);
        northWest = new FBQuadTreeNode(boundingBoxNW);
        southEast = new FBQuadTreeNode(boundingBoxSE);
        southWest = new FBQuadTreeNode(boundingBoxSW);
    }

    /**
     * This returns the live list rather than a copy, so FBQuadTree adds markers to it directly.
     */
    public List<Marker> getMarkerList() {
        return markerList;
    }

    public FBBoundingBox getFbBoundingBox() {
        return fbBoundingBox;
    }

    public int getCount() {
        return markerList.size();
    }

    public FBQuadTreeNode getNorthEast() {
        return northEast;
    }

    public FBQuadTreeNode getNorthWest() {
        return northWest;
    }

    public FBQuadTreeNode getSouthEast() {
        return southEast;
    }

    public FBQuadTreeNode getSouthWest() {
        return southWest;
    }
}
