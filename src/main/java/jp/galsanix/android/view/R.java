package jp.galsanix.android.view;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        /**
         * 色
         */
        public static final int color=0x7f020052;

        /**
         * ページの数
         */
        public static final int column=0x7f02005e;
    }
    public static final class styleable {
        private styleable() {
        }

        /** Attributes that can be used with a PageControl.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PageControl_color jp.galsanix.android.view:color}</code></td><td> 色</td></tr>
           <tr><td><code>{@link #PageControl_column jp.galsanix.android.view:column}</code></td><td> ページの数</td></tr>
           </table>
           @see #PageControl_color
           @see #PageControl_column
         */
        public static final int[] PageControl = {
            0x7f020052, 0x7f02005e
        };
        /**
          <p>This symbol is the offset where the {@link jp.galsanix.android.view.R.attr#color}
          attribute's value can be found in the {@link #PageControl} array.


          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
"<code>#<i>aarrggbb</i></code>".
          @attr name jp.galsanix.android.view:color
        */
        public static final int PageControl_color = 0;
        /**
          <p>This symbol is the offset where the {@link jp.galsanix.android.view.R.attr#column}
          attribute's value can be found in the {@link #PageControl} array.


          <p>Must be a integer value, such as "<code>100</code>".
          @attr name jp.galsanix.android.view:column
        */
        public static final int PageControl_column = 1;
    };
}
