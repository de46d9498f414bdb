/*
 * Turns the stage's location, zoom and rotation into a camera view. updateView caches these as
 * public fields, updates a libGDX viewport and orthographic camera, and pushes the combined
 * projection to the engine's sprite batch and shape renderer. getTransform and getTransformCopy
 * share one world-to-view matrix, rebuilt at most once per draw frame, which shapes append their
 * own transforms to. updateFollow moves the stage toward the average position of the objects
 * passed to follow. Bounds and view size are the stage size times the zoom.
 */
package com.dranotec.core;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.ArrayList;
import java.util.List;

/*
 * A stage represents the game camera: its position is the camera's position,
 * and the position's z component is the camera's zoom scale.
 */
public final class Stage extends DrawableObject
{
    public Stage(final String key, final float width, final float height)
    {
        super(key);
        
        setSize(width, height);
        
        // Puts the camera at the origin with z, the zoom, at 1. A zoom of 0 would make the 1/z
        // terms in the transforms divide by zero.
        location.tweenTo(0f, 0f, 1f, 0f, EasingType.CONSTANT);
        
        hasSize = false;

        dirty = false;
        clipped = false;

        children3 = new ArrayList<DrawableObject>();

        lastY = 0.0f;
        lastX = 0.0f;
        targetY = 0.0f;
        targetX = 0.0f;

        transform = new Matrix4();
        transform.idt();
        
        // -1 makes the first getTransform or getTransformCopy call rebuild the matrix, as long as
        // the engine's frame count is not -1.
        cachedFrame = -1;

        inverseTransform = new Matrix4();
        inverseTransform.idt();

        history = new StateStack();

        cameraX = 0.0f;
        cameraY = 0.0f;
        cameraScale = 1.0f;
        cameraRotation = 0.0f;
        halfWidth = 0f;
        halfHeight = 0f;

        pixelSnap = false;
        zoomLimit = 0.0f;

        // The camera starts at zero size; updateView gives it the real viewport dimensions.
        camera = new OrthographicCamera(0f, 0f);
        viewport = new ScreenViewport(camera);
        
        fitToScreen = true;
    }

    /**
     * Objects the camera follows. follow does not check for duplicates, so an object added twice
     * counts twice in the average.
     */
    private List<DrawableObject> children3;

    private boolean hasSize;
    private boolean dirty;
    private float lastX, lastY;

    private boolean clipped;

    private Matrix4 transform;
    private Matrix4 inverseTransform;

    public float rotation2;
    
    {
        rotation2 = 0f;
        
        // This block runs right after super(key) and before the constructor body. The easing set
        // here is the one updateFollow uses.
        easing = EasingType.CONSTANT;
    }

    /**
     * Written by updateView. halfWidth and halfHeight are half the view size in world units at the
     * current zoom; for example, scaled width 800 at zoom 2 gives halfWidth 800.
     */
    public float cameraX;
    public float cameraY;
    public float cameraScale;
    public float cameraRotation;
    public float halfWidth;
    public float halfHeight;
    
    private EasingType easing;
    private OrthographicCamera camera;

    public OrthographicCamera getCamera()
    {
        return camera;
    }

    public void updateView()
    {
        float w, h;
        float xOffset, yOffset;

        w = getScaledWidth();
        h = getScaledHeight();

        xOffset = 0f;
        yOffset = 0f;

        cameraX = location.getX() + xOffset;
        cameraY = location.getY() + yOffset;
        cameraScale = location.getZ();
        cameraRotation = rotation.getValue();

        halfWidth = w / 2f * cameraScale;
        halfHeight = h / 2f * cameraScale;

        // A "fuckh" tag adds one pixel to the fitted viewport height.
        int padding = (hasTag("fuckh")) ? 1 : 0;

        // With fitToScreen set, the viewport takes the display size. Otherwise it takes the scaled
        // stage size, truncated to int.
        if(fitToScreen)
            viewport.update(Display.getWidth2(), Display.getHeight2() + padding);
        else
            viewport.update((int) w, (int) h);

        // These lines run after viewport.update, so the camera's world size is the scaled stage
        // size rather than the size ScreenViewport.update sets. Zoom is applied through
        // getTransform instead.
        camera.viewportWidth = w;
        camera.viewportHeight = h;
        
        camera.update();

        // Both renderers must get the same projection, or sprites and shapes would be drawn in
        // different spaces.
        Engine.batch.setProjectionMatrix(camera.combined);
        Engine.shapeRenderer.setProjectionMatrix(camera.combined);
    }

