/*
 * Actor is a drawable game object that has health, an alliance, contact damage, a facing direction
 * and a set of collision groups. initialize turns each collision group into a bounding-box child
 * and registers it with CollisionRegistry. handleEvent deals damage on collisions and reads or
 * writes properties through GETTER and SETTER events. step ages the actor, ticks health and, once
 * the actor is dead, fires "actor_destroyed" and unregisters its boxes a single time. serialize
 * and load use the same keys under an <Actor> tag and hand base fields to DrawableObject;
 * collision groups must be added before initialize runs.
 */
package com.dranotec.actor;

import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.core.BoltObject;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.Log;
import com.dranotec.core.TagDataWriter;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combatant object whose health reaching zero marks it dead; the next step then runs the
 * destruction sequence.
 */
public class Actor extends DrawableObject {
    private static boolean debug = false;
    
    /**
     * Starts at 10; a value at or below zero counts as dead in takeDamage and onCollision.
     */
    public TweenValue health;
    protected boolean invincible;
    /**
     * Contact damage and attack hitboxes only affect actors whose alliance differs from the
     * source's.
     */
    public int alliance;
    public float moveSpeed;
    public boolean doDamageOnContact;
    public float contactDamage;
    private boolean knockbackImmune;
    public boolean destroyChildrenOnDeath;
    public float scale2 = 1.0f;
    
    private float spawnTimer;
    private float spawnDelay;
    
    /**
     * Group names read by initialize; each one gets a bounding-box child named group + "_cbb".
     */
    private ArrayList<String> collisionGroups;
    private Direction direction;
    
    /**
     * Becomes true once age reaches maxAge; with the default of 6 that happens on the sixth step,
     * and nothing here resets it.
     */
    public boolean expired;
    public int age;
    public int maxAge;
    
    /**
     * dead is set when health drops to zero, and destroyed makes the destruction sequence in step
     * run only once per death.
     */
    protected boolean dead;
    private boolean destroyed;
    private AttackData lastAttack;
    public boolean paused;
    
    public boolean active;
    
    public Actor(String name) {
        super(name);
        // Appends to the inherited type string, giving a colon-separated chain of class names.
        type += ":Actor";
        isCullingEnabled = true;
        maxAge = 6;
        age = 0;
        collisionGroups = new ArrayList<>();
        health = new TweenValue("hp", 10.0f, null);
        invincible = false;
        knockbackImmune = false;
        alliance = 0;
        active = true;
        destroyChildrenOnDeath = true;
        expired = false;
        paused = false;
        direction = Direction.RIGHT;
        dead = false;
        destroyed = false;
    }
    
