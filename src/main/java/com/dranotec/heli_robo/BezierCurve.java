package com.dranotec.heli_robo;

import com.dranotec.core.Vector32;

/**
 * A cubic Bezier curve from a start point to an end point, sampled into a
 * fixed number of segments.
 */
public final class BezierCurve {
  /** The sampled points, from the start point to the end point. */
  public Vector32[] points;

  /**
   * Samples the curve.
   * @param start the start point {x, y}
   * @param end the end point {x, y}
   * @param control1 the first control point {x, y}
   * @param control2 the second control point {x, y}
   * @param segments the number of segments
   */
  public BezierCurve(float[] start, float[] end, float[] control1, float[] control2, int segments) {
    points = new Vector32[segments + 1];
    for (int i = 0; i <= segments; i++) {
      float t = (float) i / (float) segments;
      float u = 1.0f - t;
      float a = u * u * u;
      float b = 3.0f * u * u * t;
      float c = 3.0f * u * t * t;
      float d = t * t * t;
      points[i] = new Vector32(
          a * start[0] + b * control1[0] + c * control2[0] + d * end[0],
          a * start[1] + b * control1[1] + c * control2[1] + d * end[1]);
    }
  }
}
