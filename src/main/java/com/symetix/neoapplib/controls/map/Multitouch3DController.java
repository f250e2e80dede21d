/*
 * Tracks up to MAX_POINTS touch pointers in a slot array and mirrors each slot into native code
 * through movePoint, deactivatePoint and changePointI. The touch listener sends pointer moves to
 * moveScreenPoint and pointer releases to deactivateScreenPoint. A pointer gets a slot on its
 * first move, not on its down event. Removing a point shifts the later slots down, so active
 * points stay in the lowest slots without gaps, and the native slot numbers follow that shift.
 */
package com.symetix.neoapplib.controls.map;

import android.view.MotionEvent;
import android.view.View;

public class Multitouch3DController {
    public static int MAX_POINTS = 3;

    private final MultitouchPoint[] points = new MultitouchPoint[MAX_POINTS];

    public final View.OnTouchListener ontouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int pointerIndex = event.getActionIndex();
            int pointerCount = event.getPointerCount();

            // Masking strips the pointer index bits, so secondary pointer events match the
            // POINTER_DOWN and POINTER_UP cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    deactivateScreenPoint(event.getPointerId(pointerIndex));
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    deactivateScreenPoint(event.getPointerId(pointerIndex));
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the first MAX_POINTS pointer indexes of the event are passed on; with
                    // four fingers down, the fourth is ignored.
                    for (int i = 0; i < MAX_POINTS; i++) {
                        if (i < pointerCount) {
                            // The event's coordinates are already relative to the view.
                            moveScreenPoint(event.getPointerId(i), (int)event.getX(i), (int)event.getY(i));
                        }
                    }

                    break;
            }

            // Returning true consumes the event, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
    };

    // TODO: This methods can be compressed to messages queue, which will be dumped out to touchEvents method.
    // It need to create multitouch processing thread, which will send events at fixed time steps
    public void moveScreenPoint(int id, int x, int y) {
        int i;
        for (i = 0; i < MAX_POINTS; i++) {
            // Pointers are matched by pointer id, not by index, because an index can change
            // between events while the id stays fixed.
            if (points[i] != null && points[i].id == id) {
                points[i].x = x;
                points[i].y = y;
                movePoint(i, x, y);

                return;
            }
        }

        // first free slot
        for (i = 0; i < MAX_POINTS && points[i] != null; i++);

        // When all slots are taken, the new pointer is dropped and native code is not called.
        if (i < MAX_POINTS) {
            points[i] = new MultitouchPoint(id, x, y);
            movePoint(i, x, y);
        }
    }

    public void deactivateScreenPoint(int id) {
        int i;
        for (i = 0; i < MAX_POINTS; i++) {
            if (points[i] != null && points[i].id == id) {
                break;
            }
        }

        // i equals MAX_POINTS when no slot holds this id, so an unknown id changes nothing.
        if (i < MAX_POINTS) {
            points[i] = null;
            deactivatePoint(i);

            // TODO may be slow move, try to redesign it
            for (i++; i < MAX_POINTS && points[i] != null; i++) {
                // Each following point moves down one slot: with slots [A, B, C] and B lifted, C
                // moves from slot 2 to slot 1, and the loop stops at the first empty slot.
                points[i - 1] = points[i];
                points[i] = null;

                // If the native side cannot renumber the slot, the target slot is reset and then
                // given the point's stored position.
                if (!changePointI(i, i - 1)) {
                    deactivatePoint(i - 1);
                    movePoint(i - 1, points[i - 1].x, points[i - 1].y);
                }
            }
        }
    }

    private native boolean changePointI(int from, int to);
    private native void deactivatePoint(int i);
    private native void movePoint(int i, int x, int y);
    public native void applyMoves();

    /**
     * Pointer id and last known screen position for one occupied slot.
     */
    public class MultitouchPoint {
        public final int id;
        public int x, y;

        public MultitouchPoint(int id, int x, int y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }
}
