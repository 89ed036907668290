// Stand-in for Fresco's SimpleDraweeView: a plain ImageView that layouts can inflate. setImageURI
// only records the Uri (the app passes network URLs); it never loads or fetches the image, so the
// view keeps whatever drawable it already shows.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SimpleDraweeView extends ImageView {

    private Uri m_uri;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageURI(Uri uri) {
        // Deliberately not calling super: ImageView would try to open the URL as local content.
        m_uri = uri;
    }
}
