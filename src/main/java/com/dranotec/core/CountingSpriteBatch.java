package com.dranotec.core;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * SpriteBatch that also counts texture switches (for the FPS counter).
 */
public class CountingSpriteBatch extends SpriteBatch {
	public int textureSwaps;
	
	public CountingSpriteBatch(int size) {
		super(size);
	}
	
	@Override
	protected void switchTexture(Texture texture) {
		textureSwaps++;
		super.switchTexture(texture);
	}
}
