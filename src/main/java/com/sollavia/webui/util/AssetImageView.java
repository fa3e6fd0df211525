package com.sollavia.webui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sollavia.stdresult.Result;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.WUIContentFetcher;

/**
 * ImageView whose image is fetched from a WebUI url through WUIContentFetcher, so it is cached
 * like the pages are.
 */
public class AssetImageView extends ImageView {
    private Controller mController;

    public AssetImageView(Context context) {
        super(context);
    }

    public AssetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches src with the activity's common fields and shows it. The image is decoded at a
     * power-of-two reduction that keeps it at least widthPx wide. A failed fetch or decode leaves
     * the view empty. A new call cancels the previous fetch.
     */
    public void startFetchImage(WUIBaseActivity activity, final int widthPx, String src) {
        if (mController != null)
            mController.cancel();
        setImageDrawable(null);

        WUIAction action = new WUIAction(src);
        activity.putCommonActionFields(action.fields);

        mController = WUIContentFetcher.getInstance().startFetch(action, false, new WUIContentFetcher.FetchListener<Bitmap>() {
            @Override
            public Bitmap onWork(Result<WUIContentFetcher.FetchResult, Exception> result) {
                if (result.isFailure())
                    return null;

                String path = result.successResult.file.getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                int sampleSize = 1;
                while (widthPx > 0 && options.outWidth / (sampleSize * 2) >= widthPx)
                    sampleSize *= 2;

                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                return BitmapFactory.decodeFile(path, options);
            }

            @Override
            public void onPostWork(Bitmap bitmap) {
                if (bitmap != null)
                    setImageBitmap(bitmap);
            }
        });
    }
}
