/*
 * Stand-in for the ad network's banner view, an ad service that is not served here. It requests
 * no ad and shows none: the banner stays empty and takes no room.
 */
package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.view.View;

public class AdBanner extends View {

    public AdBanner(Context context, AdSize.Placement placement) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void load(boolean personalized) {
    }

    public void resume() {
    }
}
