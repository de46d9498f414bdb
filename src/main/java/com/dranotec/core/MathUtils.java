/*
 * Static numeric helpers: plane distances and vector products, clamped projection onto a segment,
 * angle tests, color-space conversions, and easing curves that all finish in lerp. The random
 * helpers share one Random, seeded from System.nanoTime when the class loads. The seed field
 * mirrors the value last given to that Random, so setSeed both reseeds and records it. Draws made
 * after setSeed repeat for the same seed.
 */
package com.dranotec.core;

import java.util.Random;

public final class MathUtils {
	/**
	 * Kept beside random so that getSeed can report the seed in use.
	 */
	private static long seed;
	private static Random random;

	static { seed = System.nanoTime(); random = new Random(seed); }

	public static float distance2D(float srcX, float srcY, float destX, float destY) {
		return (float) Math.sqrt((destX-srcX)*(destX-srcX)+(destY-srcY)*(destY-srcY));
	}

	public static float length3D(float srcX,float srcY,float srcZ,float destX,float destY,float destZ) {
		return (float) Math.sqrt((destX-srcX)*(destX-srcX)+(destY-srcY)*(destY-srcY)+(destZ-srcZ)*(destZ-srcZ));
	}

	public static float dotProduct2D(float aX, float aY, float bX, float bY) {
		return aX*bX+aY*bY;
	}

	public static float dotProduct2D(Vector32 u, Vector32 v) {
		return u.getX()*v.getX()+u.getY()*v.getY();
	}

	public static float dotProduct3D(Vector32 u, Vector32 v) {
		return u.getX()*v.getX()+u.getY()*v.getY()+u.getZ()*v.getZ();
	}

	private static float cross2D(float aX, float aY, float bX, float bY) {
		return aX*bY-aY*bX;
	}

	public static float cross2D(Vector32 u, Vector32 v) {
		return u.getX()*v.getY()-u.getY()*v.getX();
	}

	/**
	 * Dots both corners with the axis (x, y) and returns them as {smaller, larger}. For corners
	 * (0,0) and (2,1), axis (1,0) gives {0, 2} and axis (−1,0) gives {−2, 0}.
	 */
	public static float[] projectionRange(float minX,float minY,float maxX,float maxY, float x,float y) {
		float proj1 = dotProduct2D(minX, minY, x, y);
		float proj2 = dotProduct2D(maxX, maxY, x, y);
		if (proj1 < proj2) {
			return new float[] { proj1, proj2 };
		}
		return new float[] { proj2, proj1 };
	}

	public static void setSeed(long seed) {
		MathUtils.seed = seed;
		random.setSeed(seed);
	}

	public static long getSeed() {
		return MathUtils.seed;
	}

	public static float nextFloat() {
		return random.nextFloat();
	}

	/**
	 * The difference of two uniform draws lies in (−1, 1) and clusters around 0.
	 */
	public static float nextSignedFloat() {
		return random.nextFloat()-random.nextFloat();
	}

	/**
	 * Both ends are inclusive. For min=2, max=4 the draw is scaled by about 3 and floored to 0, 1
	 * or 2, giving 2 to 4.
	 */
	public static int nextInt(int min, int max) {
		return min+(int)Math.floor(random.nextFloat()*((float)max-min+0.9999999f));
	}

	public static boolean nextBoolean() {
		return (random.nextFloat() >= 0.5) ? true : false;
	}

	private static float nextSign() {
		return (random.nextFloat() >= 0.5) ? 1.0f : -1.0f;
	}

	/**
	 * Zero counts as positive and returns 1.
	 */
	public static float sign(float x) {
		return (x >= 0) ? 1 : -1;
	}

	/**
	 * Euclid's algorithm after swapping so that a ≥ b. For gcd(12, 18): the swap gives a=18, b=12,
	 * then r=6, then a=12, b=6, then r=0, so it returns 6. A zero b throws ArithmeticException
	 * from the modulo.
	 */
	public static int gcd(int a, int b) {
		int r;
		if (a<b){ int temp =a; a=b; b=temp; }; // swap
		while((r = a%b)!=0) {
			a = b;
			b = r;
		}
		return b;
	}

	private static float radToDeg(float angleRad) {
		return angleRad*180.0f/(float) Math.PI;
	}

