/*
 * onCreate picks the first screen: a choice screen for a new photo, or an edit screen for any
 * other action. Those screens call back through the implemented interfaces. load supplies the
 * EraserPhotoData: it reads an existing file directly, or for a picture, a background task writes
 * the cache file and then builds a new landscape's data. save picks the saver for the storage mode
 * and points the data at the saved file. putBoolean and onFinish build the one result intent.
 */
package yo.valdero.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.AppConfig;
import app.task.BackgroundTask;
import app.valdero.data.ValdeRoDataHolder;
import app.valdero.ui.EraseChoiceFragment;
import app.valdero.ui.HostNavigator;
import app.valdero.ui.NewEraserChoiceFragment;
import app.valdero.ui.OnAcceptListener;
import app.valdero.ui.PreferencesHost;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.core.EraserPhotoData;
import yo.valdero.core.LandscapeFileLocator;
import yo.valdero.core.q.BaseStorageSaver;
import yo.valdero.core.q.DocumentStorageSaver;
import yo.valdero.core.q.FileStorageSaver;
import yo.valdero.core.reader.LandscapeInfoReader;
import yo.valdero.ui.view.ProgressView;

/**
 * The photo landscape editor's screen: opened with a picture (ACTION_OPEN_NEW_PHOTO), a landscape
 * file to edit (ACTION_OPEN_LANDSCAPE) or its properties (ACTION_OPEN_PROPERTIES) as the intent's
 * data. A picture becomes a new landscape file (its manifest and the photo) in the cache, which
 * the storage savers then write among the user's landscapes. The result hands back the saved
 * landscape's uri and the values its screens put.
 */
public class ValdeRoActivity extends AppCompatActivity implements ValdeRoDataHolder, OnAcceptListener, PreferencesHost, HostNavigator {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO";

    /**
     * One result intent collects every extra that putBoolean adds, plus the uri set in onFinish.
     */
    private final Intent result = new Intent();
    private EraserPhotoData photoData;
    private LandscapeFileLocator repository;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valdero_activity);
        progressView = findViewById(R.id.progress_view);
        repository = new LandscapeFileLocator(this);
        // After recreation the fragment manager restores the screen, so one is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            Fragment fragment = new NewEraserChoiceFragment();
            if (!isNewPhoto()) {
                // An edited landscape's screen hands the result back when it closes.
                fragment = new EraseChoiceFragment();
                Bundle args = new Bundle();
                args.putBoolean("arg_finish_on_exit", true);
                fragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    private boolean isNewPhoto() {
        // Any action other than ACTION_OPEN_NEW_PHOTO, including none, is treated as an existing
        // landscape file.
        return ACTION_OPEN_NEW_PHOTO.equals(getIntent().getAction());
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    @Override
    public EraserPhotoData getEraserPhotoData() {
        return photoData;
    }

    @Override
    public LandscapeFileLocator getRepository() {
        return repository;
    }

    @Override
    public void load(int requestId, boolean reload, LoadCallback callback) {
        // A loaded data object is reused unless reload is asked for.
        if (photoData != null && !reload) {
            callback.onLoaded(photoData);
            return;
        }
        Uri uri = getIntent().getData();
        if (!isNewPhoto()) {
            try {
                // The existing landscape is read on the calling thread; a read error closes the
                // screen.
                photoData = new EraserPhotoData(new LandscapeInfoReader(this).read(uri), false);
                callback.onLoaded(photoData);
            } catch (IOException e) {
                AppConfig.logWarning("ValdeRoActivity: can't open " + uri + ": " + e.getMessage());
                finish();
            }
            return;
        }
        BackgroundTask<Bitmap> task = new BackgroundTask<Bitmap>() {
            @Override
            protected void doRun() {
                try {
                    // Runs off the main thread. When the write throws, the task's result is never
                    // set.
                    setResult(writeLandscapeFile(uri));
                } catch (IOException e) {
                    AppConfig.logWarning("ValdeRoActivity: can't open " + uri + ": " + e.getMessage());
                }
            }
        };
        task.onFinishSignal.addOnce(event -> {
            // A null result, from an unreadable or undecodable picture, closes the screen.
            if (task.getResult() == null) {
                finish();
                return;
            }
            photoData = createPhotoData(task.getResult());
            callback.onLoaded(photoData);
        });
        task.start();
    }

    private File getNewLandscapeFile() {
        // The name depends only on the intent's uri, so writeLandscapeFile and createPhotoData
        // reach the same file. A picture uri ending in 42 gives Photo-42 plus the landscape
        // suffix.
        return new File(new File(getCacheDir(), "landscape_new"), "Photo-" + getIntent().getData().getLastPathSegment() + LandscapeInfo.FILE_NAME_SUFFIX);
    }

    /**
     * The picture as a new landscape file in the cache: the savers read its photo from there.
     */
    private Bitmap writeLandscapeFile(Uri picture) throws IOException {
        Bitmap photo;
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            // BitmapFactory.decodeStream returns null for data it can't decode, which is turned
            // into the IOException below.
            photo = BitmapFactory.decodeStream(in);
        }
        if (photo == null) {
            throw new IOException("Not a picture");
        }
        File file = getNewLandscapeFile();
        // Creates the cache folder on first use; if it can't be made, the output stream throws an
        // IOException.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(LandscapeInfo.PHOTO_FILE_NAME));
            // The photo is stored as a JPEG at quality 90. Closing the zip finishes the entry
            // before the file is read.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
        }
        return photo;
    }

    private EraserPhotoData createPhotoData(Bitmap photo) {
        File file = getNewLandscapeFile();
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setType("picture");
        // The manifest name is the file name without the suffix, so Photo-42 for the example
        // above.
        manifest.setName(file.getName().replace(LandscapeInfo.FILE_NAME_SUFFIX, ""));
        // The document saver reads the file through its uri, the file saver by its path.
        String id = AppConfig.useScopedStorage ? FileProvider.getUriForFile(this, "yo.app.fileprovider", file).toString() : LandscapeInfo.buildLocalLandscapeId(file);
        LandscapeInfo info = new LandscapeInfo(id);
        info.setManifest(manifest);
        // true marks this as a new landscape, unlike the false used when load opens an existing
        // file.
        EraserPhotoData data = new EraserPhotoData(info, true);
        data.photo = photo;
        return data;
    }

    @Override
    public void save(SaveCallback callback) {
        EraserPhotoData data = photoData;
        BaseStorageSaver saver = AppConfig.useScopedStorage ? new DocumentStorageSaver(data) : new FileStorageSaver(data);
        // On this thread: the saved landscape's info is made here.
        Object path = saver.save();
        // Only a String result becomes a local landscape id and then the data's uri; any other
        // result leaves landscapeId unchanged.
        if (path instanceof String) {
            data.setLandscapePath(Uri.parse(LandscapeInfo.buildLocalLandscapeId(new File((String) path))));
        }
        callback.onSaved(saver.isSaved());
    }

    @Override
    public void putBoolean(String key, boolean value) {
        result.putExtra(key, value);
        // Each put sets RESULT_OK with all extras so far, so the result holds them however the
        // screen closes.
        setResult(RESULT_OK, result);
    }

    @Override
    public void onFinish() {
        if (photoData != null) {
            // The landscape's uri, after any save has replaced it, goes back as the result's data.
            result.setData(photoData.getUri());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
