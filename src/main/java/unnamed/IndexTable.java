package unnamed;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The name tables built by {@link XdefWriter} before writing: instance and net names with their
 * indices, and the names of each {@link NameCategory} with their 1-based indices.
 */
public class IndexTable {
	/**
	 * The setters store the given collections as they are, with no copy.
	 */
	private List<String> instanceNames;
	private Map<String, Integer> instanceIndices;
	private List<String> netNames;
	private Map<String, Integer> netIndices;
	/**
	 * Name i of a category has index i + 1. For example, in {"A", "B"}, "B" has index 2.
	 */
	private EnumMap<NameCategory, String[]> categoryNames;
	/**
	 * Index 0 is never used for a name, so indexOf can return 0 to mean "none".
	 */
	private EnumMap<NameCategory, HashMap<String, Integer>> categoryIndices;

	/** Sets the instance names, listed by index. */
	public void setInstanceNames(List<String> instanceNames) {
		this.instanceNames = instanceNames;
	}

	/** Returns the instance names, listed by index. */
	public List<String> instanceNames() {
		return instanceNames;
	}

	/** Sets the map from instance name to index. */
	public void setInstanceIndices(Map<String, Integer> instanceIndices) {
		this.instanceIndices = instanceIndices;
	}

	/** Returns the map from instance name to index. */
	public Map<String, Integer> instanceIndices() {
		return instanceIndices;
	}

	/** Sets the net names, listed by index. */
	public void setNetNames(List<String> netNames) {
		this.netNames = netNames;
	}

	/** Returns the net names, listed by index. */
	public List<String> netNames() {
		return netNames;
	}

	/** Sets the map from net name to index. */
	public void setNetIndices(Map<String, Integer> netIndices) {
		this.netIndices = netIndices;
	}

	/** Returns the map from net name to index. */
	public Map<String, Integer> netIndices() {
		return netIndices;
	}

	/** Sets the names of each category; name i has index i + 1. */
	public void setCategoryNames(EnumMap<NameCategory, String[]> categoryNames) {
		this.categoryNames = categoryNames;
	}

	/** Returns the names of each category; name i has index i + 1. */
	public EnumMap<NameCategory, String[]> categoryNames() {
		return categoryNames;
	}

	/** Sets the map from name to 1-based index for each category. */
	public void setCategoryIndices(EnumMap<NameCategory, HashMap<String, Integer>> categoryIndices) {
		this.categoryIndices = categoryIndices;
	}

	/** Returns the 1-based index of the name in the category, or 0 if it is absent or null. */
	public int indexOf(NameCategory category, String name) {
		// A null name maps to 0, the same value as an absent name.
		if (name == null) {
			return 0;
		}
		// setCategoryIndices must be called first. Until then this throws NullPointerException.
		HashMap<String, Integer> indices = categoryIndices.get(category);
		// A category with no map behaves as though it has no names.
		Integer index = indices == null ? null : indices.get(name);
		return index == null ? 0 : index;
	}
}
