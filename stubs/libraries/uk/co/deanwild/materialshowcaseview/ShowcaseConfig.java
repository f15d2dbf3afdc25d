// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): only the members this app calls, written from its callers.
package uk.co.deanwild.materialshowcaseview;

/** Settings shared by every item of a MaterialShowcaseSequence. */
public class ShowcaseConfig {
    private long delay = 0;
    private int maskColor = 0xDD000000;
    private boolean renderOverNavigationBar = false;

    /** Milliseconds to wait before each item is shown. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    /** When true the overlay covers the whole window (decor view), else only the content view. */
    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        this.renderOverNavigationBar = renderOverNavigationBar;
    }

    long getDelay() {
        return delay;
    }

    int getMaskColor() {
        return maskColor;
    }

    boolean getRenderOverNavigationBar() {
        return renderOverNavigationBar;
    }
}
