package com.dranotec.a.spatial;

import com.dranotec.core.DrawableObject;
import com.dranotec.core.Location;
import com.dranotec.engine.spatial.ConstraintAnchor;
import com.dranotec.engine.spatial.ConstraintMode;

public final class Updatable {
  public String name;
  public ConstraintMode mode;
  public ConstraintAnchor pullAnchor;
  public ConstraintAnchor pushAnchor;
  public DrawableObject first;
  public DrawableObject target;
  public DrawableObject grabbedActor;
  public boolean enabled;
  public float distance;
  public float stiffness;
  public float weight;
  public float rate;

  public Updatable(String name, ConstraintMode mode, ConstraintAnchor pullAnchor, ConstraintAnchor pushAnchor, DrawableObject first, DrawableObject target) {
    this.name = name;
    this.mode = mode;
    this.pullAnchor = pullAnchor;
    this.pushAnchor = pushAnchor;
    this.first = first;
    this.target = target;
    this.grabbedActor = null;
    this.enabled = true;
    this.distance = 0.0f;
    this.stiffness = 1.0f;
    this.weight = 1.0f;
    this.rate = 1.0f;
  }

  public final void update(float delta) {
    if (!enabled) {
      return;
    }

    DrawableObject second = (grabbedActor != null) ? grabbedActor : target;
    if (first == null || second == null) {
      return;
    }

    constrain(first.location, second.location, mode, pullAnchor, pushAnchor, distance, stiffness * weight * rate);
  }

  public static void constrain(Location a, Location b, ConstraintMode mode, ConstraintAnchor pullAnchor, ConstraintAnchor pushAnchor, float distance, float stiffness) {
    float dx = b.getX() - a.getX();
    float dy = b.getY() - a.getY();
    float length = (float)Math.sqrt(dx * dx + dy * dy);
    float difference = length - distance;

    if (mode == ConstraintMode.PUSH && difference >= 0.0f) {
      return;
    }
    if (mode == ConstraintMode.PULL && difference <= 0.0f) {
      return;
    }

    float nx, ny;
    if (length > 0.0f) {
      nx = dx / length;
      ny = dy / length;
    } else {
      nx = 1.0f;
      ny = 0.0f;
    }

    float moveX = nx * difference * stiffness;
    float moveY = ny * difference * stiffness;
    ConstraintAnchor anchor = (difference > 0.0f) ? pullAnchor : pushAnchor;

    if (anchor == ConstraintAnchor.FIRST) {
      a.translate(moveX, moveY);
    } else if (anchor == ConstraintAnchor.SECOND) {
      b.translate(-moveX, -moveY);
    } else {
      a.translate(moveX / 2.0f, moveY / 2.0f);
      b.translate(-moveX / 2.0f, -moveY / 2.0f);
    }
  }

  public String toString() {
    return "Constraint " + name + " (" + mode + ", distance " + distance + ", " + (enabled ? "enabled" : "disabled") + ")";
  }
};
