package eu.quaneno.ui.map;

/**
 * Position of a tile: x and y at zoom level z, in layer l. Used as a hash key, so it must not be
 * changed while it sits in a map or set.
 */
class Coordinates {

	int x;
	int y;
	int z;
	int l;

	public Coordinates(int x, int y, int z, int l) {
		set(x, y, z, l);
	}

	public void set(int x, int y, int z, int l) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.l = l;
	}

	/**
	 * Compares x, y and z only.
	 */
	public boolean samePosition(int x, int y, int z) {
		return this.x == x && this.y == y && this.z == z;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Coordinates)) {
			return false;
		}
		Coordinates other = (Coordinates) o;
		return x == other.x && y == other.y && z == other.z && l == other.l;
	}

	@Override
	public int hashCode() {
		return ((l * 31 + z) * 31 + x) * 31 + y;
	}
}