    /**
     * The initialized guard makes a second call do nothing, so boxes are never built twice.
     */
    public void initialize() {
        if (initialized) return;
        super.initialize();
        if (this.collisionGroups != null) {
            boolean tempCBB = false;
            boolean found = false;
            // A generic shape is looked up under two names, and it is hidden and kept out of
            // serialization because it only serves collision.
            Shape s = (Shape) this.findEmbedded("actor_cbb");
            if (s == null) {
                s = (Shape) this.findEmbedded("actor_cbb_shape");
            }
            if (s != null) {
                found = true;
                s.invisible = true;
                s.markSkipSerialize();
            }
            ArrayList embedded = this.getEmbeddedList();
            boolean sharedFound = false;
            boolean fromInheritance = false;
            // Bounding boxes already attached as children (e.g. from a copied actor) are registered as they are
            for (final BoltObject obj : (ArrayList<BoltObject>) this.getChildren()) {
                if (obj instanceof BoundingBoxComponent) {
                    final BoundingBoxComponent c = (BoundingBoxComponent)obj;
                    c.getShape().stepEnabled = false;
                    if (!c.sensor) {
                        // The group name comes from stripping "_cbb", so "player_cbb" registers
                        // under "player"; sensor boxes are not registered at all.
                        CollisionRegistry.addObjectToGroup(c.name.replace("_cbb", ""), c);
                        fromInheritance = true;
                    }
                }
            }
            if (!fromInheritance) {
                // Otherwise build one bounding box per collision group, preferring a group-specific shape
                final Iterator iterator2 = this.collisionGroups.iterator();
                while (iterator2.hasNext()) {
                    final String collisionGroup = (String)iterator2.next();
                    boolean sp = false;
                    // Scans embedded objects for a group-specific shape, e.g. group "enemy"
                    // matches "enemy_cbb" or "enemy_cbb_shape".
                    for (final DrawableObject obj2 : (ArrayList<DrawableObject>) embedded) {
                        if (obj2.name.equals(collisionGroup + "_cbb") || obj2.name.equals(collisionGroup + "_cbb_shape")) {
                            final BoundingBoxComponent cbb = new BoundingBoxComponent(collisionGroup + "_cbb");
                            cbb.addTag("created_by_actor");
                            cbb.addTag("unserializable");
                            cbb.markSkipSerialize();
                            cbb.lockToDimensions = false;
                            final Shape cbbS = (Shape)obj2;
                            cbbS.stepEnabled = false;
                            cbbS.markSkipSerialize();
                            // If the matching shape is the generic shape itself, it is not wrapped
                            // here; sp stays false and the generic path below handles it.
                            if (cbbS != s) {
                                sp = true;
                                cbb.setShape(cbbS);
                                cbbS.stepEnabled = false;
                                this.addChild(cbb);
                                cbbS.removeTag("unserializable");
                                cbbS.markSkipSerialize();
                                CollisionRegistry.addObjectToGroup(collisionGroup, cbb);
                                if (this.name.indexOf("electrap") != -1) {
                                    System.err.println("REGISTERED ELECTRAP FOR COLLISION! " + Engine.elapsedTime);
                                }
                            }
                        }
                    }
                    // With no group-specific shape the generic one is used; if even that is
                    // missing, a 0.5 box is created and lockToDimensions is set for this and every
                    // later group.
                    if (!sp) {
                        if (s == null) {
                            Log.log("BOTH GENERIC CBB AND GROUP-SPECIFIC CBB SHAPES ARE NULL FOR " + this.getPath() + ", group: " + collisionGroup);
                            s = Shape.create(ShapeType.BOX, 0.5f);
                            found = false;
                            tempCBB = true;
                        }
                        final BoundingBoxComponent cbb2 = new BoundingBoxComponent(collisionGroup + "_cbb");
                        cbb2.addTag("created_by_actor");
                        cbb2.addTag("unserializable");
                        cbb2.markSkipSerialize();
                        cbb2.lockToDimensions = tempCBB;
                        boolean tempFound = false;
                        // The generic shape is used directly once, later groups get copies of it
                        if (sharedFound) {
                            cbb2.setShape((Shape) s.copy());
                            cbb2.getShape().markSkipSerialize();
                        }
                        else {
                            sharedFound = true;
                            cbb2.setShape(s);
                            tempFound = found;
                        }
                        cbb2.getShape().stepEnabled = false;
                        this.addChild(cbb2);
                        // Only true for the first group that reuses a generic shape found on the
                        // actor, so that box and shape are no longer skipped when serializing.
                        if (tempFound) {
                            s.removeTag("unserializable");
                            cbb2.unmarkSkipSerialize();
                            s.unmarkSkipSerialize();
                        }
                        CollisionRegistry.addObjectToGroup(collisionGroup, cbb2);
                    }
                }
            }
        }
        // Runs after box creation, so always_visible actors are never culled and are forced
        // visible.
        if (this.hasTag("always_visible")) {
            this.isCullingEnabled = false;
            this.invisible = false;
        }
    }
    
    public void dispose() {
        super.dispose();
    }
    
    /**
     * Calls after initialize are ignored; unlike set_collision_group and load, this does not
     * reject duplicates.
     */
    public final void addCollisionGroup(final String collisionGroup) {
        if (initialized) return;
        collisionGroups.add( collisionGroup );
    }
    
