/*
 * Wraps either a plain Texture or a FrameBuffer and gives both one interface for getting the
 * texture, size, drawing and release. The texture field, when set, wins over the framebuffer in
 * getTexture and the size getters, and size overrides win over both. beginDraw and endDraw bracket
 * drawing into the framebuffer and do nothing without one. saveToFile reads the framebuffer back,
 * flips its rows and writes a PNG. dispose frees both resources and nulls them.
 */
package com.dranotec.core;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.ByteBuffer;

public class TextureTarget
{
	private String name;
	public boolean createTarget;
	
	protected Texture texture;
	protected FrameBuffer frameBuffer;
	
	public int cropX;
	public int cropY;
	
	/**
	 * -1 means no override; any other value is returned by getWidth3 or getHeight3 as is.
	 */
	public int overrideWidth;
	public int overrideHeight;
	
	public float x;
	public float y;
	public float scaleX;
	public float rotation;
	public float scaleY;
	public float alpha;
	public float skew;
	public float zoom;
	
	/**
	 * Makes an RGBA8888 framebuffer with depth; if that fails the error is logged and a target
	 * with no framebuffer is returned, whose getTexture gives null and sizes 0.
	 */
	public static TextureTarget create(int width, int height)
	{
		TextureTarget
		result = new TextureTarget("tex", null);
		
		try{
			result.frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, true);
		}
		catch (Exception e){
			Log.log(LogLevel.MAJOR, "Failed to create texture!");
			e.printStackTrace();
		}
		return result;
	}
	
	public TextureTarget(String name, Texture texture)
	{
		this.texture = texture;
		frameBuffer = null;
		
		overrideWidth = -1;
		overrideHeight = -1;
		
		cropX = -1;
		cropY = -1;
		
		x = 0;
		y = 0;
		scaleX = 1;
		rotation = 0;
		scaleY = 1;
		alpha = 1;
		skew = 0;
		zoom = 1;
	}
	
	public void reset()
	{

	}
	
	public final Texture getTexture()
	{
		if(texture != null) return texture;
		else if(frameBuffer != null) return frameBuffer.getColorBufferTexture();
		else return null;
	}
	public final void setTexture(Texture texture)
	{
		this.texture = texture;
	}
	
	public final void dispose()
	{
		if(texture != null) texture.dispose();
		if(frameBuffer != null) frameBuffer.dispose();
		// Nulling after dispose makes a second dispose do nothing and makes getTexture return
		// null.
		texture = null;
		frameBuffer = null;
	}
	
	public boolean hasFrameBuffer()
	{
		if(frameBuffer != null) return true;
		else return false;
	}
	
	public final void beginDraw()
	{
		if(frameBuffer != null) frameBuffer.begin();
	}
	
	public final void endDraw()
	{
		if(frameBuffer != null) frameBuffer.end();
	}
	
	/**
	 * Copies only into a target with a framebuffer and the same size; this texture's pixels are
	 * drawn at the target's origin.
	 */
	private void copyTo(TextureTarget target)
	{
		if(!target.hasFrameBuffer()) return;
		if(target.getWidth3() != getWidth3() || target.getHeight3() != getHeight3()) return;
		TextureData textureData;
		Pixmap pixmap;
		textureData = getTexture().getTextureData();
		if(!textureData.isPrepared()) textureData.prepare();
		pixmap = textureData.consumePixmap();
		target.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		target.getTexture().draw(pixmap, 0, 0);
	}
	
	public void saveToFile(String filepath)
	{
		if(frameBuffer == null) return;
		
		int width;
		int height;
		reset();
		width = frameBuffer.getWidth();
		height = frameBuffer.getHeight();
		// A path such as "shot" becomes "shot.png"; "shot.png" stays as it is.
		if(!filepath.endsWith(".png")) filepath = filepath + ".png";
		FileHandle file = new FileHandle(filepath);
		frameBuffer.bind();
		
		// Reverse the row order of the pixel data before writing.
		Pixmap frame;
		frame = ScreenUtils.getFrameBufferPixmap(0, 0, width, height);
		ByteBuffer pixels;
		pixels = frame.getPixels();
		byte lines[] = new byte[width * height * 4];
		final int numBytes = width * height * 4;
		final int rowBytes = width * 4;
		// Rows are width*4 bytes (RGBA); with height 3, output row 0 takes source row 2 and row 2
		// takes row 0.
		for(int i = 0; i < height; i++)
		{
			  pixels.position((height - i - 1) * rowBytes);
			  pixels.get(lines, i * rowBytes, rowBytes);
		}
		// clear resets the buffer position to 0 so put overwrites the pixels from the start.
		pixels.clear();
		pixels.put(lines);
		
		PixmapIO.writePNG(file, frame);
		FrameBuffer.unbind();
		frame.dispose();
		Log.log("Saved texture to file: " + filepath);
	}
	
	/**
	 * Returns the override, else the texture width, else the framebuffer texture width, else 0.
	 */
	public final int getWidth3()
	{
		if(overrideWidth != -1) return overrideWidth;
		else if(texture != null) return texture.getWidth();
		else if(frameBuffer != null) return frameBuffer.getColorBufferTexture().getWidth();
		else return 0;
	}
	public final int getHeight3()
	{
		if(overrideHeight != -1) return overrideHeight;
		else if(texture != null) return texture.getHeight();
		else if(frameBuffer != null) return frameBuffer.getColorBufferTexture().getHeight();
		else return 0;
	}
	
}
