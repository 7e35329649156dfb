/*
 * Takes one NamedPermission pair through equality, hash code and implies, before and after a name
 * is added to the public names set. It then checks that a permission of another type and a plain
 * string are neither implied nor equal.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilePermission;

import org.junit.Test;

public class NamedPermissionTest {
    @Test
    public void impliesByNameOrByAllNamesAndEqualsByNames() {
        NamedPermission logbook = new NamedPermission("logbook");
        NamedPermission weather = new NamedPermission("weather");
        assertEquals(logbook, new NamedPermission("logbook"));
        assertEquals(logbook.hashCode(), new NamedPermission("logbook").hashCode());
        assertTrue(logbook.implies(new NamedPermission("logbook")));
        assertFalse(logbook.implies(weather));
        // Changing names in place widens logbook to imply weather, but not the reverse.
        logbook.names.add("weather");
        assertTrue(logbook.implies(weather));
        assertFalse(weather.implies(logbook));
        assertNotEquals(logbook, weather);
        assertFalse(logbook.implies(new FilePermission("/tmp/logbook", "read")));
        assertNotEquals(logbook, "logbook");
    }
}
