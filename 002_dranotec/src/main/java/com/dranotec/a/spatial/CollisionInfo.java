package com.dranotec.a.spatial;

import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Vector32;

public final class CollisionInfo {
    public DrawableObject first;
    public DrawableObject second;
    public BoundingBox firstBox;
    public BoundingBox secondBox;
    public Vector32 contact;
    
    public CollisionInfo(DrawableObject first, DrawableObject second, BoundingBox fb, BoundingBox sb, Vector32 contact) {
        this.first = first;
        this.second = second;
        this.firstBox = fb;
        this.secondBox = sb;
        this.contact = contact;
    }
};