    /**
     * Also mirrors the flag onto health.isUnchangeable, so health and the flag stay in step.
     */
    private void setInvincible(boolean i) { 
      invincible = i; 
      health.isUnchangeable = i;
    }
    
    public final boolean isInvincible() {
        return invincible;
    }
    
    /**
     * Runs the same destruction sequence that step runs: set destroyed, fire the event, call
     * onDestroyed, then unregister boxes and kill when destroyChildrenOnDeath is set.
     */
    private void isSkipSerialize() { 
      destroyed = true;
      Event event = new Event(this, EventType.GAME, "actor_destroyed"); 
      handleEvent(event);
      if(!event.isConsumed()) Event.dispatch(event); 
      onDestroyed(); 
      if (destroyChildrenOnDeath) {
          for (final BoltObject obj : (ArrayList<BoltObject>) getChildren()) {
              if (obj instanceof BoundingBoxComponent) {
                  CollisionRegistry.removeObject((BoundingBoxComponent)obj);
              }
          }
          kill();
      }
    }
    
    /**
     * Subclass hook, called once per death after the "actor_destroyed" event has been handled or
     * dispatched.
     */
    public void onDestroyed() {
    }
    
    public final boolean isDead() { 
      return dead; 
    }
    
    /**
     * Clears both flags, so a later death triggers the destruction sequence in step again.
     */
    private void revive() { 
      dead = false;
      destroyed = false;
    }
    
