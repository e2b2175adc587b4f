/*
 * Accepts an import entry only when its targetDir equals "imported", so the import controller can
 * switch to the recent tab.
 */
package yo.host.ui.landscape.actionmode;

import app.core.util.ListUtil;

class ImportedFilter extends ListUtil.Condition<LandscapeDirImportHelper.LandscapeImportEntry> {
	ImportedFilter(ImportLandscapeController importLandscapeController) {
	}

	@Override
	protected boolean condition() {
		return item.targetDir.equals("imported");
	}
}
