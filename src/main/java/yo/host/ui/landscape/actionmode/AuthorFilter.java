/*
 * Accepts an import entry only when its targetDir equals "my", so the import controller can switch
 * to the author tab.
 */
package yo.host.ui.landscape.actionmode;

import app.core.util.ListUtil;

class AuthorFilter extends ListUtil.Condition<LandscapeDirImportHelper.LandscapeImportEntry> {
	AuthorFilter(ImportLandscapeController importLandscapeController) {
	}

	@Override
	protected boolean condition() {
		return item.targetDir.equals("my");
	}
}
