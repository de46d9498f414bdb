package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.EventFocus;
import com.dranotec.engine.Location;
import com.dranotec.engine.LocationPair;
import com.dranotec.engine.LoopMode;

public final class WaveStrip extends DrawableObject {
  private float size = 128f;
  private DrawableObject[] segments;
  private Location[] points;
  private int count;
  private float phaseSpeed;
  private float amplitude;
  private float phase;
  private DrawableObject pattern1;
  private DrawableObject pattern2;
  private float patternDuration = 5;
  private Easing patternEasing = Easing.CONSTANT;
  private boolean flatWave;
  private WaveStrip linkedStrip;

  private WaveStrip(String s, int count, boolean flat, Asset i, Asset pattern) {
    super(s);

    flatWave = flat;

    phaseSpeed = 8;
    amplitude = size / 32f;
    phase = 0;

    this.count = count;

    float slice = size / (float) this.count;

    segments = new DrawableObject[this.count];
    points = new Location[this.count + 1];

    for (int z = 0; z < this.count; z++) {
      float x1 = slice * z;
      float x2 = slice * (z + 1);

      DrawableObject o = DrawableObject.obtain("gfx_object");
      o.graphics.setImage(i);

      o.hasCorners = true;
      o.hasVertexColors = true;
      o.ignoresSize = true;

      o.cornerTopLeft.moveTo(-size / 2 + x1, -size / 2);
      o.cornerTopRight.moveTo(-size / 2 + x2, -size / 2);
      o.cornerBottomRight.moveTo(-size / 2 + x2, size / 2);
      o.cornerBottomLeft.moveTo(-size / 2 + x1, size / 2);

      o.color.parent = color;

      segments[z] = o;

      addEmbedded(o);
    }

    for (int z = 0; z < this.count + 1; z++) {
      points[z] = Location.obtain(0, 0);
    }

    if (pattern != null) {
      this.pattern1 = DrawableObject.obtain("pattern_obj_1");
      this.pattern1.graphics.setImage(pattern);

      this.pattern1.hasCorners = true;
      this.pattern1.hasVertexColors = true;
      this.pattern1.ignoresSize = true;

      this.pattern1.color.set(1, 0.5f, 0, 1);
      
      addEmbedded(this.pattern1);
      
      this.pattern2 = DrawableObject.obtain("pattern_obj_2");
      this.pattern2.graphics.setImage(pattern);

      this.pattern2.hasCorners = true;
      this.pattern2.hasVertexColors = true;
      this.pattern2.ignoresSize = true;

      this.pattern2.color.set(1, 0.5f, 0, 1);
      
      addEmbedded(this.pattern2);

      this.pattern1.vertexColorTopLeft.set(1, 1, 1, 0.0f);
      this.pattern1.vertexColorTopRight.set(1, 1, 1, 0.0f);

      this.pattern1.cornerTopLeft.moveTo(-size / 2, -size / 2 + amplitude);
      this.pattern1.cornerTopRight.moveTo(size / 2, -size / 2 + amplitude);
      this.pattern1.cornerBottomRight.moveTo(size / 2, size / 2);
      this.pattern1.cornerBottomLeft.moveTo(-size / 2, size / 2);

      this.pattern1.cornerBottomRight.moveToOver(size / 2,
          this.pattern1.cornerTopLeft.getY(), 0, patternDuration,
          patternEasing);
      this.pattern1.cornerBottomLeft.moveToOver(-size / 2,
          this.pattern1.cornerTopLeft.getY(), 0, patternDuration,
          patternEasing);
      
      this.pattern1.cornerBottomRight.path.loopMode = LoopMode.REPEAT;
      this.pattern1.cornerBottomLeft.path.loopMode = LoopMode.REPEAT;

      this.pattern1.vertexColorBottomRight.fadeTo(1, 1, 1, 0,
          patternDuration, Easing.EASEIN);
      this.pattern1.vertexColorBottomLeft.fadeTo(1, 1, 1, 0,
          patternDuration, Easing.EASEIN);
      
      this.pattern1.vertexColorBottomRight.path.loopMode = LoopMode.REPEAT;
      this.pattern1.vertexColorBottomLeft.path.loopMode = LoopMode.REPEAT;

      this.pattern2.cornerTopLeft.moveTo(-size / 2, size / 2);
      this.pattern2.cornerTopRight.moveTo(size / 2, size / 2);

      this.pattern2.cornerBottomRight.moveTo(size / 2, size / 2);
      this.pattern2.cornerBottomLeft.moveTo(-size / 2, size / 2);

      this.pattern2.cornerTopLeft.moveToOver(-size / 2,
          this.pattern1.cornerTopLeft.getY(), 0, patternDuration,
          patternEasing);
      this.pattern2.cornerTopRight.moveToOver(size / 2,
          this.pattern1.cornerTopLeft.getY(), 0, patternDuration,
          patternEasing);
      
      this.pattern2.cornerTopLeft.path.loopMode = LoopMode.REPEAT;
      this.pattern2.cornerTopRight.path.loopMode = LoopMode.REPEAT;

      this.pattern2.vertexColorTopLeft.fadeTo(1, 1, 1, 0,
          patternDuration, Easing.EASEIN);
      this.pattern2.vertexColorTopRight.fadeTo(1, 1, 1, 0,
          patternDuration, Easing.EASEIN);
      
      this.pattern2.vertexColorTopLeft.path.loopMode = LoopMode.REPEAT;
      this.pattern2.vertexColorTopRight.path.loopMode = LoopMode.REPEAT;
    }
  }

