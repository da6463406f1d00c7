/*
 * Pairs an image input stream with an integer image type. The stream is kept exactly as passed in
 * and is never read or closed here.
 */
package com.jalradex.ngdata;

import java.io.InputStream;

public class PdfImageEntity {

    private InputStream mInputStream;
    private int mImageType;

    public PdfImageEntity(InputStream inputStream, int imageType){
        mInputStream = inputStream;
        mImageType = imageType;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public int getImageType() {
        return mImageType;
    }
}
