/*
 * Holds at most one page child, sized to fill the screen, and fades itself out on request. The
 * progress page is created lazily and shows only once it is passed to setPage. fadeOut and
 * cancelFade share the fadeTween field, which always names the one fade that may still finish.
 * That is how a replaced or disposed fade is told apart from the live one.
 */
package yo.lib.gl.ui.screen.wait;

import app.core.tween.Tween;
import app.core.tween.TweenListener;
import rs.lib.gl.util.RsBox;
import stage.text.FontInfo;

/**
 * The screen over the stage while the app loads: it shows one page at a time (the progress page
 * with the location that loads) and fades out when the scene is ready.
 */
public class WaitScreen extends RsBox {
	public interface FinishCallback {
		void onFinish(boolean finished);
	}

	public FontInfo mediumFontStyle;
	public FontInfo smallFontStyle;
	public FontInfo temperatureFontStyle;
	private RsBox page;
	private ProgressWaitPage progressPage;
	private Tween fadeTween;

	public WaitScreen() {
		name = "WaitScreen";
		setInteractive(true);
	}

	public ProgressWaitPage requestProgressPage() {
		// Creating the page does not show it; the caller still passes it to setPage.
		if (progressPage == null) progressPage = new ProgressWaitPage();
		return progressPage;
	}

	/**
	 * Null until requestProgressPage.
	 */
	public ProgressWaitPage getProgressPage() {
		return progressPage;
	}

	public void setPage(RsBox value) {
		// Setting the same page again does nothing; null removes the current one.
		if (page == value) return;
		if (page != null) removeChild(page);
		page = value;
		if (page != null) addChild(page);
		invalidate();
	}

	/**
	 * Fades the screen out over 300 ms, then hides it and calls back.
	 */
	public void fadeOut(FinishCallback callback) {
		// Any running fade is dropped first, so two fades never race to hide the screen.
		cancelFade();
		fadeTween = Tween.to(this, "alpha");
		fadeTween.setValues(0f);
		fadeTween.setDuration(300);
		fadeTween.addListener(new TweenListener() {
			@Override
			public void onComplete(Tween tween) {
				// A fade that is cancelled does not finish.
				if (fadeTween != tween) return;
				fadeTween = null;
				setVisible(false);
				callback.onFinish(true);
			}
		});
		fadeTween.start();
	}

	@Override
	protected void doLayout() {
		if (page != null) page.setBounds(0, 0, getWidth(), getHeight());
	}

	@Override
	protected void doDispose() {
		cancelFade();
		super.doDispose();
	}

	private void cancelFade() {
		Tween tween = fadeTween;
		// Cleared before cancel, so a completion reported from within cancel already fails the
		// identity check in onComplete.
		fadeTween = null;
		if (tween != null) tween.cancel();
	}
}
