package app.security;

import java.security.Permission;
import java.util.HashSet;

/**
 * Permission backed by a set of names; it implies another NamedPermission with the same
 * name or whose names are all contained in this one's.
 */
public final class NamedPermission extends Permission {
	public final HashSet<String> names;

	/**
	 * Creates a new NamedPermission with the given name.
	 * @param name the permission name
	 */
	public NamedPermission(String name) {
		super(name);
		names = new HashSet<>();
		names.add(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NamedPermission) {
			NamedPermission p = (NamedPermission) obj;
			// Only the name sets are compared, matching hashCode.
			return names.equals(p.names);
		}
		return false;
	}

	/**
	 * Return a string representation of the names of the permission.
	 */
	@Override
	public String getActions() {
		return names.toString();
	}

	@Override
	public int hashCode() {
		return names.hashCode();
	}

	@Override
	public boolean implies(Permission p) {
		if (p instanceof NamedPermission) {
			NamedPermission np = (NamedPermission) p;
			if (getName().equals(np.getName()))
				return true;
			// Implies when every name of the other permission is in this set.
			return names.containsAll(np.names);
		}
		// A permission of any other class is never implied.
		return false;
	}

}
