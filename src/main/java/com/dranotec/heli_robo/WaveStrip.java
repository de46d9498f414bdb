/*
 * Square textured strip whose top edge ripples as a travelling sine wave. The constructor cuts a
 * size-by-size area into count vertical quads and, when a pattern asset is given, adds two overlay
 * quads whose edges and vertex alphas tween with a REPEAT finish policy. Each step lowers phase
 * and moves every quad's top vertices along the wave while the bottom vertices stay fixed; flat
 * mode gives each quad a level top at its left edge's height, forming steps.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Location;
import com.dranotec.core.FinishPolicy2;

public final class WaveStrip extends DrawableObject {
  /**
   * Side length of the square; getScaledWidth and getScaledHeight return it, and amplitude is
   * derived from it.
   */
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
  private EasingType patternEasing = EasingType.CONSTANT;
  private boolean flatWave;
  private WaveStrip linkedStrip;

  private WaveStrip(String s, int count, boolean flat, Asset i, Asset pattern) {
    super(s);

    flatWave = flat;

    phaseSpeed = 8;
    // 128 / 32 = 4, used both as the wave height and as the factor on position inside the sine.
    amplitude = size / 32f;
    phase = 0;

    this.count = count;

    // Width of one quad, e.g. 16 for count 8, so segment z spans x from -64 + 16z to -64 + 16(z +
    // 1).
    float slice = size / (float) this.count;

    segments = new DrawableObject[this.count];
    points = new Location[this.count + 1];

    for (int z = 0; z < this.count; z++) {
      float x1 = slice * z;
      float x2 = slice * (z + 1);

      DrawableObject o = DrawableObject.obtain("gfx_object");
      o.graphics.setAsset(i);

      o.skewEnabled = true;
      o.vertexColorEnabled = true;
      o.centerAtOrigin = true;

      o.skewVertex0.set(-size / 2 + x1, -size / 2);
      o.skewVertex1.set(-size / 2 + x2, -size / 2);
      o.skewVertex2.set(-size / 2 + x2, size / 2);
      o.skewVertex3.set(-size / 2 + x1, size / 2);

      o.color.parent = color;

      segments[z] = o;

      embed(o);
    }

    for (int z = 0; z < this.count + 1; z++) {
      points[z] = Location.obtain(0, 0);
    }

    // Without a pattern asset, pattern1 and pattern2 stay null and no overlay is built.
    if (pattern != null) {
      this.pattern1 = DrawableObject.obtain("pattern_obj_1");
      this.pattern1.graphics.setAsset(pattern);

      this.pattern1.skewEnabled = true;
      this.pattern1.vertexColorEnabled = true;
      this.pattern1.centerAtOrigin = true;

      this.pattern1.color.setColor(1, 0.5f, 0, 1);
      
      embed(this.pattern1);
      
      this.pattern2 = DrawableObject.obtain("pattern_obj_2");
      this.pattern2.graphics.setAsset(pattern);

      this.pattern2.skewEnabled = true;
      this.pattern2.vertexColorEnabled = true;
      this.pattern2.centerAtOrigin = true;

      this.pattern2.color.setColor(1, 0.5f, 0, 1);
      
      embed(this.pattern2);

      // pattern1's top edge is fully transparent and sits at y -64 + 4 = -60.
      this.pattern1.vertexColor0.setColor(1, 1, 1, 0.0f);
      this.pattern1.vertexColor1.setColor(1, 1, 1, 0.0f);

      this.pattern1.skewVertex0.set(-size / 2, -size / 2 + amplitude);
      this.pattern1.skewVertex1.set(size / 2, -size / 2 + amplitude);
      this.pattern1.skewVertex2.set(size / 2, size / 2);
      this.pattern1.skewVertex3.set(-size / 2, size / 2);

      // The bottom vertices tween from y 64 up to the top edge's y (-60) over patternDuration 5
      // with constant easing, while their alpha tweens to 0.
      this.pattern1.skewVertex2.tweenTo(size / 2,
          this.pattern1.skewVertex0.getY(), 0, patternDuration,
          patternEasing);
      this.pattern1.skewVertex3.tweenTo(-size / 2,
          this.pattern1.skewVertex0.getY(), 0, patternDuration,
          patternEasing);
      
      this.pattern1.skewVertex2.tween.finishPolicy = FinishPolicy2.REPEAT;
      this.pattern1.skewVertex3.tween.finishPolicy = FinishPolicy2.REPEAT;

      this.pattern1.vertexColor2.tweenTo(1, 1, 1, 0,
          patternDuration, EasingType.EASEIN);
      this.pattern1.vertexColor3.tweenTo(1, 1, 1, 0,
          patternDuration, EasingType.EASEIN);
      
      this.pattern1.vertexColor2.tween.finishPolicy = FinishPolicy2.REPEAT;
      this.pattern1.vertexColor3.tween.finishPolicy = FinishPolicy2.REPEAT;

      // pattern2 starts collapsed on the bottom edge; its top vertices rise to -60 while their
      // alpha tweens to 0.
      this.pattern2.skewVertex0.set(-size / 2, size / 2);
      this.pattern2.skewVertex1.set(size / 2, size / 2);

      this.pattern2.skewVertex2.set(size / 2, size / 2);
      this.pattern2.skewVertex3.set(-size / 2, size / 2);

      this.pattern2.skewVertex0.tweenTo(-size / 2,
          this.pattern1.skewVertex0.getY(), 0, patternDuration,
          patternEasing);
      this.pattern2.skewVertex1.tweenTo(size / 2,
          this.pattern1.skewVertex0.getY(), 0, patternDuration,
          patternEasing);
      
      this.pattern2.skewVertex0.tween.finishPolicy = FinishPolicy2.REPEAT;
      this.pattern2.skewVertex1.tween.finishPolicy = FinishPolicy2.REPEAT;

      this.pattern2.vertexColor0.tweenTo(1, 1, 1, 0,
          patternDuration, EasingType.EASEIN);
      this.pattern2.vertexColor1.tweenTo(1, 1, 1, 0,
          patternDuration, EasingType.EASEIN);
      
      this.pattern2.vertexColor0.tween.finishPolicy = FinishPolicy2.REPEAT;
      this.pattern2.vertexColor1.tween.finishPolicy = FinishPolicy2.REPEAT;
    }
  }

  @Override  
  public final float getScaledWidth() {
    return size;
  }

  @Override  
  public final float getScaledHeight() {
    return size;
  }
  
  // Moves the top edge of every segment along the sine wave.
  private void updateWave() {
    // Non-flat mode: a quad's top-left uses z / count and its top-right (z + 1) / count, so
    // neighbouring quads meet at the same height.
    if (!flatWave) {
      for (int z = 0; z < count; z++) {
        DrawableObject o = segments[z];
  
        // With count 8 and phase 0, segment 0's top-left y is -64 + 4 sin 0 = -64 and its
        // top-right is -64 + 4 sin 0.5 ≈ -62.08, the same height segment 1's top-left gets.
        o.skewVertex0.set(
            o.skewVertex0.getX(),
            -size / 2
                + amplitude
                * (float) Math.sin(phase + amplitude
                    * ((float) (z + 0) / (float) count)));
  
        o.skewVertex1.set(
            o.skewVertex1.getX(),
            -size / 2
                + amplitude
                * (float) Math.sin(phase + amplitude
                    * (float) (z + 1) / (float) count));
      }
    } else {
      for (int z = 0; z < count; z++) {
        DrawableObject o = segments[z];
  
        // The sine argument across the strip spans amplitude * z / count, from 0 to under 4
        // radians, less than one full period.
        float yOffset = -size / 2 + amplitude
                   * (float) Math.sin(phase + amplitude
                       * ((float) (z) / (float) count));
        
        o.skewVertex0.set(o.skewVertex0.getX(), yOffset);
        o.skewVertex1.set(o.skewVertex1.getX(), yOffset);
      }
    }
  }

  @Override
  public final void step(float t) {
    super.step(t);

    // phase falls by 8 per unit of t (0.4 for t = 0.05), which moves the crests toward larger x.
    phase -= t * phaseSpeed;

    // Same top-edge update as updateWave, applied after the phase change.
    if (!flatWave) {
      for (int z = 0; z < this.count; z++) {
        DrawableObject o = segments[z];
  
        o.skewVertex0.set(
            o.skewVertex0.getX(),
            -size / 2
                + amplitude
                * (float) Math.sin(phase + amplitude
                    * ((float) (z + 0) / (float) count)));
        o.skewVertex1.set(
            o.skewVertex1.getX(),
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
        
        o.skewVertex0.set(o.skewVertex0.getX(),
            yOffset);
        o.skewVertex1.set(o.skewVertex1.getX(),
            yOffset);
      }
    }
  }
}
