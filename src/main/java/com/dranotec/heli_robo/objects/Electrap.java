/*
 * A hazard actor that, when its collision event reports another actor's "actor_cbb", sets that
 * actor's velocity to the reversed contact direction at speed 500, applies the inherited
 * contactDamage and grants it 0.1 of invincibility. Instances come from tag data via
 * deserializeElectrap or by copying.
 */
package com.dranotec.heli_robo.objects;

import com.dranotec.core.Copyable;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Vector32;
import com.dranotec.core.MathUtils;
import com.dranotec.core.ErrorInfo;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.actor.Actor;
import com.dranotec.actor.InvincibilityEffect;

public final class Electrap extends Actor {

  private Electrap(String name) {
    super(name);
    alliance = 89;
  }
  
  @Override
  public final void initialize() {
    if (initialized) return;
    super.initialize();
    // Starts on a random frame so several traps do not animate in step.
    graphics.currentSprite.setFrame(MathUtils.nextInt(0, graphics.currentSprite.getFrameCount() - 1));
    // Depth is forced to 100.
    location.set(location.getX(), location.getY(), 100);
  }
  
  @Override
  public final void handleEvent(Event e) {
    if (e.type == EventType.GAME && e.source != null) {
      if (e.isThrown() == false) {
        if (e.message.equals("collision")) {
          CollisionInfo ci = (CollisionInfo)e.data;
          Actor a = (Actor)ci.second;
          if (ci.secondBox.name.equals("actor_cbb")) {
            // The contact is copied before being flipped, normalized and scaled; e.g. (3, -4)
            // becomes (-3, 4), then (-0.6, 0.8), then a velocity of (-300, 400).
            Vector32 v = ci.contact.copy();
            v.negate();
            v.normalize();
            v.scale(500);
            a.location.velocity.setXY(v.getX(), v.getY());
            a.takeDamage(contactDamage);
            a.addChild(new InvincibilityEffect(0.1f));
            
            e.cancel();
          }
        }
      }
    }
    if (!e.isConsumed()) super.handleEvent(e);
  }
  
  private static Electrap obtainNamed(String name) {
    return Electrap.deserializeElectrap(name, null);
  }
  private static Actor obtainInstance(String name) {
    return Electrap.deserializeElectrap(name, null);
  }
  public static Electrap deserializeElectrap(String name, Electrap o) {
    TagDataReader in = new TagDataReader(name);
    // A wrong root tag posts "data_cast_fail", yet parsing still fills the trap.
    if (!in.getRootTag().equals("<Electrap>")) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(in.getRootTag() + " =/= <Electrap>");
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
    }
    if (o == null) o = new Electrap("obj");
    while (in.hasNext()) {
      String s = in.next();
      if (s.equals("base"))
        Actor.load(in.next(), o);
      else {
        if (s.equals("deserialize_action")) o.addDeserializeAction("<Electrap>", in.next());
      }
    }
    return o;
  }
  @Override
  public final Copyable copy() {
    return copyInto(new Electrap(name));
  }
  @Override
  public final Copyable copyInto(Copyable c) {
    // Builds a fresh trap with a copy of this name when none is given.
    if (c == null) c = new Electrap(new String(name));
    Electrap o = (Electrap)c;
    super.copyInto(o);
    return o;
  }
}
