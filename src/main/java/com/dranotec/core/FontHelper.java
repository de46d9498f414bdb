/*
 * Wraps a BitmapFont to measure text and draw it onto the engine's shared batch. The constructor
 * measures "X" once to set a fixed line height and turns on fractional positioning. Measuring,
 * ascent and drawing all run inside one static lock, so the shared layout and the font color are
 * never changed by two threads at once.
 */
package com.dranotec.core;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

public final class FontHelper {
    private BitmapFont font;
    private float lineHeight;
    private GlyphLayout layout;

    public FontHelper(BitmapFont font) {
        this.font = font;
        layout = new GlyphLayout();
        layout.setText(font, "X");
        // For example, an "X" that is 20 units tall gives a line height of 24.
        lineHeight = 1.2f * layout.height;
        font.setUseIntegerPositions(false);
    }

    /**
     * Changes the filter on the font's texture, so anything else drawn from that texture changes
     * too.
     */
    private void setSmoothing(boolean smooth) {
        if(!smooth) {
            font.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        } else {
            font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
    }

    private void setIntegerPositions(boolean intPositions) {
        font.setUseIntegerPositions(intPositions);
    }

    public final float getLineHeight() {
        return lineHeight;
    }

    // Shared by all instances to serialize font layout and drawing.
    public static Object lock = new Object();
    /**
     * The layout is reused, so its width must be read while the lock is still held.
     */
    public final synchronized float measureWidth(String text) {
        synchronized(lock){
            layout.setText(font, text);
            return layout.width;
        }
    }

    public final synchronized float getAscent() {
        synchronized(lock){

            // BitmapFont descent is negative, so subtracting it adds the depth below the baseline;
            // cap 10 and descent -3 give 13.
            float h = font.getCapHeight() - font.getDescent();
            if(h == 0) return lineHeight;
            return h;
        }
    }


    public final void drawText(String text, float x, float y, float[] color) {
        synchronized(lock){
            // The color array needs at least four entries, in the order red, green, blue, alpha.
            font.setColor(color[0], color[1], color[2], color[3]);
            font.draw(Engine.batch, text, x, y);
            if(text.equals("resources"))
                System.err.println("RESOURCES POS " + x + ", " + y);
        }
    }

    public final void drawTextWithWidth(String text, float x, float y, float[] color, float wrapWidth) {
        synchronized(lock){
            font.setColor(color[0], color[1], color[2], color[3]);
            // Draws the whole string with wrapping, and wrapWidth is cut to an int, so 120.9
            // becomes 120.
            font.draw(Engine.batch, text, x, y, 0, text.length(), (int) wrapWidth, -1, true);
        }
    }
}