	public static float degToRad(float angleDeg) {
		return angleDeg*(float) Math.PI/180.0f;
	}

	/**
	 * Loops by whole turns into [0, 2π]; exactly 2π is left as is.
	 */
	private static float normalizeAngle(float angleRad) {
		while (angleRad < 0.0f) { angleRad += 2 * (float) Math.PI; }
		while (angleRad > 2 * (float) Math.PI) { angleRad -= 2 * (float) Math.PI; }
		return angleRad;
	}

	/**
	 * cross2D of two unit vectors is the sine of the angle from the first to the second. The test
	 * therefore holds when both boundary angles lie between 0 and π counterclockwise of the
	 * center. For example, center 0 with bounds π/4 and π/2 returns true.
	 */
	private static boolean isWithinArc(float centerAngleRad, float rightBoundingAngleRad, float leftBoundingAngleRad) {
		float rightSine = (float) Math.sin(rightBoundingAngleRad);
		float rightCosine = (float) Math.cos(rightBoundingAngleRad);
		float leftSine = (float) Math.sin(leftBoundingAngleRad);
		float leftCosine = (float) Math.cos(leftBoundingAngleRad);
		float centerSine = (float) Math.sin(centerAngleRad);
		float centerCosine = (float) Math.cos(centerAngleRad);
		return cross2D(centerCosine, centerSine, rightCosine, rightSine) >= 0.0f &&
		       cross2D(centerCosine, centerSine, leftCosine, leftSine) >= 0.0f;
	}

	/**
	 * True when sin(boundingAngleRad − centerAngleRad) ≥ 1 − 2·sectorArcPiFraction/π; for example,
	 * sectorArcPiFraction = π/2 makes the threshold 0.
	 */
	private static boolean isWithinSector(float centerAngleRad, float boundingAngleRad, float sectorArcPiFraction) {
		float sine = (float) Math.sin(boundingAngleRad);
		float cosine = (float) Math.cos(boundingAngleRad);
		float centerSine = (float) Math.sin(centerAngleRad);
		float centerCosine = (float) Math.cos(centerAngleRad);
		float angleCosine;
		if ((angleCosine = cross2D(centerCosine, centerSine, cosine, sine)) >= 1 - 2 * sectorArcPiFraction / (Math.PI)) {
			return true;
		}
		return false;
	}

	/**
	 * atan2 gives a result in (−π, π], measured from the +x axis toward +y.
	 */
	public static float angle2D(float srcX, float srcY, float destX, float destY) {
		float deltaY = destY - srcY;
		float deltaX = destX - srcX;
		return (float) Math.atan2(deltaY, deltaX);
	}

	/**
	 * Projects the point onto the segment's line as a parameter t, clamps t to [0, 1], and
	 * measures to that spot. For segment (0,0)–(2,0) and point (3,1): t = 6/4 = 1.5, clamped to 1,
	 * so the distance is √2 to (2,0).
	 */
	public static float distanceToSegment(float x, float y, float src0X, float src0Y, float src1X, float src1Y) {
		float segmentLength = distance2D(src0X, src0Y, src1X, src1Y);
		if (segmentLength == 0.0f) {
			// segment is a point
			return distance2D(x, y, src0X, src0Y);
		} else {
			float t = ((x - src0X) * (src1X - src0X) + (y - src0Y) * (src1Y - src0Y)) / (segmentLength * segmentLength);
			t = Math.max(0, Math.min(1, t));
			return distance2D(x, y, src0X + t * (src1X - src0X), src0Y + t * (src1Y - src0Y));
		}
	}

	public static float[] closestPointOnSegment(float x, float y, float src0X, float src0Y, float src1X, float src1Y) {
		float segmentLength = distance2D(src0X, src0Y, src1X, src1Y);
		if (segmentLength == 0.0f) {
			// segment is a point
			return new float[] { src0X, src0Y };
		} else {
			float t = ((x - src0X) * (src1X - src0X) + (y - src0Y) * (src1Y - src0Y)) / (segmentLength * segmentLength);
			t = Math.max(0, Math.min(1, t));
			return new float[] { src0X + t * (src1X - src0X), src0Y + t * (src1Y - src0Y) };
		}
	}

