/*
 * A type with no fields and an empty constructor; making one does nothing beyond creating the
 * object.
 */
package yo.host.data;

/**
 * The host's data loader, made once in Host.onLoad and handed out by Host.getDataLoader. No caller
 * in the build asks anything of it yet, so it has no members beyond its constructor.
 */
public class DataLoader {
    public DataLoader() {
    }
}
