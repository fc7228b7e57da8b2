/**
 * Mutable pair of integer coordinates, zero unless set by the constructor.
 */
public final class Point {
	public int x;
	public int y;

	public Point() {
		x = 0;
		y = 0;
	}

	public Point(int i, int j) {
		x = 0;
		y = 0;
		x = i;
		y = j;
	}
}
