package adnetwork;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view. The ad network is not rebuilt here: this view
 * serves no ad; it only shows a plain "Ad" placeholder and counts its load requests.
 */
public class BannerView extends TextView {

    private int loads;

    public BannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFE0E0E0);
        setTextColor(0xFF212121);
    }

    /**
     * Asks for a new ad; the stand-in shows the placeholder text.
     */
    public void load() {
        loads++;
        setText("Ad");
    }

    public int getLoadCount() {
        return loads;
    }
}
