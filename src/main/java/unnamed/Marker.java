package unnamed;

/**
 * Plain data record with a label, a position, a duration and kind2.
 */
public final class Marker extends BaseRecord {
public String label;
	public int x,y,duration,kind2;
}
