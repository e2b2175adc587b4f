/*
 * Works out the app locale from the default Java locale and loads its string tables: doRun picks a
 * tag, falling back to English when its language is not supported, and doFinish then installs that
 * tag in LocaleManager as both system and app locale.
 */
package yo.host.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.i18n.LocaleManager;
import support.core.DebugFlags;
import task.TaskEvent;
import app.task.ResultTask;

import yo.app.R;

public class LocaleTask extends ResultTask {

    private String localeTag;
    private String language;

    public LocaleTask() {
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        LocaleManager.setSystemLocale(localeTag);
        LocaleManager.setLocale(localeTag);
    }

    @Override
    protected void doRun() {
        localeTag = LocaleManager.toLocaleCode(Locale.getDefault());
        boolean analyticsEnabled = DebugFlags.analyticsEnabled;
        language = LocaleManager.languageOf(localeTag);
        List<String> list = new ArrayList<String>(Arrays.asList(HostModel.supportedLanguages));
        int i;
        // A language missing from HostModel.supportedLanguages forces both tag and language to en;
        // a supported language keeps the full tag.
        i = list.indexOf(language);
        if (i == -1) {
            localeTag = "en";
            language = "en";
        }
        Context context = RsSystemContext.getInstance().getContext();
        // English is always loaded as the base, and a second table is loaded over it only for
        // another language.
        LocaleManager.loadLocale(context.getResources().openRawResource(R.raw.locale_en), "en");
        AppConfig.log("locale lang=" + language);
        if (language != null && !language.equals("en")) {
            LocaleManager.loadLocale(context.getResources().openRawResource(R.raw.locale), localeTag);
        }
    }

    @Override
    protected void doStart() {
        super.doStart();
    }
}
