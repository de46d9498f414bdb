/*
 * Draws a target object into an offscreen TextureTarget once per draw frame, then draws that
 * buffer to the screen when the parent draws again in the same frame. initialize sets up camera
 * slot 88, gets a 2048x1336 buffer from the current scene, flags the parent and registers for
 * SYSTEM events. On global_draw_start, handleEvent prepares that camera and sends itself a
 * draw_start from the parent. A draw_start from the parent renders into the buffer the first time
 * in a frame and draws the buffer texture the other times. dispose hands the buffer back to the
 * scene.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;

public final class BufferDrawComponent extends BoltObject
{
	private DrawableObject scene2;
	
	private TextureTarget buffer;
	/**
	 * Starts at -1, so the first draw_start always renders into the buffer.
	 */
	private int lastFrame = -1;
	/**
	 * Cleared while scene2 draws into the buffer, so any draw_start reaching this component during
	 * that draw is ignored.
	 */
	private boolean ready;
	
	private BufferDrawComponent(DrawableObject target)
	{
		super("CBufferDraw");
		this.scene2 = target;
		
		ready = true;
	}
	
	@Override
	public final void initialize()
	{
		if(this.initialized)
		{
			return;
		}
		
		super.initialize();
		
		// The camera is created only if slot 88 is empty, so several components share one.
		if(Engine.getCamera(88) == null) Engine.setCamera(88, new Stage("buffer_cam", 2048.0f, 1336.0f));
		
		buffer = Engine.getCurrentScene().obtainHandle(2048, 1336);
		buffer.y = 1.0f;
		buffer.rotation = 1.0f;
		buffer.alpha = 0.0f;
		buffer.zoom = 0.0f;
		
		((DrawableObject)parent).handleDrawEvent = true;
		((DrawableObject)parent).throwEventsToComponents = true;
		ignoreSceneCheck = true;
		
		Event.register(this, EventType.SYSTEM);
	}
	
	@Override
	public final void dispose()
	{
		// The buffer is returned only when a scene is current.
		if(Engine.getCurrentScene() != null) Engine.getCurrentScene().releaseHandle(buffer);
		
		super.dispose();
	}
	
	private TextureTarget attributeNames()
	{
		if(!initialized) initialize();
		return buffer;
	}
	
	private void getPriority()
	{
		Engine.endAllBatches();
		Engine.beginBatch();
		
		final int src = Engine.batch.getBlendSrcFunc();
		final int dst = Engine.batch.getBlendDstFunc();
		Engine.batch.setBlendFunction(770, 771);
		
		Engine.batch.getTransformMatrix().idt();
		Engine.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		buffer.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		Engine.batch.draw(buffer.getTexture(), -960.0f, -540.0f, 0, 0, 1920.0f, 1080.0f, 1.0f / Display.getScaleX(), 1.0f / Display.getScaleY(), 0.0f, 0, 0, buffer.getWidth3(), buffer.getHeight3(), false, true);
		
		Engine.endAllBatches();
		Engine.batch.setBlendFunction(src, dst);
	}
	
	@Override
	public final void handleEvent(Event event)
	{
		if(event.message.equals("global_draw_start") && ready)
		{
			Engine.getCamera(88).setSize(2048.0f, 1336.0f);
			Engine.getCamera(88).boundsDirty = false;
			Engine.getCamera(88).computeBounds();
			Engine.getCamera(88).updateView();
			Engine.getCamera(88).restoreProjection();
			
			// Routes straight into the draw_start branch below with the parent as source, so the
			// buffer is filled during global_draw_start.
			handleEvent(new Event(parent, EventType.GAME, "draw_start"));
			event.markDirty();
		}
		
		if(event.source == parent && event.message.equals("draw_start") && ready)
		{
			int frame = Engine.getDrawFrames();
			// Comparing draw-frame counters makes the first draw_start of a frame render and any
			// later one in that frame draw the buffer.
			if(lastFrame != frame)
			{
				ready = false;
				lastFrame = frame;
				Scene scene = Engine.getCurrentScene();
				
				// The previous handle is saved and restored so drawing after this goes back to the
				// earlier target.
				TextureTarget parentHandle = scene.getActiveHandle();
				scene.setActiveHandle(buffer);
				
				Engine.batch.setShader(null);
				Engine.beginBatch();
				// Clearing to fully transparent keeps areas scene2 does not cover see-through when
				// the buffer is drawn.
				Gdx.gl.glClearColor(0, 0, 0, 0);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
				
				scene2.draw(Engine.mainCamera);
				
				Engine.endAllBatches();
				// The main camera's view and projection are restored after drawing into the
				// buffer.
				Engine.mainCamera.updateView();
				Engine.mainCamera.restoreProjection();
				
				scene.setActiveHandle(parentHandle);
				
				ready = true;
				event.markDirty();
			}
			else
			{
				Engine.endAllBatches();
				Engine.beginBatch();
				
				final int src = Engine.batch.getBlendSrcFunc();
				final int dst = Engine.batch.getBlendDstFunc();
				Engine.batch.setBlendFunction(770, 771);
				
				Engine.batch.getTransformMatrix().idt();
				Engine.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				buffer.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				
				Engine.batch.draw(buffer.getTexture(), -960.0f, -540.0f, 0, 0, 1920.0f, 1080.0f, 1.0f / Display.getScaleX(), 1.0f / Display.getScaleY(), 0.0f, 0, 0, buffer.getWidth3(), buffer.getHeight3(), false, true);
				
				Engine.endAllBatches();
				Engine.batch.setBlendFunction(src, dst);
				
				// The event is cancelled and its data set to true after the buffer is drawn.
				event.data = true;
				event.cancel();
			}
		}
		
		if(event.message.equals("draw_finish"))
		{
			event.cancel();
		}
	}
}
