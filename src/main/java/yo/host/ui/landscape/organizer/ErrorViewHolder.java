/*
 * Error row of the landscape organizer list: it shows a translated load-error message and a Retry
 * button that asks the organizer view model to reload the showcase. The button does nothing until
 * setupRetry is called, because the constructor only finds the views and sets their text.
 */
package yo.host.ui.landscape.organizer;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.i18n.LocaleManager;

import yo.app.R;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;

public final class ErrorViewHolder extends LandscapeViewHolder {
    private final Button retryButton;
    private final TextView messageView;
    private final LandscapeOrganizerViewModel viewModel;

    public final void setupRetry() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ErrorViewHolder.this.viewModel.onRetryShowcaseLoad();
            }
        });
    }

    @Override
    public int getItemType() {
        // Item type 3 marks this error row among the LandscapeViewHolder subclasses.
        return 3;
    }

    public ErrorViewHolder(View itemView, LandscapeOrganizerViewModel viewModel) {
        super(itemView);
        this.viewModel = viewModel;
        View findViewById = itemView.findViewById(R.id.text);
        this.messageView = (TextView) findViewById;
        this.messageView.setText(LocaleManager.translate("Landscape load error"));
        View findViewById2 = itemView.findViewById(R.id.button);
        this.retryButton = (Button) findViewById2;
        this.retryButton.setText(LocaleManager.translate("Retry"));
    }
}
