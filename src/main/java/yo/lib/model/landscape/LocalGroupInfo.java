/*
 * Plain data holder with public fields and no behaviour; every field starts at zero or false.
 */
package yo.lib.model.landscape;

/**
 * The app's own state of a showcase group: when it was first seen, whether it is new and whether
 * the user has been told about it. Stored as JSON in the group's row.
 */
public class LocalGroupInfo {
    public long timestamp;
    public boolean isNew;
    public boolean isNotified;
}
