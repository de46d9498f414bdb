/*
 * Draws a straight segment between two Location end points by stretching, rotating and centring a
 * one-pixel sprite, and offers geometry helpers such as a segment-crossing test and axis
 * projection. Instances come from a shared object pool through create, and parse, parseInto and
 * copy all start from create. computeBounds is the hub: the constructors, initialize, step, draw,
 * the parsers and create call it to rebuild the corners, slope, intercept, length and the sprite's
 * scale, rotation and position from the current end points. Any change to start, end or thickness
 * shows on screen only after computeBounds runs, which step does every frame.
 */
package com.dranotec.engine;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.Display;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Location;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Sprite;
import com.dranotec.core.Stage;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.Vector32;

public class Line extends DrawableObject {
	
	private static boolean poolInitialized = false;
	private static ObjectPool pool2 = null;
	
	/**
	 * Builds the pool on the first call, using a zero-length Line as its template, and registers
	 * it under Line.class. Each acquired line gets new end points, a new sprite and fresh derived
	 * values, so nothing positional carries over from its earlier use.
	 */
	public static Line create(float x1, float y1, float x2, float y2) {
		if(pool2 == null) {
			pool2 = new ObjectPool(new Line(0, 0, 0, 0));
			PoolRegistry.register(Line.class, pool2);
		}
		Line line = (Line) pool2.acquire();
		line.start = Location.obtain(x1, y1);
		line.end = Location.obtain(x2, y2);
		line.start.cacheEnabled = false;
		line.end.cacheEnabled = false;
		line.createSprite();
		line.computeBounds();
		return line;
	}
	
	@Override
	public final void destroy() {
		// The sprite reference is cleared before the base teardown runs.
		sprite = null;
		super.destroy();
	}
	
	public Location start;
	public Location end;
	public Location minXCorner;
	public Location maxXCorner;
	public Location minYCorner;
	public Location maxYCorner;

	public float slope;
	public float intercept;
	public float dx, dy;
	
	public float thickness;
	public boolean absoluteThickness;
	
	private static void clearTriggers() {
		
	}
	
	/**
	 * Every field computeBounds reads, including thickness, arrowEnabled and cachedBounds, and the
	 * sprite itself, must be set before computeBounds is called at the end, because it writes into
	 * sprite.scale. The length of -1 is replaced by that call.
	 */
	protected Line(Location start, Location end) {
		super("line");
		this.start = start;
		this.end = end;
		length = -1;
		thickness = 1;
		absoluteThickness = false;
		arrowEnabled = false;
		arrow = null;
		normalFlipped = false;
		validCollisionAxis = true;
		collisionAxisReady = false;
		cachedBounds = new float[2];
		cachedBounds[0] = 0;
		cachedBounds[1] = 0;
		drawArrow = false;
		sprite = null;
		createSprite();
		start.cacheEnabled = false;
		end.cacheEnabled = false;
		computeBounds();
	}
	
	protected Line(float x1, float y1, float x2, float y2) {
		super("line");
		start = Location.obtain(x1, y1);
		end = Location.obtain(x2, y2);
		length = -1;
		thickness = 1;
		absoluteThickness = false;
		arrowEnabled = false;
		arrow = null;
		normalFlipped = false;
		validCollisionAxis = true;
		collisionAxisReady = false;
		cachedBounds = new float[2];
		cachedBounds[0] = 0;
		cachedBounds[1] = 0;
		drawArrow = false;
		sprite = null;
		createSprite();
		start.cacheEnabled = false;
		end.cacheEnabled = false;
		computeBounds();
	}
	
	public boolean arrowEnabled;
	public Vector32 arrow;
	private boolean normalFlipped;
	private boolean validCollisionAxis;
	private boolean collisionAxisReady;
	private float[] cachedBounds;
	
	private boolean drawArrow;
	
	private float length;
	public DrawableObject sprite;
	
	// creates the one-pixel sprite that is stretched and rotated to draw the line
	private void createSprite() {
		sprite = DrawableObject.obtain("line_sprite");
		sprite.skipSerialize = false;
		sprite.graphics.setAsset(Asset.load("gfx/pixel"));
		sprite.isCullingEnabled = false;
		sprite.boundsLocked = true;
	}
	
