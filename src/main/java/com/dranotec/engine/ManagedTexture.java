package com.dranotec.engine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

import java.util.HashMap;

public class ManagedTexture {

	private String name;

	private boolean ownsTexture;
	private Texture texture;
	private FrameBuffer frameBuffer;

	public int regionX;
	public int regionY;
	public int overrideWidth;
	public int overrideHeight;

	private static ManagedTexture createFrameBuffer(int width, int height){
		ManagedTexture result = new ManagedTexture("tex", (Texture)(null));
		FrameBuffer buffer = null;
		try{
			buffer = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
		}catch(Exception e){
			Log.log(LogLevel.MAJOR, "Failed to create texture!");
			e.printStackTrace();
		}
		// If creation failed, frameBuffer stays null, so getTexture returns null and the size
		// reads as 0.
		result.frameBuffer = buffer;
		return result;
	}

	public ManagedTexture(String name, Texture texture){
		// -1 marks a region or override value as unset; getWidth and getHeight test for it.
		overrideHeight = -1; overrideWidth = -1; regionY = -1; regionX = -1;
		this.texture = texture;
		frameBuffer = null;
	}

	/** Returns the stored texture if set. Otherwise, if associated with a
	 * framebuffer, return its texture. */
	public final Texture getTexture(){
		// A stored texture takes precedence over the frame buffer's color texture.
		if(texture != null) return texture;
		if(frameBuffer != null) return frameBuffer.getColorBufferTexture();
		return null;
	}

	/** Sets the stored texture. */
	public final void setTexture(Texture texture){ this.texture = texture; }

	public final void dispose(){
		if(texture != null) texture.dispose();
		if (frameBuffer != null) frameBuffer.dispose();
		// Clearing both fields makes a second dispose call do nothing.
		texture = null;
		frameBuffer = null;
	}

	private boolean hasFrameBuffer(){
		if(frameBuffer != null) return true;
		return false;
	}

	public final void begin(){
		if(frameBuffer != null)
			frameBuffer.begin();
		}

	public final void end(){
		if(frameBuffer != null)
			frameBuffer.end();
	}

	// TODO: Check if this is legit (Is texture replaced without using begin/end?)
	private void copyPixelsFrom(ManagedTexture srcBuf){
		// Copies only from a frame-buffer-backed source of the same size; otherwise nothing
		// happens.
		if(!srcBuf.hasFrameBuffer() || srcBuf.getWidth() != getWidth() ||
			srcBuf.getHeight() != getHeight()) return;
		// Get a pixmap out of an existing texture
		Texture currentTexture = getTexture();
		// consumePixmap needs prepared data, hence the prepare call first.
		TextureData data = (TextureData)(currentTexture.getTextureData());
		if (!data.isPrepared()) data.prepare();
		Pixmap pixmap = (Pixmap)(data.consumePixmap());
		// Copy data into destination
		srcBuf.getTexture().setFilter(Texture.TextureFilter.Nearest,
			Texture.TextureFilter.Nearest);
		srcBuf.getTexture().draw(pixmap, 0, 0);
	}

	private float[] getPixel(int x, int y){

		// Coordinates outside the texture return null.
		if(x < 0 || y < 0 || x >= getWidth() || y>= getHeight()) return null;
		// Get a pixmap out of an existing texture
		Texture currentTexture = getTexture();
		TextureData data = (TextureData)(currentTexture.getTextureData());
		if (!data.isPrepared()) data.prepare();
		Pixmap pixmap = (Pixmap)(data.consumePixmap());
		// Retrieve single pixel data
		Color color = new Color();
		// The pixel is read as packed RGBA8888 and unpacked into floats from 0 to 1.
		Color.rgba8888ToColor(color, pixmap.getPixel(x, y));
		return new float[]{color.r, color.g, color.b, color.a};

	}

	private void setPixel(float[] color, int x, int y){

		if(x < 0 || y < 0 || x >= getWidth() || y>= getHeight()) return;
		// Only frame-buffer-backed textures are written to.
		if(frameBuffer == null) return;
		// Get a pixmap out of an existing texture
		Texture currentTexture = getTexture();
		TextureData data = (TextureData)(currentTexture.getTextureData());
		if (!data.isPrepared()) data.prepare();
		Pixmap pixmap = (Pixmap)(data.consumePixmap());
		// Place single pixel data
		pixmap.setColor(color[0], color[1], color[2], color[3]);
		pixmap.drawPixel(x, y);
		// Copy data into destination
		currentTexture.draw(pixmap, 0, 0);

	}

	private static void reset(){}

	/** If an override has been set, return that value.
	 * Otherwise return the width of the stored texture, or else
	 * that of the frame buffer's texture. */
	public final int getWidth(){

		// An override of -1 means unset, so 0 is a real override. With no override, texture or
		// frame buffer, the width is 0.
		if(overrideWidth != -1) return overrideWidth;
		if(texture != null) return texture.getWidth();
		if(frameBuffer != null) return frameBuffer.getColorBufferTexture().getWidth();
		// TODO Assert if neither are set
		return 0;

	}

	/** If an override has been set, return that value.
	 * Otherwise return the height of the stored texture, or else
	 * that of the frame buffer's texture. */
	public final int getHeight(){

		if(overrideHeight != -1) return overrideHeight;
		if(texture != null) return texture.getHeight();
		if(frameBuffer != null) return frameBuffer.getColorBufferTexture().getHeight();
		// TODO Assert if neither are set
		return 0;

	}

	public ManagedTexture(){}
	
	/**
	 * Null until initRegistry runs, so register or lookup before then throws NullPointerException.
	 * Registering a class again replaces its pool, and lookup returns null for an unregistered
	 * class.
	 */
	static HashMap registry;
	/** Creates a fresh, empty registry of object pools. */
	public static void initRegistry() {registry = new HashMap();}
	/** Registers an object pool for a class. */
	public static void register(Class cls, ObjectPool pool) {registry.put(cls, pool);}
	/** Retrieves the object pool registered for a class. */
	public static ObjectPool lookup(Class cls) {return (ObjectPool)registry.get(cls);}
	
}