	// Returns an HSL triplet plus opacity.
	private static float[] rgbToHsl(float[] rgb) {
		// Hue is left in sextant units from 0 to 6, not divided by 6. When two channels tie for
		// max, the later if wins. For (1,0,0): lightness 0.5, saturation 1, hue 0; for (0,1,0):
		// hue 2.
		float max = Math.max(Math.max(rgb[0], rgb[1]), rgb[2]);
		float min = Math.min(Math.min(rgb[0], rgb[1]), rgb[2]);
		float[] hsl = {(max + min) / 2, (max + min) / 2, (max + min) / 2, rgb[3]}; // hue, saturation, luminosity, opacity
		float diff;
		if (max == min) {
			hsl[1] = hsl[0] = 0;
		} else {
			diff = max - min;
			hsl[1] = hsl[2] > 0.5f ? diff / (2 - max - min) : diff / (max + min);
			if (max == rgb[0]) { hsl[0] = (rgb[1] - rgb[2]) / diff + (rgb[1] < rgb[2] ? 6 : 0); }
			if (max == rgb[1]) { hsl[0] = (rgb[2] - rgb[0]) / diff + 2; }
			if (max == rgb[2]) { hsl[0] = (rgb[0] - rgb[1]) / diff + 4; }
		}
		return hsl;
	}

	/**
	 * Wraps t into [0, 1] once, then reads a piecewise-linear ramp between p and q.
	 */
	private static float hueToRgbChannel(float p, float q, float t) {
		if (t < 0) { t += 1; }
		if (t > 1) { t -= 1; }
		if (t < 1f / 6f) { return p + (q - p) * 6 * t; }
		if (t < 1f / 2f) { return q; }
		if (t < 2f / 3f) { return p + (q - p) * (2f / 3f - t) * 6; }
		return p;
	}

	// Returns an RGB triplet within the range [0-1], with opacity [0-1].
	private static float[] hslToRgb(float[] hsl) {
		float p;
		float q;
		float[] rgb = {0.0f, 0.0f, 0.0f, hsl[3]};
		if (hsl[1] == 0) {
			// achromatic
			rgb[0] = rgb[1] = rgb[2] = hsl[2];
		} else {
			// The three channels sample the same ramp at hue offsets of +1/3, 0 and −1/3; the
			// input array needs four entries, and opacity is copied through.
			q = hsl[2] < 0.5f ? hsl[2] + hsl[1] : hsl[2] + hsl[1] - hsl[2] * hsl[1];
			p = 2 * hsl[2] - q;
			rgb[0] = hueToRgbChannel(p, q, hsl[0] + (1f / 3f));
			rgb[1] = hueToRgbChannel(p, q, hsl[0]);
			rgb[2] = hueToRgbChannel(p, q, hsl[0] - (1f / 3f));
		}
		return rgb;
	}

	// Returns an HSV (hue, saturation, and value) with a range of [0-1].
	private static float[] rgbToHsv(float r, float g, float b) {
		// Scaling to 255 and back cancels out; h ends in [0, 1). For pure green (0,1,0): delta =
		// 255, rc = 1, bc = 1, so h = (2 + 1 − 1)/6 = 1/3.
		r = r * 255;
		g = g * 255;
		b = b * 255;
		float max = (r > g) ? r : g;
		if (b > max) { max = b; }
		float min = (r < g) ? r : g;
		if (b < min) { min = b; }
		float delta = max - min;
		float h, s, v;
		v = max / 255;
		s = max != 0 ? delta / max : 0;
		if (s == 0) {
			h = 0;
		} else {
			float rc = (max - r) / delta;
			float gc = (max - g) / delta;
			float bc = (max - b) / delta;
			if (r == max) { h = bc - gc; }
			else if (g == max) { h = 2 + rc - bc; }
			else { h = 4 + gc - rc; }
			h /= 6;
			if (h < 0) { h += 1; }
		}
		return new float[] {h, s, v};
	}