	@Override
	public final void initialize() { 
		// A repeated call returns at once; the first call recomputes bounds after the base setup.
		if(initialized) {
			return;
		}
		super.initialize();
		computeBounds();
	}
	
	@Override
	public void computeBounds() {
		// The end points take the owning entity from this object's location before their positions
		// are read.
		start.entity = location.entity;
		end.entity = location.entity;
		float[] factors = scale.getWorldScale();
		if(cachedBounds[0] == factors[0]) {
		}
		cachedBounds = factors;
		
		if(collisionAxisReady) {
		}
		
		// Update line
		float[] screenPosStart = start.getPosition();
		float[] screenPosEnd = end.getPosition();
		float startX = screenPosStart[0];
		float startY = screenPosStart[1];
		float endX = screenPosEnd[0];
		float endY = screenPosEnd[1];
		// When the x values are equal the else branch runs, so end becomes both minXCorner and
		// maxXCorner's partner: end is min and start is max. The same holds for y.
		if(startX < endX) {
			minXCorner = start;
			maxXCorner = end;
		} else {
			minXCorner = end;
			maxXCorner = start;
		}
		if(startY < endY) {
			minYCorner = start;
			maxYCorner = end;
		} else {
			minYCorner = end;
			maxYCorner = start;
		}
		dx = endX - startX;
		dy = endY - startY;
		// Example: start (0,0), end (4,3) gives dx 4, dy 3, slope 0.75 and intercept 0. A vertical
		// line has dx 0, so under float rules slope is ±Infinity, or NaN when both points
		// coincide, and intercept follows.
		slope = dy / dx;
		intercept = startY - slope * startX;
		
		if(arrowEnabled) {
			arrow = Vector32.directionBetween(startX, startY, endX, endY);
			arrow.valid = validCollisionAxis;
			if(normalFlipped) {
				arrow.negate();
			}
		}
		// For the example above the length is 5, the sprite is scaled to 5 by thickness, rotated
		// atan2(3,4) ≈ 0.644 rad and centred at (2, 1.5).
		float newLength = MathUtils.distance2D(startX, startY, endX, endY);
		length = newLength;
		sprite.scale.set(newLength, thickness);
		sprite.rotation.setValue((float) Math.atan2(endY - startY, endX - startX));
		sprite.location.set((startX + endX) / 2.0f, (startY + endY) / 2.0f, 0);
	}
	
	/**
	 * Compares the two cross-product terms of (b-a) and (c-a). Because the test is strict,
	 * collinear points give false. Example: a (0,0), b (1,0), c (0,1) gives 1 > 0, so true.
	 */
	private static boolean isCounterClockwise(float[] a, float[] b, float[] c) {
		if((c[1] - a[1]) * (b[0] - a[0]) > (b[1] - a[1]) * (c[0] - a[0])) {
			return true;
		} else {
			return false;
		}
	}

	private float getLength() {
		return length;
	}
	
	/**
	 * Two segments cross when a and b fall on different sides of cd and c and d fall on different
	 * sides of ab. Example: (0,0)-(2,2) against (0,2)-(2,0) gives differing results in both pairs,
	 * so true.
	 */
	public final boolean intersects(Line line2) {
		float[] a = start.getPosition();
		float[] b = end.getPosition();
		float[] c = line2.start.getPosition();
		float[] d = line2.end.getPosition();
		boolean intersects = !(isCounterClockwise(a, c, d) == isCounterClockwise(b, c, d) || isCounterClockwise(a, b, c) == isCounterClockwise(a, b, d));
		return intersects;
	}
	
	/**
	 * Stores in arrow the vector Vector32.directionBetween gives from start to end, negated when
	 * normalFlipped is set, and returns that same object. computeBounds does the same whenever
	 * arrowEnabled is set.
	 */
	public final Vector32 computeNormal() {
		float[] sp = start.getPosition();
		float[] ep = end.getPosition();
		arrow = Vector32.directionBetween(sp[0], sp[1], ep[0], ep[1]);
		arrow.valid = validCollisionAxis;
		if(normalFlipped) {
			arrow.negate();
		}
		return arrow;
	}
	
