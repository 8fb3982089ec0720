/*
 * Places each child at absolute coordinates given through setLocation, scaled once when they are
 * stored.
 */
package weiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class WebviewLayout extends FrameLayout {

    /**
     * Holds scaled coordinates, four per child in child order, and stays null until setLocation is
     * called.
     */
    private int[] mLocation;

    public WebviewLayout(Context context) {
        this(context, null);
    }

    public WebviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    public void setLocation(int[] location,float scale){
        mLocation=new int[location.length];
        for (int i=0;i<location.length;i++){
            // The int cast truncates, so 7 at scale 1.5 becomes 10.
            mLocation[i]= (int) (location[i]*scale);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The parent bounds l, t, r and b are not used; each child gets the stored values as they
        // are.
        int childCount=getChildCount();
        for(int i=0;i<childCount;i++)
        {
            View child=getChildAt(i);
            // Each child takes four consecutive values: left, top, right, bottom
            child.layout(mLocation[i*4+0],mLocation[i*4+1],mLocation[i*4+2],mLocation[i*4+3]);
        }
    }
}
