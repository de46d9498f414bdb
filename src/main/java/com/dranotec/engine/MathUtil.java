/*
 * Static float helpers for 2D and 3D vector math, random numbers, angles, the integer gcd and
 * easing curves; each easing function turns progress i into a mix factor and passes it to
 * ResourceCache.lerp.
 */
package com.dranotec.engine;

public final class MathUtil {

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * The straight-line distance between two 3D points, not the length of a single vector.
	 */
	public static float magnitude3(float x1, float y1, float z1, float x2, float y2, float z2) {
		return (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
	}

	public static float dot(float x1, float y1, float x2, float y2) {
		return x1 * x2 + y1 * y2;
	}

	public static float dot2(Vector32 a, Vector32 b) {
		return a.getX() * b.getX() + a.getY() * b.getY();
	}

	public static float dot3(Vector32 a, Vector32 b) {
		return a.getX() * b.getX() + a.getY() * b.getY() + a.getZ() * b.getZ();
	}

	public static float cross(float x1, float y1, float x2, float y2) {
		// The z component of the 3D cross product: positive when the second vector turns
		// counterclockwise from the first, e.g. (1,0) and (0,1) give 1.
		return x1 * y2 - y1 * x2;
	}

	public static float cross2(Vector32 a, Vector32 b) {
		return a.getX() * b.getY() - a.getY() * b.getX();
	}

    //projects p1 and p2 onto an axis given by dx and dy, and returns an array containing the projected coordinates sorted from least to greatest
    public static float[] sortedPair(float x1, float y1, float x2, float y2, float dx, float dy) {
        float p1 = dot(x1, y1, dx, dy);
        float p2 = dot(x2, y2, dx, dy);

        // Equal projections return p2 first, which gives the same values. Example: axis (1,0) with
        // points (3,5) and (1,2) gives [1, 3].
        if (p1 < p2) {
            return new float[]{p1, p2};
        } else {
            return new float[]{p2, p1};
        }
    }

    public static float randomFloat() {return (float)Math.random();}

    /**
     * The difference of two uniform values, so the range is (-1, 1) and results cluster around 0.
     */
    public static float randomSigned() {return ((float)Math.random() - (float)Math.random());}

    /**
     * Widens the range by almost one before flooring, so max can be reached: for min 2 and max 5,
     * random times about 4 floors to 0 to 3, giving 2 to 5.
     */
    public static int randomInt(int min, int max) {return min + (int)Math.floor(Math.random() * ((float) max - min + 0.9999999f));}

	private static boolean randomBool() {return (Math.random() >= 0.5);}

	private static float randomSign() {return ((Math.random() >= 0.5) ? 1f : -1f);}

    /**
     * Zero counts as positive.
     */
    public static float sign(float r) {return (r >= 0 ? 1 : -1);}
    
	//returns the greatest common divisor using the Euclidean algorithm with modulo
    public static int gcd(int p, int q) {
        int m = p;
        int n = q;
        // Swaps so that m is the larger. Example gcd(12, 18): m 18, n 12; 18 % 12 = 6 gives m 12,
        // n 6; 12 % 6 = 0 returns 6. A zero argument with a nonnegative other argument leaves n at
        // 0, so % throws ArithmeticException.
        if (m < n) {
            int x = m;
            int y = n;
            m = y;
            n = x;
        }

        while (m % n != 0) {
            int newN = m % n;
            int newM = n;
            m = newM;
            n = newN;
        }

        return n;
    }

    private static float radToDeg(float r) {return r * 180f / (float) Math.PI;}

	public static float degToRad(float d) {return (d * (float) Math.PI / 180f);}
	
	private static float wrapAngle(float a) {
		// Adds or subtracts whole turns until the angle lies in [0, 2π], e.g. -π/2 becomes 3π/2;
		// very large inputs take many loops.
		while (a < 0) {a += 2 * (float) Math.PI;}
		while (a > 2 * (float) Math.PI) {a -= 2 * (float) Math.PI;}
		return a;
	}
	
	private static boolean isOrientedTriple(float a1, float a2, float a3) {
		// Each term equals sin(aN - a1), so the result is true when a2 and a3 each lie within a
		// half turn counterclockwise of a1.
		return (((float)Math.cos(a1) * (float)Math.sin(a2) - (float)Math.sin(a1) * (float)Math.cos(a2) >= 0) && ((float)Math.cos(a1) * (float)Math.sin(a3) - (float)Math.sin(a1) * (float)Math.cos(a3) >= 0));
	}
	
	//two angles, threshold in radians
	private static boolean checkAngleThreshold(float a1, float a2, float threshold) {
		// Compares sin(a2 - a1) with 1 - 2·threshold/π; a threshold of π/2 lowers the bound to 0.
		return (((float)Math.cos(a1) * (float)Math.sin(a2) - (float)Math.sin(a1) * (float)Math.cos(a2)) >= (1.0 - (threshold * 2 / Math.PI)));
	}
	
	public static float angleBetween(float x1, float y1, float x2, float y2) {
		// The heading from the first point to the second in radians, 0 along +x, ranging over (-π,
		// π].
		return (float)Math.atan2(y2 - y1, x2 - x1);
	}

    public static float lerp(float start, float end, float mix) {
        // Mix 0 gives start and 1 gives end; values outside [0, 1] extrapolate.
        return (start * (1 - mix) + end * mix);
    }

    public static float easeInSine(float start, float end, float i) {
        // The mix is sin(iπ/2), so i = 0.5 gives about 0.707.
        return ResourceCache.lerp(start, end, (float) Math.sin(i * Math.PI * 0.5));
    }

    public static float easeOutSine(float start, float end, float i) {
        return ResourceCache.lerp(start, end, 1 - (float) Math.cos(i * Math.PI * 0.5));
    }

    public static float easeInOutSmooth(float start, float end, float i) {
        // The smoothstep polynomial: i = 0.25 gives 0.15625 and i = 0.5 gives 0.5.
        return ResourceCache.lerp(start, end, i * i * (3 - 2 * i));
    }

    public static float easeInExpo(float start, float end, float i) {
        // Without this check, i = 0 would give a mix of 2^-10, not exactly start.
        if (i == 0) {return start;}
        return ResourceCache.lerp(start, end, (float) Math.pow(2, 10 * (i - 1)));
    }

    public static float easeOutExpo(float start, float end, float i) {
        if (i == 1) {return end;}
        return ResourceCache.lerp(start, end, -(float) Math.pow(2, -10 * i) + 1);
    }

    public static float easeInOutExpo(float start, float end, float i) {
        if (i == 0) {return start;}
        if (i == 1) {return end;}
        // Doubling i splits the curve into an exponential ease-in for the first half and an
        // ease-out for the second.
        float t = i * 2;
        if (t < 1) {
            return ResourceCache.lerp(start, end, 0.5f * (float) Math.pow(2, 10 * (t - 1)));
        }
        return ResourceCache.lerp(start, end, 0.5f * (-(float) Math.pow(2, -10 * (t - 1)) + 2));
    }

    public static float easeOutElastic(float start, float end, float i) {
        if (i == 0) {return start;}
        if (i == 1) {return end;}
        // The mix 2^(-10i)·sin((i - 0.075)·2π/0.3) + 1 overshoots 1 and oscillates while the swing
        // decays toward end.
        return ResourceCache.lerp(start, end, 1 * (float) Math.pow(2, -10 * i) * (float) Math.sin((i - 0.075f) * (2 * Math.PI) / 0.3f) + 1);
    }

}
