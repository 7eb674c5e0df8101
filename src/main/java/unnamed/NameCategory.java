package unnamed;

/**
 * The categories of names that the XDEF cache indexes; the declaration order is the order of the
 * cache tables.
 */
public enum NameCategory {
	/**
	 * EnumMap iterates in this order, so inserting a constant shifts every table that follows it.
	 */
	Site, SiteType, Tile, Element, LibCellType, ElementPin, SiteTypeNet, Wire
}
