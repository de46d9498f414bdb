/*
 * A debug-drawn box with a random light tint that tracks its own visibility through a child
 * VisibilityListener. collectVisibleItems fills a list with library symbols whose extents pass a
 * bounds test against this box. handleEvent uses that list as a shared count: each became_visible
 * from the box raises every listed symbol's frameIndex by one, and each became_invisible lowers
 * it, never below zero. Symbols listed by several boxes therefore collect one increment per
 * visible box.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.MathUtils;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.Symbol;
import com.dranotec.core.SymbolLibrary;
import com.dranotec.core.VisibilityListener;

import java.util.ArrayList;
import java.util.Iterator;

public final class VisibilityBox extends DrawableObject
{
    private static boolean debugEnabled = false;
    
    private ArrayList visibleItems;
    
    protected VisibilityBox()
    {
        super("visibility_box");
        
        debugDraw = true;
        drawSprite = false;
        
        visibleItems = new ArrayList();
        
        // Each channel is 0.5 plus half a random float; for example 0.2 gives 0.6, which keeps the
        // tint light.
        color.setColor(MathUtils.nextFloat() * 0.5f + 0.5f,
            MathUtils.nextFloat() * 0.5f + 0.5f,
            MathUtils.nextFloat() * 0.5f + 0.5f, 1.0f);
        
        
        trackVisibility = true;
        
        addChild(new VisibilityListener());
    }
    
    private int getVisibleCount()
    {
        return visibleItems.size();
    }

    private void collectVisibleItems(SymbolLibrary symbolLibrary,
        ArrayList symbols)
    {
        Polygon polygon =
            (Polygon) Shape.create(ShapeType.BOX, 0.5f);
        // The polygon copies this box's scaled size and its x and y position, and its bounds are
        // computed.
        polygon.scale.set(getScaledWidth(), getScaledHeight());
        polygon.location.set(location.getX(), location.getY());
        polygon.computeBounds();
        
        Polygon cameraBox = 
            (Polygon) Shape.create(ShapeType.BOX, 0.5f);
        cameraBox.getEdge(0);
        cameraBox.getEdge(1);
        cameraBox.getEdge(2);
        cameraBox.getEdge(3);
        
        Iterator it = symbols.iterator();
        while (it.hasNext()) {
            Symbol symbol = (Symbol) it.next();
            
            if (symbol.id == 155) {
                System.err.println("blah!");
            }
            
            DrawableObject object = symbolLibrary.getObject(symbol.id);
            
            boolean onscreen = false;
            
            // Uses a square whose side is the larger of the scaled width and height. For example,
            // a 32 by 16 sprite at scale 2 gives 64, so the test spans ±32 around the symbol's
            // position.
            float dimensionMax = Math.max(
                object.graphics.getWidth() * object.scale.getX(),
                object.graphics.getHeight() * object.scale.getY());
            
            // the symbol must lie fully inside this box
            if (symbol.x - dimensionMax/2 >= getMinX() &&
                symbol.x + dimensionMax/2 <= getMaxX() &&
                symbol.y - dimensionMax/2 >= getMaxY() &&
                symbol.y + dimensionMax/2 <= getMinY()) {
                onscreen = true;
            }
            
            if (onscreen) {
                // Stores the symbol objects themselves, so handleEvent changes their frameIndex in
                // place.
                visibleItems.add(symbol);
            }
        }
    }

    @Override
    public void handleEvent(Event event)
    {
        // Only the box's own visibility events are handled; any other event is neither handled nor
        // passed to the base handler.
        if (event.source == this) {
            if (event.message.equals("became_visible")) {
                Iterator it = visibleItems.iterator();
                while (it.hasNext()) {
                    Symbol symbol = (Symbol) it.next();
                    
                    symbol.frameIndex++;
                }
                
                event.cancel();
                return;
            }
            else if (event.message.equals("became_invisible")) {
                Iterator it = visibleItems.iterator();
                while (it.hasNext()) {
                    Symbol symbol = (Symbol) it.next();
                    
                    // The guard keeps frameIndex from going below zero when invisible events
                    // outnumber visible ones.
                    if (symbol.frameIndex > 0) {
                        symbol.frameIndex--;
                    }
                }
                
                event.cancel();
                return;
            }
        }
    }
}
