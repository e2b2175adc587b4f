package yo.host.ui.landscape.actionmode;

import rs.core.collections.ArrayUtil;

/**
 * Matches import entries restored into the "my" directory, which correspond to the author tab.
 */
class AuthorFilter extends ArrayUtil.Condition<LandscapeDirImportHelper.LandscapeImportEntry> {
	AuthorFilter(ImportLandscapeController importLandscapeController) {
	}

	@Override
	protected boolean condition() {
		return item.targetDir.equals("my");
	}
}
