/*
 * Keeps camera state for a model preview drawn inside a screen rectangle. A left drag orbits yaw
 * and pitch, middle or right drags pan, and scrolling zooms. A shift-left press enters an editing
 * grab in which drags are accepted but leave the camera alone. bounds() must be called first:
 * until then every bound is zero and contains() rejects every point. Only one button is tracked at
 * a time, and drag and release only act for that button.
 */
package dev.lorvibex.calibration;

/** Mouse state for an orbiting model preview. */
public final class PreviewOrbit {
    public enum Button { LEFT, MIDDLE, RIGHT }
    public record View(float yaw, float pitch, float panX, float panY,
                       float zoom) {}

    private float yaw;
    private float pitch;
    private float panX;
    private float panY;
    private float zoom = 1;
    private double left;
    private double top;
    private double right;
    private double bottom;
    private Button button;
    /**
     * True only while a shift-left grab is held; callers read it through editing(button) to send
     * those drags elsewhere.
     */
    private boolean editing;

    public View view() {
        return new View(yaw, pitch, panX, panY, zoom);
    }

    public void bounds(double left, double top, double right,
                       double bottom) {
        // The sum is non-finite if any bound is NaN or infinite. Setting new bounds also drops any
        // held button.
        if (!Double.isFinite(left + top + right + bottom)
                || right <= left || bottom <= top) {
            throw new IllegalArgumentException("Invalid preview bounds");
        }
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        cancel();
    }

    public boolean contains(double x, double y) {
        // The rectangle is half-open, so a point on the right or bottom edge is outside.
        return x >= left && x < right && y >= top && y < bottom;
    }

    public boolean press(double x, double y, Button button,
                         boolean shift) {
        // A press while another button is already held is refused and returns false.
        if (this.button == null && button != null && contains(x, y)) {
            this.button = button;
            editing = shift && button == Button.LEFT;
            return true;
        }
        return false;
    }

    public boolean editing(Button button) {
        return button != null && this.button == button && editing;
    }

    public boolean drag(Button button, double dx, double dy) {
        if (button == null || this.button != button
                || !Double.isFinite(dx) || !Double.isFinite(dy)) {
            return false;
        }
        // An editing drag is reported as handled so callers can use it, but the view does not
        // change.
        if (editing) {
            return true;
        }
        if (button == Button.LEFT) {
            // Half a degree per unit of movement, so dx 20 adds 10 to yaw; pitch stops at plus or
            // minus 80.
            yaw = wrap(yaw + dx * 0.5);
            pitch = clamp(pitch + dy * 0.5, -80, 80);
        } else {
            // Pan is limited to half the preview size each way; e.g. bounds 200 wide allow panX
            // from -100 to 100.
            panX = clamp(panX + dx, -(right - left) / 2,
                    (right - left) / 2);
            panY = clamp(panY + dy, -(bottom - top) / 2,
                    (bottom - top) / 2);
        }
        return true;
    }

    public boolean release(Button button) {
        if (button == null || this.button != button) return false;
        cancel();
        return true;
    }

    public void cancel() {
        button = null;
        editing = false;
    }

    public boolean scroll(double x, double y, double amount) {
        if (!contains(x, y) || !Double.isFinite(amount)) return false;
        // Each scroll step multiplies zoom by 1.15, so amount 2 gives about 1.32 times and -1
        // divides by 1.15; the result stays between 0.4 and 3.
        zoom = clamp(zoom * Math.pow(1.15, amount), 0.4, 3);
        return true;
    }

    public void reset() {
        yaw = 0;
        pitch = 0;
        panX = 0;
        panY = 0;
        zoom = 1;
        cancel();
    }

    public void quarterTurn() {
        // The turned yaw is taken before reset() zeroes it; e.g. 300 becomes 30. Pitch, pan and
        // zoom return to their defaults.
        float next = wrap(yaw + 90);
        reset();
        yaw = next;
    }

    private static float wrap(double value) {
        // Java's % keeps the sign, so 360 is added and the remainder taken again; -30 gives 330,
        // and the result lies in [0, 360).
        return (float) ((value % 360 + 360) % 360);
    }

    private static float clamp(double value, double min, double max) {
        return (float) Math.max(min, Math.min(max, value));
    }
}
