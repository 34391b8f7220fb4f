package com.prinovia.demo;

public final class R {

    public static final class color {
        public static int fondo = 2130837519;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_moto = 2130968603;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Tema = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int archivos = 2131492864;

        private xml() {
        }
    }

    private R() {
    }
}
