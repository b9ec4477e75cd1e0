// Stand-in for FancyShowCaseView (not served here): hears when the custom overlay layout is inflated.
package me.toptas.fancyshowcase;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
