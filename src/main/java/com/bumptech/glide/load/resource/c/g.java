package com.bumptech.glide.load.resource.c;

import com.bumptech.glide.Priority;

class g implements com.bumptech.glide.load.b.j<com.bumptech.glide.b.a, com.bumptech.glide.b.a> {

    private static class a implements com.bumptech.glide.load.a.c {
        private final com.bumptech.glide.b.a a;

        public a(com.bumptech.glide.b.a model) {
            this.a = model;
        }

        @Override
        public Object a(Priority priority) throws Exception {
            return b(priority);
        }

        public com.bumptech.glide.b.a b(Priority priority) {
            return this.a;
        }

        @Override
        public void c() {
        }

        @Override
        public String b() {
            return String.valueOf(this.a.d());
        }

        @Override
        public void a() {
        }
    }

    g() {
    }

    @Override
    public com.bumptech.glide.load.a.c<com.bumptech.glide.b.a> a(com.bumptech.glide.b.a model, int width, int height) {
        return new a(model);
    }
}