  @Override  
  public final float getBoundsWidth() {
    return size;
  }

  @Override  
  public final float getBoundsHeight() {
    return size;
  }
  
  // Moves the top edge of every segment along the sine wave.
  private void isDisposed() {
    if (!flatWave) {
      for (int z = 0; z < count; z++) {
        DrawableObject o = segments[z];
  
        o.cornerTopLeft.moveTo(
            o.cornerTopLeft.getX(),
            -size / 2
                + amplitude
                * (float) Math.sin(phase + amplitude
                    * ((float) (z + 0) / (float) count)));
  
        o.cornerTopRight.moveTo(
            o.cornerTopRight.getX(),
            -size / 2
                + amplitude
                * (float) Math.sin(phase + amplitude
                    * (float) (z + 1) / (float) count));
      }
    } else {
      for (int z = 0; z < count; z++) {
        DrawableObject o = segments[z];
  
        float yOffset = -size / 2 + amplitude
                   * (float) Math.sin(phase + amplitude
                       * ((float) (z) / (float) count));
        
        o.cornerTopLeft.moveTo(o.cornerTopLeft.getX(), yOffset);
        o.cornerTopRight.moveTo(o.cornerTopRight.getX(), yOffset);
      }
    }
  }

  @Override
  public final void step(float t) {
    super.step(t);

    LocationPair p = EventFocus.getPointer();

    phaseSpeed = p.start.getX() / 50f;
    this.amplitude = p.start.getY() / 50f;

    phase -= t * phaseSpeed;

    if (!flatWave) {
      for (int z = 0; z < this.count; z++) {
        DrawableObject o = segments[z];
  
        o.cornerTopLeft.moveTo(
            o.cornerTopLeft.getX(),
            -size / 2
                + amplitude
                * (float) Math.sin(phase + amplitude
                    * ((float) (z + 0) / (float) count)));
        o.cornerTopRight.moveTo(
            o.cornerTopRight.getX(),
            -size / 2
                + amplitude
                * (float) Math.sin(phase + amplitude
                    * (float) (z + 1) / (float) count));
      }
    } else {
      for (int z = 0; z < this.count; z++) {
        DrawableObject o = segments[z];
  
        float yOffset =  -size / 2
        + amplitude
        * (float) Math.sin(phase + amplitude
            * ((float) (z + 0) / (float) count));
        
        o.cornerTopLeft.moveTo(o.cornerTopLeft.getX(),
            yOffset);
        o.cornerTopRight.moveTo(o.cornerTopRight.getX(),
            yOffset);
      }
    }
  }
}
