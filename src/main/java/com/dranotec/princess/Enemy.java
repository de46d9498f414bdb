/*
 * A damageable object: it keeps health in a Stat, takes damage from AttackBoxes of another
 * alliance and, once health reaches zero, is marked dead and torn down on the next tick. On its
 * first update it builds one bounding box per collision group and registers each with
 * TransformSet. deserialize reads <Actor> tag data into a new or given Enemy, and copyInto copies
 * its settings.
 */
package com.dranotec.princess;

import com.dranotec.drawable.BoundingBox;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Log;
import com.dranotec.drawable.Message;
import com.dranotec.platform.Range;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Shape;
import com.dranotec.platform.ShapeType;
import com.dranotec.platform.Stat;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.TransformSet;
import com.dranotec.platform.util.DelimitedReader;

import java.util.ArrayList;

/**
 * A moving, breathing DrawableObject.
 *
 */
public class Enemy extends DrawableObject {

    /**
     * Names of collision groups, filled by deserialize; each one gets a box named <group>_cbb on
     * the first update.
     */
    private ArrayList collisionGroups;
    public Stat health;
    protected boolean invincible;
	protected boolean doesContactDamage;
	protected float contactDamageValue;
	private float cachedX;
	private float cachedY;
	private float cachedZ;
	protected boolean dead;
	private boolean destroyed;
	/**
	 * Set on the first update so the boxes are built only once.
	 */
	private boolean cbbsBuilt;

	public int alliance;
	public boolean removeOnDeath;
	private Direction direction;
	protected float moveSpeed;

	public boolean paused;

    public Enemy(String name) {
        super(name);
        collisionGroups = new ArrayList();
        health = new Stat("hp", 10.0f, null);
        invincible = false;
		alliance = 0;
        removeOnDeath = true;
        paused = false;
        direction = Direction.RIGHT;
        dead = false;
        destroyed = false;
    }

    @Override
    public void update() {
        if (disposed) {
            return;
        }

        super.update();

        if (collisionGroups != null && !cbbsBuilt) {
			cbbsBuilt = true;
			Shape genericCbb = null;
            boolean defaultCbb = false;

            if ((genericCbb = (Shape)findChild("actor_cbb")) != null) {
				// actor_cbb serves only as a template for the group boxes, so it is hidden.
				genericCbb.isInvisible = true;
			}

            for (String cgroup : (ArrayList<String>)collisionGroups) {
                BoundingBox cbb = new BoundingBox(cgroup + "_cbb");
                // This is read before the fallback below can set defaultCbb, so the box that
                // triggers the fallback is not locked, but later groups that clone that default
                // are.
                cbb.lockToDimensions = defaultCbb;

                // first, check for a group-specific CBB shape
				Shape shape = (Shape)findChild(cgroup + "_cbb");
				if (shape != null) {
					cbb.setShape(shape);
				} else {
                    // second, check for a generic base CBB shape
                    if (genericCbb != null) {
                        cbb.setShape((Shape)genericCbb.clone());
                    // if both types of CBB are missing, log an error
                    } else {
                        Log.write("BOTH GENERIC CBB AND GROUP-SPECIFIC CBB SHAPES ARE NULL FOR " + getFullName());
                        // third, create a default bounding box for this DrawableObject
                        genericCbb = Shape.create(ShapeType.BOX, 0.5f);
                        cbb.setShape((Shape)genericCbb.clone());
                        defaultCbb = true;
                    }
				}
				
				cbb.getShape().active = false;
				addComponent(cbb);
				TransformSet.register(cgroup, cbb);
			}
        }
    }

    private void setInvincible(boolean invincible) {
        this.invincible = invincible;
        health.dirty = invincible;
    }

    /**
     * Returns the invincible flag; AttackBox checks it to skip knockback and damage.
     */
    public final boolean markEmbedded() {
        return invincible;
    }

    private void die() {
        destroyed = true;
        handleMessage(new Message(this, Severity.GAME, "destroyed"));
        TransformSet.unregister(this);
        resetTransforms();
        if (removeOnDeath) {
            destroy();
        }
    }

    /**
	 * This is automatically called when the enemy dies. Enemy death is triggered when an amount
     * of damage is done that exceeds this enemy's health.
     * Override it if you are going to use an Enemy that is not default.
 	 */
	public void resetTransforms() {}

    public final boolean isEmbedded() {
    	return dead;
    }

    public void setFixedWidth(float damage) {
        // Damage is ignored once health is at or below zero and while the enemy is invincible, so
        // it is marked dead only once: with 10 hp, hits of 4 leave 6, then 2, then 0 or less and
        // set dead, and a fourth hit does nothing.
        if (health.getValue() <= 0.0f) {
            return;
        }

        if (invincible) {
            return;
        }

        health.subtract(damage);
        if (health.getValue() <= 0.0f) {
            // Removal is left to tick, which sees the dead flag.
            dead = true;
        }
    }

    private Direction getCorners() {
        return direction;
    }

