/*
 * Clips the parent's drawing to the area covered by a target object by wrapping the parent's draw
 * in a scissor region whenever a draw_start event arrives from the parent. On initialize it
 * chooses the shape-renderer path if the parent is a Shape and the sprite-batch path otherwise,
 * sets the parent's draw-event flags, and registers for SYSTEM events. Each clipped draw flushes
 * the active renderer, builds a rectangle from the target's size, scale, origin and position,
 * pushes it as scissors, draws the parent, flushes again and pops. The ready flag stops a
 * draw_start that arrives while this is running from starting a second clipped draw.
 */
package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.dranotec.engine.Shape;

public final class BufferDraw extends BoltObject {
	private Rectangle scissor_bounds = new Rectangle();
	private Rectangle clip_bounds = new Rectangle();
	private boolean is_buffer_target;
	private DrawableObject target;
	/**
	 * False only while a clipped draw is in progress, so a draw_start raised inside parent.draw is
	 * ignored instead of nesting.
	 */
	private boolean ready;

	private BufferDraw(DrawableObject target) {
		super("CBufferDraw");
		this.target = target;
		this.ready = true;
	}

	public final void initialize() {		
		if(this.initialized) {
			return;
		}

		super.initialize();

		// if the parent is a Shape, this is a shape; batch.draw is used for
		// sprites, etc.
		if(this.parent instanceof Shape) {
			// True selects shapeRenderer for flushing and for the transform matrix; false selects
			// Engine.batch.
			this.is_buffer_target = true;
		} else {
			this.is_buffer_target = false;
		}

		((DrawableObject) this.parent).handleDrawEvent = true;
		((DrawableObject) this.parent).throwEventsToComponents = true;
		this.ignoreSceneCheck = true;
		Event.register(this, EventType.SYSTEM);
	}

	public final void dispose() {
		super.dispose();
	}

	
	public final void handleEvent(Event event) {
		// Events from any other source pass through untouched.
		if(event.source != this.parent) {
			return;
		}

		if(event.message.equals("draw_start") && this.ready) {
			this.ready = false;
			
			DrawableObject parent = (DrawableObject) this.parent;

			// get the camera to draw into
			Stage active_camera = Engine.getCamera(((DrawableObject) parent.getRoot()).cameraId);
			
			// Shapes need the shape renderer active, so any running batches are ended before it
			// begins.
			if(this.is_buffer_target && !Engine.shapeActive) {
				Engine.endAllBatches();
				Engine.beginShapes(false);
			}
			
			Matrix4 transform_matrix = null;
			if(this.is_buffer_target == false) {
				// Flushing before the scissor is pushed keeps sprites that were already queued
				// from being clipped by the new region.
				Engine.batch.flush();

				// use the existing transform matrix
				transform_matrix = Engine.batch.getTransformMatrix();
			} else {
				Engine.shapeRenderer.flush();

				// use the existing transform matrix
				transform_matrix = Engine.shapeRenderer.getTransformMatrix();
			}

			// calculate bounds for scissoring
			float width = this.target.getWidth();
			float height = this.target.getHeight();
			// The size is scaled only when the target has a size that excludes scale, e.g. width
			// 40 with scale 1.5 becomes 60.
			if(!this.target.hasSize || this.target.sizeIncludesScale) {
				// no need to scale
			} else {
				width *= this.target.scale.getX();
				height *= this.target.scale.getY();
			}

			float[] temp = this.target.location.getPosition();
			// Left edge is the centre minus half the width plus the scaled origin, e.g. position
			// 100, width 60, origin 0 gives 70.
			float  x = temp[0] - width / 2 + this.target.origin.getX() * this.target.scale.getX();
			float  y = temp[1] - height / 2 + this.target.origin.getY() * this.target.scale.getY();
			
			// Bounds are widened by one pixel on each side and rounded outward (x 70 becomes 69,
			// width 60 becomes 62); y and height are stored negated.
			this.scissor_bounds.x = (float) Math.floor(x - 1);
			this.scissor_bounds.y = -(float) Math.floor(y - 1);
			this.scissor_bounds.width = (float) Math.ceil(width + 2);
			this.scissor_bounds.height = -(float) Math.ceil(height + 2);

			ScissorStack.calculateScissors(active_camera.getCamera(), 0, 0, active_camera.getWidth(), active_camera.getHeight(), transform_matrix, scissor_bounds, clip_bounds);
			// In libGDX this returns false and pushes nothing when the merged area is empty, so
			// both the draw and the pop are skipped.
			boolean scissor_pushed = ScissorStack.pushScissors(clip_bounds);
			
			if(scissor_pushed) {
				parent.draw(active_camera);
			}
			
			// The second flush happens while the scissor is still on the stack, so the parent's
			// own output is clipped before the pop.
			if(this.is_buffer_target == false) {
				Engine.batch.flush();
			} else {
				Engine.endAllBatches();
			}

			if(scissor_pushed) {
				ScissorStack.popScissors();
			}
			
			this.ready = true;
			// Data is set and the event cancelled even when the scissor was empty and nothing was
			// drawn.
			event.data = true;
			event.cancel();
		}
	}
}