	// projects both end points onto the given axis and returns {min, max}
	private float[] projectRange(float axisX, float axisY) {
		float[] startPos = start.getPosition();
		float startX = startPos[0];
		float startY = startPos[1];
		// Each bound is a dot product with the axis. Example: axis (1,0), start (3,5), end (1,2)
		// gives 3 and 1, returned as {1, 3}.
		float min = startX * axisX + axisY * startY;
		float[] endPos = end.getPosition();
		float endX = endPos[0];
		float endY = endPos[1];
		float max = endX * axisX + axisY * endY;
		if(min < max) {
			return new float[] { min, max };
		} else {
			return new float[] { max, min };
		}
	}
	
	@Override
	public final void step(float elapsed) {
		super.step(elapsed);
		// The end points are advanced before the recompute so the sprite follows where they have
		// moved this frame.
		start.update(elapsed);
		end.update(elapsed);
		computeBounds();
	}
	
	@Override
	public final void draw(Stage renderer) {
		if(!isVisible() || disposed) {
			return;
		}
		// When stepping is off somewhere up the hierarchy, step does not run, so draw recomputes
		// the geometry itself.
		if(!isStepEnabledRecursive()) {
			computeBounds();
		}
		float[] color = this.color.getValues();
		sprite.color.setColor(color[0], color[1], color[2], color[3]);
		if(absoluteThickness) {
			// Keeps the on-screen height independent of zoom and display width. Example: thickness
			// 2, cameraScale 1, width 960 gives 2 / 0.5 = 4.
			sprite.scale.set(sprite.scale.getX(), thickness * renderer.cameraScale / (Display.getWidth2() / 1920.0f));
		}
		// The current matrix is reset to identity for the line sprite, then batches are flushed
		// before the arrow is drawn with the renderer's own transform.
		renderer.history.current.matrix.idt();
		sprite.draw(renderer);
		Engine.endAllBatches();
		if(drawArrow && arrow != null) {
			renderer.history.current.matrix.set(renderer.getTransform());
			float[] s = start.getPosition();
			float[] t = end.getPosition();
			float sx = s[0];
			float sy = s[1];
			float tx = t[0];
			float ty = t[1];
			float x = (sx + tx) / 2;
			float y = (sy + ty) / 2;
			// The arrow is placed at the segment midpoint and turned a quarter turn less than the
			// direction angle.
			Sprite.drawAssetAt(Asset.load("gfx/arrow"), x, y, (float) Math.atan2(arrow.getY(), arrow.getX()) - (float) Math.PI / 2, renderer.cameraScale, renderer.cameraScale, 0, 0, new float[] { 1, 1, 1, 1 }, renderer.history, renderer.cameraScale);
		}
	}
	
	@Override
	public final void serialize(TagDataWriter data) {
		data.openTag("Line");
		data.writeKey("p1");
		start.serialize(data);
		data.writeKey("p2");
		end.serialize(data);
		data.writeFloat("draw_thickness", thickness);
		data.writeBoolean("use_absolute_thickness", absoluteThickness);
		data.writeBoolean("is_normal_flipped", normalFlipped);
		data.writeBoolean("is_valid_collision_axis", validCollisionAxis);
		// The base object's data is written only when there is no parent, or when the parent lacks
		// the simple_serialize tag.
		if(parent == null || !parent.hasTag("simple_serialize")) {
			data.writeKey("base");
			super.serialize(data);
		}
		data.closeTag();
	}
	