    /**
     * Knockback is added and landed is set even when the actor is invincible or already at zero
     * health; damage is applied only when health is above zero and the actor is not invincible.
     */
    public void onCollision(AttackData ad) {
        if (!this.knockbackImmune && ad.knockback != null) {
            this.addChild((Knockback) ad.knockback.copy());
        }
        ad.landed = true;
        if (health.getValue() <= 0.0f) {
            return;
        }
        if (!this.invincible) {
            this.takeDamage(ad.power);
            if (this.health.getValue() <= 0.0f) {
                this.dead = true;
                // Boxes leave the registry at once, so a dead actor takes no further hits; the
                // event and kill wait for the next step.
                if (destroyChildrenOnDeath) {
                    for (final BoltObject obj : (ArrayList<BoltObject>) getChildren()) {
                        if (obj instanceof BoundingBoxComponent) {
                            CollisionRegistry.removeObject((BoundingBoxComponent)obj);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Example: with health 3, a hit of 5 brings the value to zero or below and sets dead, and any
     * later call returns early.
     */
    public void takeDamage(float amount) {
        if (this.health.getValue() <= 0.0f || this.invincible) { return; }
        
        this.health.decrement(amount);
        
        if (this.health.getValue() <= 0.0f) {
            this.dead = true;
        }
    }
    
    public final void markDead() {
        dead = true;
    }
    
    public final Direction getDirection() {
        return direction;
    }
    
    /**
     * Mirrors horizontally by the sign of scale x, -1 for LEFT and 1 for RIGHT; this drops any
     * other x magnitude, while UP and DOWN leave scale unchanged.
     */
    public final void setDirection(final Direction direction) {
        this.direction = direction;
        if (this.direction == Direction.LEFT) {
            this.scale.set(-1.0f, this.scale.getY());
        }
        else if (this.direction == Direction.RIGHT) {
            this.scale.set(1.0f, this.scale.getY());
        }
    }
    
    /**
     * Swaps each direction for its opposite; a direction outside these four stays as it is.
     */
    public final void turnAround() {
        System.err.println("FLIP " + this.name);
        if (this.direction == Direction.LEFT) {
            this.setDirection(Direction.RIGHT);
        }
        else if (this.direction == Direction.RIGHT) {
            this.setDirection(Direction.LEFT);
        }
        else if (this.direction == Direction.UP) {
            this.setDirection(Direction.DOWN);
        }
        else if (this.direction == Direction.DOWN) {
            this.setDirection(Direction.UP);
        }
    }
    
    /**
     * GAME events that are thrown are ignored; a collision only deals contact damage when the
     * first box is not a sensor and the other object is an Actor of another alliance.
     */
    public void handleEvent(Event e) {
        if (e.type == EventType.GAME) {
            if (!e.isThrown()) {
                if (e.message.equals("collision")) {
                    final CollisionInfo inter = (CollisionInfo)e.data;
                    if (!inter.firstBox.sensor) {
                        if (this.doDamageOnContact && inter.second instanceof Actor) {
                            final Actor other = (Actor)inter.second;
                            if (other.alliance != this.alliance) {
                                other.onCollision(new AttackData(this, this.contactDamage));
                            }
                        }
                    }
                }
                // Cancelled even when the hitbox shares this actor's alliance, so the event never
                // reaches the superclass.
                if (e.message.equals("enemy_cbb_collision")) {
                    if (e.source instanceof AttackHitbox && ((AttackHitbox)e.source).alliance != alliance) {
                        ((AttackHitbox)e.source).applyHit(this);
                        this.onCollision(((AttackHitbox)e.source).attack);
                    }
                    e.cancel();
                }
            }
        }
        else if (e.type == EventType.GETTER) {
            if (e.message.equals("get_collision_group")) {
                String cgS = "";
                // Joins with "|", e.g. ["player", "solid"] gives "player|solid"; an empty list
                // gives "".
                for (String s : collisionGroups) {
                    cgS = cgS + s + "|";
                }
                if (cgS.length() > 0) cgS = cgS.substring(0, cgS.length() - 1);
                e.data = cgS;
                e.cancel();
            }
            else if (e.message.equals("get_direction")) {
                e.data = direction.toString();
                e.cancel();
            }
            else if (e.message.equals("get_current_hp")) {
                e.data = health.getValue();
                e.cancel();
            }
            else if (e.message.equals("get_max_hp")) {
                e.data = health.getMax();
                e.cancel();
            }
            else if (e.message.equals("get_min_hp")) {
                e.data = health.getMin();
                e.cancel();
            }
            else if (e.message.equals("get_regen")) {
                e.data = health.getDelta();
                e.cancel();
            }
            else if (e.message.equals("get_is_invincible")) {
                e.data = invincible;
                e.cancel();
            }
            else if (e.message.equals("get_knockback_immune")) {
                e.data = knockbackImmune;
                e.cancel();
            }
            else if (e.message.equals("get_move_speed")) {
                e.data = moveSpeed;
                e.cancel();
            }
            else if (e.message.equals("get_alliance")) {
                e.data = alliance;
                e.cancel();
            }
            else if (e.message.equals("get_do_damage_on_contact")) {
                e.data = doDamageOnContact;
                e.cancel();
            }
            else if (e.message.equals("get_contact_damage_value")) {
                e.data = contactDamage;
                e.cancel();
            }
        }
        else if (e.type == EventType.SETTER) {
            // Replaces the list and drops duplicates; after initialize no boxes are rebuilt,
            // because initialize returns early.
            if (e.message.equals("set_collision_group")) {
                collisionGroups.clear();
                final String taglist = (String)e.data;
                final Tokenizer tk = new Tokenizer(taglist, "|");
                while (tk.hasNext()) {
                    final String t = tk.next();
                    if (!collisionGroups.contains(t)) {
                        collisionGroups.add(t);
                    }
                }
                e.cancel();
            }
            else if (e.message.equals("set_direction")) {
                // Upper-casing lets "left" match LEFT; a name that matches no constant makes
                // valueOf throw IllegalArgumentException.
                setDirection(Direction.valueOf(((String)e.data).toUpperCase()));
                e.cancel();
            }
            else if (e.message.equals("set_current_hp")) {
                health.setValue(((Float)e.data).floatValue());
                e.cancel();
            }
            else if (e.message.equals("set_max_hp")) {
                // The new maximum keeps the current minimum; set_min_hp below keeps the current
                // maximum.
                health.setLimit(Limit.of(health.getMin(), ((Float)e.data).floatValue()));
                e.cancel();
            }
            else if (e.message.equals("set_min_hp")) {
                health.setLimit(Limit.of(((Float)e.data).floatValue(), health.getMax()));
                e.cancel();
            }
            else if (e.message.equals("set_regen")) {
                health.setDelta(((Float)e.data).floatValue());
                e.cancel();
            }
            else if (e.message.equals("set_is_invincible")) {
                // Sets only the flag; setInvincible also updates health.isUnchangeable, which this
                // leaves as it was.
                invincible = ((Boolean)e.data).booleanValue();
                e.cancel();
            }
            else if (e.message.equals("set_knockback_immune")) {
                knockbackImmune = ((Boolean)e.data).booleanValue();
                e.cancel();
            }
            else if (e.message.equals("set_move_speed")) {
                moveSpeed = ((Float)e.data).floatValue();
                e.cancel();
            }
            else if (e.message.equals("set_alliance")) {
                alliance = ((Integer)e.data).intValue();
                e.cancel();
            }
            else if (e.message.equals("set_do_damage_on_contact")) {
                doDamageOnContact = ((Boolean)e.data).booleanValue();
                e.cancel();
            }
            else if (e.message.equals("set_contact_damage_value")) {
                contactDamage = ((Float)e.data).floatValue();
                e.cancel();
            }
        }
        // Events no branch consumed fall through to DrawableObject.
        if (!e.isConsumed()) {
            super.handleEvent(e);
        }
    }
    
    /**
     * Order per frame: age, health tick, superclass step, then the destruction check, so the dying
     * actor and its children still step on that frame.
     */
    public void step(final float st) {
        ++age;
        if (age >= maxAge) {
            expired = true;
        }
        health.step(st);
        super.step(st);
        if (dead && !destroyed) {
            destroyed = true;
            Event event = new Event(this, EventType.GAME, "actor_destroyed"); 
            // The actor handles its own destruction event first and dispatches it only if it was
            // not consumed.
            handleEvent(event);
            if(!event.isConsumed()) Event.dispatch(event); 
            onDestroyed(); 
            if (destroyChildrenOnDeath) {
                for (final BoltObject obj : (ArrayList<BoltObject>) getChildren()) {
                    if (obj instanceof BoundingBoxComponent) {
                        CollisionRegistry.removeObject((BoundingBoxComponent)obj);
                    }
                }
                kill();
            }
        }
    }
    
    /**
     * Keys match those read by load; collision groups are joined with "|" as in the getter and
     * omitted when empty, and base fields are written last through the superclass.
     */
    public final void serialize(final TagDataWriter sb) {
        sb.openTag("Actor");
        if (collisionGroups.size() > 0) {
            String cgS = "";
            for (int x = 0; x < collisionGroups.size(); ++x) {
                cgS += (String)collisionGroups.get(x);
                if (x < collisionGroups.size() - 1) {
                    cgS += "|";
                }
            }
            sb.writeKeyValue("collision_group", cgS);
        }
        sb.writeKeyValue("direction", direction.toString());
        
        sb.writeFloat("current_hp", health.getValue());
        sb.writeFloat("max_hp", health.getMax());
        sb.writeFloat("min_hp", health.getMin());
        sb.writeFloat("regen", health.getDelta());
        sb.writeBoolean("is_invincible", invincible);
        sb.writeBoolean("knockback_immune", knockbackImmune);
        sb.writeFloat("move_speed", moveSpeed);
        sb.writeInt("alliance", alliance);
        sb.writeBoolean("do_damage_on_contact", doDamageOnContact);
        sb.writeFloat("contact_damage_value", contactDamage);
        
        sb.writeKey("base");
        super.serialize(sb);
        sb.closeTag();
    }
    
    private static Actor loadDefault(final String fileName) { return load(fileName, null); }
    public static Actor load(final String fileName, Actor obj) {
        final TagDataReader sa = new TagDataReader(fileName);
        // A mismatched root tag posts an error and prints a trace but parsing still continues.
        if (!sa.getRootTag().equals("<Actor>")) {
            final ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(sa.getRootTag() + " =/= <Actor>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
            new Exception().printStackTrace();
            System.err.println(fileName);
        }
        if (obj == null) {
            obj = new Actor("obj");
        }
        // Limits are collected and applied after the loop, so key order in the file does not
        // matter; a missing min becomes 0, a missing max becomes positive infinity, and if both
        // are missing the limits are left untouched.
        Float maxhp = null;
        Float minhp = null;
        while (sa.hasNext()) {
            final String key = sa.next();
            if (key.equals("collision_group")) {
                final String cgS = sa.next();
                final Tokenizer cgT = new Tokenizer(cgS, "|");
                while (cgT.hasNext()) {
                    final String g = cgT.next();
                    if (!obj.collisionGroups.contains(g)) {
                        obj.collisionGroups.add(g);
                    }
                }
            }
            else if (key.equals("current_hp")) {
                // The current value is set before any limits from the file are applied below.
                obj.health.setValue(sa.nextFloat());
            }
            else if (key.equals("max_hp")) {
                maxhp = sa.nextFloat();
            }
            else if (key.equals("min_hp")) {
                minhp = sa.nextFloat();
            }
            else if (key.equals("regen")) {
                obj.health.setDelta(sa.nextFloat());
            }
            else if (key.equals("is_invincible")) {
                obj.setInvincible(sa.nextBoolean());
            }
            else if (key.equals("knockback_immune")) {
                obj.knockbackImmune = sa.nextBoolean();
            }
            else if (key.equals("move_speed")) {
                obj.moveSpeed = sa.nextFloat();
            }
            else if (key.equals("alliance")) {
                obj.alliance = sa.nextInt();
            }
            else if (key.equals("do_damage_on_contact")) {
                obj.doDamageOnContact = sa.nextBoolean();
            }
            else if (key.equals("contact_damage_value")) {
                obj.contactDamage = sa.nextFloat();
            }
            else if (key.equals("direction")) {
                // Read without upper-casing, matching the toString value that serialize writes.
                obj.setDirection(Direction.valueOf(sa.next()));
            }
            else if (key.equals("base")) {
                DrawableObject.parse(sa.next(), obj);
            }
            else if (key.equals("deserialize_action")) {
            	obj.addDeserializeAction("<Actor>", sa.next());
            }
        }
        if (maxhp != null && minhp != null) {
            obj.health.setLimit(Limit.of(minhp.floatValue(), maxhp.floatValue()));
        }
        if (maxhp != null && minhp == null) {
            obj.health.setLimit(Limit.of(0.0f, maxhp.floatValue()));
        }
        if (maxhp == null && minhp != null) {
            obj.health.setLimit(Limit.of(minhp.floatValue(), Float.POSITIVE_INFINITY));
        }
        return obj;
    }
    
    public Copyable copy() { return copyInto( new Actor( this.name ) ); }
    /**
     * Fields not set here, such as dead, destroyed, age and maxAge, keep whatever newInst holds,
     * which for a fresh Actor are the constructor defaults.
     */
    public Copyable copyInto(Copyable newInst) {
        if(newInst == null) newInst = new Actor( new String(name) );
        Actor newActor = (Actor)newInst;
        super.copyInto( newActor );
        newActor.direction = direction;
        // The copy gets the same list object, not a new list, so groups added to one actor appear
        // in the other.
        newActor.collisionGroups = collisionGroups;
        health.copyInto(newActor.health);
        newActor.setInvincible(invincible);
        newActor.knockbackImmune = knockbackImmune;
        newActor.alliance = alliance;
        newActor.active = active;
        newActor.doDamageOnContact = doDamageOnContact;
        newActor.contactDamage = contactDamage;
        newActor.destroyChildrenOnDeath = destroyChildrenOnDeath;
        newActor.moveSpeed = moveSpeed;
        newActor.expired = expired;
        newActor.paused = paused;
        return newActor;
    }
    
    /**
     * Delegates to copy rather than Object.clone.
     */
    public Object clone() { return copy(); }
}