    private ScreenViewport viewport;
    
    public boolean fitToScreen;
    
    public float zoomLimit;
    public float depth;
    private boolean pixelSnap;

    /**
     * Reapplies the camera matrix last computed by updateView without recomputing it.
     */
    public void restoreProjection()
    {
        Engine.batch.setProjectionMatrix(camera.combined);
        Engine.shapeRenderer.setProjectionMatrix(camera.combined);
    }

    private int cachedFrame;

    /**
     * Old history entries are dropped by replacing the whole stack.
     */
    public void resetHistory()
    {
        history = new StateStack();
    }

    public float targetX;
    public float targetY;

    @Override
    public void computeBounds()
    {
        boundsDirty = true;

        float x = location.getX();
        float y = location.getY();
        float t = location.getZ();

        // Bounds use the raw size times the zoom; other scale is left out.
        scaledWidth = getWidth();
        scaledHeight = getHeight();

        float w = scaledWidth * t, h = scaledHeight * t;
        float hW = w * 0.5f;
        float hH = h * 0.5f;

        // Here the vertical range is centred on -y, while getMinY and getMaxY centre on +y. For
        // example, x=100, y=50, z=2 and size 400x300 give minX -300, maxX 500, minY -350 and maxY
        // 250.
        minX = x - hW;
        maxX = x + hW;
        minY = -y - hH;
        maxY = -y + hH;
    }

    @Override
    public float getMinX()
    {
        // Recomputed from the location on each call rather than read from the cached minX; for
        // example, x=100, scaled width 400 and zoom 2 give -300.
        return location.getX() - ((getScaledWidth() * location.getZ()) / 2f);
    }

    @Override
    public float getMaxX()
    {
        return location.getX() + ((getScaledWidth() * location.getZ()) / 2f);
    }

    @Override
    public float getMinY()
    {
        return location.getY() - ((getScaledHeight() * location.getZ()) / 2f);
    }

    @Override
    public float getMaxY()
    {
        return location.getY() + ((getScaledHeight() * location.getZ()) / 2f);
    }

    /**
     * A zoom above 1 makes the view span more world units; for example, scaled width 800 at zoom 2
     * gives 1600.
     */
    public float getViewWidth()
    {
        return getScaledWidth() * location.getZ();
    }

    public float getViewHeight()
    {
        return getScaledHeight() * location.getZ();
    }

    /**
     * An object is appended even if it is already present.
     */
    public void follow(final DrawableObject other)
    {
        children3.add(other);
    }

    public void removeFollowTarget(final DrawableObject other)
    {
        children3.remove(other);
    }

    public void reset()
    {
        children3.clear();
    }

    public boolean containsObject(final DrawableObject other)
    {
        return children3.contains(other);
    }

    /**
     * True only when the list has exactly one element and it equals other.
     */
    public boolean isOnlyChild(final DrawableObject other)
    {
        if(children3.contains(other))
            if(children3.size() == 1)
                return true;

        return false;
    }