	// Returns an RGB (red, green, and blue) range of [0-1].
	private static float[] hsvToRgb(float h, float s, float v) {
		int hInt;
		float f, p, q, t;
		float[] rgb = {0.0f, 0.0f, 0.0f};

		if (s == 0) { // achromatic
			rgb[0] = rgb[1] = rgb[2] = v;
		} else {
			// Hue wraps into [0, 1) and becomes a sector 0–5, with f as the fraction within it.
			// For h=1/3, s=1, v=1: sector 2, f=0, giving (0, 1, 0). Only three channels are
			// returned.
			h -= Math.floor(h);
			h *= 6;
			hInt = (int) h;
			f = h - (float) Math.floor(h);
			p = v * (1 - s);
			q = v * (1 - s * f);
			t = v * (1 - s * (1 - f));
			switch (hInt) {
				case 0: { rgb[0] = v; rgb[1] = t; rgb[2] = p; break; }
				case 1: { rgb[0] = q; rgb[1] = v; rgb[2] = p; break; }
				case 2: { rgb[0] = p; rgb[1] = v; rgb[2] = t; break; }
				case 3: { rgb[0] = p; rgb[1] = q; rgb[2] = v; break; }
				case 4: { rgb[0] = t; rgb[1] = p; rgb[2] = v; break; }
				case 5: { rgb[0] = v; rgb[1] = p; rgb[2] = q; break; }
			}
		}
		return rgb;
	}

	/**
	 * Values of t outside [0, 1] extrapolate, and t=1 yields exactly to.
	 */
	public static float lerp(float from, float to, float t) {
		return (1f - t) * from + t * to;
	}

	/**
	 * The weight is sin(tπ/2), so t=0.5 moves about 70.7% of the way.
	 */
	public static float easeInSine(float from, float to, float t) {
		return lerp(from, to, (float) Math.sin(t * Math.PI * 0.5));
	}

	// 1 - cos(t * half_pi)
	public static float easeOutSine(float from, float to, float t) {
		// At t=0.5 the weight is about 0.293.
		return lerp(from, to, 1.f - (float) Math.cos(t * Math.PI * 0.5));
	}


	// Only use in range [0;1]
	public static float smoothStep(float from, float to, float t) {
		// The weight 3t² − 2t³ is 0.5 at t=0.5, and its slope is zero at both ends.
		return lerp(from, to, t * t * (3 - 2 * t));
	}

	public static float easeInExpo(float from, float to, float t) {
		// 2^(10(t−1)) is about 0.001 at t=0, so t=0 is special-cased to return from exactly.
		return t == 0.f ? from : lerp(from, to, (float) Math.pow(2,  10 * (t - 1)));
	}

	public static float easeOutExpo(float from, float to, float t) {
		// The curve stops at 1 − 2⁻¹⁰ at t=1, so t=1 returns to exactly.
		return t == 1.f ? to : lerp(from, to, -(float) Math.pow(2, -10 * t) + 1);
	}

	public static float easeInOutExpo(float from, float to, float t) {
		// Each half uses a scaled exponential curve, and the halves meet at 0.5 when t=0.5; at
		// t=0.25 the weight is 0.5·2⁻⁵ = 0.015625.
		return t == 0.f ? from : t == 1.f ? to : (t * 2 < 1 ? lerp(from, to, 0.5f * (float) Math.pow(2,  10 * (t * 2 - 1)))
		                                                                   : lerp(from, to, 0.5f * (-(float) Math.pow(2, -10 * (t * 2 - 1)) + 2)));
	}

	public static float easeOutElastic(float from, float to, float t) {
		// A decaying sine with period 0.3 overshoots past to and settles back. The 0.075 shift
		// makes the sine −1 at t=0, so the weight there would also be 0.
		return t == 0.f ? from : t == 1.f ? to : lerp(from, to, 1.f * (float) Math.pow(2, -10 * t) * (float) Math.sin((t - 0.075f) * (2 *  Math.PI) / 0.3f) + 1);
	}

	public static float easeOutBounce(float from, float to, float t) {
		// Four parabola pieces break at 4/11, 8/11 and 10/11, and each later one is shifted to
		// peak at 0.75, 0.9375 and 0.984375. At t=1: 7.5625·(1/22)² + 0.984375 = 1.
		if (t < 4.f / 11.f) { return lerp(from, to, 7.5625f * t * t); }
		else if (t < 8.f/11.f) { t -= 6.f/11.f; return lerp(from, to, 7.5625f * t * t + 0.75f); }
		else if (t < 10.f/11.f) { t -= 9.f/11.f; return lerp(from, to, 7.5625f * t * t + 0.9375f); }
		t -= 21.f/22.f; return lerp(from, to, 7.5625f * t * t + 0.984375f);
	}
}
