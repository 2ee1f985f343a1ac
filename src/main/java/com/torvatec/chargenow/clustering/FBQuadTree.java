/*
 * A point quad tree of markers. Each node holds up to eight markers itself; once full, it is
 * subdivided and later markers go to the first child whose box contains them. Queries descend only
 * into nodes whose box intersects the query box, and they report each contained marker through a
 * callback.
 */
package com.torvatec.chargenow.clustering;

import com.torvatec.chargenow.data.model.Marker;
import com.google.android.gms.maps.model.LatLng;

public class FBQuadTree {
    private static final int K_NODE_CAPACITY = 8;
    private final FBQuadTreeNode rootNode;

    public FBQuadTree() {
        // The root spans -1000 to 1000 on both axes, which covers every valid latitude and
        // longitude.
        FBBoundingBox boundingBox = new FBBoundingBox(-1000, -1000, 1000, 1000);
        rootNode = new FBQuadTreeNode(boundingBox);
    }

    public void insertAnnotation(Marker marker) {
        insertAnnotation(marker, rootNode);
    }

    private boolean insertAnnotation(Marker marker, FBQuadTreeNode node) {
        LatLng position = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        boolean done;

        // A marker outside this node's box returns false. At the root, such a marker is not stored
        // anywhere.
        if (!node.getFbBoundingBox().contains(position)) {
            done = false;
        } else if (node.getCount() < K_NODE_CAPACITY) {
            node.getMarkerList().add(marker);
            done = true;
        } else {
            // A node is subdivided only once, and its eight markers stay in it rather than moving
            // down into the children.
            if (node.isLeaf()) {
                node.subdivide();
            }

            done = analyseAnnotation(marker, node);
        }

        return done;
    }

    private boolean analyseAnnotation(Marker marker, FBQuadTreeNode node) {
        // The children are tried in a fixed order. Child boxes share their midlines inclusively,
        // so a point on a midline goes to the first child that contains it and is stored exactly
        // once.
        if (insertAnnotation(marker, node.getNorthEast())) {
            return true;
        } else if (insertAnnotation(marker, node.getNorthWest())) {
            return true;
        } else if (insertAnnotation(marker, node.getSouthEast())) {
            return true;
        } else if (insertAnnotation(marker, node.getSouthWest())) {
            return true;
        }

        return false;
    }

    public void enumerateAnnotationsInBox(FBBoundingBox fbBoundingBox, EnumerateBlock block) {
        enumerateAnnotationsInBox(fbBoundingBox, rootNode, block);
    }

    public void enumerateAnnotationsInBox(FBBoundingBox fbBoundingBox, FBQuadTreeNode node, EnumerateBlock block) {
        // Markers of an intersecting node are still tested one by one, because the node's box may
        // be larger than the query box.
        if (node.getFbBoundingBox().intersection(fbBoundingBox)) {
            for (Marker marker : node.getMarkerList()) {
                if (fbBoundingBox.contains(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))) {
                    block.execute(marker);
                }
            }

            if (!node.isLeaf()) {
                enumerateAnnotationsInBox(fbBoundingBox, node.getNorthEast(), block);
                enumerateAnnotationsInBox(fbBoundingBox, node.getNorthWest(), block);
                enumerateAnnotationsInBox(fbBoundingBox, node.getSouthEast(), block);
                enumerateAnnotationsInBox(fbBoundingBox, node.getSouthWest(), block);
            }
        }
    }

    interface EnumerateBlock {
        void execute(Marker marker);
    }
}