	public static Line parse(String data) {
		TagDataReader reader = new TagDataReader(data);
		if(!reader.getRootTag().equals("<Line>")) {
			ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
			info.addNote(reader.getRootTag() + " =/= <Line>");
			// A mismatched root tag posts a data_cast_fail error event whose note holds the tag
			// that was found.
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		Line line = Line.create(0, 0, 0, 0);
		while(reader.hasNext()) {
			String tag = reader.next();
			if(tag.equals("p1")) {
				// The default end points from create are freed before being replaced by the
				// deserialized ones.
				line.start.free();
				line.start = Location.deserialize(reader.next());
			} else if(tag.equals("p2")) {
				line.end.free();
				line.end = Location.deserialize(reader.next());
			} else if(tag.equals("draw_thickness")) {
				line.thickness = reader.nextFloat();
			} else if(tag.equals("use_absolute_thickness")) {
				line.absoluteThickness = reader.nextBoolean();
			} else if(tag.equals("is_normal_flipped")) {
				line.normalFlipped = reader.nextBoolean();
			} else if(tag.equals("is_valid_collision_axis")) {
				line.validCollisionAxis = reader.nextBoolean();
			} else if(tag.equals("base")) {
				DrawableObject.parse(reader.next(), line);
			}
		}
		line.start.cacheEnabled = false;
		line.end.cacheEnabled = false;
		// Slope, corners and length are not stored, so they are rebuilt here from the loaded end
		// points and thickness.
		line.computeBounds();
		return line;
	}
	
	@SuppressWarnings("unused")
	public static Line parseInto(String data, Line line) {
		TagDataReader reader = new TagDataReader(data);
		if(!reader.getRootTag().equals("<Line>")) {
			ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
			info.addNote(reader.getRootTag() + " =/= <Line>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
		}
		// With a null target, a pooled line is created; otherwise the given line is filled in
		// place with the same tag handling as parse.
		if(line == null) line = Line.create(0, 0, 0, 0);
		while(reader.hasNext()) {
			String tag = reader.next();
			if(tag.equals("p1")) {
				line.start.free();
				line.start = Location.deserialize(reader.next());
			} else if(tag.equals("p2")) {
				line.end.free();
				line.end = Location.deserialize(reader.next());
			} else if(tag.equals("draw_thickness")) {
				line.thickness = reader.nextFloat();
			} else if(tag.equals("use_absolute_thickness")) {
				line.absoluteThickness = reader.nextBoolean();
			} else if(tag.equals("is_normal_flipped")) {
				line.normalFlipped = reader.nextBoolean();
			} else if(tag.equals("is_valid_collision_axis")) {
				line.validCollisionAxis = reader.nextBoolean();
			} else if(tag.equals("base")) {
				DrawableObject.parse(reader.next(), line);
			}
		}
		line.start.cacheEnabled = false;
		line.end.cacheEnabled = false;
		line.computeBounds();
		return line;
	}
	
	@Override
	public final Copyable copy() {
		// Takes a pooled line at the same coordinates and copies every other field into it.
		return copyInto(Line.create(start.getX(), start.getY(), end.getX(), end.getY()));
	}
	
	@Override
	public final Copyable copyInto(Copyable clone) {
		if(clone == null) {
			// A null target gets a line built directly by the constructor rather than taken from
			// the pool.
			clone = new Line(0, 0, 0, 0);
		}
		Line copy = (Line) clone;
		copy.sprite = (DrawableObject) sprite.copy();
		super.copyInto(clone);
		copy.length = length;
		start.copyInto(copy.start);
		end.copyInto(copy.end);
		// The corner fields are remapped by identity to the copy's own start and end, so the copy
		// never shares the original's Location objects.
		if(minXCorner == start) {
			copy.minXCorner = copy.start;
		} else {
			copy.minXCorner = copy.end;
		}
		if(maxXCorner == start) {
			copy.maxXCorner = copy.start;
		} else {
			copy.maxXCorner = copy.end;
		}
		if(minYCorner == start) {
			copy.minYCorner = copy.start;
		} else {
			copy.minYCorner = copy.end;
		}
		if(maxYCorner == start) {
			copy.maxYCorner = copy.start;
		} else {
			copy.maxYCorner = copy.end;
		}
		copy.slope = slope;
		copy.intercept = intercept;
		copy.dx = dx;
		copy.dy = dy;
		copy.thickness = thickness;
		copy.absoluteThickness = absoluteThickness;
		if(arrow != null) {
			copy.arrow = arrow.copy();
		} else {
			copy.arrow = null;
		}
		copy.normalFlipped = normalFlipped;
		copy.validCollisionAxis = validCollisionAxis;
		copy.collisionAxisReady = collisionAxisReady;
		// The scale cache on the copy is reset to zero rather than copied.
		copy.cachedBounds[0] = 0;
		copy.cachedBounds[1] = 0;
		copy.drawArrow = drawArrow;
		return copy;
	}
	
	private static DrawableObject projectLine(String serial) {
		// Parses a serialized Line and returns it typed as a DrawableObject.
		return Line.parse(serial);
	}
	
}
