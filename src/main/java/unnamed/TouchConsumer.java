/*
 * Touch listener that returns true for every event, so the attached view's own touch handling
 * never runs for that view.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.ralnenor.models.BluetoothReader;

public class TouchConsumer implements View.OnTouchListener {
    final BluetoothReader reader;

    public TouchConsumer(BluetoothReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true; // Consume touch events
    }
}
