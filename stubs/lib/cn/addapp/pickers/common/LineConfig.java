// Replacement for the cn.addapp pickers library, which no registry serves: only the members this
// app calls (the getters are what SinglePicker reads).
package cn.addapp.pickers.common;

/** The lines between a picker's items: colour, alpha (0-255) and the share of the width left out at each end. */
public class LineConfig {
    private int color = 0xFF83CDE6;
    private int alpha = 255;
    private float ratio;

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public int getColor() {
        return color;
    }

    public int getAlpha() {
        return alpha;
    }

    public float getRatio() {
        return ratio;
    }
}
