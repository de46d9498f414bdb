/*
 * Computes 2D convex hulls of point lists. The public convexHull runs a monotone-chain pass over
 * float pairs, and convexHull2 runs the same pass over Location objects. Both share comparators
 * that initComparators creates lazily on the first call to either. A separate divide-and-conquer
 * routine splits points by x, recurses, and joins the two sub-hulls by walking tangent points with
 * isTangent. It reorders lists through orderUpperHalf and orderLowerHalf, which arrange points
 * around a horizontal line cy. That routine and the order helpers read the comparator fields
 * without checking initialized, so initComparators must already have run.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class ConvexHull {
	/**
	 * Set by initComparators. convexHull and convexHull2 test it so that the comparator fields are
	 * built once, on the first call to either.
	 */
	private static boolean initialized = false;

	private static Comparator xAscendingComparator;
	private static Comparator xDescendingComparator;
	private static Comparator yDescendingComparator;
	private static Comparator pointYComparator;
	private static Comparator floatArrayYComparator;

	private static void initComparators() {
		initialized = true;

		xAscendingComparator = new AscendingXComparator();
		xDescendingComparator = new DescendingXComparator();
		new FloatKeyComparator();
		pointYComparator = new KeyThenDistanceComparator();
		floatArrayYComparator = new FloatPairComparator();
	}

	/**
	 * Returns a new list holding every point of al; al itself is not reordered. Points with y
	 * above cy come first, by ascending x, then points with y at or below cy, by descending x. The
	 * list is then rotated so that the point with the least x comes first, ties broken by the
	 * greatest y.
	 */
	private static ArrayList orderUpperHalf(ArrayList al, float cy) {
		int n = al.size();
		ArrayList high = new ArrayList();
		ArrayList low = new ArrayList();
		Location P0;

		for (int i = 0; i < n; ++i) {
			P0 = (Location) al.get(i);
			if (P0.getY() <= cy) {
				high.add(P0);
			} else {
				low.add(P0);
			}
		}

		Collections.sort(low, xAscendingComparator);
		Collections.sort(high, xDescendingComparator);

		low.addAll(high);

		// The first real point replaces the sentinel's huge x. The rotation below stops only when
		// it reaches P0, so the list must be non-empty and at least one point must have x below
		// 999999.
		P0 = Location.create2D(999999.f, -999999.f);
		Location P1;

		for (int i = 0; i < low.size(); ++i) {
			P1 = (Location) low.get(i);
			if (P1.getX() < P0.getX()) {
				P0 = P1;
			}
			if (P1.getX() == P0.getX() && P1.getY() > P0.getY()) {
				P0 = P1;
			}
		}

		while (low.get(0) != P0) {
			low.add((Location) low.get(0));
			low.remove(0);
		}

		return low;
	}

	/**
	 * Mirror of orderUpperHalf. Points with y at or below cy come first, by ascending x, then the
	 * rest by descending x. The list is rotated to start at the point with the greatest x, ties
	 * broken by the greatest y.
	 */
	private static ArrayList orderLowerHalf(ArrayList al, float cy) {
		int n = al.size();
		ArrayList high = new ArrayList();
		ArrayList low = new ArrayList();
		Location P0;

		for (int i = 0; i < n; ++i) {
			P0 = (Location) al.get(i);
			if (P0.getY() <= cy) {
				high.add(P0);
			} else {
				low.add(P0);
			}
		}

		Collections.sort(high, xAscendingComparator);
		Collections.sort(low, xDescendingComparator);

		high.addAll(low);

		P0 = Location.create2D(-999999.f, -999999.f);
		Location P1;

		for (int i = 0; i < high.size(); ++i) {
			P1 = (Location) high.get(i);
			if (P1.getX() > P0.getX()) {
				P0 = P1;
			}
			if (P1.getX() == P0.getX() && P1.getY() > P0.getY()) {
				P0 = P1;
			}
		}

		while (high.get(0) != P0) {
			high.add((Location) high.get(0));
			high.remove(0);
		}

		return high;
	}

	/**
	 * Negated 2D cross product of OA and OB. For O=(0,0), A=(1,0), B=(1,1), which is a left turn,
	 * it gives 1·0 − 1·1 = −1; zero means the three points are collinear.
	 */
	private static float crossProduct(Location O, Location A, Location B) {
		return (B.getX() - O.getX()) * (A.getY() - O.getY()) - (A.getX() - O.getX()) * (B.getY() - O.getY());
	}

	private static float crossProduct(float[] O, float[] A, float[] B) {
		return (B[0] - O[0]) * (A[1] - O[1]) - (A[0] - O[0]) * (B[1] - O[1]);
	}

	/**
	 * Tests P against the edge from point idx to the next point, wrapping to index 0 after the
	 * last. dir true asks for a positive crossProduct and false for a negative one; a zero result
	 * never counts as tangent.
	 */
	private static boolean isTangent(boolean dir, int idx, ArrayList al, Location P) {
		Location A = (Location) al.get(idx);
		int nextIdx = idx + 1;
		if (nextIdx >= al.size()) {
			nextIdx = 0;
		}
		Location B = (Location) al.get(nextIdx);
		float res = crossProduct(P, A, B);
		return dir ? res > 0.f : res < 0.f;
	}

	/**
	 * Sorts al in place by x and hulls each half recursively. It then finds tangent points P0–P3
	 * between the two sub-hulls, drops the points lying between them, and returns the union in
	 * orderLowerHalf order. Lists of two or fewer points come back unchanged, as the same object.
	 */
	private static ArrayList hullDivideAndConquer(ArrayList al, float cy) {
		ArrayList H = new ArrayList();
		int n = al.size();

		if (n <= 2) {
			return al;
		}

		Collections.sort(al, xAscendingComparator);

		ArrayList A = new ArrayList();
		ArrayList B = new ArrayList();

		// For odd n, the middle point at index n/2 goes into neither half: n=5 gives A = indices
		// 0–1 and B = indices 3–4.
		int mod = n % 2;

		for (int i = 0; i < n / 2; ++i) {
			A.add((Location) al.get(i));
		}

		for (int i = (n / 2) + mod; i < n; ++i) {
			B.add((Location) al.get(i));
		}

		System.err.println("A: ");
		for (int i = 0; i < A.size(); ++i) {
			System.err.print("" + ((Location) A.get(i)).getX() + ", " + ((Location) A.get(i)).getY());
		}
		System.err.println("");
		System.err.println("B: ");
		for (int i = 0; i < B.size(); ++i) {
			System.err.print("" + ((Location) B.get(i)).getX() + ", " + ((Location) B.get(i)).getY());
		}
		System.err.println("");

		A = hullDivideAndConquer(A, cy);
		B = hullDivideAndConquer(B, cy);

		Location P0 = null;
		Location P1 = null;
		Location P2 = null;
		Location P3 = null;

		int idxA2 = 0;
		int idxB2 = 0;

		// With more than three points, A is rotated to start at its greatest-x point and B at its
		// least-x point, the facing ends of the two x-sorted halves.
		if (A.size() + B.size() > 3) {
			System.err.println("Sort??");
			A = orderLowerHalf(A, cy);

			P0 = (Location) A.get(0);

			System.err.println("Sort2??");
			B = orderUpperHalf(B, cy);

			P3 = (Location) B.get(0);

			/*UPPER TANGENT*/

			int idxA = 0;
			int idxB = 0;

			System.err.println("pre tangent A");

			// Advances around A until P3 sees edge idxA with a negative cross product. After each
			// step it advances around B until the current P0 sees B's edge with a positive one.
			// Both walks wrap past the end of their list.
			while (!isTangent(false, idxA, A, P3)) {
				++idxA;
				if (idxA >= A.size()) {
					idxA = 0;
				}
				P0 = (Location) A.get(idxA);

				System.err.println("pre tangent B");
				while (!isTangent(true, idxB, B, P0)) {
					++idxB;
					if (idxB >= B.size()) {
						idxB = 0;
					}
					P3 = (Location) B.get(idxB);
				}
				System.err.println("post tangent B");
			}

			System.err.println("post tangent A");

			/*END_UPPER_TANGENT*/

			/*LOWER TANGENT*/

			A = orderUpperHalf(A, cy);
			P1 = (Location) A.get(0);
			B = orderLowerHalf(B, cy);
			P2 = (Location) B.get(0);

			idxA2 = 0;
			idxB2 = 0;

			System.err.println("pre tangent C");
			
			// The second walk reorders A and B the other way round and advances P1 and P2. It
			// tests A's edges against P3 and B's edges against P0, as the first walk left them.
			while (!isTangent(true, idxA2, A, P3)) {
				++idxA2;
				if (idxA2 >= A.size()) {
					idxA2 = 0;
				}
				P1 = (Location) A.get(idxA2);

				System.err.println("pre tangent D");
				while (!isTangent(false, idxB2, B, P0)) {
					++idxB2;
					if (idxB2 >= B.size()) {
						idxB2 = 0;
					}
					P2 = (Location) B.get(idxB2);
				}
				System.err.println("post tangent D");
			}
			
			System.err.println("post tangent C");

			/*END_LOWER_TANGENT*/

		} else if (A.size() + B.size() == 3) {
			if (A.size() > B.size()) {
				P0 = (Location) A.get(0);
				P1 = (Location) A.get(1);
				P2 = (Location) B.get(0);
				P3 = (Location) B.get(1);
			} else {
				P0 = (Location) A.get(0);
				P1 = (Location) A.get(0);
				P2 = (Location) B.get(0);
				P3 = (Location) B.get(1);
			}
		}

		/*Merging*/
		for (int i = 0; i < A.size(); ++i) {
			H.add((Location) A.get(i));
		}
		for (int i = 0; i < B.size(); ++i) {
			H.add((Location) B.get(i));
		}
		/*Merging ends*/

		if (A.size() + B.size() > 3) {
			ArrayList toDel = new ArrayList();

			// Collect the points strictly between the tangent points on each side
			if (P0 != P1) {
				// Locates P0 by identity, then walks forward cyclically to P1, collecting every
				// point met in between.
				for (int i = 0; i < A.size(); ++i) {
					if ((Location) A.get(i) == P0) {
						idxA2 = i;
						break;
					}
				}
				Location iterator = P0;
				while (iterator != P1) {
					++idxA2;
					if (idxA2 >= A.size()) {
						idxA2 = 0;
					}
					iterator = (Location) A.get(idxA2);
					if (iterator != P1) {
						toDel.add(iterator);
					}
				}
			}

			if (P2 != P3) {
				for (int i = 0; i < B.size(); ++i) {
					if ((Location) B.get(i) == P2) {
						idxB2 = i;
						break;
					}
				}
				Location iterator = (Location) P2;
				while (iterator != P3) {
					++idxB2;
					if (idxB2 >= B.size()) {
						idxB2 = 0;
					}
					iterator = (Location) B.get(idxB2);
					if (iterator != P3) {
						toDel.add(iterator);
					}
				}
			}

			// ArrayList.remove(Object) matches by equals and removes only the first match, whereas
			// the walks above matched by identity.
			for (int i = 0; i < toDel.size(); ++i) {
				H.remove(toDel.get(i));
			}
		}

		System.err.println("finalsort?");
		// The merged hull is returned in orderLowerHalf order, starting at its greatest-x point.
		return orderLowerHalf(H, cy);
	}

	/**
	 * Same monotone-chain pass as convexHull, but over Location objects sorted with
	 * pointYComparator; the caller's list is reordered.
	 */
	private static Location[] convexHull2(ArrayList P) {
		if (!initialized) { initComparators(); }
		int n = P.size(), k = 0;
		if (n > 1) {
			// Each point is pushed at most once per chain, so 2n slots bound the stack; k is the
			// stack's height.
			Location[] H = new Location[n << 1];

			// Sort points
			Collections.sort(P, pointYComparator);

			// Build lower hull
			for (int i = 0; i < n; ++i) {
				// Pops the top while the new point turns the wrong way or is collinear with the
				// top two; the <= test drops collinear points from the hull.
				while (k >= 2 && crossProduct(H[k - 2], H[k - 1], (Location) P.get(i)) <= 0.f) {
					--k;
				}
				H[k++] = (Location) P.get(i);
			}

			// Build upper hull
			for (int i = n - 2, t = k + 1; i >= 0; --i) {
				// t is one above the lower chain's height, so this chain never pops the lower
				// chain's last point, which both chains share.
				while (k >= t && crossProduct(H[k - 2], H[k - 1], (Location) P.get(i)) <= 0.f) {
					--k;
				}
				H[k++] = (Location) P.get(i);
			}
			
			// The last pushed point is P.get(0) again, closing the loop, so it is cut. With two
			// points k reaches 3, and the result holds both points.
			if (k > 1) {
				H = Arrays.copyOfRange(H, 0, k - 1);
			}

			return H;
		}

		// A single point comes back as a one-element array, and an empty list as an empty array.
		if (P.size() > 0) {
			return (Location[]) P.toArray(new Location[0]);
		}
		return new Location[0];
	}

	// Expects size 2 float arrays
	public static float[][] convexHull(ArrayList P) {
		// Sorts P in place with floatArrayYComparator, stacks the lower chain and then the upper
		// chain, and returns the hull points without repeating the first one.
		if (!initialized) { initComparators(); }
		int n = P.size(), k = 0;
		if (n > 1) {
			float[][] H = new float[n << 1][];

			// Sort points
			Collections.sort(P, floatArrayYComparator);

			// Build lower hull
			for (int i = 0; i < n; ++i) {
				while (k >= 2 && crossProduct(H[k - 2], H[k - 1], (float[]) P.get(i)) <= 0.f) {
					--k;
				}
				H[k++] = (float[]) P.get(i);
			}

			// Build upper hull
			for (int i = n - 2, t = k + 1; i >= 0; --i) {
				while (k >= t && crossProduct(H[k - 2], H[k - 1], (float[]) P.get(i)) <= 0.f) {
					--k;
				}
				H[k++] = (float[]) P.get(i);
			}
			
			if (k > 1) {
				H = Arrays.copyOfRange(H, 0, k - 1);
			}

			return H;
		}

		if (P.size() > 0) {
			return (float[][]) P.toArray(new float[0][]);
		}
		return new float[0][];
	}
}
