/*
 * Records one collision between two drawable objects and the bounding boxes that touched, with an
 * optional contact vector and a point array.
 */
package com.dranotec.a.spatial;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Vector32;

public final class CollisionInfo {
    public DrawableObject first;
    public DrawableObject second;
    public BoundingBoxComponent firstBox;
    public BoundingBoxComponent secondBox;
    public Vector32 contact;
    public float[] point;
    
    public CollisionInfo(DrawableObject first, DrawableObject second, BoundingBoxComponent fb, BoundingBoxComponent sb) {
        this.first = first;
        this.second = second;
        this.firstBox = fb;
        this.secondBox = sb;
    }

    /**
     * The contact vector reference is stored as given, while the four-argument form leaves contact
     * null; neither constructor sets point.
     */
    public CollisionInfo(DrawableObject first, DrawableObject second, BoundingBoxComponent fb, BoundingBoxComponent sb, Vector32 contact) {
        this.first = first;
        this.second = second;
        this.firstBox = fb;
        this.secondBox = sb;
        this.contact = contact;
    }
};
