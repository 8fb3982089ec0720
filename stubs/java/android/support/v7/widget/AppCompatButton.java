// Stand-in for appcompat-v7's AppCompatButton: the real class needs appcompat's own generated
// resources and so can't run here; this is a plain Button.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {
    public AppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
