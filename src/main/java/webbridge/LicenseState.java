/*
 * Mutable license-check result whose defaults mean not licensed: status LICENSE_NOT_FOUND, nothing
 * cached, and issuedAt -1.
 */
package webbridge;

import java.util.Map;

public final class LicenseState {
    public Map payload;
    public boolean cached = false;
    public String status = "LICENSE_NOT_FOUND";
    public String detail = "";
    public boolean licensed = false;
    public long issuedAt = -1;
}
