// Plain stand-in for the ads SDK's banner view (obfuscated name kept as the app uses it): a grey
// box of the ad size saying "Ad". b(request) "loads" it and reports loaded to the listener on the
// main thread, so a listener set right after b() still hears of it.
package Z0;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class i_2 extends TextView {
    private String adUnitId;
    private d_2 listener;

    public i_2(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(h_2 size) {
        float d = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.widthDp * d), (int) (size.heightDp * d)));
    }

    public void setAdListener(d_2 listener) {
        this.listener = listener;
    }

    public void b(g_2 request) {
        // The request is ignored and the listener is always told of a load, never of a failure,
        // unlike the real banner.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.k();
            }
        });
    }
}
