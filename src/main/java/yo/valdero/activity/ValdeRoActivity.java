package yo.valdero.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The photo landscape editor's screen: opened with a picture (ACTION_OPEN_NEW_PHOTO), a landscape
 * file to edit (ACTION_OPEN_LANDSCAPE) or its properties (ACTION_OPEN_PROPERTIES) as the intent's
 * data.
 */
public class ValdeRoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