    // Translate a point from game coordinates to device coordinates.
    private Location transformPoint(final Location a)
    {
        // The point is divided by the zoom and, when rotation is nonzero, orbited around the stage
        // location by the negated rotation. It is then shifted by the negated camera position over
        // the zoom plus half the view size, and finally multiplied by the display scale.
        float w = a.getX();
        float h = a.getY();

        Location b = Location.create2D(w / location.getZ(), h / location.getZ());

        if(rotation.getValue() != 0f)
            b.orbitAround(location, -rotation.getValue());

        // For example, at zoom 1 with no rotation, location (100,50) and scaled size 800x600, the
        // point (100,50) lands at (400,300) before the display scale.
        b.moveBy(((-location.getX()) / location.getZ()) + (getScaledWidth() / 2f),
                ((-location.getY()) / location.getZ()) + (getScaledHeight() / 2f),
                0f, 0f, EasingType.CONSTANT);
        
        b.tweenTo(b.getX() * Display.getScaleX(),
                (b.getY() * Display.getScaleY()) + 0f, 0f, 0f,
                EasingType.CONSTANT);

        return b;
    }

    private Rotation transformSize(final Rotation r)
    {
        // Returns a new Rotation with the stage rotation added; the argument is left unchanged.
        return Rotation.create(r.getValue() + rotation.getValue());
    }

    private Scale transformScale(final Scale s)
    {
        // The zoom divides and the display scale multiplies; for example, scale 2 at zoom 2 with
        // display scale 1 gives 1.
        return Scale.create(
                (s.getX() / location.getZ()) * Display.getScaleX(),
                (s.getY() / location.getZ()) * Display.getScaleY());
    }

    /**
     * Returns a copy, so callers can append their own transforms without changing the shared cache
     * that getTransform returns.
     */
    public Matrix4 getTransformCopy()
    {
        float t, tX, tY;

        tX = 0f;
        tY = 0f;

        int frame = Engine.getDrawFrames();

        // The matrix is rebuilt only when the draw frame changes, so camera moves later in the
        // same frame show up on the next frame.
        if(cachedFrame != frame)
        {
            cachedFrame = frame;

            transform.idt();

            t = 1f / location.getZ();

            // For a point, the rotation about the world origin applies first, then the shift by
            // the negated camera position, then the scale by 1/zoom with y flipped. For example,
            // zoom 2 and location (10,20) map (12,20) to (1,0).
            transform.scale(t, -t, 0f);
            transform.translate(-location.getX() + tX,
                    -(location.getY() + tY), 0f);

            transform.rotate(0f, 0f, 1f, (rotation.getValue() * 180f) / 3.1415927f);
        }

        return new Matrix4(transform);
    }

    public Matrix4 getTransform()
    {
        float t, tX, tY;

        tX = 0f;
        tY = 0f;

        int frame = Engine.getDrawFrames();

        if(cachedFrame != frame)
        {
            cachedFrame = frame;

            transform.idt();

            t = 1f / location.getZ();

            transform.scale(t, -t, 0f);
            transform.translate(-location.getX() + tX,
                    -(location.getY() + tY), 0f);
            
            transform.rotate(0f, 0f, 1f, (rotation.getValue() * 180f) / 3.1415927f);
        }

        // Returns the cached matrix itself, so changes made by a caller persist until the next
        // frame's rebuild.
        return transform;
    }

    public void updateFollow()
    {
        // The size check keeps the averages below from dividing by zero.
        if(children3.size() > 0)
        {
            float averageX, averageY;
            float tX, tY, tZ;

            averageX = averageY = 0f;
            tZ = location.getZ();

            for(DrawableObject d : children3)
            {
                averageX += d.location.getX();
                averageY += d.location.getY();
            }

            averageX /= (float) children3.size();
            averageY /= (float) children3.size();

            // The target is the followers' average plus the targetX/targetY offset minus the
            // origin, with the zoom kept. For example, followers at (0,0) and (100,50) with offset
            // (10,0) and origin (0,0) give (60,25).
            tX = averageX + targetX - origin.getX();
            tY = averageY + targetY - origin.getY();

            location.tweenTo(tX, tY, tZ, 0f, easing);

            // The event is dispatched on every call that has followers, right after the tween
            // starts.
            Event.dispatch(new Event(this, EventType.SYSTEM,
                    "camera_follow_finish"));
        }
    }

    @Override
    public void step(final float delta)
    {
        super.step(delta);
    }

    /**
     * Public and replaced by resetHistory, so held references to the old stack stop seeing new
     * entries.
     */
    public StateStack history;
}
