/*
 * Lists landscapes from a named folder of the shared landscape document storage and turns them
 * into organizer items, newest first. The type string picks the folder and flags: "author" reads
 * "my" with editable, selected items, "recent" reads "imported", and any other type throws at
 * construction. Parsed infos are also added to LandscapeInfoCollection, using the same
 * insert-if-absent rule as LandscapeItemLoader, run on the UI thread.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.RsSystemContext;

import lib.landscape.loader.LandscapeUriLoader;

import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.reader.LandscapeInfoReader;
import yo.valdero.core.LandscapeFileLocator;

public class LandscapeStorageLoader {
    private final Context context;
    private String folderName;
    private String type;
    private boolean canEdit;
    private boolean isAuthor;

    /**
     * Pairs an item with its file's last-modified time, only so the list can be sorted before the
     * time is dropped.
     */
    private class TimedEntry {
        long timestamp;
        LandscapeItem item;

        public TimedEntry(LandscapeItem item, long timestamp) {
            this.item = item;
            this.timestamp = timestamp;
        }
    }

    public LandscapeStorageLoader(Context context, String type) {
        this.context = context;
        this.type = type;
        initType();
    }

    private void initType() {
        if (type.equals("author")) {
            isAuthor = true;
            folderName = "my";
            canEdit = true;
        } else if (type.equals("recent")) {
            folderName = "imported";
        } else {
            throw new Error("NOT supported " + type);
        }
    }

    /**
     * Returns an empty list when storage is unavailable or the folder is missing, and skips files
     * the loader cannot parse. Unlike LandscapeItemLoader, the item id here is the document URI
     * rather than the landscape id, and the title is the file name.
     */
    public List<LandscapeItem> loadItems() {
        List<LandscapeItem> items = new ArrayList<>();
        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeManager();
        if (storage.isAvailable()) {
            DocumentFile dir = storage.getDir(folderName);
            if (dir == null) {
                return items;
            }
            DocumentFile[] files = dir.listFiles();
            LandscapeUriLoader loader = new LandscapeUriLoader();

            LandscapeInfoReader infoReader = new LandscapeInfoReader(context);
            LandscapeFileLocator fileResolver = new LandscapeFileLocator(context);
            List<LandscapeInfo> list = new ArrayList<>();
            List<TimedEntry> timed = new ArrayList<>();

            for (int i = 0; i < files.length; i++) {
                DocumentFile file = files[i];
                LandscapeInfo info = loader.load(infoReader, file.getUri());
                if (info == null) {
                    continue;
                }

                list.add(info);

                Uri uri = file.getUri();
                LandscapeItem item = new LandscapeItem(type, uri.toString());
                item.landscapeInfo = info;
                item.thumbnailUrl = "file://" + fileResolver.getFile(info).getAbsolutePath();
                item.title = file.getName();
                // Show the file name without its ".yla" extension
                if (item.title.endsWith(".yla")) {
                    item.title = item.title.substring(0, item.title.length() - 4);
                }
                // For "recent" these flags stay false, so imported items are neither available nor
                // selected.
                item.available = canEdit;
                item.selected = isAuthor;
                item.pinned = true;


                // With times 5 and 9 the comparator below ranks 9 first. Equal times keep their
                // listing order, because Collections.sort is stable.
                TimedEntry entry = new TimedEntry(item, file.lastModified());
                timed.add(entry);
            }

            // Newest first
            Collections.sort(timed, (lhs, rhs) -> (lhs.timestamp < rhs.timestamp ? 1 : (lhs.timestamp == rhs.timestamp ? 0 : -1)));

            for (int i = 0; i < timed.size();i++ ) {
                items.add(timed.get(i).item);
            }
            // The collection update may be posted to the handler and run after this method
            // returns.
            addToCollection(list);
        }

        return items;
    }

    public void addToCollection(List<LandscapeInfo> required) {
        Runnable runnable = () -> {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            int n = required.size();
            for (int i = 0; i < n; i++) {
                LandscapeInfo info = required.get(i);
                if (collection.get(info.getId()) != null) {
                    continue;
                }
                collection.put(info);
            }
        };

        if (RsSystemContext.getInstance().isUiThread())
            runnable.run();
        else
            RsSystemContext.getInstance().getHandler().post(runnable);
    }
}
