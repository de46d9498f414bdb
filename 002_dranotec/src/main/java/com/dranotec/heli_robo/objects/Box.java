package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.EnemyActor;

public final class Box extends EnemyActor {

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
    if (isDisposed) return;
    super.initialize();
    addTag("pushable");
    location.set(location.getX(), location.getY(), 100);
    location.yLimit.damping = 0.99f;
  }
  
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME && e.source != null && !e.isThrown()) {
      if (e.message.equals("collision") && isEnabled) {
        CollisionInfo ci = (CollisionInfo)e.data;
        if (ci.secondBox.name.equals("terrain_cbb")) {
          location.yLimit.setChild(
              location.yLimit.getX() * 0.95f, location.yLimit.getY());
          e.stopPropagation();
        }
        if (e.source.hasTag("pusher") && ci.secondBox.name.equals("actor_cbb")) {
          Vector32 v = ci.contact;
          v.normalize();
          location.setChildX(v.getX(), 0);
          e.stopPropagation();
        }
      }
    }
    if (!e.isStopped()) super.handleEvent(e);
  }
  @Override
  public final void step(float deltaTime) {
	if (!this.isActive()) {
		return;
	}
    super.step(deltaTime);
    location.yLimit.set(0, 500f * deltaTime);
  }
  
  private static Box obtainNamed(String name) {
    return Box.deserializeBox(name, null);
  }
  private static DrawableObject obtainInstance(String name) {
    return obtain();
  }
  public static Box deserializeBox(String name, Box o) {
    TagDataReader in = new TagDataReader(name);
    if (!in.getHeader().equals("<Box>")) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(in.getHeader() + " =/= <Box>");
      Event.throwEvent(null, EventType.ERROR, "data_cast_fail", error);
    }
    if (o == null) o = new Box("obj");
    while (in.hasNext()) {
      String s = in.next();
      if (s.equals("base"))
        loadActor(in.next(), o);
      else {
        if (s.equals("deserialize_action")) o.deserialize("<Box>", in.next());
      }
    }
    return o;
  }
  private static EnemyActor parseInstance(String name) {
    return deserializeBox(name, null);
  }
  @Override
  public final Copyable copy() {
    return copyTo(new Box(name));
  }
  @Override
  public final Copyable copyTo(Copyable c) {
    if (c == null) c = new Box(new String(name));
    Box o = (Box)c;
    super.copyTo(o);
    return o;
  }
}
