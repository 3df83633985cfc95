/*
 * Shared singleton that shows a remote image in an ImageView through the xUtils image loader. One
 * drawable resource serves as the placeholder while loading, the failure image, and the image for
 * a null or empty URL.
 */
package com.dravevel.healthpassportpad.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ImageUtil {
    private static ImageUtil instance = new ImageUtil();

    public static ImageUtil getInstance() {
        return instance;
    }

    /**
     * 加载网络图片，没有图片时显示默认图
     */
    public void loadImg(String url, ImageView imageView, Context context, int defaultRes) {
        // An empty URL skips the loader entirely, so no request is made.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(defaultRes);
            return;
        }
        ImageOptions options = new ImageOptions.Builder()
                .setLoadingDrawableId(defaultRes)
                .setFailureDrawableId(defaultRes)
                .build();
        x.image().bind(imageView, url, options);
    }
}
