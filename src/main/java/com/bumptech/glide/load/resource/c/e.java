package com.bumptech.glide.load.resource.c;

import android.graphics.Bitmap;

public class e implements com.bumptech.glide.load.f<b> {
    private final com.bumptech.glide.load.f<Bitmap> a;
    private final com.bumptech.glide.load.engine.a.c b;

    public e(com.bumptech.glide.load.f<Bitmap> wrapped, com.bumptech.glide.load.engine.a.c bitmapPool) {
        this.a = wrapped;
        this.b = bitmapPool;
    }

    @Override
    public com.bumptech.glide.load.engine.i<b> a(com.bumptech.glide.load.engine.i<b> resource, int outWidth, int outHeight) {
        b drawable = resource.b();
        com.bumptech.glide.load.engine.i<Bitmap> bitmapResource =
                new com.bumptech.glide.load.resource.bitmap.c(resource.b().b(), this.b);
        com.bumptech.glide.load.engine.i<Bitmap> transformed = this.a.a(bitmapResource, outWidth, outHeight);
        if (!bitmapResource.equals(transformed)) {
            bitmapResource.d();
        }
        drawable.a(this.a, transformed.b());
        return resource;
    }

    @Override
    public String a() {
        return this.a.a();
    }
}
