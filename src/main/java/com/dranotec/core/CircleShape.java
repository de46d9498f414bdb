/*
 * Models a circle of non-negative radius placed and scaled by the inherited location and world
 * scale. computeBounds and containsPoint use only position and scale. draw also applies rotation
 * and origin on top of the camera matrix, then hands the circle to the engine's shape renderer.
 * serialize writes a "Circle" tag that create parses back. copy and copyInto carry the radius
 * through setWidth and leave the rest to the base class.
 */
package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;
import com.dranotec.engine.Line;
import com.dranotec.engine.Shape;

public final class CircleShape extends Shape
{
    /**
     * The radius goes through setWidth, so a negative radius is stored as 0.
     */
    public CircleShape(final String key, final float radius)
    {
        super(key);

        setWidth(radius);
    }

    private float radius;
    /**
     * If any of the three skip flags is set, draw builds its own camera matrix and leaves out the
     * flagged steps. If none is set, it uses the stage's full transform.
     */
    public boolean skipScale;
    public boolean skipTranslate;
    public boolean skipRotate;

    private float attributeNames()
    {
        return radius;
    }

    /**
     * Negative values clamp to zero; for example -2 stores 0 and 3 stores 3.
     */
    private void setWidth(final float radius)
    {
        if(radius < 0.0f)
            this.radius = 0.0f;
        else
            this.radius = radius;
    }

    @Override
    public void setLineThickness(final float thickness, final boolean filled)
    {
    }

    @Override
    public void computeBounds()
    {
        boundsDirty = true;

        float x, y;
        float radiusW, radiusH;

        float[] position2 = location.getPosition();
        float[] scale2 = scale.getWorldScale();

        x = position2[0];
        y = position2[1];

        // Each axis scales the radius on its own, so the box fits an ellipse. For example, radius
        // 10 with scale (2,1) at (0,0) gives x in [-20,20] and y in [-10,10].
        radiusW = radius * scale2[0];
        radiusH = radius * scale2[1];

        minX = x - radiusW;
        maxX = x + radiusW;
        minY = y - radiusH;
        maxY = y + radiusH;
    }

    @Override
    public boolean containsPoint(final float x, final float y)
    {
        // A zero radius contains no point, and setWidth rules out negative radii.
        if(radius == 0.0f)
            return false;

        float cX, cY, c;

        float[] position2 = location.getPosition();
        float[] scale2 = scale.getWorldScale();

        cX = position2[0];
        cY = position2[1];

        // Non-uniform scale uses the larger axis, so the test circle has radius*max(sx,sy). The
        // comparison is strict, so points exactly on the edge count as outside. For example,
        // radius 10 with scale (2,1) contains a point 19 units away.
        c = Math.max(scale2[0], scale2[1]);

        if(MathUtils.distance2D(x, y, cX, cY) < radius * c)
            return true;

        return false;
    }

    @Override
    public boolean overlaps(final Line e)
    {
        // Finds the point of the segment closest to the circle centre, then compares its distance
        // with the scaled radius.
        float[] startPos, endPos, centerPos, scales;
        float scaleX, scaleY, cX, cY;

        startPos = e.start.getPosition();
        endPos = e.end.getPosition();
        centerPos = location.getPosition();
        scales = scale.getWorldScale();

        scaleX = scales[0];
        scaleY = scales[1];
        cX = centerPos[0];
        cY = centerPos[1];

        Vector32 edge = new Vector32(endPos[0] - startPos[0], endPos[1]
                - startPos[1]);

        // Vector from the segment start to the circle centre, in the same frame as edge.
        Vector32 circleCenter = new Vector32(cX - startPos[0], cY - startPos[1]);

        // Projecting onto edge gives the foot of the perpendicular on the infinite line through
        // the segment, measured from the start.
        Vector32 projected = Vector32.project(circleCenter, edge);

        float pX, pY;

        pX = startPos[0] + projected.getX();
        pY = startPos[1] + projected.getY();

        // Because edge is normalized, res is the signed distance along the segment to that foot.
        // For example, start (0,0), end (10,0) and centre (-3,4) give res -3, so the start point
        // is used and the distance is 5.
        float res = MathUtils.dotProduct2D(circleCenter, edge.getNormalized());

        if(res < 0)
        {
            // Projected point is before the line.
            pX = startPos[0];
            pY = startPos[1];
        }
        else if(res > edge.getLength())
        {
            // Projected point is after the line.
            pX = endPos[0];
            pY = endPos[1];
        }
        // Otherwise, leave as is and assume the point is a part of the line.

        float maxScale = scaleX;

        if(scaleY > scaleX)
            maxScale = scaleY;

        // Unlike containsPoint's strict test, <= makes a segment that just touches the scaled
        // circle count as overlapping.
        if(MathUtils.distance2D(0.0f, 0.0f, cX - pX, cY - pY) <= radius
                * maxScale)
            return true;

        return false;
    }

