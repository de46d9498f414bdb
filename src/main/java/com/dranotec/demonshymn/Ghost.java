package com.dranotec.demonshymn;

import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Stage;
import com.dranotec.core.TweenValue;
import com.dranotec.engine.Line;
import com.dranotec.engine.Polygon;

import java.util.Iterator;

/**
 * The camera controller of the player. After the main camera has followed the
 * player, it keeps the view inside the level's cam_lines polygon, and moves it
 * toward the focus shape of a free-cam area while the player is inside one.
 */
public final class Ghost extends DrawableObject {
	/** The level's cam_lines polygon, or null for no limit. */
	public Polygon target;
	/** The focus shape of the free-cam area last touched, or null. */
	public Polygon focusShape;
	/** 1 = follow the player, 0 = look at the focus shape. */
	public TweenValue tween;
	/** Alpha of the ghost. */
	public TweenValue tweenAlpha;
	/** State of the current camera move, reset by the player at each switch. */
	public boolean dissolved;
	public float phase;
	/** The player the camera follows. */
	private Player owner;

	public Ghost(Player owner) {
		super("ghost");
		this.owner = owner;
		target = null;
		focusShape = null;
		tween = new TweenValue("ghost_tween", 1, null);
		addChild(tween);
		tweenAlpha = new TweenValue("ghost_alpha", 1, null);
		addChild(tweenAlpha);
		dissolved = false;
		phase = -1;
	}

	@Override
	public void initialize() {
		if (initialized) return;
		super.initialize();
		Event.register(this, EventType.SYSTEM);
	}

	@Override
	public void step(float dt) {
		super.step(dt);
		color.alpha = tweenAlpha.getValue();
	}

	@Override
	public void handleEvent(Event e) {
		if (e.type == EventType.SYSTEM
				&& e.message.equals("camera_follow_finish")
				&& Engine.mainCamera.containsObject(owner)) {
			Stage camera = Engine.mainCamera;
			float x = camera.location.getX();
			float y = camera.location.getY();
			// keep the view on the cam_lines
			if (target != null && !target.containsPoint(x, y)) {
				float best = Float.MAX_VALUE;
				float bestX = x, bestY = y;
				for (Iterator i = target.getEdges().iterator(); i.hasNext(); ) {
					Line edge = (Line)i.next();
					float[] a = edge.start.getPosition();
					float[] b = edge.end.getPosition();
					float[] p = MathUtils.closestPointOnSegment(x, y, a[0], a[1], b[0], b[1]);
					float d = MathUtils.distance2D(x, y, p[0], p[1]);
					if (d < best) {
						best = d;
						bestX = p[0];
						bestY = p[1];
					}
				}
				x = bestX;
				y = bestY;
			}
			// blend toward the focus shape
			if (focusShape != null) {
				float[] centre = focusShape.getCenter();
				x = MathUtils.lerp(centre[0], x, tween.getValue());
				y = MathUtils.lerp(centre[1], y, tween.getValue());
			}
			location.set(x, y);
			camera.location.set(x, y);
		}
		super.handleEvent(e);
	}
}
