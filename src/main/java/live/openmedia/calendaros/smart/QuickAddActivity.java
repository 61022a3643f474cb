package live.openmedia.calendaros.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The same compact quick-add sheet, shown over whatever the user was
 * looking at.
 */
public class QuickAddActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Dim whatever is behind the sheet.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 0.45 dims the screen behind the sheet to a little under half.
        getWindow().setDimAmount(0.45f);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent() sees the newest extras rather than the launch ones.
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras there is nothing to build, so the activity closes instead of showing an
        // empty sheet.
        if (extras == null) {
            finish();
            return;
        }
        // Any floating quick-add overlay is removed so the sheet isn't shown twice.
        QuickAdd.hideOverlay(this);

        FrameLayout root = new FrameLayout(this);
        int pad = QuickAdd.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);
        // Tapping outside the card dismisses it.
        root.setOnClickListener(v -> finish());
        View card = QuickAdd.build(this, extras, this::finish);
        // Clickable so taps inside the card are consumed and don't reach the root's dismiss
        // listener.
        card.setClickable(true);
        // Full width and its own height, centred in the padded root.
        root.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }
}
