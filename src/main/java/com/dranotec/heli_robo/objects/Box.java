/*
 * A pushable crate whose prototype comes from the "dat/objects/box" data asset and is copied on
 * each obtain. Terrain contact damps its horizontal speed, and contact from a "pusher" actor
 * shifts it sideways by the x part of the unit contact vector; all per-step updates stop while
 * isActive() is false.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Vector32;
import com.dranotec.core.ErrorInfo;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;

public final class Box extends Actor {

  private boolean active = false;
  
  private Box(String name) {
    super(name);
    isCullingEnabled = true;
  }
  
  public static Box obtain() {
    return (Box)((DrawableObject)Asset.load("dat/objects/box").getItem(0)).copy();
  }

  @Override
  public final void initialize() {
    if (initialized) return;
    super.initialize();
    addTag("pushable");
    // Depth is forced to 100 regardless of loaded data.
    location.set(location.getX(), location.getY(), 100);
    location.velocity.decay = 0.99f;
  }
  
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME && e.source != null && !e.isThrown()) {
      if (e.message.equals("collision") && isEnabled) {
        CollisionInfo ci = (CollisionInfo)e.data;
        if (ci.secondBox.name.equals("terrain_cbb")) {
          location.velocity.setXY(
              location.velocity.getX() * 0.95f, location.velocity.getY());
          e.cancel();
        }
        if (e.source.hasTag("pusher") && ci.secondBox.name.equals("actor_cbb")) {
          Vector32 v = ci.contact;
          v.normalize();
          location.translate(v.getX(), 0);
          e.cancel();
        }
      }
    }
    if (!e.isConsumed()) super.handleEvent(e);
  }
  @Override
  public final void step(float deltaTime) {
	// Returns before super.step, so an inactive box skips Actor's step entirely.
	if (!this.isActive()) {
		return;
	}
    super.step(deltaTime);
    // Velocity is replaced each step by (0, 500 * deltaTime).
    location.velocity.setXY(0, 500f * deltaTime);
  }
  
  private static Box obtainNamed(String name) {
    return Box.deserializeBox(name, null);
  }
  private static DrawableObject obtainInstance(String name) {
    return obtain();
  }
  public static Box deserializeBox(String name, Box o) {
    TagDataReader in = new TagDataReader(name);
    // A wrong root tag posts a "data_cast_fail" error, but parsing still continues into the box.
    if (!in.getRootTag().equals("<Box>")) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(in.getRootTag() + " =/= <Box>");
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
    }
    if (o == null) o = new Box("obj");
    while (in.hasNext()) {
      String s = in.next();
      // "base" and "deserialize_action" each take the following token as their value.
      if (s.equals("base"))
        load(in.next(), o);
      else {
        if (s.equals("deserialize_action")) o.addDeserializeAction("<Box>", in.next());
      }
    }
    return o;
  }
  private static Actor parseInstance(String name) {
    return deserializeBox(name, null);
  }
  @Override
  public final Copyable copy() {
    return copyInto(new Box(name));
  }
  @Override
  public final Copyable copyInto(Copyable c) {
    // Builds a Box with a copy of this name when no target is given.
    if (c == null) c = new Box(new String(name));
    Box o = (Box)c;
    super.copyInto(o);
    return o;
  }
}
