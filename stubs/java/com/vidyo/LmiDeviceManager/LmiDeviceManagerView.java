// Stand-in for the Vidyo SDK view of that name, which no package registry serves; it draws no video.
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the video library renders into. It reports its size and touches to the callback.
 */
public class LmiDeviceManagerView extends SurfaceView {

    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y);
    }

    private final Callback callback;

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        callback.LmiDeviceManagerViewResize(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        callback.LmiDeviceManagerViewTouchEvent(event.getPointerId(event.getActionIndex()), event.getActionMasked(),
                (int) event.getX(), (int) event.getY());
        return true;
    }
}
