package com.dranotec.heli_robo.objects;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.Vector32;
import com.dranotec.engine.ResourceCache;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.heli_robo.EnemyActor;
import com.dranotec.heli_robo.InvincibilityEffect;

public final class Electrap extends EnemyActor {

  private Electrap(String name) {
    super(name);
    alliance = 89;
  }
  
  @Override
  public final void initialize() {
    if (isDisposed) return;
    super.initialize();
    graphics.frame.setFrame(ResourceCache.randomInt(0, graphics.frame.getCount() - 1));
    location.set(location.getX(), location.getY(), 100);
  }
  
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME && e.source != null) {
      if (e.isThrown() == false) {
        if (e.message.equals("collision")) {
          CollisionInfo ci = (CollisionInfo)e.data;
          EnemyActor a = (EnemyActor)ci.first;
          if (ci.secondBox.name.equals("actor_cbb")) {
            Vector32 v = ci.contact.copy();
            v.invert();
            v.normalize();
            v.scale(500);
            a.location.yLimit.setChild(v.getX(), v.getY());
            a.setWidth(contactDamage);
            a.addChild(new InvincibilityEffect(0.1f));
            
            e.stopPropagation();
          }
        }
      }
    }
    if (!e.isStopped()) super.handleEvent(e);
  }
  
  private static Electrap obtainNamed(String name) {
    return Electrap.deserializeElectrap(name, null);
  }
  private static EnemyActor obtainInstance(String name) {
    return Electrap.deserializeElectrap(name, null);
  }
  public static Electrap deserializeElectrap(String name, Electrap o) {
    TagDataReader in = new TagDataReader(name);
    if (!in.getHeader().equals("<Electrap>")) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(in.getHeader() + " =/= <Electrap>");
      Event.throwEvent(null, EventType.ERROR, "data_cast_fail", error);
    }
    if (o == null) o = new Electrap("obj");
    while (in.hasNext()) {
      String s = in.next();
      if (s.equals("base"))
        EnemyActor.loadActor(in.next(), o);
      else {
        if (s.equals("deserialize_action")) o.deserialize("<Electrap>", in.next());
      }
    }
    return o;
  }
  @Override
  public final Copyable copy() {
    return copyTo(new Electrap(name));
  }
  @Override
  public final Copyable copyTo(Copyable c) {
    if (c == null) c = new Electrap(new String(name));
    Electrap o = (Electrap)c;
    super.copyTo(o);
    return o;
  }
}