    public final void setDirection(Direction direction) {
        this.direction = direction;
        if (direction == Direction.LEFT) {
            // LEFT mirrors the enemy by setting the x scale to -1 and RIGHT sets it to 1,
            // replacing any other x scale; UP and DOWN leave the scale unchanged.
            scale.set(-1, scale.getY());
        } else if (direction == Direction.RIGHT) {
            scale.set(1, scale.getY());
        }
    }


	@Override
    public void handleMessage(Message message) {
        if (message.type == Severity.GAME) {
            // Cancelled messages pass through to the parent handler; others with this name are
            // consumed whatever their sender.
            if (!message.isCancelled() && message.name.equals("enemy_cbb_collision")) {
                if (message.sender instanceof AttackBox &&
                    ((AttackBox)message.sender).alliance != alliance) {

                    setFixedWidth(((AttackBox)message.sender).damage);
                }
                message.consume();
            }
        }

        if (!message.isConsumed()) {
            super.handleMessage(message);
        }
    }

    @Override
    public void tick(float delta) {
        super.tick(delta);

		// The destroyed flag makes this teardown run once: a destroyed message to itself, then
		// unregistering, then the resetTransforms hook, then destroy when removeOnDeath is set.
		if (dead && !destroyed) {
			destroyed = true;
			handleMessage(new Message(this, Severity.GAME, "destroyed"));
			TransformSet.unregister(this);
			resetTransforms();
			if (removeOnDeath) {
				destroy();
			}
		}
    }

	/**
     * Deserializes an Enemy from the given data.
     */
    public static Enemy removeChildNamed(String name) {
        return deserialize(name, null);
    }

    public static Enemy deserialize(String name, Enemy target) {
        TagReader reader = new TagReader(name);
        // A wrong root tag posts an error, but parsing continues into the Enemy.
        if (!reader.getTag().equals("<Actor>")) {
            ErrorInfo info = ErrorInfo.create("data_cast_fail");
            info.addDetail(reader.getTag() + " =/= <Actor>");
            Message.post(null, Severity.ERROR, "data_cast_fail", info);
        }

		Enemy enemy;
		if (target == null) {
			enemy = new Enemy ("obj");
		} else {
			enemy = target;
		}

		Float maxHp = null;
		Float minHp = null;
		while (reader.hasNext()) {
			String tag = reader.next();
			if (tag.equals("collision_group")) {
				String str = reader.next();
				// The value is split on |, so enemy|hurt adds two groups after any that are
				// already present.
				DelimitedReader dr = new DelimitedReader(str, "|");
				while (dr.hasNext()) {
					enemy.collisionGroups.add(dr.next());
				}
			} else if (tag.equals("current_hp")) {
				enemy.health.setValue(reader.nextFloat());
            } else if (tag.equals("max_hp")) {
				maxHp = reader.nextFloat();
            } else if (tag.equals("min_hp")) {
				minHp = reader.nextFloat();
            } else if (tag.equals("regen")) {
				enemy.health.setRegen(reader.nextFloat());
            } else if (tag.equals("is_invincible")) {
				enemy.setInvincible(reader.nextBoolean());
			} else if (tag.equals("move_speed")) {
				enemy.moveSpeed = reader.nextFloat();
			} else if (tag.equals("alliance")) {
				enemy.alliance = reader.nextInt();
			} else if (tag.equals("do_damage_on_contact")) {
				enemy.doesContactDamage = reader.nextBoolean();
			} else if (tag.equals("contact_damage_value")) {
				enemy.contactDamageValue = reader.nextFloat();
			} else if (tag.equals("direction")) {
				// valueOf throws unless the text is exactly UP, DOWN, LEFT or RIGHT.
				enemy.setDirection(Direction.valueOf(reader.next()));
			} else if (tag.equals("base")) {
				DrawableObject.load(reader.next(), enemy);
			} else if (tag.equals("deserialize_action")) {
				enemy.deserializeAction("<Actor>", reader.next());
			}
		}
		// The range is set only after all tags are read, so min_hp and max_hp may come in any
		// order, and it is set only when both are present.
		if (maxHp != null && minHp != null) {
			enemy.health.setRange(Range.of(minHp, maxHp));
		}

        return enemy;
    }

    @Override
    public Copyable clone() {
    	return copyInto(new Enemy(name));
    }

    @Override
    public Copyable copyInto(Copyable copy) {
        if (copy == null) {
            copy = new Enemy(new String(name));
        }

        Enemy enemy = (Enemy)copy;
        super.copyInto(copy);
        // The list is shared, not copied, so a group added to one enemy shows up in the other.
        // cbbsBuilt, direction and dead are not copied, so a fresh copy builds its own boxes on
        // its first update.
        enemy.collisionGroups = collisionGroups;
        health.copyInto(enemy.health);
        enemy.setInvincible(invincible);
        enemy.alliance = alliance;
        enemy.doesContactDamage = doesContactDamage;
        enemy.contactDamageValue = contactDamageValue;
        enemy.removeOnDeath = removeOnDeath;
        enemy.moveSpeed = moveSpeed;
        enemy.paused = paused;

        return enemy;
    }

    private static DrawableObject deserializeObject(String name) {
        return deserialize(name, null);
    }

}