    @Override
    public void draw(final Stage camera)
    {
        // Invisible circles draw nothing and do not touch the renderer state.
        if(!isVisible())
            return;

        super.draw(camera);

        // Any open batches are closed before shape drawing begins, and the shape's filled flag
        // goes to beginShapes.
        Engine.endAllBatches();
        Engine.beginShapes(filled);

        float angle, r, g, b, a;
        float[] pos;
        float[] scal;
        float[] colors;
        Matrix4 matrix;

        pos = location.getPosition();
        angle = rotation.getCurrentValue();
        scal = scale.getWorldScale();

        colors = color.getValues();

        r = colors[0];
        g = colors[1];
        b = colors[2];
        a = colors[3];

        Engine.shapeRenderer.setColor(r, g, b, a);

        // The custom matrix scales by 1/zoom, translates by the negated camera position and
        // rotates by the camera rotation, skipping each flagged step. For example, with only
        // skipTranslate set, the circle keeps the camera's zoom and rotation but does not move
        // with the camera.
        if(skipScale || skipTranslate || skipRotate)
        {
            matrix = new Matrix4();

            matrix.idt();

            if(!skipScale)
                matrix.scale(1.0f / camera.location.getZ(),
                        1.0f / camera.location.getZ(), 0.0f);

            if(!skipTranslate)
                matrix.translate(-camera.location.getX(),
                        -camera.location.getY(), 0.0f);

            // Multiplying by 180 and dividing by pi turns radians into the degrees that
            // Matrix4.rotate takes.
            if(!skipRotate)
                matrix.rotate(0f, 0f, 1f,
                        (camera.rotation.getValue() * 180.0f) / 3.1415927f);
        }
        else
            matrix = camera.getTransformCopy();

        // This transform system goes from a scaled camera to the actual
        // screen coordinates.
        matrix.translate(pos[0], -pos[1], 0.0f);
        // Each call appends on the right, so a vertex is shifted by origin first, then scaled,
        // then rotated by the negated angle, then moved to the position with y negated, and only
        // then put through the camera part.
        matrix.rotate(0f, 0f, 1f, (-angle * 180.0f) / 3.1415927f);
        matrix.scale(scal[0], scal[1], 0.0f);
        matrix.translate(origin.getX(), origin.getY(), 0.0f);

        Engine.shapeRenderer.setTransformMatrix(matrix);

        // The segment count grows with the mean scale times the radius, starting at 4; for
        // example, scale (2,2) with radius 10 gives 24. Counts above 500 become 500. A cast that
        // saturates at Integer.MAX_VALUE makes the 4+ sum wrap negative, and the <4 check also
        // turns that into 500.
        int count = 4 + (int) Math.abs(((scal[0] + scal[1]) / 2f) * radius);

        if(count > 500 || count < 4)
            count = 500;

        // The circle is drawn at the local origin because position, rotation, scale and origin are
        // all in the transform matrix.
        Engine.shapeRenderer.circle(0f, 0f, radius, count);
    }

    @Override
    public void serialize(final TagDataWriter tdw)
    {
        // The radius is written first and the inherited state goes under the "base" key, which are
        // the two keys parse looks for.
        tdw.openTag("Circle");
        tdw.writeFloat("radius", radius);

        tdw.writeKey("base");
        super.serialize(tdw);
        
        tdw.closeTag();
    }

    public static CircleShape create(final String serializedForm)
    {
        return parse(serializedForm, null);
    }

    private static CircleShape parse(final String serializedForm,
        final CircleShape result)
    {
        String key;
        CircleShape s = null;
        TagDataReader tdr = new TagDataReader(serializedForm);

        // A wrong root tag only posts a data_cast_fail error event; parsing still continues.
        if(!tdr.getRootTag().equals("<Circle>"))
        {
            ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
            info.addNote(tdr.getRootTag() + " =/= <Circle>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }

        // Starts from a new circle of radius 0.5, which stays the radius when no "radius" key
        // appears.
        s = new CircleShape("obj", 0.5F);

        while(tdr.hasNext())
        {
            key = tdr.next();

            // The radius goes through setWidth, so negatives clamp to 0. The "base" text is handed
            // to DrawableObject.parse to fill in the inherited state.
            if(key.equals("radius"))
                s.setWidth(tdr.nextFloat());
            else if(key.equals("base"))
                DrawableObject.parse(tdr.next(), s);
        }

        return s;
    }

    @Override
    public Copyable copy()
    {
        // A new circle with the same name and radius is filled by copyInto.
        return copyInto(new CircleShape(name, radius));
    }

    @Override
    public Copyable copyInto(Copyable other)
    {
        // With a null target, a new circle named "circle" is created.
        if(other == null)
            other = new CircleShape("circle", radius);

        // A target that is not a CircleShape throws ClassCastException.
        CircleShape s = (CircleShape) other;

        s.setWidth(radius);
        
        // The radius is set before the base class copies the shared drawable state.
        super.copyInto(s);

        return s;
    }

    @Override
    public Object clone()
    {
        return copy();
    }
}
