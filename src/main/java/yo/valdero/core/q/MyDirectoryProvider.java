/*
 * Provides one shared initializer that fetches the landscape manager's "my" directory from the
 * host model whenever it is invoked. A null directory becomes an IOException, thrown unchecked.
 * DocumentStorageSaver passes it to a lazy, so it runs at most once per saver.
 */
package yo.valdero.core.q;

import java.io.IOException;

import androidx.documentfile.provider.DocumentFile;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import yo.host.Host;
import yo.host.model.HostModel;

final class MyDirectoryProvider extends Lambda<DocumentFile> implements Function0<DocumentFile> {
    public static final MyDirectoryProvider INSTANCE = new MyDirectoryProvider();

    MyDirectoryProvider() {
        // Arity 0 matches Function0, which takes no arguments.
        super(0);
    }

    /** Rethrows a checked exception from invoke(), which cannot declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public final DocumentFile invoke() {
        try {
            Host host = Host.getInstance();
            HostModel model = host.getModel();
            DocumentFile myDir = model.getLandscapeManager().getDir("my");
            if (myDir != null) {
                return myDir;
            }
            throw new IOException("Unable to open my directory");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
}
