// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is not available here): an
// Activity whose back press goes through an OnBackPressedDispatcher and which hands results of
// activities started through registerForActivityResult to their callbacks.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import java.util.ArrayList;

public class AppCompatActivity extends Activity {
    /** Registration n owns request code FIRST_REQUEST_CODE + n. */
    private static final int FIRST_REQUEST_CODE = 0xAC00;
    // Initialised before any subclass field initialiser runs, so registering from one works.
    private final ArrayList<ActivityResultCallback<ActivityResult>> registrations = new ArrayList<>();
    private final OnBackPressedDispatcher dispatcher =
            new OnBackPressedDispatcher(() -> super.onBackPressed());

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return dispatcher;
    }

    @Override
    public void onBackPressed() {
        dispatcher.onBackPressed();
    }

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // Request codes count up from a fixed base, and registering works at any point, unlike
        // AndroidX, which picks codes at random and throws once the activity has started.
        final int requestCode = FIRST_REQUEST_CODE + registrations.size();
        registrations.add(r -> callback.onActivityResult(contract.parseResult(r.getResultCode(), r.getData())));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < registrations.size()) {
            registrations.get(index).onActivityResult(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
