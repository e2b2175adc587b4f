/*
 * Runs two steps in sequence inside a composite task: the first calls FileUtils.copyFiles from dir
 * to secondaryDir for the given names. Only when that step reports true does a second step delete
 * each named file from dir. The second step is created in the first step's finish callback, so
 * deletion cannot start before the first step ends. A false result from either step ends the whole
 * task with a generic translated error.
 */
package app.download;

import java.io.File;

import app.core.AppConfig;
import app.core.AppException;
import task.CompositeTask;
import task.Task2;
import task.TaskEvent;
import app.i18n.LocaleManager;
import app.task.ResultTask;
import rs.lib.util.FileUtils;

public class FileDeleteTask extends CompositeTask {
    private final File dir;
    private final File secondaryDir;
    private final String[] fileNames;
    public boolean deleteSucceeded;
    private Task2.FinishCallback checkFinishListener = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            ResultTask checkTask = (ResultTask) e.getTask();
            // Set from the first step's result, before any file is deleted.
            deleteSucceeded = (Boolean) checkTask.getResult();
            if (!deleteSucceeded) {
                errorFinish(new AppException("error", LocaleManager.translate("Error")));
                return;
            }
            ResultTask deleteTask = new ResultTask<Boolean>() {
                @Override
                protected void doRun() {
                    boolean ok = true;
                    // Every name is attempted even after a failure. ok ends false if any delete
                    // returned false, and stays true for an empty list.
                    for (String fileName : fileNames) {
                        File file = new File(dir.getAbsolutePath(), fileName);
                        boolean deleteOk = file.delete();
                        AppConfig.log("File deleted: " + file.getAbsolutePath() + ", deleteOk=" + deleteOk);
                        ok = ok && deleteOk;
                    }
                    this.setResult(ok);
                }
            };
            // deleteFinishListener is declared after this field, but it is read only when the
            // callback runs, after construction has assigned it.
            deleteTask.onFinishCallback = deleteFinishListener;
            add(deleteTask);
        }
    };
    private Task2.FinishCallback deleteFinishListener = e -> {
        ResultTask task = (ResultTask) e.getTask();
        if (!(Boolean) task.getResult()) {
            errorFinish(new AppException("error", LocaleManager.translate("Error")));
        }
    };

    public FileDeleteTask(File dir, File secondaryDir, String[] fileNames) {
        this.dir = dir;
        this.secondaryDir = secondaryDir;
        this.fileNames = fileNames;

    }

    @Override
    protected void doInit() {
        super.doInit();
        Task2 checkTask = new ResultTask<Boolean>() {
            @Override
            protected void doRun() {
                this.setResult(FileUtils.copyFiles(dir, secondaryDir, fileNames));
            }
        };
        checkTask.onFinishCallback = checkFinishListener;
        this.add(checkTask);
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public File getDir() {
        return dir;
    }

    public File getSecondaryDir() {
        return secondaryDir;
    }
}
